package com.alderel.client.request;

import java.io.File;
import java.util.Map;

/**
 * With cacheType 'r', a call reads the cache first and stores a fresh response; any other value
 * bypasses the cache. expiredTime is an absolute epoch time in milliseconds, not a duration. The
 * shorter overloads use now plus cache.expired. Request returns null when a call fails and no
 * cached copy is used.
 */
public interface IRequest {
	/**
	 * Initialize members such as the thread pool and the cache.<br>
	 * 
	 * @param forceCache 是否当网络连接出错时，依然采用缓存<br>
	 */
	public void init(boolean forceCache);
	
	/**
	 * Http GET Request<br>
	 * 
	 * @param url URL requested from remote server<br>
	 * @param cacheType 'r' to read and write the cache<br>
	 * @return data byte return from remote server.<br>
	 */
	public byte[] get(String url, char cacheType);

	
	/**
	 * Http GET Request
	 * 
	 * @param url URL requested from remote server<br>
	 * @param cacheType 'r' to read and write the cache<br>
	 * @param expiredTime the expired time in mill seconds<br>
	 * @return data byte return from remote server.<br>
	 */
	public byte[] get(String url, char cacheType, long expiredTime);
	
	
	/**
	 * Http Post Request<br>
	 * 
	 * @param url URL requested from remote server<br>
	 * @param cacheType 'r' to read and write the cache<br>
	 * @param paramMap post params
	 * @return data byte return from remote server.<br>
	 */
	public byte[] post(String url, char cacheType, Map<String, String> paramMap);

	
	/**
	 * Http Post Request
	 * 
	 * @param url URL requested from remote server<br>
	 * @param cacheType 'r' to read and write the cache<br>
	 * @param paramMap post params
	 * @param expiredTime the expired time in mill seconds<br>
	 * @return data byte return from remote server.<br>
	 */
	public byte[] post(String url, char cacheType, Map<String, String> paramMap, long expiredTime);

	
	/**
	 * Http Post Multipart Request<br>
	 * 
	 * @param url URL requested from remote server<br>
	 * @param paramMap post params
	 * @param fileMap post files
	 * @return data byte return from remote server.<br>
	 */
	public byte[] postMultipart(String url, Map<String, String> paramMap, Map<String, File> fileMap);
	
	
	/**
	 * Get stats
	 * @return request and cache statistics
	 */
	public Map<String, String> getStats();
	
	/**
	 * release resource, close connections, such as threadPool<br>
	 */
	public void close();
}
