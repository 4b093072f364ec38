package com.torletro.ads;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The decode requests of a browser's thumbnails, one a key (the path). A request put again moves
 * to the head; poll takes the head, the newest, so the rows just asked for are decoded first, and
 * removeOldest drops the tail.
 */
public class RequestQueue {
	private final LinkedHashMap<String, Object> requests = new LinkedHashMap<String, Object>();

	public synchronized void put(String key, Object request) {
		requests.remove(key);
		requests.put(key, request);
	}

	/** The newest request, taken off the queue; null when it is empty. */
	public synchronized Object poll() {
		String last = null;
		for (String key : requests.keySet())
			last = key;
		return last == null ? null : requests.remove(last);
	}

	public synchronized void removeOldest() {
		Iterator<String> it = requests.keySet().iterator();
		if (it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public synchronized boolean contains(String key) {
		return requests.containsKey(key);
	}

	public synchronized Object remove(String key) {
		return requests.remove(key);
	}

	public synchronized int size() {
		return requests.size();
	}

	public synchronized void clear() {
		requests.clear();
	}
}
