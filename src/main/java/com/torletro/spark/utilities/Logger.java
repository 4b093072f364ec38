/*
 * Sends tagged messages to android.util.Log by reflection when that class can be loaded, and
 * otherwise prints them to standard output. The Exception overloads pass the exception's localized
 * message to the String overloads, which call printLog with the name of the matching Log method.
 */
package com.torletro.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilities for Logger.
 *
 */
public class Logger {

    /**
     * The class is looked up by name at run time, so this code compiles and runs without the
     * Android framework.
     */
    private static final String ANDROID_LOG_CLASS = "android.util.Log";
    /**
     * These are names of static Log methods that each take a (tag, message) pair of Strings.
     */
    private static final String ANDROID_LOG_METHOD_ERROR = "e";
    private static final String ANDROID_LOG_METHOD_WARNING = "w";
    private static final String ANDROID_LOG_METHOD_DEBUG = "d";

    public static void error(String tag, Exception ex) {
        error((tag), ex.getLocalizedMessage());
    }

    public static void error(String tag, String msg) {
        printLog(ANDROID_LOG_METHOD_ERROR, tag, msg);
    }

    public static void warning(String tag, Exception ex) {
        warning((tag), ex.getLocalizedMessage());
    }

    public static void warning(String tag, String msg) {
        printLog(ANDROID_LOG_METHOD_WARNING, tag, msg);
    }

    public static void debug(String tag, Exception ex) {
        debug((tag), ex.getLocalizedMessage());
    }

    public static void debug(String tag, String msg) {
        printLog(ANDROID_LOG_METHOD_DEBUG, tag, msg);
    }

    private static void printLog(String method, String tag, String msg) {
        try {
            Class<?> clz = Class.forName(ANDROID_LOG_CLASS);
            Method logMethd;
            logMethd = clz.getMethod(method, String.class, String.class);
            // The receiver is null because the Log methods are static.
            logMethd.invoke(null, tag, msg);

        } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
            // This is reached when the class or method is missing or the call fails, and prints
            // e.g. "[Net] timeout".
            System.out.println("[" + tag + "] " + msg);
        }
    }

}
