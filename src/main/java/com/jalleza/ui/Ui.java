/*
 * Small view helpers: dp converts to whole pixels using the display density (10 dp at density 2.75
 * gives 27.5, which rounds to 28), and tint applies a color filter to an image view.
 */
package com.jalleza.ui;

import android.content.Context;
import android.widget.ImageView;

/** 界面小工具：dp 换算、图标着色。 */
public final class Ui {

    private Ui() {
    }

    /** dp 换成整像素，四舍五入。 */
    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void tint(ImageView view, int color) {
        view.setColorFilter(color);
    }
}
