/*
 * Returns a device identifier, preferring the platform ANDROID_ID when it is at least 8 characters
 * long and otherwise falling back to a random UUID kept in private shared preferences, so the
 * fallback stays constant for the life of the install.
 */
package com.jalleza.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/** 取设备码：优先 ANDROID_ID，不够稳时回退到随机生成并持久，保证同一安装恒定。 */
public final class DeviceId {
    private DeviceId() {}

    public static String get(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 8) return androidId;
        } catch (Exception ignored) {}
        SharedPreferences sp = context.getSharedPreferences("jingxi_prefs", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id == null) {
            // Removing the dashes leaves 32 hex characters; only the first fallback call creates
            // and stores it.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
