/*
 * Downloads one URL to a local file on a worker thread, writing into a ".tmp" copy that it resumes
 * with an HTTP Range request and renames to the target path once the whole body has arrived. run
 * builds a pooled Apache HttpClient if none exists, runs an optional pre-download hook, then calls
 * download. download claims the target path in a static lock set shared by all instances, streams
 * the body, and reports every state change to the listener through updateStatus. When two-pass
 * mode is set, a finished file is read as media followed by an edit log; the log is split off and
 * replayed onto the media before the rename.
 */
package com.torletro.spark.downloader;

import android.util.Log;

import com.torletro.spark.powercinema.kernel.CLRunnable;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * The unqualified STATUS_ and ERR_CODE_ constants and isInterrupted come from the supertypes; the
 * interrupt flag is polled throughout download so stop can end a transfer between reads.
 */
public class Downloader extends CLRunnable implements IDownloader {
    private static final String TAG = Downloader.class.getSimpleName();
    private static final boolean bDebug = false;
    /**
     * Both timeouts are in milliseconds (90 s); CONNECTON_TIMEOUT also serves as the idle age
     * after which pooled connections are closed at the end of each download.
     */
    protected static final int CONNECTON_TIMEOUT = 90000;
    protected static final int SOCKET_TIMEOUT = 90000;
    /**
     * Read buffer of 256 KiB used per read in the download loop, on top of the 8192-byte
     * BufferedInputStream wrapped around the entity stream.
     */
    protected static final int sBufferSize = 256 * 1024;
    /**
     * Target paths currently claimed by any Downloader in the process; every access synchronizes
     * on the set itself because instances run on different threads.
     */
    protected static Set<String> sLockFileSet = new HashSet<String>();
    protected String mTicket;
    protected String mSrcUrl;
    protected String mTargetFilePath; // full file name of target file
    protected int mMediaType = 0;
    protected String mMimeType = null;
    protected int mStatus = STATUS_STOPPED;
    protected int mErrorCode = ERR_CODE_OK;
    protected IOnUpdateListener mListener = null;
    protected long mTargetSize = 0; // total size of target file
    /**
     * On resume this starts at the existing .tmp length, so it counts bytes of the whole file
     * rather than of this session only.
     */
    protected long mDownloadedSize = 0; // how big size has been downloaded?
    DownloadManager.TransferInfoObserver mTransferInfoObserver = null;
    /**
     * Built in run when still null and reused by later runs of the same instance.
     */
    protected HttpClient mClient = null; // HttpClient is thread safe
    protected int mRetries = 0;
    /**
     * Set to mTargetFilePath plus ".tmp" at the start of each download.
     */
    protected String mTmpDownloadFile = null; // target file with appended
                                              // extension
    protected boolean mTwoPassTranscoded = false;
    protected Runnable mPreDownload = null;

    final String LOG_FILE_SUFFIX = ".log";
    final int logBufferSize = 8192;
    /**
     * Number of trailing bytes read to locate the log size line: the length of a literal of twelve
     * '#' characters, so 12.
     */
    final int sizeOfSearchLogSizeBuffer = "############".length();
    final String TAG_SEEK = "seek:";
    final String TAG_WRITE = "write:";

    /**
     * readline reads at most this many bytes, so a log header line and its CR LF must fit in 32
     * bytes.
     */
    final int lineBufferSize = 32;

    /**
     * Constructor
     * 
     * @param srcUrl
     *            Download URL
     * @param saveTo
     *            Download file path and name
     */
    public Downloader(String srcUrl, String saveTo) {
        mSrcUrl = srcUrl;
        mTargetFilePath = saveTo;
    }

    /**
     * Runs one transfer from lock to final status; synchronized on the instance so one Downloader
     * never runs two transfers at once, while the static lock set keeps different instances off
     * the same target path.
     */
    private synchronized void download() {
        mErrorCode = ERR_CODE_OK;

        // An interrupt before start returns without taking the lock or sending any status.
        if (isInterrupted()) {
            return;
        }

        boolean locked;
        // The check and the add happen in one synchronized block, so two threads cannot both see
        // the path as free and both claim it.
        synchronized (sLockFileSet) {
            locked = isLockedFile(mTargetFilePath);
            if (!locked) {
                lockFile(mTargetFilePath);
            }
        }
        // A duplicate reports STATUS_CANCELED with ERR_CODE_DUPLICATED_DOWNLOADING and returns
        // before the try, so the finally below never releases the lock held by the other
        // downloader.
        if (locked) {
            mErrorCode = ERR_CODE_DUPLICATED_DOWNLOADING;
            onForceThreadTerminated("The file is being downloaded by another downloader!");
            return;
        }

        HttpGet get = new HttpGet(mSrcUrl);
        mTmpDownloadFile = mTargetFilePath + ".tmp";
        File file = new File(mTmpDownloadFile); // growable
        long tm_request, tm_response;
        long startTime = System.currentTimeMillis();
        Logger.debug(TAG, "Download begining " + mTicket);
        Logger.debug(TAG, "Download url:" + mSrcUrl);
        Logger.debug(TAG, "Downloaded file name:" + mTargetFilePath);

        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        HttpEntity entity = null;
        boolean isCompleted = false;
        String status = null;
        mDownloadedSize = 0;
        try {
            // prepare
            updateStatus(STATUS_PREPARING, "Preparing download");
            // Resume point: an existing 1000-byte .tmp sets mDownloadedSize to 1000, and the
            // request then carries "Range: bytes=1000-".
            if (file.exists()) {
                mDownloadedSize = file.length();
            }

            if (mDownloadedSize > 0) {
                get.addHeader("Range", "bytes=" + mDownloadedSize +
                        "-");
            }

            updateStatus(STATUS_PREPARING, "Executing request");
            tm_request = System.currentTimeMillis();
            HttpResponse response = mClient.execute(get);
            tm_response = System.currentTimeMillis();
            Logger.warning(TAG, "T(request-response)=\t" +
                    (tm_response - tm_request));

            updateStatus(STATUS_PREPARING, "Handling response");
            Logger.debug(TAG, response.getStatusLine().toString() +
                    " " + mTicket);

            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
                entity = response.getEntity();

                // 206 means the server honored the range, so the stream is opened in append mode
                // and the new bytes follow the partial data already on disk.
                if (responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    fos = new FileOutputStream(file, true);
                    Header contentRange = response.getFirstHeader("Content-Range");
                    String value = contentRange.getValue();
                    int i = value.indexOf('/');
                    // The total comes from the text after '/' in Content-Range; for "bytes
                    // 1000-4999/5000" mTargetSize becomes 5000.
                    mTargetSize = Long.parseLong(value.substring(i + 1, value.length()));
                } else {
                    // A 200 carries the whole body, so the .tmp is truncated and rewritten from
                    // byte zero; getContentLength gives -1 when the server sends no length.
                    fos = new FileOutputStream(file);
                    mTargetSize = entity.getContentLength();
                }

                // entity.getContent() may throws
                // IOException, IllegalStateException
                bis = new BufferedInputStream(entity.getContent(), 8192);
                Logger.debug(TAG, "file size:" + mTargetSize + " bytes " +
                        mTicket);

                int current;
                byte[] buffer = new byte[sBufferSize];
                updateStatus(STATUS_DOWNLOADING, "Downloading");
                // bis.read() may throws IOException
                while ((current = bis.read(buffer)) > -1 && !isInterrupted()) {
                    mDownloadedSize += current;
                    try {
                        fos.write(buffer, 0, current);
                    } catch (IOException e) {
                        // failed to write the downloaded data
                        mErrorCode = -103;
                        // The code is set before rethrowing so the IOException handler below keeps
                        // it instead of replacing it with ERR_CODE_GPEXCEPTION.
                        throw e;
                    }
                }

                if (!isInterrupted()) {
                    isCompleted = true;
                    long tm_downloaded = System.currentTimeMillis();
                    Logger.warning(TAG, "T(downloaded-response)=\t" +
                            (tm_downloaded - tm_response));
                } else {
                    // if not downloaded completely, remove this file
                    Logger.warning(TAG, "Interrupted: " + mTicket);
                    // Deleting the .tmp on interrupt means a cancelled transfer starts from zero
                    // next time rather than resuming.
                    MiscUtils.closeIOStream(fos);
                    file.delete();
                }
            } else if (responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                // Request Range Not Satisfiable. The requested range is
                // unavailable usually due to the size of the file.
                if (checkIsFileSizeMatched()) {
                    // Change to complete and end this session!
                    isCompleted = true;
                } else {
                    // In this case, we have to clean the saved file
                    // and start whole downloading procedure again
                    isCompleted = false;
                    // Leaving isCompleted false makes the finally delete the .tmp, so the next
                    // attempt sends no Range header and downloads from byte zero.
                    status = "File size is mismatched";
                    mErrorCode = ERR_CODE_MISMATCHED_FILE_SIZE;
                }
            } else if (responseCode == HttpStatus.SC_NOT_ACCEPTABLE) {
                Log.e(TAG, response.getStatusLine().toString());
                isCompleted = false;
                status = response.getStatusLine().toString();
                mErrorCode = ERR_CODE_GPEXCEPTION;
                // A 406 deletes the partial file right away; the other failure codes rely on the
                // delete in the finally.
                file.delete();
            } else {
                Log.e(TAG, response.getStatusLine().toString());
                isCompleted = false;
                status = response.getStatusLine().toString();
                mErrorCode = ERR_CODE_GPEXCEPTION;
            }

            // consumeContent drains the rest of the body so the connection can go back to the
            // pool; it is skipped when interrupted, where the abort in the finally releases the
            // connection instead.
            if (!isInterrupted() && entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The output stream is closed, flushing all bytes, before handleTwoPassTranscode
            // reopens the same file with RandomAccessFile.
            MiscUtils.closeIOStream(fos);
            MiscUtils.closeIOStream(bis);

            // conditions are satisfied for two-pass encode
            if (isCompleted && isTwoPassTranscoded()) {
                // An exception thrown here reaches the Exception handler, which resets
                // isCompleted, so the .tmp is deleted and an error is reported instead of a
                // rename.
                handleTwoPassTranscode(file);
            }
        } catch (ClientProtocolException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (ConnectTimeoutException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (SocketTimeoutException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (HttpHostConnectException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (SocketException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (InterruptedIOException e) {
            // Do not handle interrupt by client itself
            Logger.error(TAG, "java.io.InterruptedIOException " + mTicket);
            isCompleted = false;
            status = e.toString();
            mErrorCode = ERR_CODE_GPEXCEPTION;
        } catch (IOException e) {
            // For example: UnknownHostException, Bad IP address, etc.
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            e.printStackTrace();
            isCompleted = false;
            status = e.toString();
            if (mErrorCode == ERR_CODE_OK) {
                mErrorCode = ERR_CODE_GPEXCEPTION;
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            e.printStackTrace();
            isCompleted = false;
            status = e.toString();
            if (mErrorCode == ERR_CODE_OK) {
                mErrorCode = ERR_CODE_GPEXCEPTION;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage() + " " + mTicket);
            e.printStackTrace();
            isCompleted = false;
            status = e.toString();
            if (mErrorCode == ERR_CODE_OK) {
                mErrorCode = ERR_CODE_GPEXCEPTION;
            }
        } finally {
            Logger.debug(TAG, "Release " + getTicket());

            // The finally runs on every path after the lock was taken, so the target path is
            // released whether the transfer succeeded, failed or was interrupted.
            unlockFile(mTargetFilePath);

            // consume the response
            // request.abort() will call response.close()
            // response close() will close(release) the connection back
            // to the connection manager or shutdown the connection if
            // it is not reusable
            if (!get.isAborted()) {
                // Aborting releases the connection on the branches that never consumed the entity,
                // such as the interrupt and error responses.
                get.abort();
            }

            MiscUtils.closeIOStream(fos);
            MiscUtils.closeIOStream(bis);
            // Besides expired connections, pooled connections idle for longer than 90 s are closed
            // so they do not linger between downloads.
            mClient.getConnectionManager().closeExpiredConnections();
            mClient.getConnectionManager().closeIdleConnections(CONNECTON_TIMEOUT,
                    TimeUnit.MILLISECONDS);

            // Execute completion routing.
            if (isCompleted) {
                Logger.debug(TAG, "Download completed, rename file " + mTmpDownloadFile + " to "
                        + mTargetFilePath);
                // renameTo reports failure by returning false rather than throwing, so the result
                // decides between onComplete and onError.
                if (file.renameTo(new File(mTargetFilePath))) { // change filename
                    onComplete("Download is completed in " + (System.currentTimeMillis() - startTime) +
                            " ms");
                } else {
                    mErrorCode = -103;
                    onError("Failed to rename " + mTmpDownloadFile + " to " + mTargetFilePath);
                }
            } else {
                // remove incompleted file
                Logger.warning(TAG, "Remove incompleted file: ticket=" + mTicket);
                try {
                    file.delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // An interrupted transfer ends as STATUS_CANCELED; any other failure reaches the
                // listener as STATUS_ERROR with the collected status text, or "Unknown" if none
                // was set.
                if (isInterrupted()) {
                    updateStatus(STATUS_CANCELED, "Stop downloading");
                } else {
                    if (status == null) {
                        status = "Unknown";
                    }
                    onError(status);
                }
            }
        }
    }

    /**
     * Sends a separate unranged GET only to read its Content-Length and compare it with the local
     * length; the body is never read. Remote 5000 against local 5000 gives true; a missing entity,
     * a different length or any I/O failure gives false.
     */
    private boolean checkIsFileSizeMatched() {
        HttpGet get = new HttpGet(mSrcUrl);
        boolean ret = false;
        HttpEntity entity = null;

        try {
            HttpResponse response = mClient.execute(get);
            entity = response.getEntity();
            if (entity == null) {
                ret = false;
            } else if (entity.getContentLength() == mDownloadedSize) {
                ret = true;
            } else {
                ret = false;
                Logger.error(TAG, "Remote file size = " +
                        entity.getContentLength() +
                        ", but local file size = " +
                        mDownloadedSize);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The abort runs after consumeContent, releasing the connection even when
            // consumeContent threw.
            if (!get.isAborted()) {
                get.abort();
            }
        }

        return ret;
    }

    @Override
    public void run() {
        // Worker thread body: lowest priority, thread named after the URL while busy and renamed
        // to Idle once download returns.
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_LOWEST);
        Thread.currentThread().setName(TAG + ": " + mSrcUrl);

        if (mClient == null) {
            // setup client that can cooperate with proxy or others.
            BasicHttpParams http_params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(http_params, CONNECTON_TIMEOUT);
            HttpConnectionParams.setSoTimeout(http_params, SOCKET_TIMEOUT);
            // Plain http on port 80 and https on 443; the thread-safe pooling manager lets one
            // client serve calls from several threads.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(),
                    80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(),
                    443));

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    http_params, schemeRegistry);
            mClient = new DefaultHttpClient(cm, http_params);
        }

        if (mPreDownload != null) {
            // The hook runs on this worker thread before download takes the lock, so an exception
            // from it ends run with no status update.
            mPreDownload.run();
        }

        download();

        Thread.currentThread().setName(TAG + ": Idle");
    }

    public String getFilepath() {
        return mTargetFilePath;
    }

    @Override
    public void stop() {
        Logger.debug(TAG, "Stop downloading");
        // Only sets the interrupt flag; download notices it after the current read returns and
        // then reports STATUS_CANCELED.
        interrupt();
    }

    @Override
    public void interrupt() {
        Logger.warning(TAG, "interrupt.");
        // The flag is set first, then the transfer info observer, if any, is interrupted too.
        super.interrupt();
        stopTransferInfoObserver();
    }

    public void setPreDownload(Runnable run) {
        mPreDownload = run;
    }

    public Downloader setUpdateListener(IOnUpdateListener listener) {
        mListener = listener;
        return this;
    }

    public String getSrcUrl() {
        return mSrcUrl;
    }

    public Downloader setTicket(String ticket) {
        mTicket = ticket;
        return this;
    }

    public String getTicket() {
        return mTicket;

    }

    public Downloader setMediaType(int mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public Downloader setMimeType(String mimeType) {
        mMimeType = mimeType;
        return this;
    }

    public String getMimeType() {
        return mMimeType;
    }

    protected void lockFile(String filename) {
        // Locking the same monitor again is allowed from inside download's synchronized block
        // because Java monitors are reentrant.
        synchronized (sLockFileSet) {
            sLockFileSet.add(filename);
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getTargetSize() {
        return mTargetSize;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public Downloader setTransferInfoObserver(DownloadManager.TransferInfoObserver observer) {
        mTransferInfoObserver = observer;
        return this;
    }

    public DownloadManager.TransferInfoObserver getTransferInfoObserver() {
        return mTransferInfoObserver;
    }

    public void stopTransferInfoObserver() {
        Logger.debug(TAG, "Stop transfer info observer");
        // Does nothing when no observer was set.
        if (mTransferInfoObserver != null) {
            mTransferInfoObserver.interrupt();
        }
    }

    protected boolean isLockedFile(String filename) {
        synchronized (sLockFileSet) {
            return sLockFileSet.contains(filename);
        }
    }

    protected void unlockFile(String filename) {
        synchronized (sLockFileSet) {
            // Removing a path that is not in the set leaves the set unchanged, so a second unlock
            // does no harm.
            sLockFileSet.remove(filename);
        }
    }

    public void incRetries() {
        // Only a counter; within this class it is read solely through getRetries.
        mRetries++;
    }

    public int getRetries() {
        return mRetries;
    }

    /**
     * Execution routing while download is completed successfully
     */
    protected void onComplete(String msg) {
        updateStatus(STATUS_COMPLETE, msg);
    }

    /**
     * Every status change passes through here; the listener is called synchronously on the calling
     * thread, which for calls made by download is the worker thread.
     */
    protected void updateStatus(int statusCode, String status) {
        mStatus = statusCode;
        if (mListener != null) {
            mListener.onStatusUpdate(this, statusCode, status);
        }
    }

    /**
     * Execution routing while the thread is force closed.
     */
    protected void onForceThreadTerminated(String msg) {
        updateStatus(STATUS_CANCELED, msg);
    }

    /**
     * Execution routing while download is not completed.
     */
    protected void onError(String msg) {
        updateStatus(STATUS_ERROR, msg);
    }

    /**
     * Synchronized on the instance like download, so a call made while a transfer runs blocks
     * until download returns.
     */
    synchronized Downloader setTwoPassTranscoded(boolean twoPassTranscoded) {
        mTwoPassTranscoded = twoPassTranscoded;
        return this;
    }

    synchronized boolean isTwoPassTranscoded() {
        return mTwoPassTranscoded;
    }

    /**
     * Treats the finished file as media bytes, then logSize bytes of log, then the decimal log
     * size at the very end. It parses that size, copies the log to the target path plus ".log",
     * truncates the file to the media size, then replays each seek and write record from the log
     * onto the media; the log file is deleted afterwards.
     */
    private void handleTwoPassTranscode(File file) throws Exception {
        RandomAccessFile raf = null;
        FileOutputStream logOS = null;
        RandomAccessFile logRaf = null;
        File logFile = null;
        try {
            raf = new RandomAccessFile(file, "rw");

            // 1. get the size of log
            long size = file.length();
            int logSize = 0;
            // The file must be longer than the 12 bytes read for the size line, otherwise the seek
            // below would land before the start.
            if (size - sizeOfSearchLogSizeBuffer <= 0) {
                Logger.error(TAG, "handleTwoPassTranscode: error, Unexpected media size:" + size);
                throw new Exception("Unexpected media size:" + size);
            }
            // 1.1 seek to the beginning of string of log size
            raf.seek(size - sizeOfSearchLogSizeBuffer);
            // 1.2 read log size info
            byte[] buffer = new byte[sizeOfSearchLogSizeBuffer];
            int r = raf.read(buffer);
            int i = r - 1;
            // 1.3 get the line of log size data
            while (i >= 0 && buffer[i] != '\n') {
                i--;
            }
            // With no newline i ends at -1 and becomes 0, so all bytes read are parsed as the
            // number, and parseInt throws if any is not a digit.
            if (i < 0) {
                Logger.error(TAG, "handleTwoPassTranscode: error, cannot find the newline character");
                // continue anyway
            }
            // 1.4 parsing log size
            i++;
            logSize = Integer.parseInt(new String(MiscUtils.getBytesOfRange(buffer, i, r)));
            Logger.debug(TAG, "handleTwoPassTranscode: log size = " + logSize);

            // 2. get the size of media, and cut the log data
            int lengthOfLogSize = r - i;
            // Worked example: a 10000-byte file whose tail is "\n4000" gives logSize 4000 and 4
            // size digits, so mediaSize is 10000 - 4000 - 4 = 5996.
            long mediaSize = size - logSize - lengthOfLogSize;
            String logFilePath = mTargetFilePath + LOG_FILE_SUFFIX;
            logFile = new File(logFilePath);
            logOS = new FileOutputStream(logFile);
            raf.seek(mediaSize);
            buffer = new byte[logBufferSize];
            long bytesHasBeenRead = 0;
            // Copies from mediaSize in 8192-byte chunks until at least logSize bytes are written;
            // the last chunk may also take the size digits, which replay never reaches because it
            // stops at logSize.
            do {
                r = raf.read(buffer);
                if (r > 0) {
                    logOS.write(buffer, 0, r);
                    bytesHasBeenRead += r;
                }
            } while (r > 0 && bytesHasBeenRead < logSize);
            logOS.close();
            // Truncation removes the log and size line from the media before patching, which is
            // why seek targets beyond mediaSize are rejected below.
            raf.setLength(mediaSize);

            // 3. read log and parse it
            // log format example:
            //
            // seek:123456,0\r\n
            // write:4096\r\n
            // [4096 bytes of data]
            // seek:456,4218368\r\n
            // write:4096\r\n
            // [4096 bytes of data]
            // ############ <= fake bytes
            // 4098366 <= total size of log
            //
            int currentOffset = 0;
            // 3.1 prepare to read
            logRaf = new RandomAccessFile(logFile, "r");
            logRaf.seek(0);

            // 3.2 read log
            while (currentOffset < logSize) {

                // get the meta data for dealing with log
                // eg. seek:0,4096
                // eg. write:4096
                String line = readline(logRaf);

                // Important: reset current offset = min(offset3)
                // offset1 = offset0 + length_of_line(...) + length_of_line_feed(\r\n)
                // offset2 = offset1 + length_of_data
                // offset3 = offset2 + length_of_line_feed(\r\n)
                currentOffset += line.length() + 2;

                // Important: set the offset for the next reading
                logRaf.seek(currentOffset); // this offset is actually offset1

                // parse log
                if (line.startsWith(TAG_SEEK)) {
                    SeekInfo seekInfo = parseSeekInfo(line);
                    if (seekInfo == null) {
                        Logger.error(TAG, "Un-well formatted seek info.");
                        continue;
                    } else if (seekInfo.origin + seekInfo.offset > mediaSize) {
                        Logger.error(TAG, "Out-of-bounds: offset=" + (seekInfo.origin + seekInfo.offset) +
                                " mediaSize=" + mediaSize);
                        continue;
                    }
                    raf.seek(seekInfo.origin + seekInfo.offset);
                } else if (line.startsWith(TAG_WRITE)) {
                    WriteInfo writeInfo = parseWriteInfo(line);
                    if (writeInfo == null) {
                        Logger.error(TAG, "Un-well formatted write info.");
                        continue;
                    } else if (writeInfo.size + currentOffset > logSize) {
                        Logger.error(TAG, "Out-of-bounds: offset=" + currentOffset +
                                " dataSize=" + writeInfo.size +
                                " logSize=" + logSize);
                        continue;
                    }

                    int bytesWritten = 0;
                    do {

                        // read data, ex: 4 bytes
                        int length = writeInfo.size - bytesWritten;
                        if (length > buffer.length) {
                            length = buffer.length;
                        }

                        // fill the buffer
                        r = logRaf.read(buffer);
                        if (r > 0) {
                            raf.write(buffer, 0, length);
                            bytesWritten += length;

                            // Important: go to the next log line, complete the loop
                            currentOffset += length;

                            // Important: set the offset for the next log line, complete the loop
                            logRaf.seek(currentOffset);
                        }
                    } while (r > 0 && bytesWritten < writeInfo.size);

                    // Important: skip line feed, complete the loop
                    currentOffset += 2;
                    logRaf.seek(currentOffset);

                } else {
                    // An unknown line is skipped: currentOffset already moved past it and its CR
                    // LF, so parsing resumes at the following line.
                    Logger.error(TAG, "handleTwoPassTranscode: unknown tag in line: " + line);
                }
            }
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (logRaf != null) {
                try {
                    logRaf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            MiscUtils.closeIOStream(logOS);

            // bDebug is false, so the log file is removed even when replay threw.
            if (logFile != null && !bDebug) { // remove log unless debugging
                logFile.delete();
            }
        }
    }

    /**
     * Reads up to 32 bytes from the current position and returns the bytes before the first CR LF;
     * when none is found the scan stops at the last byte read and that byte is left out. The read
     * moves the file pointer past the line, which is why callers reseek to currentOffset.
     */
    private String readline(RandomAccessFile raf) {
        byte[] buffer = new byte[lineBufferSize];
        int r = 0;
        try {
            r = raf.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int i = 0;
        while (i < r - 1 && !(buffer[i] == '\r' && buffer[i + 1] == '\n')) {
            i++;
        }
        byte[] lineData = MiscUtils.getBytesOfRange(buffer, 0, i);
        String s = new String(lineData);
        Logger.debug(TAG, "tag = " + s);
        return s;
    }

    /**
     * "seek:456,4218368" yields origin 456 and offset 4218368; a line without a comma makes
     * substring throw, and non-numeric text makes parseLong throw, either of which ends
     * handleTwoPassTranscode and reaches download's handlers.
     */
    private SeekInfo parseSeekInfo(String line) {
        SeekInfo seekInfo = null;
        if (line.startsWith(TAG_SEEK)) {
            int positionOfSeparater = line.indexOf(',', TAG_SEEK.length());
            String strOrigin = line.substring(TAG_SEEK.length(), positionOfSeparater);
            String strOffset = line.substring(positionOfSeparater + 1, line.length());
            if (strOrigin != null && strOrigin.length() > 0
                    && strOffset != null && strOffset.length() > 0) {
                seekInfo = new SeekInfo();
                seekInfo.origin = Long.parseLong(strOrigin);
                seekInfo.offset = Long.parseLong(strOffset);
            }
        }
        return seekInfo;
    }

    /**
     * Target of one seek record; the media position is the sum of both fields.
     */
    private class SeekInfo {
        public long origin;
        public long offset;
    }

    /**
     * "write:4096" yields a payload size of 4096; a tag with nothing after it returns null, and
     * non-numeric text makes parseInt throw.
     */
    private WriteInfo parseWriteInfo(String line) {
        WriteInfo writeInfo = null;
        if (line.startsWith(TAG_WRITE)) {
            String strSize = line.substring(TAG_WRITE.length(), line.length());
            if (strSize != null && strSize.length() > 0) {
                writeInfo = new WriteInfo();
                writeInfo.size = Integer.parseInt(strSize);
            }
        }
        return writeInfo;
    }

    /**
     * Byte count of the payload that follows a write header in the log.
     */
    private class WriteInfo {
        public int size;
    }
}
