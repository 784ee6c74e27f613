/*
 * Static accessors over one app-private SharedPreferences file hold the download settings. Each
 * getter reads with a default, and the two numeric getters clamp what they read. Setters write
 * asynchronously with apply and store the value as given. saveDir picks the download folder and
 * creates it when it is missing.
 */
package com.jalleza.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class Prefs {

    private static final String NAME = "jingxi_prefs";

    private Prefs() {
    }

    /**
     * The application context is used so the same preferences file is opened whichever Activity or
     * Service calls.
     */
    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int maxConcurrent(Context context) {
        // The setter stores any int, so the range is enforced here: a stored 0 reads as 1, a
        // stored 9 reads as 5, and a missing key gives 2.
        return Math.max(1, Math.min(5, sp(context).getInt("max_concurrent", 2)));
    }

    public static void setMaxConcurrent(Context context, int value) {
        sp(context).edit().putInt("max_concurrent", value).apply();
    }

    public static int threads(Context context) {
        // Same clamping with range 1 to 8 and default 4, so a stored 12 reads as 8.
        return Math.max(1, Math.min(8, sp(context).getInt("threads", 4)));
    }

    public static void setThreads(Context context, int value) {
        sp(context).edit().putInt("threads", value).apply();
    }

    public static boolean wifiOnly(Context context) {
        return sp(context).getBoolean("wifi_only", false);
    }

    public static void setWifiOnly(Context context, boolean value) {
        sp(context).edit().putBoolean("wifi_only", value).apply();
    }

    public static boolean notifyDone(Context context) {
        return sp(context).getBoolean("notify_done", true);
    }

    public static void setNotifyDone(Context context, boolean value) {
        sp(context).edit().putBoolean("notify_done", value).apply();
    }

    public static File saveDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead; either way the result is its "Downloads" subfolder.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "Downloads");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String saveDirPath(Context context) {
        return saveDir(context).getAbsolutePath();
    }
}
