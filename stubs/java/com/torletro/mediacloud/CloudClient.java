package com.torletro.mediacloud;

import android.content.Context;
import android.util.Log;

import com.torletro.async.CallbackAdapter;
import com.torletro.huf4android.HufHost;

/**
 * Stand-in for the client of the cloud media service, whose server and sign-in cannot be had. It
 * answers as the service does for a user who is not signed in (INVALID_ACCESS_TOKEN) and that it
 * cannot reach (UNKNOWN_HOST): no session, no sign-in, nothing to refresh.
 */
public class CloudClient {
	public static final String TAG = "CloudClient";
	public Context mContext;

	private CloudClient(Context context) {
		mContext = context;
	}

	public static CloudClient getInstance(Context context) {
		return new CloudClient(context);
	}

	public void release() {
		mContext = null;
	}

	/** There is no session to verify. */
	public void verifySession(boolean refresh, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	/** There is no session to end. */
	public void signOut(CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	/** The service is not reached. */
	public void checkApiVersion(boolean refresh, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.UNKNOWN_HOST));
	}

	/** There is no sign-in service: the user stays signed out. */
	public void signIn(HufHost host) {
		Log.w(TAG, "signIn: no cloud service");
	}

	/** Signing in through the host's screens: there is no sign-in service either. */
	public void connect(HufHost host) {
		signIn(host);
	}

	public void refresh() {
	}

	/** Not signed in: no file's metadata. */
	public void getMetadata(String path, boolean refresh, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	// Members the browser pages and the side panel call: the service is not signed in
	// and cannot be reached, so no transfer, playlist or deletion reaches it.
	public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();

	public void signIn(boolean interactive, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.UNKNOWN_HOST));
	}

	public void downloadFile(String path, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	public void uploadFile(String path, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	public void deleteFile(String path, CallbackAdapter callback) {
		callback.onError(new CloudException(CloudError.INVALID_ACCESS_TOKEN));
	}

	public void downloadPlaylist(String path) {
		Log.w(TAG, "downloadPlaylist: not signed in");
	}

	public void setPlaylistStatus(String path, com.torletro.mediacloud.playlist.SyncStatus status) {
		Log.w(TAG, "setPlaylistStatus: not signed in");
	}
}
