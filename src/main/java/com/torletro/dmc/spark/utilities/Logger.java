/*
 * Routes log messages at three levels to Android's log when that class is available, and to
 * standard output otherwise. A single static flag gates every call, so nothing is printed until
 * setEnabled(true). Each Exception overload forwards the exception's localized message to its
 * String overload, which passes a level name to printLog for a reflective lookup.
 */
package com.torletro.dmc.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Logger {

    private static final String ANDROID_LOG_CLASS           = "android.util.Log";
    /**
     * These single-letter names must match the static two-String methods of android.util.Log,
     * since printLog finds them by name at run time.
     */
    private static final String ANDROID_LOG_METHOD_ERROR   = "e";
	private static final String ANDROID_LOG_METHOD_WARNING = "w";
	private static final String ANDROID_LOG_METHOD_DEBUG    = "d";
    
	private static boolean bEnableDebug = false;
	
    static public boolean isEnabled() {
    	return bEnableDebug;
    }
    
    static public void setEnabled(boolean bEnabled) {
    	bEnableDebug = bEnabled;
    }
	
	public static void error(String module, Exception e) {
		if (bEnableDebug) {
	        // Only the localized message is passed on, so the stack trace is never logged.
	        error(module, e.getLocalizedMessage());
		}
    }

    public static void error(String module, String message) {
		if (bEnableDebug) {
			printLog(ANDROID_LOG_METHOD_ERROR, module, message);
		}
    }

    public static void warning(String module, Exception e) {
		if (bEnableDebug) {
	        warning(module, e.getLocalizedMessage());
		}
    }
    
    public static void warning(String module, String message) {
		if (bEnableDebug) {
			printLog(ANDROID_LOG_METHOD_WARNING, module, message);
		}
    }

    public static void debug(String module, Exception e) {
		if (bEnableDebug) {
	        debug(module, e.getLocalizedMessage());
		}
    }

    public static void debug(String module, String message) {
		if (bEnableDebug) {
			printLog(ANDROID_LOG_METHOD_DEBUG, module, message);
		}
    }

    /**
     * log message 
     */
    private static void printLog(String method, String module, String message) {
    	try {
            // Call the static android.util.Log method( module, message )
            Class<?> androidLogClass        = Class.forName( ANDROID_LOG_CLASS );
            // The lookup asks for exactly two String parameters, which selects the tag-and-message
            // overload; invoke then gets a null receiver because the method is static.
            Method staticAndroidLogMethod = androidLogClass.getMethod( method, String.class, String.class);
            
            staticAndroidLogMethod.invoke( null, module, message );

        } catch ( ClassNotFoundException | SecurityException | NoSuchMethodException
                | IllegalArgumentException | IllegalAccessException | InvocationTargetException e ) {
            // Android logging is not available, so print to standard out...
            System.out.println( "[" + module + "] " + message );
        }
    }
}
