/*
 * Connects a JavaScript host to the device media library. The first successful initDevice builds
 * shared static state: it registers a media-store handler with the global directory library, wraps
 * the library in a DeviceKernel and starts the thumbnail and bucket caches. Each instance also
 * gets its own three-thread pool. Browse and thumbnail requests become BrowseLocal tasks that run
 * on that pool and are tracked by ticket until onBrowseTerminated removes them, which lets
 * cancelRequest reach them. Create, destroy, update, search and send-to queries each start a new
 * thread and answer by calling the named JS function with one JSON string. uninitDevice gives the
 * instance's share back.
 */
package com.torletro.spark.powercinema.kernel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.huf.IHufNativeObject;
import com.torletro.spark.cache.BucketCacheService;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.powercinema.mediashare.MediaShare;
import com.torletro.spark.utilities.Logger;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements IOnBrowseTerminated because every BrowseLocal it creates is handed this instance as
 * its last constructor argument.
 */
public class DeviceBrowsePlugin  implements IHufNativeObject, IOnBrowseTerminated {
    
    private final static  String TAG=DeviceBrowsePlugin.class.getSimpleName();
    public final static String MUSIC_ROOT_CONTAINER_NAME = "music";
    public final static String MUSIC_ALBUM_CONTAINER_NAME = "music album";
    public final static String MUSIC_ARTIST_CONTAINER_NAME = "music artist";
    public final static String MUSIC_PLAYLIST_CONTAINER_NAME = "music playlist";
    public final static String MUSIC_ALL_CONTAINER_NAME = "all music";
    public final static String VIDEO_ROOT_CONTAINER_NAME = "video";
    /**
     * Same text as IMAGE_FOLDER_CONTAINER_NAME; the two go to separate handler setups, one for
     * video and one for images.
     */
    public final static String VIDEO_FOLDER_CONTAINER_NAME = "local media";
    public final static String VIDEO_ALL_CONTAINER_NAME = "all video";
    public final static String IMAGE_ROOT_CONTAINER_NAME = "image";
    public final static String IMAGE_FOLDER_CONTAINER_NAME = "local media";
    public final static String IMAGE_ALL_CONTAINER_NAME = "all images";
    
    
    /**
     * Static, so every instance shares the single handler and kernel built by the first
     * initDevice; teardown sets both back to null when the count reaches zero.
     */
    private static CLDLMediaStoreHandler sMediaStoreBrowseHandler = null;
    private static DeviceKernel sKernel = null;
    /**
     * Set at the end of an initDevice that does not throw, and set back to null by uninitDevice;
     * uninitDevice uses a null pool to tell that this instance holds no count.
     */
    private ExecutorService mThreadPool;

    
    /**
     * Fair single-permit semaphore that makes the count increment and the first-caller setup one
     * step; uninitDevice does not take it.
     */
    private static Semaphore mInitDeviceLock=new Semaphore(1,true);  
    /**
     * Live shares of the shared setup: setup runs when the count goes from 0 to 1, teardown when
     * it goes from 1 to 0.
     */
    private static final AtomicInteger mReferenceCount = new AtomicInteger(0);    
    private IHufJS mHufJS;
    private Activity mActivity=null;
    /**
     * Ticket to running task; browse and getThumbnails add entries and onBrowseTerminated removes
     * them, and a repeated ticket replaces the earlier task.
     */
    private HashMap<String,BrowseLocal> mBrowseRequestMap=null;
    
    /**
     * The bridge and activity are stored before initDevice because the first-caller setup reads
     * the activity's application context.
     */
    public DeviceBrowsePlugin(Activity activity,IHufJS hufjs) throws CLDLException
    {
         mHufJS=hufjs;  
         mActivity=activity;   
         mBrowseRequestMap=new HashMap<String,BrowseLocal>();
         initDevice();
    }    
    
    /**
     * Replaces the bridge given to the constructor; tasks and threads started after this call use
     * the new one.
     */
    @Override
    public void OnCreate(IHufJS hufjs) {
         mHufJS=hufjs;
    }   
    
    /**
     * Example: the first instance raises the count from 0 to 1 and builds everything, then gets a
     * pool; a second instance raises it to 2 and only gets its own pool.
     */
    public void initDevice(){
        try {      
        
            mInitDeviceLock.acquireUninterruptibly();
            int refCount = mReferenceCount.incrementAndGet();

            Logger.debug(TAG, "Reference Count = " + refCount);
            
            if (refCount == 1) {
                Logger.debug(TAG, "Initializing");                
                MVPContentObserver.init(mActivity.getApplicationContext());

                CLDirectoryLibrary cldl = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
            
                sMediaStoreBrowseHandler = new CLDLMediaStoreHandler(mActivity.getApplicationContext(),
                                         "id_medialibrary",
                                         "Media Library");
                // The global library, now holding this handler, is passed to the kernel below as
                // its browse handler, so kernel calls go through the library.
                cldl.addSubHandler(sMediaStoreBrowseHandler);  
                              
                // Initialize kernel
                sKernel = new DeviceKernel(cldl);                    
                // Each of the three library setups enables its media type on the handler only when
                // the handler reports that type as not yet loaded.
                initLocalMusicLibrary(MUSIC_ROOT_CONTAINER_NAME, 
                                      MUSIC_ALL_CONTAINER_NAME,
                                      MUSIC_ALBUM_CONTAINER_NAME,
                                      MUSIC_ARTIST_CONTAINER_NAME,
                                      MUSIC_PLAYLIST_CONTAINER_NAME);
                
                initLocalVideoLibrary(VIDEO_ROOT_CONTAINER_NAME,
                                      VIDEO_ALL_CONTAINER_NAME,
                                      VIDEO_FOLDER_CONTAINER_NAME);
                
                initLocalImageLibrary(IMAGE_ROOT_CONTAINER_NAME, 
                                      IMAGE_ALL_CONTAINER_NAME,
                                      IMAGE_FOLDER_CONTAINER_NAME);
                
                // A failed thumbnail cache is only logged; setup goes on and the count stays
                // raised.
                if(!ThumbnailCacheService.init(mActivity.getApplicationContext())){
                    Logger.error(TAG, "Failed to initialize thumbnail cache service");
                }
                BucketCacheService.init();
                
            } 
            
            // Every caller that gets this far creates its own three-worker pool, so at most three
            // browse or thumbnail tasks of one instance run at once and later ones wait in the
            // queue.
            mThreadPool = Executors.newFixedThreadPool(3);
             
        } catch (Exception e){            
            Log.e(TAG, e.getMessage());             
            // Only the first caller's setup can throw: the count goes back, so the next
            // initDevice sets up again, and this instance's uninitDevice (no pool) leaves it.
            mReferenceCount.decrementAndGet();
        } finally {
            // Released in finally so that a failed setup cannot block later initDevice calls.
            mInitDeviceLock.release();
        }
    }
    

    /**
     * Gives back this instance's share. The caller that brings the count to zero tears down the
     * library, handler, kernel, observer and caches, and the given context is used for the
     * thumbnail cache.
     */
    public void uninitDevice(Context context){
        // An instance whose setup failed, or that is already uninitialized, holds no count.
        if (mThreadPool == null)
            return;
        try{
            int refCount = mReferenceCount.decrementAndGet();

            Logger.debug(TAG,"Reference Count = " + refCount);

            // Any other instance's pool keeps running; only the last share tears down the shared
            // state.
            if (refCount == 0) {
                Logger.debug(TAG, "Uninitializing");

                CLDirectoryLibrary cldl = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();                
                if (cldl != null) {
                    cldl.uninit();          
                }
                
                sMediaStoreBrowseHandler = null;
                sKernel = null;
                MVPContentObserver.uinit();
                ThumbnailCacheService.uninit(context);
                BucketCacheService.uninit();
            }
            
            // Just for some error state
            if (refCount < 0) {
                // Clamped to zero so the next initDevice goes from 0 to 1 and runs the setup
                // again.
                mReferenceCount.set(0);
                refCount = mReferenceCount.get();
                Logger.debug(TAG, "Reference Count is Corrected to " + refCount);
            }
            
            if (mThreadPool != null) {
                // shutdownNow drops queued tasks without running them and interrupts running ones;
                // the null set next makes a repeated uninitDevice return at once.
                mThreadPool.shutdownNow();
                mThreadPool = null;
            }
        } catch (CLDLException e) {
            e.printStackTrace();
        }
    }
    
        
    /**
     * The JS arguments are passed to BrowseLocal as unparsed strings. The task is queued on this
     * instance's pool and then recorded under its ticket so cancelRequest can find it. Any
     * exception, such as from a pool that was never created, is only printed here.
     */
    public void browse(String id,String startIndex,String requestedCount,String ticket,String jsFuncName,String thumbnailSize,String requestType) {
        try{        
            BrowseLocal getBrowse=new BrowseLocal(sKernel,mHufJS,mActivity,ticket,jsFuncName,this);
            getBrowse.setId(id);
            getBrowse.setStartIndex(startIndex);
            getBrowse.setRequestCount(requestedCount);
            getBrowse.setThumbnailLimit(thumbnailSize);
            getBrowse.setRequestType(requestType);         
            mThreadPool.execute(getBrowse);
            mBrowseRequestMap.put(ticket, getBrowse);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }    
    
    /**
     * Follows the same flow as browse, but uses request type 2 and a list of media ids instead of
     * a container id and range.
     */
    public void getThumbnails(String mediaIds,String ticket,String jsFuncName,String thumbnailSize) {
        try{        
            BrowseLocal getMediaItemThumbnail=new BrowseLocal(sKernel,mHufJS,mActivity,ticket,jsFuncName,this);
            getMediaItemThumbnail.setMediaIds(mediaIds);
            getMediaItemThumbnail.setThumbnailLimit(thumbnailSize);
            getMediaItemThumbnail.setRequestType(2);
            mThreadPool.execute(getMediaItemThumbnail);
            mBrowseRequestMap.put(ticket, getMediaItemThumbnail);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }    
    /**
     * Runs on the caller's thread. It browses objectId from index 0 with a count of 1, passes an
     * empty ticket and asks for thumbnails to be generated synchronously.
     */
    public CLDLBrowseResult getMediaItem(String objectId) {
        return sKernel.browse(objectId, 0, 1, "",true);
    }

    @Override
    public void onBrowseTerminated(String ticket) {
        Logger.debug(TAG, "Thread "+ticket+" is terminated and removed from pool.");   
        mBrowseRequestMap.remove(ticket);
    }
    
    /**
     * A ticket that is not in the map (finished, never started or unknown) gets the interrupted
     * callback at once; a live task is only interrupted here.
     */
    public void cancelRequest(String ticket,String jsFuncName) {
        // find browse task by specified ticket
        BrowseLocal browseTask = mBrowseRequestMap.get(ticket);
        if(browseTask!=null){
            Logger.debug(TAG, "Cancel "+ticket);
            // ready to cancel
            browseTask.interrupt();
        }
        else{
            // cannot find matching request, JS callback interrupted
            BrowseLocal.sendBrowseInterruptedCallback(ticket, mHufJS,jsFuncName);
        }
    }
    
    private void initLocalMusicLibrary(final String rootContainerName,
                                       final String allContainerName,
                                       final String albumContainerName,
                                       final String artistContainerName,
                                       final String playlistContainerName) {        
        if (sMediaStoreBrowseHandler.isMusicHandlerLoaded() == false) {
            sMediaStoreBrowseHandler.enableMusicHandler(rootContainerName,
                    allContainerName,
                    albumContainerName,
                    artistContainerName,
                    playlistContainerName);
        }
    }
    
    private void initLocalImageLibrary(final String rootContainerName,
                                       final String AllTitle,
                                       final String foldersContainerName) {
        if (sMediaStoreBrowseHandler.isImageHandlerLoaded() == false) {
            sMediaStoreBrowseHandler.enableImageHandler(rootContainerName, AllTitle, foldersContainerName);
        }
    }
    
    private void initLocalVideoLibrary(final String rootContainerName,
                                       final String AllTitle,
                                       final String foldersContainerName) {
        if (sMediaStoreBrowseHandler.isVideoHandlerLoaded() == false) {
            sMediaStoreBrowseHandler.enableVideoHandler(rootContainerName, AllTitle, foldersContainerName);
        }
    }

    /**
     * Runs on a new thread. mediaIds must be a JSON array string, and an id of "0" is sent to the
     * kernel as null. A parse error returns with no JS callback, a null result sends the
     * interrupted callback, and any other result goes to jsFuncName as JSON, with BROWSE_OK passed
     * to safeToJSON.
     */
    public void createObject(final String id,final String mediaIds,final String ticket,final String jsFuncName){
        new Thread() {
            public void run() {
                CLDLBrowseResult result= null;
                try{
                    JSONArray array = new JSONArray(mediaIds);                    
                    result = sKernel.createObject(("0".equals(id) ? null : id), array, ticket);
                }catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (result == null) {
                    Logger.error(TAG, "Browse Result is null after createObject");
                    BrowseLocal.sendBrowseInterruptedCallback(ticket, mHufJS, jsFuncName);
                    return;
                }

                // A one-element array, so the JS function receives the JSON string as its single
                // argument.
                String[] ret = new String[] {
                        result.safeToJSON("BROWSE_OK")
                };
                Logger.debug(TAG, "Browse Result for createObject: " + ret[0]);
                mHufJS.CallJSFunction(jsFuncName, ret);
            }
        }.start();
    }
    /**
     * Same thread, parsing and callback flow as createObject, but calls the kernel's
     * destroyObject.
     */
    public void destroyObject(final String id, final String mediaIds, final String ticket, final String jsFuncName) {
        new Thread() {
            public void run() {
                CLDLBrowseResult result = null;
                try {
                    JSONArray array = new JSONArray(mediaIds);                    
                    result = sKernel.destroyObject(("0".equals(id) ? null : id),array, ticket);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                
                if (result == null) {
                    Logger.error(TAG, "Browse Result is null after destroyObject");
                    BrowseLocal.sendBrowseInterruptedCallback(ticket, mHufJS, jsFuncName);
                    return;
                }
                
                String[] ret = new String[] {
                        result.safeToJSON("BROWSE_OK")
                };
                Logger.debug(TAG, "Browse Result for destroyObject: " + ret[0]);
                mHufJS.CallJSFunction(jsFuncName, ret);
            }
        }.start();
    }
    
    /**
     * Same flow as createObject without JSON parsing; the new name goes to the kernel unchanged.
     */
    public void updateObject(final String id, final String mediaItemName, final String ticket, final String jsFuncName) {
        new Thread() {
            public void run() {
                CLDLBrowseResult result = null;
                result = sKernel.updateObject(("0".equals(id) ? null : id),mediaItemName, ticket);
                if (result == null) {
                    Logger.error(TAG, "Browse Result is null after updateObject");
                    BrowseLocal.sendBrowseInterruptedCallback(ticket, mHufJS, jsFuncName);
                    return;
                }
                String[] ret = new String[] {
                        result.safeToJSON("BROWSE_OK")
                };
                Logger.debug(TAG, "Browse Result for updateObject: " + ret[0]);
                mHufJS.CallJSFunction(jsFuncName, ret);
            }
        }.start();
    }

    /**
     * Runs on a new thread. startIndex and requestedCount stay strings and are parsed by the
     * kernel, so a non-numeric value throws NumberFormatException on this thread and no callback
     * is sent.
     */
    public void search(final String id,final String searchCriteria,final String startIndex,final String requestedCount,final String ticket,final String jsFuncName){
        new Thread(){
            public void run(){
                CLDLBrowseResult result=null;
                result=sKernel.search(("0".equals(id) ? null : id), searchCriteria,startIndex,requestedCount,ticket);
                if(result==null){
                   Logger.error(TAG, "Browse Result is null after calling search");
                   BrowseLocal.sendBrowseInterruptedCallback(ticket, mHufJS, jsFuncName);
                   return;
                }
                String [] ret=new String [] {
                    result.safeToJSON("BROWSE_OK")                
                };
                Logger.debug(TAG, "Browse Result for destroyObject: " + ret[0]);
                mHufJS.CallJSFunction(jsFuncName, ret);
            }
        }.start();
        
    }

    /**
     * mediaCount is parsed with Integer.valueOf on the new thread, and the MediaShare answer
     * string goes straight to jsFuncName. The ticket is only forwarded to MediaShare and is not
     * tracked for cancelRequest.
     */
    public void getSendToList(final String mimetype, final String mediaCount, final String ticket, final String jsFuncName){
        new Thread(){
            public void run(){
                String ret[] = new String [] {
                        new MediaShare(mActivity).queryIntentActivities(mimetype, Integer.valueOf(mediaCount), ticket)                    
                };
                mHufJS.CallJSFunction(jsFuncName, ret);
            }
        }.start();
    }
    
    /**
     * Runs on the caller's thread and sends no JS callback.
     */
    public void startSendTo(final String packageName,final String className,final String mimetype,final String urls){
        MediaShare ms = new MediaShare(mActivity);        
        ms.startSendToIntent(packageName, className, mimetype, urls);        
    }

   
}
