package com.torletro.browser;

import android.util.Log;

import com.torletro.ads.RequestQueue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single consumer of the request queue. Paths starting with "http" go to executor as
 * RemoteThumbnailTask; all others go to localExecutor as LocalDecodeTask. Clearing running ends
 * the loop.
 */
final class DecodeThread extends Thread {
	
    private String TAG = "DecodeThread";
	boolean running = true;
	final PhotoGridAdapter owner;
	
	RequestQueue queue = new RequestQueue();

	public Set pendingUrls = new HashSet();
	ExecutorService localExecutor = Executors.newFixedThreadPool(1);
	ExecutorService executor = Executors.newFixedThreadPool(10);

	public DecodeThread(PhotoGridAdapter owner) {
		this.owner = owner;
	}
	
	// Take the next DecodeRequest
	private synchronized DecodeRequest takeRequest() {
		return (DecodeRequest) queue.poll();
	}

	@Override
	public final void run() {
		Thread.currentThread().setName("DecodeThread for NativeGridView");
		
		// Continue running as long as there are bitmaps to be loaded.
		while (true) {
			
			// Check about loading control.
			boolean passed = true;
			synchronized (owner.queueLock) {
				// Waits while the queue is empty. interrupt() clears running and calls
				// notifyAll, so this wait ends. InterruptedException is swallowed and the
				// condition is checked again.
				while(queue.size() <= 0 && running) {
					try {
						Log.d(TAG, "waiting...");
						owner.queueLock.wait();
				    } catch(InterruptedException ex) {
				    }					
				}
				passed = running; 
			}
			
			if(!passed)
				break;
			
			DecodeRequest request = takeRequest();
			
			if (request == null)
				continue;

			if (request.path.indexOf("http") == 0) {
				// During scrolling, remote requests are dropped, not deferred. The idle handler
				// queues visible items again.
				if(!owner.scrollActive){
					synchronized (owner.remoteDecodeLock) {
						if (!executor.isShutdown()) {
							// Allows one download task per URL. RemoteThumbnailTask removes the
							// URL once a cached file is found.
							if (pendingUrls.contains(request.path)) {
								continue;
							} else {
								pendingUrls.add(request.path);
							}
							executor.submit(new RemoteThumbnailTask(this, request.path, request.position));
						}
					}
				}
			} else {
				synchronized (owner.localDecodeLock) {
					if (!localExecutor.isShutdown()) {
						localExecutor.submit(new LocalDecodeTask(this, request.path, request.position, request.view_required, ""));
					}
				}
			}
			
			if(!running) {
				break;
			}
		}

	}
	
	// Queue a DecodeRequest
	final void enqueue(String path, int position, boolean updateView) {
		
		// The caller must hold owner.queueLock, or notify throws IllegalMonitorStateException. A
		// path already queued is replaced and always asks for a view update.
		if (path == null || path.length() <= 0) {
			return;
		}
		
		DecodeRequest request = new DecodeRequest(this);
		request.path = path;
		request.position = position;
		request.view_required = updateView;
				
		// Remove existing request.
		if (queue.contains(path)) {
			queue.remove(path);
			request.view_required = true;
		} 
				
		// Add this request to the head of queue.
		queue.put(path, request);
		owner.queueLock.notify();						
	}

	// Stop the thread
	@Override
	public final void interrupt() {		
		// The flag is cleared first so running tasks drop their results. Executors and the queue
		// follow, and the waiting loop is woken to see the flag.
		running = false;				
		synchronized (owner.localDecodeLock) {
			localExecutor.shutdownNow();
		}
		synchronized (owner.remoteDecodeLock) {
			executor.shutdownNow();
		}
		
		pendingUrls.clear();
		synchronized (owner.queueLock) {
			queue.clear();
			owner.queueLock.notifyAll();
		}
		super.interrupt();
	}
}
