/*
 * Opens task detail, settings and about from a real MainActivity, against a loopback TestServer
 * whose gate starts closed so /slow.bin trickles and stays running. follow takes the intent the
 * main screen last started, checks its target class, and builds that activity from it, the way the
 * system would. Tests run real downloads through the shared DownloadManager and wait on worker
 * threads with Robo.waitFor. Teardown pauses downloads before closing the server, so no worker is
 * left reading from a stopped socket.
 */
package com.jalleza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Prefs;
import com.jalleza.core.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** Task detail, settings and about, opened from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Two MiB of random bytes from a fixed seed, the same on every run, so a wrong byte or offset
     * shows in the downloaded file.
     */
    private static final byte[] DATA = new byte[2 * 1024 * 1024];
    static { new Random(3).nextBytes(DATA); }

    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private MainActivity main;
    private DownloadManager mgr;

    @Before public void start() throws Exception {
        Robo.newProcess();
        server = new TestServer();
        // With the gate closed, the 2 MiB file sends 64 KiB at once and then 1 KiB every 10 ms, so
        // the remaining 1984 KiB take about 20 s, which keeps the task visibly downloading until a
        // test opens the gate.
        server.gate = new CountDownLatch(1);
        server.file("/slow.bin", DATA, true);
        server.file("/small.bin", Arrays.copyOf(DATA, 900), true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mgr = DownloadManager.get(app);
    }

    @After public void stop() {
        Robo.newProcess();
        server.close();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Class<T> type) {
        // Reads the intent the main screen queued instead of launching it, so the test can check
        // its target and start the activity itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, next).setup().get();
    }

    @Test public void tappingATaskShowsItsDetailLiveUntilDoneAndClosesWhenItIsDeleted() {
        Task t = mgr.add(server.url("/slow.bin"), null, 2, false);
        // Waits for bytes and a known total, so the detail screen opens on a running task with a
        // size to show.
        Robo.waitFor("the first bytes", () -> t.done > 0 && t.total > 0);
        main.findViewById(R.id.nav_tasks).performClick();
        ListView list = main.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        TaskDetailActivity detail = follow(TaskDetailActivity.class);

        TextView info = detail.findViewById(R.id.info);
        assertEquals("slow.bin", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertTrue(info.getText().toString(), info.getText().toString().contains("状态　下载中"));
        assertTrue(info.getText().toString().contains(" / 2.0 MB"));
        assertTrue(info.getText().toString().contains("分段 2　"));
        String before = info.getText().toString();
        // Moves the looper clock one second so the manager's periodic ticker fires and refreshes
        // the open detail screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the manager's ticker
        Robo.waitFor("live progress", () -> !info.getText().toString().equals(before));

        // Opening the gate lets the rest of the file go at full speed, so the task can reach done
        // within the wait.
        server.gate.countDown();
        Robo.waitFor("done", () -> info.getText().toString().contains("状态　已完成"));
        assertTrue(info.getText().toString().contains("2.0 MB / 2.0 MB"));
        assertTrue(info.getText().toString().contains("完成　"));

        // Removing the task with true must close its open detail screen.
        mgr.remove(t, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

    @Test public void settingsChangeTheNextSheetTheQueueAndTheDoneNotice() {
        main.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = follow(SettingsActivity.class);
        assertEquals(Prefs.saveDirPath(app), ((TextView) settings.findViewById(R.id.save_dir)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.seek_threads)).setProgress(1);
        ((Switch) settings.findViewById(R.id.switch_wifi)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seek_max)).setProgress(0);
        ((Switch) settings.findViewById(R.id.switch_notify)).setChecked(false);
        assertEquals("默认线程 2", ((TextView) settings.findViewById(R.id.label_threads)).getText().toString());

        main.findViewById(R.id.btn_new).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The next sheet starts from the new defaults: 2 threads, and Wi-Fi only switched on.
        assertEquals("线程 2", ((TextView) sheet.findViewById(R.id.txt_threads_label)).getText().toString());
        assertTrue(((Switch) sheet.findViewById(R.id.switch_wifi)).isChecked());

        Task one = mgr.add(server.url("/slow.bin"), null, 1, false);
        Task two = mgr.add(server.url("/small.bin"), null, 1, false);
        Robo.waitStatus(one, Task.S_RUNNING);
        // With one running slot, the second task waits queued behind the still trickling first
        // one.
        assertEquals(Task.S_QUEUED, two.status);
        ((SeekBar) settings.findViewById(R.id.seek_max)).setProgress(1);
        // Raising the max slider to 1 frees a slot, and the 900-byte file finishes even though the
        // first task is still running.
        Robo.waitStatus(two, Task.S_DONE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Done notices are switched off above, so finishing a task must post no notification at
        // all.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test public void aboutOpensFromTheMinePageWithTheVersion() {
        main.findViewById(R.id.nav_mine).performClick();
        main.findViewById(R.id.row_about).performClick();
        AboutActivity about = follow(AboutActivity.class);
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
