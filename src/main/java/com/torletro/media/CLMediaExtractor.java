package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

/**
 * MediaExtractor facilitates extraction of demuxed, typically encoded,  media data
 * from a data source.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CLMediaExtractor {
    /**
     * Both debug switches are checked before any real test, and the "always" switch is read first,
     * so it wins if both are set to true.
     */
    private final static boolean     DEBUG_ALWAYS_USE_EXTRAS = false;
    private final static boolean     DEBUG_NEVER_USE_EXTRAS = false;

    private static final String      TAG = "CLMediaExtractor";
    static final int                 UI_STATUS_PAUSED = 1;

    private ExtractorAPI             mImpl = null;

    /**
     * Every public method calls through mImpl without a null check, so a null implementation is
     * rejected here.
     */
    CLMediaExtractor(ExtractorAPI impl) {
        if (impl == null) {
            throw new IllegalStateException("extractor implementation is null.");
        }
        mImpl = impl;
    }

    /**
     * Picks the extra implementation when the path extension, MIME type or streaming engine
     * supports it, otherwise the platform MediaExtractor.
     */
    public static CLMediaExtractor create(final DataSource dataSource) {
        return create(dataSource, isSupportedByExtras(dataSource));
    }

    public static CLMediaExtractor createExtras(final DataSource dataSource) {
        return create(dataSource, true);
    }

    public static CLMediaExtractor createNative(final DataSource dataSource) {
        return create(dataSource, false);
    }

    /**
     * The API check runs before any extractor is built. A data source that fails to open surfaces
     * as IllegalStateException, not IOException.
     */
    static CLMediaExtractor create(final DataSource dataSource, final boolean useExtra) {
        ensureAPILevel();

        final ExtractorAPI impl;
        if (useExtra) {
            Log.v(TAG, "extra extractor");
            impl = new CLMediaExtractorExtra();
        } else {
            Log.v(TAG, "native extractor");
            impl = CLMediaExtractorNative.wrap(new MediaExtractor());
        }
        try {
            setDataSource(impl, dataSource);
        } catch (RuntimeException e) {
            impl.release();
            throw e;
        }
        return new CLMediaExtractor(impl);
    }

    static CLMediaExtractor openAsset(Context context, String path, boolean force)
            throws IOException {
        // The asset descriptor is closed in the finally block, whether create returns or throws.
        AssetFileDescriptor src = context.getAssets().openFd(path);
        try {
            return CLMediaExtractor.create(
                    new DataSource.Builder(src.getFileDescriptor())
                        .offset(src.getStartOffset())
                        .length(src.getDeclaredLength())
                        .build(),
                    force);
        } finally {
            src.close();
        }
    }

    /**
     * Local paths, HTTP sources, or sources lacking a URI or context use the fd or path form. Only
     * a content URI with a context uses the context overload. An fd takes priority over a path,
     * and headers are passed only with a path.
     */
    static void setDataSource(DataSink sink, final DataSource dataSource) {
        try {
            if (dataSource.isLocalPath() || dataSource.isHTTP()
                    || dataSource.uri == null || dataSource.context == null) {
                if (dataSource.fd != null) {
                    sink.setDataSource(dataSource.fd, dataSource.offset, dataSource.length);
                } else if (dataSource.headers != null) {
                    sink.setDataSource(dataSource.path, dataSource.headers);
                } else {
                    sink.setDataSource(dataSource.path);
                }
            } else {
                sink.setDataSource(dataSource.context, dataSource.uri, dataSource.headers);
            }
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }

    static boolean isSupportedByExtras(DataSource dataSource) {
        if (DEBUG_ALWAYS_USE_EXTRAS)
            return true;
        if (DEBUG_NEVER_USE_EXTRAS)
            return false;
        ensureAPILevel();
        // The extension is lower-cased with Locale.US so the match ignores case and does not
        // depend on the device locale. The null check covers only the extension test; the MIME and
        // streaming tests still run.
        return (dataSource.path != null && CLMediaExtractorExtra.isSupportedFileExtension(
                CLUtility.getFileExtension(dataSource.path).toLowerCase(Locale.US)))
            || CLMediaExtractorExtra.isSupportedMIME(dataSource.getMIMEType())
            || CLMediaExtractorExtra.isSupportedByStreamingEngine(dataSource);
    }

    /**
     * Call this method after you are done using the CLMediaExtractor.
     */
    public final void release() {
        // Calling release twice does nothing. Any other method called after release throws
        // NullPointerException because mImpl is null.
        if (mImpl != null) {
            mImpl.release();
            mImpl = null;
        }
    }

    /**
     * Count the number of tracks found in the data source.
     */
    public final int getTrackCount() {
        return mImpl.getTrackCount();
    }

    /**
     * Get the format of the track at the given index.
     */
    public final MediaFormat getTrackFormat(int index) {
        return mImpl.getTrackFormat(index);
    }

    /**
     * Subsequent calls to  {@link #readSampleData}, {@link #getSampleTrackIndex} and
     * {@link #getSampleTime} only retrieve information for the subset of tracks
     * selected.
     * Selecting the same track multiple times has no effect, the track is
     * only selected once.
     */
    public final void selectTrack(int index) {
        mImpl.selectTrack(index);
    }

    /**
     * Subsequent calls to  {@link #readSampleData}, {@link #getSampleTrackIndex} and
     * {@link #getSampleTime} no longer retrieve information for the given track.
     */
    public final void unselectTrack(int index) {
        mImpl.unselectTrack(index);
    }

    /**
     * Seek to the given time using the given seek mode.
     */
    public final void seekTo(long timeUs, int mode) {
        mImpl.seekTo(timeUs, mode);
    }

    /**
     * Advance to the next sample. Returns false if no more sample data
     * is available (end of stream).
     */
    public final boolean advance() {
        return mImpl.advance();
    }

    /**
     * Retrieve the current encoded sample and store it in the byte buffer
     * starting at the given offset. Returns the sample size.
     */
    public final int readSampleData(ByteBuffer byteBuf, int offset) {
        return mImpl.readSampleData(byteBuf, offset);
    }

    /**
     * Returns the track index the current sample originates from.
     */
    public final int getSampleTrackIndex() {
        return mImpl.getSampleTrackIndex();
    }

    /**
     * Returns the current sample's presentation time in microseconds.
     */
    public final long getSampleTime() {
        return mImpl.getSampleTime();
    }

    /**
     * Returns the current sample's flags.
     */
    public final int getSampleFlags() {
        return mImpl.getSampleFlags();
    }

    /**
     * If the sample flags indicate that the current sample is at least
     * partially encrypted, this call returns relevant information about
     * the structure of the sample data required for decryption.
     * @param info The android.media.MediaCodec.CryptoInfo structure
     *             to be filled in.
     * @return true iff the sample flags contain {@link MediaExtractor#SAMPLE_FLAG_ENCRYPTED}
     * @see android.media.MediaCodec#queueSecureInputBuffer
     */
    public final boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        return mImpl.getSampleCryptoInfo(info);
    }

    /**
     * Returns an estimate of how much data is presently cached in memory
     * expressed in microseconds.
     */
    public final long getCachedDuration() {
        return mImpl.getCachedDuration();
    }

    /**
     * Returns true iff we are caching data and the cache has reached the
     * end of the data stream.
     */
    public final boolean hasCacheReachedEndOfStream() {
        return mImpl.hasCacheReachedEndOfStream();
    }

    /**
     * Requires the underlying implementation to be an ExtractorAPI_18.
     */
    public final Map getPsshInfo() {
        // Throws ClassCastException when the implementation is not an ExtractorAPI_18.
        return ((ExtractorAPI_18)mImpl).getPsshInfo();
    }

    final void onStatusChanged(final int status) {
        // Status changes are silently dropped for implementations that do not listen for them.
        if (mImpl instanceof OnStatusChangedListener) {
            ((OnStatusChangedListener) mImpl).onStatusChanged(status);
        }
    }

    @Override
    public final String toString() {
        return "CLMediaExtractor [" + mImpl + "]";
    }

    private static void ensureAPILevel() {
        // MediaExtractor first appeared in API level 16, so older devices fail here instead of on
        // a missing class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new UnsupportedOperationException(
                    "MediaExtractor requires API level 16, Android 4.1 'Jelly Bean'.");
        }
    }
}
