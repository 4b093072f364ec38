package com.torletro.dmr.spark.utilities;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class MiscUtils {

    private static final String TAG = "MiscUtils";
    private static final Random sRandom = new Random();

    /** True where Android's classes are present (the app's own runtime). */
    public static boolean isOSAndroid() {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean existedInternalFile(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /** null when the file cannot be opened. */
    public static FileInputStream loadInternalFile(Context context, String name) {
        try {
            return context.openFileInput(name);
        } catch (Exception e) {
            Logger.debug(TAG, "[loadInternalFile] " + e.getMessage());
            return null;
        }
    }

    public static boolean saveAsInternalFile(Context context, String name, byte[] data) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data);
            return true;
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                Logger.warning(TAG, e);
            }
        }
    }

    /** An asset as a stream; null when it does not exist. */
    public static InputStream getAssetFileStream(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (Exception e) {
            Logger.debug(TAG, "[getAssetFileStream] " + e.getMessage());
            return null;
        }
    }

    /** A random number from min to max, both included. */
    public static int getRandomNumber(int min, int max) {
        return min + sRandom.nextInt(max - min + 1);
    }

    /** Seconds as "hh:mm:ss". */
    public static String getTimeString(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** "h:mm:ss" or "h:mm:ss.fff" (UPnP AV time) as whole seconds; -1 when it is no such time. */
    public static int TimeToSec(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 3)
            return -1;
        try {
            int sec = (int) Double.parseDouble(parts[2]);
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + sec;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
