package com.jalleza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Task;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helpers: a fresh DownloadManager per test, waiting on worker threads, dialog texts. */
final class Robo {

    private Robo() {
    }

    /** Pauses what the last test left running, then drops the singleton. */
    static void newProcess() {
        DownloadManager old = (DownloadManager) instance(null, false);
        if (old != null) old.pauseAll();
        restart();
    }

    /** Drops the singleton, as a new process would; the next get() loads tasks.json again. */
    static void restart() {
        instance(null, true);
    }

    private static Object instance(Object value, boolean set) {
        try {
            Field f = DownloadManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            if (set) f.set(null, value);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; worker threads need real time. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }

    static void waitStatus(Task task, int status) {
        waitFor("status " + status + " of " + task.fileName + " (now " + task.status + ", " + task.done + " bytes, " + task.message + ")", () -> task.status == status);
    }

    /** The latest dialog, or null while that is still the new-task sheet. */
    static AlertDialog dialog() {
        Object latest = ShadowAlertDialog.getLatestDialog();
        return latest instanceof AlertDialog ? (AlertDialog) latest : null;
    }

    /** Clicks a button of the latest dialog; its listener runs from the main looper. */
    static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Picks an entry of the task's long-press menu, as the list's long click does. */
    static void menu(MainActivity activity, Task task, int item) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == task) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                shadowOf(dialog()).clickOnItem(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("task not in the list: " + task.fileName);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
