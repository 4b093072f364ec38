package com.torletro.callback;

/**
 * Hears the progress of a transfer (HttpClientFactory.getCacheFile hands it on; its callers pass
 * none).
 */
public interface ProgressCallback {
}
