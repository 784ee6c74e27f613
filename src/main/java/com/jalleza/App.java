/*
 * Keeps a process-wide reference to whichever activity is currently resumed. The reference is
 * updated by lifecycle callbacks that are registered when the application starts, so code without
 * an activity of its own can still find a host for dialogs.
 */
package com.jalleza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** 应用入口：记住当前在前台的 Activity，后台弹窗没有宿主时用它。 */
public class App extends Application {

    private static Activity top;

    /** 前台的 Activity，没有时为 null。 */
    public static Activity top() { return top; }

    @Override public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { top = a; }
            // Cleared only when the pausing activity is still the recorded one, so a late pause
            // from an older activity cannot wipe a newer one that has already resumed.
            @Override public void onActivityPaused(Activity a) { if (top == a) top = null; }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
