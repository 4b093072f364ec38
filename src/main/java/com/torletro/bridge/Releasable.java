package com.torletro.bridge;

/**
 * An object that holds on to its host until released.
 */
public interface Releasable {
	public void release();
}
