package com.torletro.network.spark.utilities;

import java.util.Vector;

/**
 * A list class for listener.
 * 
 */
@SuppressWarnings("serial")
public class ListenerList extends Vector {

	/**
	 * Prevents the listener which is already existed in the list, to be added into the list again.
	 * 
	 * @param object -- the newly added listener.
	 * @return True if the listener does not exist in the list and is added to the list successfully; otherwise return False.
	 */
	@Override
	public boolean add(Object object) {
		// indexOf compares with equals, so an equal listener counts as a duplicate. Only this add
		// overload does the check.
		if (indexOf(object) >= 0)
			return false;
		return super.add(object);
	}
}
