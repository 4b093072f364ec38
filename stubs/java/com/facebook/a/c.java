package com.facebook.a;

/**
 * Stand-in for the Facebook Audience Network's ad error (its obfuscated name): g is the code, h
 * the message.
 */
public class c {
	public final int g;
	public final String h;

	public c(int code, String message) {
		g = code;
		h = message;
	}
}
