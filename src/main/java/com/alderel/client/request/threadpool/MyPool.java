/*
 * Runs HTTP requests on a cached thread pool: each submit overload wraps a URL, and optionally
 * form fields and files, in a Callable built by the matching getWork, then returns its Future. The
 * Callable's result is the response bytes from HttpRequest, or null when the request throws,
 * because the exception is only logged; callers must check the value from Future.get for null.
 */
package com.alderel.client.request.threadpool;

import com.alderel.client.util.HttpRequest;
import com.alderel.client.util.Log;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.io.File;
import java.util.Map;

public class MyPool {

	/**
	 * A cached pool creates threads on demand and reuses idle ones, so a submission does not wait
	 * behind a fixed thread count.
	 */
	private ExecutorService myThreadPool = Executors.newCachedThreadPool();

	public MyPool() {

	}

	/**
	 * Stops new submissions; work already submitted still runs to completion.
	 */
	public void shutdown() {
		myThreadPool.shutdown();
	}

	// 尝试结束正在处理的work，等待的work全部作废
	public void shutdownNow() {
		myThreadPool.shutdownNow();
	}

	public Future submit(String url) {
		return myThreadPool.submit(getWork(url));
	}

	public Future submit(String url, Map<String, String> paramMap) {
		return myThreadPool.submit(getWork(url, paramMap));
	}

	public Future submit(String url, Map<String, String> paramMap,
			Map<String, File> fileMap) {
		return myThreadPool.submit(getWork(url, paramMap, fileMap));
	}

	// 返回Callable<byte[] >
	public Callable getWork(final String url) {

		return new Callable() {
			public byte[] call() {
				byte[] data = null;
				Log.d("get work, url=" + url);
				try {
					data = HttpRequest.getData(url);
				} catch (Exception e) {
					Log.e("http get, url=" + url + ", " + e);
				}
				return data;
			}
		};
	}

	public Callable getWork(final String url, final Map<String, String> paramMap) {

		return new Callable() {
			public byte[] call() {
				byte[] data = null;
				try {
					data = HttpRequest.postData(url, paramMap);
				} catch (Exception e) {
					Log.e("http post, url=" + url + ", " + e);
				}
				return data;
			}
		};
	}

	public Callable getWork(final String url, final Map<String, String> paramMap, final Map<String, File> fileMap) {

		return new Callable() {
			public byte[] call() {
				byte[] data = null;
				try {
					data = HttpRequest.postData(url, paramMap, fileMap);
				} catch (Exception e) {
					Log.e("http post, url=" + url + ", " + e);
				}
				return data;
			}
		};
	}
}
