package com.torletro.dmc.json;

/**
 * Checked exception, so callers must catch it or declare it.
 */
public class JSONException extends Exception {

	/**
     * Constructs a JSONException with an explanatory message.
     * @param message Detail about the reason for the exception.
     */
    public JSONException(String message) {
        super(message);
    }
}
