/*
 * Checked exception that carries only a detail message, which it passes to Exception.
 */
package com.torletro.dmr.json;

public class JSONException extends Exception {
    public JSONException(String detailMessage) {
        super(detailMessage);
    }
}
