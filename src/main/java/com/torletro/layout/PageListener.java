package com.torletro.layout;

/**
 * Told when a page's step is done (a dialog completed) or its action is asked for.
 */
public interface PageListener {
	public default void onComplete() {}

	public default void onAction() {}
}
