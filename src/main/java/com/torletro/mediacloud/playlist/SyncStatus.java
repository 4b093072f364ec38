package com.torletro.mediacloud.playlist;

/** Where a cloud playlist's copy on the device stands: being synced with the cloud. */
public enum SyncStatus {
    SYNCING
}
