package com.torletro.core;

import com.torletro.async.CallbackAdapter;

/** An asynchronous call's answer with its steps on the way (onProgress). */
public class ProgressCallbackAdapter extends CallbackAdapter {
    public void onProgress(Object obj) {
    }
}
