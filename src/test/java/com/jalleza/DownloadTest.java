/*
 * Drives the app end to end inside Robolectric against a local test server. Each test builds the
 * main screen and submits links through the same sheet, menus and rows a user would touch. It then
 * waits on task status and checks the saved bytes, the Range headers the server saw, list rows,
 * dialogs, toasts and notifications. Downloads finish on other threads, so results are polled,
 * while main-looper work is run by idling the shadow looper after clicks.
 */
package com.jalleza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Prefs;
import com.jalleza.core.Segment;
import com.jalleza.core.Task;
import com.jalleza.svc.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** Downloads through the sheet and the task menu against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Holds 3 MiB of random bytes from a fixed seed, so every run compares against the same
     * content, and a four-way split falls on exact 786432-byte boundaries.
     */
    private static final byte[] DATA = new byte[3 * 1024 * 1024];
    static { new Random(7).nextBytes(DATA); }

    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private MainActivity activity;
    private DownloadManager mgr;

    @Before public void start() throws Exception {
        Robo.newProcess();
        server = new TestServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mgr = DownloadManager.get(app);
        // Runs the main-thread work queued during activity setup before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void stop() {
        Robo.newProcess();
        server.close();
    }

    /** Types the link into the sheet that the task page's + opens and submits it. */
    private Task submit(String url) {
        activity.findViewById(R.id.nav_tasks).performClick();
        activity.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.input_url)).setText(url);
        sheet.findViewById(R.id.btn_start).performClick();
        // Lets the work posted by the start button run before the task list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A web page's task is gone again once its probe has answered.
        return mgr.all().isEmpty() ? null : mgr.all().get(0);
    }

    /**
     * Finds the list row whose adapter item is this exact task object and renders its meta text
     * through getView. Returns null when the task is not listed.
     */
    private String meta(Task task) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == task) {
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.meta)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Flattens each posted notification to "title | text" so tests can use plain string checks.
     */
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * Fakes the active network as connected Wi-Fi or mobile. Nothing is broadcast, so tests that
     * need the change noticed send the broadcast themselves.
     */
    private static void setWifi(Context context, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test public void rangedFileDownloadsInFourSegmentsAndNotifies() throws Exception {
        server.file("/files/big.bin", DATA, true);
        Task t = submit(server.url("/files/big.bin"));
        assertEquals("开始下载 big.bin", ShadowToast.getTextOfLatestToast());
        // The first submit must also have started the download service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robo.waitStatus(t, Task.S_DONE);

        assertEquals(4, t.segs.size());
        assertArrayEquals(DATA, Files.readAllBytes(t.file().toPath()));
        // The temporary part file must be gone once the final file is written.
        assertFalse(t.partFile().exists());
        List<String> ranges = new ArrayList<>(server.ranges);
        ranges.sort(null);
        // Sorted as strings, which is why the 786432 range comes last. The five requests are the
        // probe's bytes=0- plus the four 786432-byte segment ranges with inclusive ends.
        assertEquals(Arrays.asList("bytes=0-", "bytes=0-786431", "bytes=1572864-2359295", "bytes=2359296-3145727",
                "bytes=786432-1572863"), ranges);
        // The row updates asynchronously, so it is polled until it shows the size and the done
        // status.
        Robo.waitFor("the list", () -> "3.0 MB · 已完成".equals(meta(t)));
        assertTrue(notifications().contains("下载完成 | big.bin"));
    }

    @Test public void serverWithoutRangesGivesTheWholeFileInOnePiece() throws Exception {
        server.file("/plain.bin", DATA, false);
        Task t = submit(server.url("/plain.bin"));
        Robo.waitStatus(t, Task.S_DONE);
        // A server that ignores Range answers the probe with 200, so the task records no range
        // support and downloads in a single segment.
        assertFalse(t.ranges);
        assertEquals(1, t.segs.size());
        assertArrayEquals(DATA, Files.readAllBytes(t.file().toPath()));
    }

    @Test public void splitKeepsSlicesOfAtLeast256KiBAndTheLastTakesTheRest() {
        server.file("/m.bin", Arrays.copyOf(DATA, 1_000_000), true);
        server.file("/o.bin", Arrays.copyOf(DATA, 1_000_001), true);
        Task eight = mgr.add(server.url("/m.bin"), null, 8, false);
        Task three = mgr.add(server.url("/o.bin"), null, 3, false);
        Robo.waitStatus(eight, Task.S_DONE);
        Robo.waitStatus(three, Task.S_DONE);
        // Eight slices of 1000000 bytes would be 125000 bytes each, under 256 KiB, and the
        // expected result is a single segment.
        assertEquals(1, eight.segs.size());
        List<String> bounds = new ArrayList<>();
        for (Segment g : three.segs) bounds.add(g.start + "-" + g.end);
        // 1000001 split three ways gives 333333-byte slices with inclusive ends. The last slice
        // runs to byte 1000000 and holds 333335 bytes, two more than the others.
        assertEquals(Arrays.asList("0-333332", "333333-666665", "666666-1000000"), bounds);
    }

    @Test public void pageWhoseLinkNamesAFileIsDownloadedAsAFile() throws Exception {
        server.reply("/doc/readme.html", 200, "text/html", "<html>hi</html>");
        Task t = submit(server.url("/doc/readme.html"));
        Robo.waitStatus(t, Task.S_DONE);
        // An HTML reply whose URL ends in a file name is saved as the page's raw bytes instead of
        // being offered as a page.
        assertEquals("<html>hi</html>", new String(Files.readAllBytes(t.file().toPath()), "UTF-8"));
    }

    @Test public void notFoundAndShortBodyEndInErrorWithMessageAndNotification() throws Exception {
        server.reply("/gone.zip", 404, "text/html", "<h1>gone</h1>");
        Task gone = submit(server.url("/gone.zip"));
        Robo.waitStatus(gone, Task.S_ERROR);
        // A 404 on the probe ends the task in error, with the status code in its message, its list
        // row and its failure notification.
        assertEquals("服务器返回 404", gone.message);
        Robo.waitFor("the error row", () -> "服务器返回 404".equals(meta(gone)));
        assertTrue(notifications().contains("下载失败 | gone.zip · 服务器返回 404"));

        Task cut = submit(server.truncated("/short.bin", "only ten b", 5000));
        Robo.waitStatus(cut, Task.S_ERROR);
        // The body is only the 10 bytes matching the 10 B in the message. After the failure, no
        // final file may exist.
        assertEquals("连接提前结束，已下载 10 B", cut.message);
        assertFalse(cut.file().exists());

        // A directory already sitting at the target name makes the final rename step fail, and the
        // part file is expected to remain.
        new File(Prefs.saveDir(app), "taken.bin/keep").mkdirs();
        server.file("/taken.bin", Arrays.copyOf(DATA, 1000), true);
        Task taken = submit(server.url("/taken.bin"));
        Robo.waitStatus(taken, Task.S_ERROR);
        assertTrue(taken.partFile().exists());
    }

    @Test public void pausedTaskResumesFromItsSegmentOffsets() throws Exception {
        server.gate = new CountDownLatch(1);
        server.file("/slow.bin", DATA, true);
        Task t = submit(server.url("/slow.bin"));
        // Waits for four segments and at least 4 × 64 KiB = 262144 bytes in total before pausing.
        Robo.waitFor("all four segments started", () -> t.segs.size() == 4 && t.done >= 4 * 64 * 1024);
        mgr.start(t);   // already running: no second run
        Robo.menu(activity, t, 1);   // 暂停
        Robo.waitStatus(t, Task.S_PAUSED);
        List<String> expected = new ArrayList<>();
        // Each resumed request must start at the segment's start plus its done count and end at
        // its old end. For example, a start of 786432 with 100000 bytes done asks for
        // bytes=886432-1572863.
        for (int i = 0; i < 4; i++) expected.add("bytes=" + (t.segs.get(i).start + t.segs.get(i).done) + "-" + t.segs.get(i).end);
        assertTrue(t.segs.get(0).done > 0);
        // Requests recorded before this index belong to the first run, so only later ones are
        // compared as resumed ranges.
        int before = server.ranges.size();

        server.gate.countDown();
        Robo.menu(activity, t, 1);   // 继续
        Robo.waitStatus(t, Task.S_DONE);
        List<String> resumed = new ArrayList<>(server.ranges.subList(before, server.ranges.size()));
        resumed.sort(null);
        expected.sort(null);
        assertEquals(expected, resumed);
        assertArrayEquals(DATA, Files.readAllBytes(t.file().toPath()));
    }

    @Test public void pauseAllAndClearFinishedFromTheMinePage() {
        server.gate = new CountDownLatch(1);
        server.file("/slow.bin", DATA, true);
        server.file("/small.bin", Arrays.copyOf(DATA, 1000), true);
        Task done = submit(server.url("/small.bin"));
        Robo.waitStatus(done, Task.S_DONE);
        Task running = submit(server.url("/slow.bin"));
        // The slow file is held running, so pause-all has an active task to stop.
        Robo.waitStatus(running, Task.S_RUNNING);

        activity.findViewById(R.id.nav_mine).performClick();
        activity.findViewById(R.id.row_pause_all).performClick();
        Robo.waitStatus(running, Task.S_PAUSED);
        assertEquals("全部停下来喘口气", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.row_clear).performClick();
        // Clearing finished tasks removes only the done task from the list, and its file stays on
        // disk.
        assertEquals(Arrays.asList(running), mgr.all());
        assertTrue(done.file().exists());
    }

    @Test public void menuOpensTheFileCopiesTheLinkAndDeletes() throws Exception {
        server.file("/clip.mp4", Arrays.copyOf(DATA, 5000), true);
        Task t = submit(server.url("/clip.mp4"));
        Robo.waitStatus(t, Task.S_DONE);

        Robo.menu(activity, t, 2);   // 打开文件
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The view intent carries a content URI, a MIME type taken from the .mp4 extension and a
        // read grant. Reading the bytes back shows the provider serves the file.
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Arrays.copyOf(DATA, 5000), in.readAllBytes());
        }

        Robo.menu(activity, t, 3);   // 复制链接
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(t.url, cm.getPrimaryClip().getItemAt(0).getText().toString());

        Robo.menu(activity, t, 4);   // 删除任务
        assertTrue(mgr.all().isEmpty());
        // Deleting only the task keeps the downloaded file, while option 5 below removes it as
        // well.
        assertTrue(t.file().exists());

        Task again = submit(server.url("/clip.mp4"));
        Robo.waitStatus(again, Task.S_DONE);
        Robo.menu(activity, again, 5);   // 删除任务和文件
        assertTrue(mgr.all().isEmpty());
        assertFalse(again.file().exists());
    }

    @Test public void webPageLinkOffersTheScannedDirectLinks() throws Exception {
        server.file("/media/a.mp4", Arrays.copyOf(DATA, 4000), true);
        server.reply("/watch", 200, "text/html; charset=utf-8", "<html><video src=\"/media/a.mp4\"></video>"
                + "<script>var hls = 'https://cdn.example/live/index.m3u8';</script><a href='b.zip?x=1&amp;y=2'>b</a></html>");
        submit(server.url("/watch"));
        Robo.waitFor("the page dialog", () -> Robo.dialog() != null && "这条是网页，不是文件".equals(Robo.title(Robo.dialog())));
        // No task is kept for a page link while the page dialog is shown.
        assertTrue(mgr.all().isEmpty());

        Robo.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("正在扫页面里的直链…", ShadowToast.getTextOfLatestToast());
        Robo.waitFor("the scan", () -> Robo.title(Robo.dialog()).startsWith("找到"));
        AlertDialog found = Robo.dialog();
        assertEquals("找到 2 个直链", Robo.title(found));
        // The page held three candidates: the relative a.mp4, b.zip with its &amp; unescaped and
        // its query dropped from the label, and one m3u8 stream. The stream is counted in the
        // message instead of being listed.
        assertEquals("另有 1 个 m3u8 切片流，需要合并才能播放，已略过", shadowOf(found).getMessage().toString());
        assertEquals("a.mp4", found.getListView().getAdapter().getItem(0));
        assertEquals("b.zip", found.getListView().getAdapter().getItem(1));
        shadowOf(found).clickOnItem(0);
        Task file = mgr.all().get(0);
        // Choosing the first item adds a task whose link was resolved to an absolute URL against
        // the page address.
        assertEquals(server.url("/media/a.mp4"), file.url);
        Robo.waitStatus(file, Task.S_DONE);
        assertArrayEquals(Arrays.copyOf(DATA, 4000), Files.readAllBytes(file.file().toPath()));
    }

    @Test public void pageScanAnswersOnlyM3u8OrNothingAndOpensTheBrowser() {
        server.reply("/live", 200, "text/html", "<script>src=\"/hls/master.m3u8\"</script>");
        server.reply("/empty", 200, "text/html", "<html><a href=\"/about\">about</a></html>");
        // Each case pairs a page with the dialog title it should produce: one page has only an
        // m3u8 link, and the other has no media or file link at all.
        String[][] cases = {{ "/live", "只扫到切片流" }, { "/empty", "没扫到直链" }};
        for (String[] c : cases) {
            submit(server.url(c[0]));
            Robo.waitFor("the page dialog", () -> "这条是网页，不是文件".equals(Robo.title(Robo.dialog())));
            Robo.click(AlertDialog.BUTTON_POSITIVE);
            Robo.waitFor(c[1], () -> c[1].equals(Robo.title(Robo.dialog())));
        }
        assertTrue(mgr.all().isEmpty());
        Robo.click(AlertDialog.BUTTON_POSITIVE);   // 用浏览器打开
        // Only the last dialog is still open, so the browser receives the empty page's own URL.
        assertEquals(server.url("/empty"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void wifiOnlyTaskWaitsOffWifiAndStartsWhenWifiComes() throws Exception {
        server.file("/w.bin", Arrays.copyOf(DATA, 2000), true);
        setWifi(app, false);
        Prefs.setWifiOnly(app, true);
        Task t = submit(server.url("/w.bin"));
        assertTrue(t.wifiOnly);
        assertEquals(Task.S_WAITING, t.status);
        // Off Wi-Fi, a Wi-Fi-only task waits instead of starting, and its row shows the waiting
        // status with 0 B.
        assertEquals("等待 WLAN · 0 B", meta(t));

        setWifi(app, true);
        // Changing the fake network alone notifies nobody, so the connectivity broadcast is sent
        // by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.waitStatus(t, Task.S_DONE);
    }

    @Test public void secondTaskQueuesUntilTheFirstEndsAndTheServiceFollows() {
        server.gate = new CountDownLatch(1);
        server.file("/one.bin", DATA, true);
        server.file("/two.bin", Arrays.copyOf(DATA, 3000), true);
        Prefs.setMaxConcurrent(app, 1);
        Task one = submit(server.url("/one.bin"));
        Robo.waitStatus(one, Task.S_RUNNING);
        Task two = submit(server.url("/two.bin"));
        // With the limit at 1, the second task queues behind the running one, and the queue
        // counter counts both tasks.
        assertEquals(Task.S_QUEUED, two.status);
        assertEquals("队列 2 个", Robo.text(activity, R.id.stat_queue));

        // Starting the service directly exposes its foreground notification, whose title counts
        // both tasks and whose text names the queued file.
        ServiceController<DownloadService> svc = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        Notification ongoing = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("2 个任务正在吞 · 0 B/s", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two.bin", ongoing.extras.getString(Notification.EXTRA_TEXT));

        server.gate.countDown();
        Robo.waitStatus(one, Task.S_DONE);
        Robo.waitStatus(two, Task.S_DONE);
        // One more second of main-looper time lets the service see that no work is left, so it can
        // stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void tasksSurviveARestartAndActiveOnesComeBackPaused() {
        server.gate = new CountDownLatch(1);
        server.file("/slow.bin", DATA, true);
        Task running = submit(server.url("/slow.bin"));
        Robo.waitFor("the first bytes", () -> running.done > 0);
        // Switched off Wi-Fi, so the Wi-Fi-only task added next cannot start.
        setWifi(app, false);
        mgr.add(server.url("/later.zip"), "later.zip", 2, true);
        DownloadManager old = mgr;

        Robo.restart();
        DownloadManager fresh = DownloadManager.get(app);
        assertNotSame(old, fresh);
        // After the restart, a new manager reloads both tasks, and the running one comes back
        // paused with its four segments.
        assertEquals(2, fresh.all().size());
        Task back = fresh.find(running.id);
        assertEquals(Task.S_PAUSED, back.status);
        assertEquals(4, back.segs.size());
        // Index 0 is the later.zip task, so the most recently added task is listed first; it also
        // comes back paused.
        assertEquals(Task.S_PAUSED, fresh.all().get(0).status);
        assertEquals("later.zip", fresh.all().get(0).fileName);
        // Stops the task still running under the old manager before the test ends.
        old.pauseAll();
    }
}
