package com.jalleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleza.core.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The README's start, not a test of the suite: launches the app in Robolectric through the
 * manifest's launcher intent (with -Dstart.link=URL, that link shared into it, started with the
 * sheet's button and the task page shown), runs its main looper for -Dstart.seconds (5) and prints what the screen shows.
 * The device gets one fixed ANDROID_ID, as a phone keeps its own, so every start prints the same device id.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f68");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) launch.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("device id: " + DeviceId.get(app));

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
        boolean started = link.isEmpty();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog sheet = ShadowDialog.getLatestDialog();
            if (!started && sheet != null && sheet.findViewById(R.id.btn_start) != null) {
                print("sheet", sheet.getWindow().getDecorView(), 0);
                sheet.findViewById(R.id.btn_start).performClick();
                activity.findViewById(R.id.nav_tasks).performClick();
                started = true;
            }
            Thread.sleep(100);
        }
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print("dialog", dialog.getWindow().getDecorView(), 0);
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(String title, View view, int depth) {
        if (depth == 0) System.out.println("[" + title + "]");
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(title, group.getChildAt(i), depth + 1);
        }
    }
}
