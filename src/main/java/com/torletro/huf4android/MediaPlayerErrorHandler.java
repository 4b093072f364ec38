/*
 * Classifies a media playback failure into one of this class's own error codes and turns those
 * codes into names for logging. checkError first maps the player's what value. Only when that
 * gives no answer does it probe the source: for http, rtsp and sshttp URLs it checks that Wi-Fi is
 * on, then asks the server for a status with an HTTP GET or an RTSP OPTIONS request. For content
 * URIs it looks the file up through the media store. Network exceptions from the probes become
 * timeout or disconnect codes, and every method is static with no state kept between calls.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.spark.utilities.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MediaPlayerErrorHandler {
	private final static String TAG = MediaPlayerErrorHandler.class
			.getSimpleName();

	/**
	 * Milliseconds; getHttpStatusCode uses it for both the connect timeout and the read timeout.
	 */
	private static final int CHECK_CONNECTION_TIME_OUT = 5000;

	/**
	 * Milliseconds; getRtspStatusCode uses it for the socket connect and for every blocking read.
	 */
	private static final int CHECK_SOCKET_TIME_OUT = 5000;

	/**
	 * These are the codes checkError returns, and checkError also accepts ERROR_BUFFER_TIME_OUT
	 * and ERROR_TCP_RELAY_UDP_SOCKET as its what argument.
	 */
	public static final int ERROR_UNKNOWN = 10001;
	public static final int ERROR_SERVER_DIED = 10002;
	public static final int ERROR_PROGRESSIVE_PLAYBACK = 10003;
	public static final int ERROR_DMS_DISCONNECT = 10004;
	public static final int ERROR_FILE_NOT_FOUND = 10005;
	public static final int ERROR_TIME_OUT = 10006;
	public static final int ERROR_WIFI_DISABLED = 10007;
	public static final int ERROR_BUFFER_TIME_OUT = 10008;
	public static final int ERROR_TCP_RELAY_UDP_SOCKET = 10009;

	public static String errorToString(int errorCode) {
		String errorStr;
		switch (errorCode) {
		case ERROR_UNKNOWN:
			errorStr = "ERROR_UNKNOWN";
			break;
		case ERROR_SERVER_DIED:
			errorStr = "ERROR_SERVER_DIED";
			break;
		case ERROR_PROGRESSIVE_PLAYBACK:
			errorStr = "ERROR_PROGRESSIVE_PLAYBACK";
			break;
		case ERROR_DMS_DISCONNECT:
			errorStr = "ERROR_DMS_DISCONNECT";
			break;
		case ERROR_FILE_NOT_FOUND:
			errorStr = "ERROR_FILE_NOT_FOUND";
			break;
		case ERROR_TIME_OUT:
			errorStr = "ERROR_TIME_OUT";
			break;
		case ERROR_WIFI_DISABLED:
			errorStr = "ERROR_WIFI_DISABLED";
			break;
		case ERROR_BUFFER_TIME_OUT:
			errorStr = "ERROR_BUFFER_TIME_OUT";
			break;
		case ERROR_TCP_RELAY_UDP_SOCKET:
			errorStr = "ERROR_TCP_RELAY_UDP_SOCKET";
			break;
		// Any value outside the nine constants, including MediaPlayer's own codes, falls here.
		default:
			errorStr = "ERROR_UNKNOWN_ERRORCODE";
			break;
		}

		return errorStr;
	}

	/**
	 * Returns ERROR_UNKNOWN whenever no branch can name the cause, so callers always get one of
	 * the constants above. The probe blocks on network I/O for up to the timeouts.
	 */
	public static int checkError(Context context, String url, int what,
			int extra) {
		int errorCode = ERROR_UNKNOWN;

		Log.v(TAG, "checkError, url = " + url);
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			errorCode = ERROR_PROGRESSIVE_PLAYBACK;
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			errorCode = ERROR_SERVER_DIED;
		} else if (what == ERROR_BUFFER_TIME_OUT) {
			errorCode = ERROR_BUFFER_TIME_OUT;
		} else if (what == ERROR_TCP_RELAY_UDP_SOCKET) {
			errorCode = ERROR_DMS_DISCONNECT;
		} else {
			if (url == null) {
				errorCode = ERROR_UNKNOWN;
			} else {
				// Lower-cased with a fixed locale so the scheme check does not depend on the
				// device language; the request still uses the original url.
				String lowerUrl = url.toLowerCase(Locale.US);
				if (lowerUrl.indexOf("http://") == 0
						|| lowerUrl.indexOf("rtsp://") == 0
						|| lowerUrl.indexOf("sshttp://") == 0) {

					WifiManager wm = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					// Without Wi-Fi the server is not contacted at all.
					if (!wm.isWifiEnabled()) {
						errorCode = ERROR_WIFI_DISABLED;
					} else {
						try {
							String requestUrl = url;
							if (lowerUrl.indexOf("sshttp://") == 0) {
								requestUrl = url.substring(2);
							}

							int httpStatusCode;
							if (requestUrl.toLowerCase(Locale.US).indexOf("rtsp://") < 0) {
								httpStatusCode = getHttpStatusCode(requestUrl);
							} else {
								httpStatusCode = getRtspStatusCode(requestUrl);
							}

							// Only 404 changes the result; any other status, including 200, leaves
							// ERROR_UNKNOWN.
							if (httpStatusCode == HttpStatus.SC_NOT_FOUND) {
								errorCode = ERROR_FILE_NOT_FOUND;
							}
						} catch (ClientProtocolException e) {
							Log.e(TAG, "Fail to play video", e);
						} catch (UnknownHostException e) {
							Log.e(TAG, "Fail to connect DMS", e);
							errorCode = ERROR_DMS_DISCONNECT;
						} catch (InterruptedIOException e) {
							Log.e(TAG, "Connection time out", e);
							errorCode = ERROR_TIME_OUT;
						} catch (SocketException e) {
							Log.e(TAG, "Fail to connect DMS", e);
							errorCode = ERROR_DMS_DISCONNECT;
						} catch (IOException e) {
							Log.e(TAG, "Fail to play video", e);
						} catch (Exception e) {
							Log.e(TAG, "Fail to handle error while playback");
						}
					}
				} else if (lowerUrl.indexOf("content://") == 0
						&& !isFileInMediaStore(context, url)) {
					errorCode = ERROR_FILE_NOT_FOUND;
				}
			}
		}

		return errorCode;
	}

	/**
	 * Reads the DATA column of the first row; a null or empty cursor reports the file as missing.
	 */
	private static boolean isFileInMediaStore(Context context, String contentUri) {
		boolean isFileExist = false;

		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getApplicationContext().getContentResolver()
				.query(Uri.parse(contentUri), projection, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				cursor.moveToFirst();
				String fullPath = cursor.getString(columnIndex);

				File file = new File(fullPath);

				isFileExist = !file.isDirectory() && file.exists();
			}// count
			cursor.close();
		}

		return isFileExist;
	}

	private static int getHttpStatusCode(String url) throws IOException {

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CHECK_CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters,
				CHECK_CONNECTION_TIME_OUT);

		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
		HttpGet request = new HttpGet(url);

		HttpResponse httpResponse = client.execute(request);
		return httpResponse.getStatusLine().getStatusCode();
		} finally {
			// Shutting down in finally releases the connection even when execute throws, since the
			// client serves one request.
			client.getConnectionManager().shutdown();
		}
	}

	private static int getRtspStatusCode(String url) throws Exception {

		URI uri = new URI(url);
		Socket rtspSocket = new Socket();
		try {
		rtspSocket.setSoTimeout(CHECK_SOCKET_TIME_OUT);
		// 554 is the default RTSP port, used when the URI gives none.
		int port = (uri.getPort() > 0) ? uri.getPort() : 554;
		rtspSocket.connect(new InetSocketAddress(uri.getHost(), port),
				CHECK_SOCKET_TIME_OUT);

		StringBuilder sb = new StringBuilder();
		sb.append("OPTIONS ").append(url).append(" RTSP/1.0\r\n")
				.append("User-Agent: PowerDVD Mobile for Android\r\n")
				.append("CSeq: 0\r\n").append("Accept: application/sdp\r\n")
				.append("\r\n");

		OutputStream os = rtspSocket.getOutputStream();

		os.write(sb.toString().getBytes());
		os.flush();

		byte[] tmp = new byte[512];
		byte[] line = new byte[128];
		int lineSize = 20;// treat "start-line" as a header line

		InputStream is = rtspSocket.getInputStream();
		ByteUtils.readBuffer(is, lineSize, tmp, line);
		String statusLine = ByteUtils.readLine(line);
		int rtspStatusCode = 0;
		// For "RTSP/1.0 200 OK" the spaces are at 8 and 12, giving "200"; a line with fewer than
		// two spaces leaves the code at 0.
		int _1stSpace = statusLine.indexOf(" ");
		int _2ndSpace = statusLine.indexOf(" ", _1stSpace + 1);
		if (_1stSpace > 0 && _1stSpace < _2ndSpace) {
			String strStatusCode = statusLine.substring(_1stSpace + 1,
					_2ndSpace);
			rtspStatusCode = Integer.parseInt(strStatusCode);
		}

		is.close();
		os.close();

		return rtspStatusCode;
		} finally {
			// Closing in finally also covers the paths where connect, write or read throws.
			rtspSocket.close();
		}
	}
}
