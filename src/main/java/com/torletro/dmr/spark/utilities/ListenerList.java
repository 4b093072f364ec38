/*
 * A Vector whose add ignores an element already present (by equals) and returns false.
 */
package com.torletro.dmr.spark.utilities;

import java.util.Vector;

@SuppressWarnings("serial")
public class ListenerList extends Vector
{
	@Override
	public boolean add(Object listener)
	{
		if (indexOf(listener) >=0) { return false; }
		else { return super.add(listener); }
	}
}
