/*
 * Runs one background thread that decodes thumbnails requested by the list adapter, stores them in
 * the adapter's thumbnail cache and can push each result into its visible row. Callers enqueue
 * path-keyed commands with requestDecode, which wakes the loop through queueLock. The loop handles
 * one command at a time and, after posting a UI update, polls until the UI thread clears
 * uiUpdatePending before taking the next command. interrupt stops the loop, empties the queue and
 * wakes any waiter.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import com.torletro.cache.ThumbnailCache;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;
import com.torletro.util.BitmapUtil;
import com.torletro.ads.HttpClientFactory;
import com.torletro.ads.RequestQueue;

import java.io.File;

final class ThumbnailDecodeThread extends Thread {
    String logTag = "DecodeThread";
    /**
     * Upper bound on pending commands; past it the oldest request is dropped.
     */
    private int maxQueueSize = 100;
    private volatile boolean running = true;
    private Object queueLock = new Object();
    private RequestQueue commandQueue = new RequestQueue();
    
	final ThumbnailAdapter adapter;
    
    /**
     * Set by the worker before posting a UI update and cleared by the UI runnable on every exit
     * path, which lets the worker wait for it.
     */
    volatile boolean uiUpdatePending = false;
    
    ThumbnailDecodeThread(ThumbnailAdapter adapter) {
		this.adapter = adapter;
    }
	
	@Override
	public final void run() {
		java.lang.Thread.currentThread().setName("DecodeThread for ListView");
		
		while (running) {
			synchronized (queueLock) {
				// Loops rather than waiting once, so a wakeup with an empty queue goes back to
				// waiting, and a stop request exits the wait.
				while (commandQueue.size() <= 0 && running) {
					try {
						Log.d(logTag, "waiting...");
						queueLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (!running) {
				break;
			}
			
			final DecodeCommand command = takeCommand();
			if (command == null) {
				continue;
			}
			Log.d(logTag, "command: " + command.path + " " + command.wantedChild);
			
			if (TextUtils.isEmpty(command.path)) {
				continue;
			}
			
			String fixPath = "";
			// A path that starts with "http" is only decoded if it is already in the download
			// cache; this thread never fetches it.
			if (command.path.indexOf("http") == 0) {
	            File cacheFile = HttpClientFactory.getCacheFile(
	            		adapter.activity, 
	            		command.path, 
                        DownloadType.THUMBNAIL, 
                        null);
	            
	            if (cacheFile == null || !cacheFile.exists()) {
	            	continue;
	            }
	            
	            // Keeps the original URL so the cache entry is keyed by what callers requested,
	            // not by the local file path.
	            fixPath = command.path;
	            command.path = cacheFile.getPath();
			}
			
            int maxSize = adapter.activity.getResources().getInteger(R.integer.browser_music_list_decode_size);
            final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(adapter.activity, command.path,
                                                           maxSize,
                                                           maxSize,
                                                           -1);
            if (bitmap == null) {
            	continue;
            }
            
            // Stopped during decoding: the bitmap will not be cached or shown, so its memory is
            // released right away.
            if (!running) {
				bitmap.recycle();
            	continue;
            }
            
            ThumbnailCache cache = adapter.thumbnailCache;
    		cache.put(fixPath.length() > 0 ? fixPath : command.path, bitmap);
    		
    		if (command.updateUi) {
	    		uiUpdatePending = true;
	    		adapter.activity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				// Maps the requested position to an index among the ListView's current
	    				// children; a negative result means there is no row to update.
	    				final int wantedChild = ThumbnailAdapter.findChildPosition(adapter, command.wantedChild);
						if (wantedChild < 0) {
				    		uiUpdatePending = false;
				    		return;
						} else {
			    			Log.d(logTag, "update ui: wantedChild: " + wantedChild);
						}
	    				
	    				ListView listView = adapter.listView;
	    				final View sibView = listView.getChildAt(wantedChild);
	    				final ThumbnailViewHolder viewHolder = (ThumbnailViewHolder)sibView.getTag();
	    				if (viewHolder == null || viewHolder.thumbView == null) {
				    		uiUpdatePending = false;
	    					return;
	    				}
	    				viewHolder.bitmap = bitmap;
	    				viewHolder.thumbView.setImageBitmap(viewHolder.bitmap);
	    				
	    				viewHolder.thumbView.setVisibility(View.VISIBLE);
	    				
	    				// Fades the new thumbnail from 20% to full opacity over 400 ms.
	    				AlphaAnimation alphaAni = new AlphaAnimation(0.2f, 1.0f);
	    				alphaAni.setDuration(400);
	    				viewHolder.thumbView.startAnimation(alphaAni);
	    				
			    		uiUpdatePending = false;
	    			}
	    		});
    		}
    		
    		if (!running) {
    			break;
    		}

    		// wait until the UI thread has applied the decoded thumbnail
    		while (uiUpdatePending && running) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    			}
    		}
		}
	}
	
	/**
	 * Polls under this object's monitor, which requestDecode also holds, rather than under
	 * queueLock.
	 */
	private synchronized DecodeCommand takeCommand() {
		return (DecodeCommand)commandQueue.poll();
	}

	final synchronized void requestDecode(String path, int wantedChild, boolean updateUi) {
		if (path == null || path.length() <= 0) {
			return;
		}
		
		final DecodeCommand command = new DecodeCommand(this);
		command.path = path;
		command.wantedChild = wantedChild;
		command.updateUi = updateUi;
		
		synchronized (queueLock) {
			// At 100 pending commands the oldest is removed first, so the queue never exceeds
			// maxQueueSize.
			if (commandQueue.size() >= maxQueueSize) {
				commandQueue.removeOldest();
			}
			
			// A repeated path replaces its earlier command, keeping at most one command per path.
			if (commandQueue.contains(path)) {
				commandQueue.remove(path);
			}
			commandQueue.put(path, command);
			queueLock.notify();
		}
		
		return;
	}

	@Override
	public final void interrupt() {
		running = false;
		synchronized (queueLock) {
			commandQueue.clear();
			queueLock.notifyAll();
		}
		super.interrupt();
	}
}
