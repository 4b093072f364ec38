package com.torletro.browser;

/**
 * Runs on decodeExecutor, so getView only queues work. Each request asks for a view update. Under
 * queueLock it replaces any earlier request for the path and wakes DecodeThread.
 */
final class CacheLoadTask implements Runnable {
	
	// Encapsulates the DecodeRequest parameters and issue the enqueue() call from the run() method.
	
	final PhotoGridAdapter owner;
	private String path;
	private int position;
	private boolean viewRequired;	
	
	public CacheLoadTask(PhotoGridAdapter owner, String path, int position) {
		this.owner = owner;
 		this.path = path;
		this.position = position;
		this.viewRequired = true;
	}

	@Override
	public final void run() {		
		DecodeThread decodeThread = owner.decodeThread;
		String path = this.path;
		int position = this.position;
		boolean viewRequired = this.viewRequired;
		if (path == null || path.length() <= 0) {
			return;
		}
		DecodeRequest request = new DecodeRequest(decodeThread);
		request.path = path;
		request.position = position;
		request.view_required = viewRequired;
		// Enqueue the request
		synchronized (decodeThread.owner.queueLock) {												
			// Remove existing request.
			if (decodeThread.queue.contains(path)) {
				decodeThread.queue.remove(path);
			} 
			// Add this request to the head of queue.
			decodeThread.queue.put(path, request);				
			decodeThread.owner.queueLock.notify();
		}
	}
}
