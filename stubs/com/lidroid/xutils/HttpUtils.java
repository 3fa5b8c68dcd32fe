/*
 * Stand-in for xUtils 2's HttpUtils: HTTP requests over java.net.HttpURLConnection. send/download run on a
 * background thread and report to the RequestCallBack on the main thread; sendSync blocks the caller.
 * A status of 300 or more, or an I/O error, is a failure (HttpException).
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Connect and read timeout in milliseconds. */
	private int timeout = 15 * 1000;

	public HttpUtils() {
	}

	/** Sets the connect and read timeouts (milliseconds). */
	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/** send(method, url, null, callBack). */
	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Asynchronous request; onSuccess receives the body as UTF-8 text. For GET the parameters must already
	 * be in url (body parameters are sent only with POST).
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			RequestCallBack<String> callBack) {
		async(callBack, new Call<String>() {
			@Override
			public String run() throws IOException, HttpException {
				return new ResponseStream(connect(method, url, params).getInputStream()).readString();
			}
		});
	}

	/** Blocking request; the caller reads the body from the returned stream. */
	public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			return new ResponseStream(connect(method, url, params).getInputStream());
		} catch (IOException e) {
			throw new HttpException(message(e), e);
		}
	}

	/** Asynchronous GET of url into the file target (overwritten); onSuccess receives that File. */
	public void download(final String url, final String target, RequestCallBack<File> callBack) {
		async(callBack, new Call<File>() {
			@Override
			public File run() throws IOException, HttpException {
				InputStream in = connect(HttpMethod.GET, url, null).getInputStream();
				File file = new File(target);
				File dir = file.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				return file;
			}
		});
	}

	/** Opens the request and checks its status; the caller reads the response body. */
	private HttpURLConnection connect(HttpMethod method, String url, RequestParams params)
			throws IOException, HttpException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method.name());
		if (method == HttpMethod.POST) {
			RequestParams body = params != null ? params : new RequestParams();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", body.getContentType());
			OutputStream out = conn.getOutputStream();
			try {
				body.writeTo(out);
			} finally {
				out.close();
			}
		}
		int status = conn.getResponseCode();
		if (status >= 300) {
			String reason = conn.getResponseMessage();
			conn.disconnect();
			throw new HttpException("HTTP " + status + (reason != null ? " " + reason : ""));
		}
		return conn;
	}

	private interface Call<T> {
		T run() throws IOException, HttpException;
	}

	/** Runs call off the main thread and reports to callBack on the main thread. */
	private static <T> void async(final RequestCallBack<T> callBack, final Call<T> call) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpException error;
				try {
					final T result = call.run();
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>(result));
						}
					});
					return;
				} catch (HttpException e) {
					error = e;
				} catch (IOException e) {
					error = new HttpException(message(e), e);
				}
				final HttpException failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						callBack.onFailure(failure, failure.getMessage());
					}
				});
			}
		});
	}

	private static String message(IOException e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
