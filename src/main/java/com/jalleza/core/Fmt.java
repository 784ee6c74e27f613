/*
 * Formats byte counts and transfer rates as short, readable text.
 */
package com.jalleza.core;

import java.util.Locale;

/** 字节数、速率的可读写法：1023 B、1.5 MB、2.0 MB/s。 */
public final class Fmt {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private Fmt() {
    }

    public static String size(long bytes) {
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB: for example,
        // 1572864 gives 1.5 MB. Values under 1024, negatives included, return early with 0 as the
        // floor.
        while (value >= 1024 && unit < UNITS.length - 1) { value /= 1024; unit++; }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    public static String speed(long bytesPerSec) {
        return size(bytesPerSec) + "/s";
    }
}
