package com.torletro.mediacloud;

/**
 * Stand-in (with CloudClient) for the cloud service's errors, which cannot be had: what a call
 * to the service failed with.
 */
public enum CloudError {
	API_UNSUPPORTED, INVALID_ACCESS_TOKEN, STORAGE_EXCEEDED, UPLOAD_FAIL_STORAGE, UPLOAD_FAIL_LICENSE_EXPIRED,
	UNKNOWN_HOST, CONNECTION_TIME_OUT, SOCKET_TIME_OUT, SERVICE_TEMPORARILY_UNAVAILABLE
}
