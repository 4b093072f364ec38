package com.torletro.huf4android;

import android.app.Application;

/**
 * The application object; the grid view code reaches the main looper through it.
 */
public class HufApp extends Application {
}
