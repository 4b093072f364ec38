/*
 * Checked exception that carries only a message, passed to Exception's constructor.
 */
package com.torletro.network.json;

public class JSONException extends Exception {

	public JSONException(String s) {
		super(s);
	}
}
