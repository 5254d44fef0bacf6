/*
 * Sends HTTP GET, POST and multipart POST calls to a worker pool and waits a configured number of
 * milliseconds for the reply bytes. With request.compact set, it decompresses the reply and
 * compresses a 'request' parameter. For cacheType 'r', GET and POST first look for a cached copy
 * under an ID derived from the URL and the sorted POST parameters, and store fresh replies under
 * that ID with an expiry time. init must run before any other method, because it creates the pool
 * and cache they use. Success, failure and total counts feed getStats.
 */
package com.alderel.client.request;

import com.alderel.client.cache.ICache;
import com.alderel.client.cache.SimpleCache;
import com.alderel.client.request.threadpool.MyPool;
import com.alderel.client.util.Base64Handler;
import com.alderel.client.util.CompressHandler;
import com.alderel.client.util.Config;
import com.alderel.client.util.Log;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class Request implements IRequest {
	private MyPool threadPool;
	private ICache cacheHandler;
	private boolean forceCache; // 网络请求失败时是否强制使用缓存
	
	/**
	 * Static, so these counters are shared by every Request instance and getStats reports totals
	 * across all of them.
	 */
	private static volatile int succRequest = 0;
	private static volatile int failRequest = 0;
	private static volatile int allRequest = 0;
	
	@Override
	public void init(boolean forceCache) {
		this.forceCache = forceCache;
		threadPool = new MyPool();
		cacheHandler = new SimpleCache();
		cacheHandler.init();
	}
	
	@Override
	public byte[] get(String url, char type) {
		// The default expiry is absolute: with cache.expired at 60000 and now at T, the entry
		// expires at T + 60000 milliseconds.
		long expiredTime = Config.getInt("cache.expired") + new Date().getTime();
		return get(url, type, expiredTime);
	}


	@Override
	public byte[] get(String url, char type, long expiredTime) {
		String docID = null;
		byte[] data = null;

		// Counted before the cache lookup, so a cache hit counts both as a request and as a
		// success.
		allRequest++;
		
		// 处理cache
		if('r' == type){
			try{
				// A failure in the lookup is only logged and the method goes on to the network;
				// docID keeps whatever getDocID returned.
				docID = cacheHandler.getDocID(url);
				data = cacheHandler.get(docID);
				if(data != null){
					succRequest++;
					return data;
				}
			}catch(Exception e){
				Log.e("http get cache, url=" + url + ", docID=" + docID + ", " + e);
				e.printStackTrace();
			}
		}
		
		byte[] res = null;
		try{
				// Blocks for at most request.timeout milliseconds; a timeout, an interrupt or an
				// error inside the task ends in the catches below and leaves res null.
				data = (byte[]) threadPool.submit(url).get(Config.getInt("request.timeout"), TimeUnit.MILLISECONDS);
				if(Config.getBool("request.compact") && data != null){
					res = CompressHandler.decompress(data);
				}else{
					res = data;
				}
				// 写入缓存
				if('r' == type && data != null)
					cacheHandler.cache(docID, data, expiredTime);
		}catch (IOException e) {
			Log.e("http get, url=" + url + ", " + e);
		}catch (DataFormatException e) {
			Log.e("http get, url=" + url + ", " + e);
		} catch (InterruptedException e) {
			Log.e("http get, url=" + url + ", " + e);
		} catch (ExecutionException e) {
			Log.e("http get, url=" + url + ", " + e);
		} catch (TimeoutException e) {
			Log.e("http get, url=" + url + ", " + e);
		} catch(Exception e){
			Log.e("http get, url=" + url + ", " + e);
			e.printStackTrace();
		}
		
		// A null result, from an exception or from the pool returning null, counts as a failure
		// even when forceCache then finds cached data.
		if(res == null){
			// 请求失败时强制读取缓存
			if(forceCache && docID != null){
				// docID is set only on the 'r' path, so other cache types never fall back to the
				// cache.
				res = cacheHandler.get(docID, true);
			}
			failRequest++;
		}else{
			succRequest++;
		}
		return res;
	}


	@Override
	public byte[] post(String url, char type, Map<String, String> paramMap){
		// Same absolute expiry default as the GET overload.
		long expiredTime = Config.getInt("cache.expired") + new Date().getTime();
		return post(url, type, paramMap, expiredTime);
	}

	
	@Override
	public byte[] post(String url, char type, Map<String, String> paramMap, long expiredTime) {
		String docID = null;
		byte[] data = null;

		allRequest++;
		
		// 处理cache
		if('r' == type){
			try{
				// The cache key includes the parameters: url u with {b=2, a=1} gives the seed
				// u&a=1&b=2, so maps with the same entries in any order share one docID.
				String seed = url;
				if(!paramMap.isEmpty()){
					List<String> keys = new ArrayList<String>(paramMap.keySet());
				    Collections.sort(keys, new Comparator<String>() {
				        @Override
						public int compare(String s1, String s2) {
				            return s1.compareTo(s2);
				        }
				    });
	
					for(String key : keys){
						seed += '&' + key + '=' + paramMap.get(key);
					}
				}
				// The key is built before the 'request' value is compressed below, so it is
				// derived from the value the caller passed in.
				docID = cacheHandler.getDocID(seed);
				data = cacheHandler.get(docID);
				if(data != null){
					succRequest++;
					return data;
				}
			}catch(Exception e){
				Log.e("http get cache, url=" + url + ", docID=" + docID + ", " + e);
				e.printStackTrace();
			}
		}
		
		byte[] res = null;
		try{
			for(String paramName : paramMap.keySet()){
				String paramData = paramMap.get(paramName);
				// With request.compact on, the 'request' value is Base64-decoded, compressed,
				// Base64-encoded again and written back into the caller's map, so the caller sees
				// the changed value afterwards.
				if(Config.getBool("request.compact") && "request".equals(paramName)){
					// 压缩，base64
					paramData = Base64Handler.encode(CompressHandler.compress(Base64Handler.decodeBuffer(paramData)));
					paramMap.put(paramName, paramData);
					// Stops at the first match; replacing the value of an existing key leaves the
					// key set unchanged during the iteration.
					break;
				}
			}
			// Same timeout and decompression handling as in get.
			data = (byte[]) threadPool.submit(url, paramMap).get(Config.getInt("request.timeout"), TimeUnit.MILLISECONDS);
			if(Config.getBool("request.compact") && data != null){
				res = CompressHandler.decompress(data);
			}else{
				res = data;
			}
			
			// 写入缓存
			if('r' == type && data != null)
				cacheHandler.cache(docID, data, expiredTime);
		}catch (IOException e) {
			Log.e("http post, url=" + url + ", " + e);
		}catch (DataFormatException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (InterruptedException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (ExecutionException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (TimeoutException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch(Exception e){
			Log.e("http post, url=" + url + ", " + e);
			e.printStackTrace();
		}

		if(res == null){
			// 请求失败时强制读取缓存
			if(forceCache && docID != null){
				res = cacheHandler.get(docID, true);
			}
			failRequest++;
		}else{
			succRequest++;
		}
		return res;
	}


	/**
	 * Never reads or writes the cache and has no forceCache fallback; a null result simply counts
	 * as a failure.
	 */
	@Override
	public byte[] postMultipart(String url, Map<String, String> paramMap, Map<String, File> fileMap){
		byte[] data = null;
		byte[] res = null;
		
		allRequest++;
		try{
			// Also rewrites the caller's 'request' parameter in place when request.compact is set.
			for(String paramName : paramMap.keySet()){
				String paramData = paramMap.get(paramName);
				if(Config.getBool("request.compact") && "request".equals(paramName)){
					// 压缩，base64
					paramData = Base64Handler.encode(CompressHandler.compress(Base64Handler.decodeBuffer(paramData)));
					paramMap.put(paramName, paramData);
					break;
				}
			}
			
			data = (byte[]) threadPool.submit(url, paramMap, fileMap).get(Config.getInt("request.timeout"), TimeUnit.MILLISECONDS);
			if(Config.getBool("request.compact") && data != null){
				res = CompressHandler.decompress(data);
			}else{
				res = data;
			}
		}catch (IOException e) {
			Log.e("http post, url=" + url + ", " + e);
		}catch (DataFormatException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (InterruptedException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (ExecutionException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch (TimeoutException e) {
			Log.e("http post, url=" + url + ", " + e);
		} catch(Exception e){
			Log.e("http post, url=" + url + ", " + e);
			e.printStackTrace();
		}
		
		if(res == null){
			failRequest++;
		}else{
			succRequest++;
		}
		return res;
	}

	
	@Override
	public Map<String, String> getStats() {
		Map<String, String> stats = new HashMap<String, String>();
		stats.put("succRequest", succRequest + "");
		stats.put("failRequest", failRequest + "");
		stats.put("allRequest", allRequest + "");
		// Cache statistics are added last, so a cache key with the same name as a counter replaces
		// that counter.
		stats.putAll(cacheHandler.getStats());
		return stats;
	}
	
	
	@Override
	public void close(){
		// Stops the pool's workers; the cache handler is not touched.
		threadPool.shutdownNow();
	}
}
