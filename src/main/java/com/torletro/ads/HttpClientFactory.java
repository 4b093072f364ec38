/*
 * Builds Apache HTTP clients and turns two callback-based lookups, a cached file and cloud
 * metadata, into blocking calls. Clients use HTTP/1.1 with a UTF-8 content charset over a
 * thread-safe connection manager, with http on port 80 and https on 443. Each lookup method starts
 * its request, then parks the calling thread on a monitor until a success or failure callback sets
 * the result and wakes it. Any failure returns null.
 */
package com.torletro.ads;

import android.content.Context;
import android.util.Log;

import com.torletro.cache.FileCacheManager;
import com.torletro.callback.CallbackAdapter;
import com.torletro.callback.ProgressCallback;
import com.torletro.mediacloud.CloudClient;
import com.torletro.mediacloud.model.Metadata;
import com.torletro.spark.download.DownloadType;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

	private static final String TAG = HttpClientFactory.class.getSimpleName();
	
	public static HttpClient createHttpClient() {
		// No timeouts are set, so the library defaults apply.
		return createHttpClient(new BasicHttpParams());
	}

	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects.
	 */
	public static HttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		return createHttpClient(httpParams);
	}

	private static HttpClient createHttpClient(HttpParams httpParams) {
		DefaultHttpClient client = null;
		
    	try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

	        client = new DefaultHttpClient(ccm, httpParams);
    	} catch (Exception e) {
    		// If setup throws, a plain DefaultHttpClient is returned, and it does not use the
    		// given params, including any timeouts.
    		client = new DefaultHttpClient();
    	}

        return client;
	}

	public static File getCacheFile(Context context, String uri,
			DownloadType type, ProgressCallback listener) {
		File result = null;

		try {
			// The caller's own Thread object serves as the monitor that the callback notifies.
			final Thread inCurThread = Thread.currentThread();
			// Stays true until a callback runs; it is checked under the lock, so a result that
			// arrives before the wait is not missed.
			final AtomicBoolean waitResultTimeout = new AtomicBoolean(true);
			final AtomicReference<File> resultHolder = new AtomicReference<File>();

			final FileCacheManager fcMgr = FileCacheManager.get(context);
			fcMgr.getCacheFile(uri, type, new CallbackAdapter() {

				@Override
				public void onFailure(Object param) { // fail
					// Failure leaves the holder empty, so the method returns null; the manager is
					// released before the waiter is woken.
					fcMgr.release();
					synchronized (inCurThread) {
						waitResultTimeout.set(false);
						inCurThread.notify();
					}
				}

				@Override
				public void onSuccess(Object param) { // success
					resultHolder.set((File) param);
					fcMgr.release();
					synchronized (inCurThread) {
						waitResultTimeout.set(false);
						inCurThread.notify();
					}
				}
			}, listener);

			synchronized (inCurThread) {
				if (waitResultTimeout.get()) {
					// Waits without a time limit, so if neither callback fires, the caller blocks
					// until interrupted; an interrupt is caught below and yields null.
					inCurThread.wait();
				}
			}

			File file = resultHolder.get();
			if (file == null) {
				return result;
			}

			// A path that no longer exists on disk counts as no result.
			if (file.exists()) {
				result = file;
			}
		} catch (Exception e) {
			Log.e(TAG, "Get cache file failed: " + uri, e);
		}

		return result;
	}

	public static Metadata getMetadata(Context context, String cloudUrl) {
		Metadata result = null;
		
		try {
			if (!cloudUrl.startsWith("http-cld://")) {
				return result;
			}
			
			String path = cloudUrl.substring("http-cld://".length());
			
			final Thread inCurThread = Thread.currentThread();
			final AtomicBoolean waitResultTimeout = new AtomicBoolean(true);
			final AtomicReference<Metadata> resultHolder = new AtomicReference<Metadata>();

			final CloudClient cloudClient = CloudClient.getInstance(context);

			// Same handshake as getCacheFile: the client is released in either callback before the
			// waiting thread is woken.
			cloudClient.getMetadata(path, false, new CallbackAdapter() {

				@Override
				public void onFailure(Object param) { // fail
					cloudClient.release();
					synchronized (inCurThread) {
						waitResultTimeout.set(false);
						inCurThread.notify();
					}
				}

				@Override
				public void onSuccess(Object param) { // success
					resultHolder.set((Metadata) param);
					cloudClient.release();
					synchronized (inCurThread) {
						waitResultTimeout.set(false);
						inCurThread.notify();
					}
				}
			});

			synchronized (inCurThread) {
				if (waitResultTimeout.get()) {
					inCurThread.wait();
				}
			}

			Metadata metadata = resultHolder.get();
			if (metadata == null) {
				return result;
			}

			result = metadata;
		} catch (Exception e) {
			Log.e(TAG, "Get metadata failed: " + cloudUrl, e);
		}
		
		return result;
	}
}
