/*
 * Runs one local media browse for a ticket and reports results as JSON to a JavaScript callback
 * through IHufJS. run walks a four-stage state machine (prepare, handleRequest, handleThumbnails,
 * finish) whose cases fall through, and each stage advances mState under mStateLock when it
 * completes. Callers configure the request with the setters before run. A default browse sends one
 * page from DeviceKernel followed by thumbnail batches drawn from ThumbnailCacheService, a
 * metadata browse sends only the page, and a thumbnail request queues tasks for a JSON list of
 * media ids. Interruption is polled between stages and inside the thumbnail loop, and both normal
 * completion and interruption at a stage boundary end in onBrowseTerminated.
 */
package com.torletro.spark.powercinema.kernel;

import android.app.Activity;

import com.torletro.huf.IHufJS;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.utilities.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowseLocal extends CLRunnable
{
    /**
     * Values for mRequestType; for any other value handleRequest dispatches nothing.
     */
    public final static int TYPE_BROWSE_DEFAULT  = 0;
    public final static int TYPE_BROWSE_METADATA = 1;
    public final static int TYPE_GET_THUMBNAILS = 2;

    private final String TAG = BrowseLocal.class.getSimpleName();

    private String mId = null;
    private int mStartIndex = -1;
    private int mRequestCount = -1;
    private String mTicket = null;
    private String mJsCallback = null;
    /**
     * Maximum items per thumbnail callback batch; zero or below skips registering a thumbnail task
     * list and passes true as the last argument to browse.
     */
    private int mThumbnailLimit = 1;

    private DeviceKernel mKernel = null;
    private IHufJS mHufJS = null;
    private Activity mActivity = null;
    private boolean debug_memalloc = false;

    private IOnBrowseTerminated mOnBrowseTerminated = null;
    /**
     * Thumbnail callbacks still expected for this ticket, as computed by ThumbnailCacheService;
     * handleThumbnails loops while it is above zero.
     */
    private int mRemainingCallbackCount = 0;

    /**
     * Stage order for run; each stage increments mState only when it completes, so mState reaches
     * STATE_FINISHED only after all four stages have advanced it.
     */
    private static final int STATE_PREPARE = 0;
    private static final int STATE_HANDLE_REQUEST = STATE_PREPARE + 1;
    private static final int STATE_HANDLE_THUMBNAILS = STATE_HANDLE_REQUEST + 1;
    private static final int STATE_FINISH = STATE_HANDLE_THUMBNAILS + 1;
    private static final int STATE_FINISHED = STATE_FINISH + 1;

    private int mState = STATE_PREPARE;
    private Object mStateLock = new Object();
    private int mRequestType = TYPE_BROWSE_DEFAULT;
    private JSONArray mMediaIds = null;
    private String mJsonMediaIds = null;

    public BrowseLocal(DeviceKernel kernel, IHufJS hufJS, Activity activity, String ticket, String jsCallback, IOnBrowseTerminated onBrowseTerminated)
    {
        mKernel = kernel;
        mHufJS = hufJS;
        mActivity = activity;
        mTicket = ticket;
        mJsCallback = jsCallback;
        mOnBrowseTerminated = onBrowseTerminated;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public void setMediaIds(String jsonMediaIds)
    {
        mJsonMediaIds = jsonMediaIds;
    }

    public void setMediaIds(JSONArray jsonMediaIds)
    {
        mMediaIds = jsonMediaIds;
    }

    /**
     * Null or empty gives 0; a non-numeric string throws NumberFormatException from
     * Integer.valueOf.
     */
    public void setStartIndex(String startIndex)
    {
        if (null != startIndex && startIndex.length() > 0)
            mStartIndex = Integer.valueOf(startIndex);
        else
            mStartIndex = 0;
    }

    /**
     * Same rules as setStartIndex: null or empty means 0, and a non-numeric string throws.
     */
    public void setRequestCount(String requestCount)
    {
        if (null != requestCount && requestCount.length() > 0) {
            int count = Integer.valueOf(requestCount);
            setRequestCount(count);
        }
        else {
            setRequestCount(0);
        }
    }

    public void setRequestCount(int count)
    {
        mRequestCount = count;
    }

    /**
     * Unlike the other string setters, null or empty input is not defaulted, so parseInt throws
     * NumberFormatException.
     */
    public void setThumbnailLimit(String thumbnailLimit)
    {
        mThumbnailLimit = Integer.parseInt(thumbnailLimit);
    }

    /**
     * Null selects TYPE_BROWSE_DEFAULT; any other string must parse as an int.
     */
    public void setRequestType(String requestType)
    {
        if (null == requestType) {
            mRequestType = TYPE_BROWSE_DEFAULT;
        } else {
            mRequestType = Integer.parseInt(requestType);
        }
    }

    public void setRequestType(int requestType)
    {
        mRequestType =requestType;
    }

    @Override
    public void run()
    {
        // Runs at the lowest thread priority, with the thread named after the browsed id until the
        // name is reset to Idle at the end.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        Thread.currentThread().setName(TAG + ": " + mId);

        if (debug_memalloc)
            android.os.Debug.startAllocCounting();

        // states fall through to the next one until finished
        switch (mState) {
            case STATE_PREPARE:
                if (isInterrupted()) {
                    onBrowseTerminated();
                    break;
                }
                prepare();
            case STATE_HANDLE_REQUEST:
                if (isInterrupted()) {
                    onBrowseTerminated();
                    break;
                }
                handleRequest();
            case STATE_HANDLE_THUMBNAILS:
                if (isInterrupted()) {
                    onBrowseTerminated();
                    break;
                }
                handleThumbnails();
            case STATE_FINISH:
                finish();
                break;
            // Reached for STATE_FINISHED or any unexpected value; it only logs.
            default:
                Logger.error(TAG, "Unknown state: " + mState);
                break;
        }

        if (debug_memalloc) {
            android.os.Debug.stopAllocCounting();
            logMemAllocInfo();
        }

        Thread.currentThread().setName(TAG + ": Idle");
    }

    protected void prepare()
    {
        switch (mRequestType)
        {
            // On success this case falls into default; a JSONException breaks out before the task
            // list is registered or mState advances, though run still falls through to
            // handleRequest.
            case TYPE_GET_THUMBNAILS:
                try {
                    setMediaIds(new JSONArray(mJsonMediaIds));
                    mJsonMediaIds = null;
                    if (mMediaIds != null)
                        mRequestCount = mMediaIds.length();
                } catch (JSONException e) {
                    break;
                }
                mJsonMediaIds = null;

            // Registers how many thumbnail tasks the ticket expects; for example, a thumbnail
            // request with five ids and a limit of 1 registers 5.
            default:
                // add thumbnail request to cache service
                if (mThumbnailLimit > 0)
                    ThumbnailCacheService.addGetThumbnailTaskList(mTicket, mRequestCount);

                // BrowseLocal proceed to next state
                synchronized (mStateLock) {
                    mState++;
                }

                break;
        }
    }

    protected void finish()
    {
        onBrowseTerminated();

        synchronized (mStateLock) {
            mState++;
        }
    }


    /**
     * Advances mState after dispatch for every request type, including unknown ones.
     */
    protected void handleRequest()
    {
        switch (mRequestType)
        {
            case TYPE_BROWSE_DEFAULT:
            case TYPE_BROWSE_METADATA:
                handleBrowseRequest();
                break;

            case TYPE_GET_THUMBNAILS:
                handleThumbnailRequest();
                break;

            default:
                break;
        }

        // BrowseLocal proceed to next state
        synchronized (mStateLock) {
            mState++;
        }
    }

    protected void handleBrowseRequest()
    {
        if (mStartIndex < 0)
            mStartIndex = 0;

        if (mRequestCount < 0)
            mRequestCount = 0;

        // browse local media format
        CLDLBrowseResult result = mKernel.browse("0".equals(mId) ? null : mId,
                mStartIndex,
                mRequestCount,
                mTicket,
                mThumbnailLimit <= 0);

        if (result == null)
            Logger.error(TAG, "Browse Result is null.");

        // Sends the page only when not interrupted; a default browse reports how many thumbnail
        // callbacks follow, and a metadata browse reports 0 because handleThumbnails returns early
        // for it.
        if (!isInterrupted() && result != null) {
            mRemainingCallbackCount = ThumbnailCacheService.calculateRemainingCalls(mTicket, mThumbnailLimit);
            if (mRequestType == TYPE_BROWSE_DEFAULT)
                result.remainingCallbackCount = mRemainingCallbackCount;
            else if (mRequestType == TYPE_BROWSE_METADATA)
                result.remainingCallbackCount = 0;
            // Marks this as the page result; the batches from handleThumbnails set the flag to
            // true.
            result.bThumbnailUpdate = false;

            String resultJsonStr = result.safeToJSON(BrowseErrCode.BROWSE_OK);
            String[] params = new String[1];
            params[0] = resultJsonStr;
            mHufJS.CallJSFunction(mJsCallback, params);
        }
    }

    protected void handleThumbnailRequest()
    {
        if (mMediaIds != null) {
            int type;

            // Each id needs an image or video prefix and a number after its last underscore, e.g.
            // "id_medialibrary_video_17" queues video thumbnail 17; other or malformed entries are
            // skipped.
            for (int i = 0; i < mMediaIds.length(); ++i) {
                try {
                    String fullCdsId = mMediaIds.getString(i);

                    if (null != fullCdsId) {
                        // 3 = image, 2 = video
                        if (fullCdsId.startsWith("id_medialibrary_image"))
                            type = ThumbnailCacheService.IMAGE_THUMBNAIL;
                        else if (fullCdsId.startsWith("id_medialibrary_video"))
                            type = ThumbnailCacheService.VIDEO_THUMBNAIL;
                        else
                            continue;
                    } else
                        continue;

                    int origId = Integer.valueOf(fullCdsId.substring(fullCdsId.lastIndexOf('_') + 1));
                    ThumbnailCacheService.addGetThumbnailTask(mTicket, origId, null, fullCdsId, type);
                } catch (JSONException e) {
                    // do nothing
                } catch (IndexOutOfBoundsException e) {
                    // do nothing
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }

            // Recomputed after queuing so that handleThumbnails knows how many batches to send.
            mRemainingCallbackCount = ThumbnailCacheService.calculateRemainingCalls(mTicket, mThumbnailLimit);
        }
    }


    protected void handleThumbnails()
    {
        // Metadata browses return without advancing mState; run still falls through to finish.
        if (mRequestType == TYPE_BROWSE_METADATA)
            return;

        while (mRemainingCallbackCount > 0) {
            CLDLBrowseResult result = new CLDLBrowseResult();
            CLDLItem item = null;
            // Fills a batch with up to mThumbnailLimit items, stopping early on interrupt or when
            // the queue returns null, so a batch can be smaller than the limit or empty.
            for (int i = 0; i < mThumbnailLimit && !isInterrupted() && null != (item = ThumbnailCacheService.getThumbnailItemFromQueue(mActivity.getContentResolver(), mTicket)); ++i) {
                result.add(item);
            }

            // An interrupt drops the partial batch; run then falls into finish, whose
            // onBrowseTerminated sends the interrupted callback.
            if (isInterrupted())
                return;

            result.errCode = BrowseErrCode.BROWSE_OK;
            result.ticket = mTicket;
            // Recounted after each batch is drained; the loop ends once the service reports zero
            // remaining calls.
            mRemainingCallbackCount = ThumbnailCacheService.calculateRemainingCalls(mTicket, mThumbnailLimit);
            result.remainingCallbackCount = mRemainingCallbackCount;
            result.bThumbnailUpdate = true;

            if (null != mId)
                result.appendObjectIdPrefix(mId);

            String resultJsonStr = result.safeToJSON(BrowseErrCode.BROWSE_OK);
            String[] params = new String[1];
            params[0] = resultJsonStr;
            mHufJS.CallJSFunction(mJsCallback, params);
        }

        synchronized (mStateLock) {
            mState++;
        }
    }


    /**
     * Sets the flag and cancels pending thumbnail generation for the ticket; if run already
     * reached STATE_FINISHED, it calls onBrowseTerminated a second time, which now sends the
     * interrupted callback.
     */
    @Override
    public void interrupt()
    {
        super.interrupt();
        ThumbnailCacheService.cancelThumbnailGenerationTask(mActivity.getContentResolver(), mTicket);

        synchronized (mStateLock) {
            if (mState == STATE_FINISHED)
                onBrowseTerminated();
        }
    }

    /**
     * Sends an empty result that carries only the ticket and BROWSE_INTERRUPTED; being static, it
     * needs no BrowseLocal instance.
     */
    public static void sendBrowseInterruptedCallback(String ticket, IHufJS hufjs, String jsCallback)
    {
        CLDLBrowseResult result = new CLDLBrowseResult();
        result.ticket = ticket;
        result.bThumbnailUpdate = false;

        String resultJsonStr = result.safeToJSON(BrowseErrCode.BROWSE_INTERRUPTED);
        String[] params = {resultJsonStr};
        hufjs.CallJSFunction(jsCallback, params);
    }

    /**
     * Sends the interrupted callback only when the flag is set, then always removes the ticket's
     * thumbnail task list and notifies the listener, which must not be null.
     */
    public void onBrowseTerminated()
    {
        if (isInterrupted())
        {
            sendBrowseInterruptedCallback(mTicket, mHufJS, mJsCallback);
        }

        ThumbnailCacheService.removeGetThumbnailTaskList(mTicket);
        mOnBrowseTerminated.onBrowseTerminated(mTicket);
    }

    /**
     * Logs fourteen allocation and GC counters, nine global and then five for this thread, as one
     * space-separated debug line.
     */
    protected void logMemAllocInfo()
    {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(android.os.Debug.getGlobalAllocCount()).append(" ");
        sb.append(android.os.Debug.getGlobalAllocSize()).append(" ");
        sb.append(android.os.Debug.getGlobalFreedCount()).append(" ");
        sb.append(android.os.Debug.getGlobalFreedSize()).append(" ");
        sb.append(android.os.Debug.getGlobalExternalAllocCount()).append(" ");
        sb.append(android.os.Debug.getGlobalExternalAllocSize()).append(" ");
        sb.append(android.os.Debug.getGlobalExternalFreedCount()).append(" ");
        sb.append(android.os.Debug.getGlobalExternalFreedSize()).append(" ");
        sb.append(android.os.Debug.getGlobalGcInvocationCount()).append(" ");
        sb.append(android.os.Debug.getThreadAllocCount()).append(" ");
        sb.append(android.os.Debug.getThreadAllocSize()).append(" ");
        sb.append(android.os.Debug.getThreadExternalAllocCount()).append(" ");
        sb.append(android.os.Debug.getThreadExternalAllocSize()).append(" ");
        sb.append(android.os.Debug.getThreadGcInvocationCount());
        Logger.debug(TAG, sb.toString());
    }
}
