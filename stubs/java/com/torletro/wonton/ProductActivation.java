package com.torletro.wonton;

/**
 * Stand-in for the licence and activation server, which cannot be had. It always refuses: no
 * serial number activates the product, so it is never activated, verified, paid or purchased,
 * and nothing can set it so.
 */
public class ProductActivation {
	public static boolean isActivated() {
		return false;
	}

	public static boolean isVerified() {
		return false;
	}

	public static boolean isPaidVersion() {
		return false;
	}

	public static boolean isPurchased() {
		return false;
	}

	/** The server keeps the activation: deactivating changes nothing here, activating is refused. */
	public static void setActivated(boolean activated) {
	}

	/** Sends the serial number for activation; the server refuses it. */
	public static boolean activate(String serialNumber) {
		return false;
	}
}
