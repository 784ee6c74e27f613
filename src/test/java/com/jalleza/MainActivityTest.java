/*
 * Drives MainActivity under Robolectric as a user would: launching it, switching pages, using the
 * new-task sheet, receiving shared and viewed links, filtering the task list by tabs, and
 * long-pressing the brand tile. Each test starts and ends with Robo.newProcess, so the
 * DownloadManager singleton is dropped and any download left running is paused. The start helpers
 * build the activity through its full lifecycle, then drain the main looper so work posted during
 * startup has run before assertions. Text and colour checks compare against the literal strings
 * and ARGB values the activity sets.
 */
package com.jalleza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Task;
import com.jalleza.core.TaskStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Start, pages, the new-task sheet, shared links, filter tabs, the hidden preview. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can deliver a later intent to the same activity through newIntent.
     */
    private ActivityController<MainActivity> controller;

    @Before public void fresh() { Robo.newProcess(); }
    @After public void stop() { Robo.newProcess(); }

    /**
     * setup() runs create, start and resume; the idle then runs whatever those callbacks posted to
     * the main thread.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Uses the package's launch intent, the same one the launcher sends, so the start matches a
     * normal cold launch.
     */
    private MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test public void startsOnTheHomePageWithItsStatusAndAsksForNotifications() {
        MainActivity a = start();
        assertTrue(a.getApplication() instanceof App);
        assertSame(a, App.top());
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_home).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.page_tasks).getVisibility());
        assertEquals("0 B/s", Robo.text(a, R.id.stat_speed));
        assertEquals("0 个任务进行中", Robo.text(a, R.id.stat_tasks));
        assertEquals("队列空闲", Robo.text(a, R.id.stat_queue));
        assertEquals("待命中 · 0 个任务", Robo.text(a, R.id.header_sub));
        // The home nav label has the same colour the sheet gives a lit thread chip at the end of
        // the sheet test, marking home as the current page.
        assertEquals(0xFF35E0C4, ((TextView) a.findViewById(R.id.nav_home_tx)).getCurrentTextColor());
        // The notification permission is requested during the first start without any user action.
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void backFromTasksOrMineReturnsHomeAndFromHomeLeaves() {
        MainActivity a = start();
        // Both the tasks and mine pages must hand Back to the home page instead of finishing the
        // activity.
        for (int nav : new int[]{ R.id.nav_tasks, R.id.nav_mine }) {
            a.findViewById(nav).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.page_home).getVisibility());
            a.onBackPressed();
            assertEquals(View.VISIBLE, a.findViewById(R.id.page_home).getVisibility());
            assertFalse(a.isFinishing());
        }
        // Going to mine and then home by tapping shows that Back depends on the current page and
        // not on the route taken to it: from home it finishes.
        a.findViewById(R.id.nav_mine).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_mine).getVisibility());
        a.findViewById(R.id.nav_home).performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void sheetRefusesEmptyMagnetAndNonHttpLinksAndPreviewsTheName() {
        MainActivity a = start();
        // The new button switches to the tasks page as well as opening the sheet.
        a.findViewById(R.id.btn_new).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_tasks).getVisibility());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        EditText url = sheet.findViewById(R.id.input_url);
        View start = sheet.findViewById(R.id.btn_start);

        // The three refusals are checked in order, each by its toast, and none of them may close
        // the sheet.
        start.performClick();
        assertEquals("先贴一个链接", ShadowToast.getTextOfLatestToast());
        url.setText("magnet:?xt=urn:btih:abc");
        start.performClick();
        assertEquals("磁力链接需要种子引擎，当前版本只吸 HTTP/HTTPS 直链", ShadowToast.getTextOfLatestToast());
        url.setText("ftp://host/a.zip");
        start.performClick();
        assertEquals("链接需要以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());

        TextView preview = sheet.findViewById(R.id.txt_file_name);
        // The preview updates as the text changes, without pressing start: a decoded file name
        // when the link has one, a hint line when it does not.
        url.setText("https://host/v/movie%20one.mp4?t=1");
        assertEquals("movie one.mp4", preview.getText().toString());
        url.setText("https://host/watch");
        assertEquals("按服务器返回命名 · 网页链接会自动识别", preview.getText().toString());

        // Chips 1/2/4/8, the default 4 lit; picking 8 changes the label.
        LinearLayout chips = sheet.findViewById(R.id.thread_chips);
        assertEquals(4, chips.getChildCount());
        assertEquals("线程 4", ((TextView) sheet.findViewById(R.id.txt_threads_label)).getText().toString());
        chips.getChildAt(3).performClick();
        assertEquals("线程 8", ((TextView) sheet.findViewById(R.id.txt_threads_label)).getText().toString());
        assertEquals(0xFF35E0C4, ((TextView) chips.getChildAt(3)).getCurrentTextColor());

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is padded with spaces; the paste button must trim it before filling the field.
        cm.setPrimaryClip(ClipData.newPlainText("url", "  https://host/b.zip "));
        sheet.findViewById(R.id.btn_paste).performClick();
        assertEquals("https://host/b.zip", url.getText().toString());
    }

    @Test public void sharedOrViewedLinkOpensTheSheetPrefilled() {
        // A text share whose link is padded with spaces and a newline; the sheet must receive it
        // trimmed.
        MainActivity a = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "  https://host/files/a.zip \n"));
        // The sheet appears only after the main looper's clock moves forward, so 300 ms of looper
        // time is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("https://host/files/a.zip", ((EditText) sheet.findViewById(R.id.input_url)).getText().toString());
        assertEquals("a.zip", ((TextView) sheet.findViewById(R.id.txt_file_name)).getText().toString());

        // A second link arriving on the running activity must open a new sheet and also replace
        // the activity's current intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://host/b.mp3")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(sheet, ShadowDialog.getLatestDialog());
        assertEquals("http://host/b.mp3",
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_url)).getText().toString());
        assertEquals("http://host/b.mp3", a.getIntent().getDataString());
    }

    @Test public void tabsCountTheTasksFilterTheListAndMoveTheIndicator() {
        Context app = RuntimeEnvironment.getApplication();
        // Saved before the activity starts, so the three tasks are loaded from the task store when
        // the manager first loads.
        TaskStore.save(app, Arrays.asList(task("done.zip", Task.S_DONE), task("paused.zip", Task.S_PAUSED),
                task("bad.zip", Task.S_ERROR)));
        MainActivity a = start();
        // Off Wi-Fi, a Wi-Fi-only task waits (status 5) and counts as downloading.
        DownloadManager.get(app).add("https://host/wait.zip", null, 2, true);
        shadowOf(Looper.getMainLooper()).idle();

        a.findViewById(R.id.nav_tasks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // All four tasks count under "all", but only the waiting task counts as downloading; the
        // paused and failed ones fall under neither the downloading tab nor the done tab.
        assertEquals("全部 4", Robo.text(a, R.id.tab_all));
        assertEquals("下载中 1", Robo.text(a, R.id.tab_running));
        assertEquals("已完成 1", Robo.text(a, R.id.tab_done));
        assertEquals("排队中 · 1 个任务", Robo.text(a, R.id.header_sub));
        ListView list = a.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertIndicatorUnder(a, R.id.tab_all);

        a.findViewById(R.id.tab_done).performClick();
        // 400 ms of looper time lets the tab switch finish before the list and the indicator are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("done.zip", ((Task) list.getAdapter().getItem(0)).fileName);
        assertEquals(0xFFEAF2FF, ((TextView) a.findViewById(R.id.tab_done)).getCurrentTextColor());
        assertIndicatorUnder(a, R.id.tab_done);

        a.findViewById(R.id.tab_running).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("wait.zip", ((Task) list.getAdapter().getItem(0)).fileName);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        assertIndicatorUnder(a, R.id.tab_running);
    }

    /**
     * Compares centres instead of left edges, since the indicator is moved through translationX
     * while its left stays put.
     */
    private static void assertIndicatorUnder(MainActivity a, int tab) {
        View t = a.findViewById(tab), row = (View) t.getParent(), bar = a.findViewById(R.id.tab_indicator);
        // Without a laid-out width both centres could be zero and the comparison would pass
        // without any layout.
        assertTrue(t.getWidth() > 0);
        float barCentre = bar.getLeft() + bar.getTranslationX() + bar.getWidth() / 2f;
        // The tab's left is relative to its row, so the row's left is added; this assumes the
        // indicator and the row share a parent, and allows one pixel of rounding.
        assertEquals(row.getLeft() + t.getLeft() + t.getWidth() / 2f, barCentre, 1f);
    }

    /**
     * Builds a stored task whose id, link and file name all come from the name and whose folder is
     * the app's files dir, so the list shows it by that name.
     */
    private static Task task(String name, int status) {
        Task t = new Task();
        t.id = name;
        t.url = "https://host/" + name;
        t.fileName = name;
        t.dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        t.status = status;
        return t;
    }

    @Test public void longPressOnTheBrandShowsTheSampleUpdateOrNotice() {
        MainActivity a = start();
        // The long press opens a chooser; item 0 shows the sample update dialog with a dismiss
        // button, and item 1 shows the sample notice with its message.
        a.findViewById(R.id.brand_tile).performLongClick();
        AlertDialog chooser = Robo.dialog();
        assertEquals("开屏弹窗自检", Robo.title(chooser));
        shadowOf(chooser).clickOnItem(0);
        assertEquals("发现新版本 V8", Robo.title(Robo.dialog()));
        assertNotNull(Robo.dialog().getButton(AlertDialog.BUTTON_NEGATIVE));

        a.findViewById(R.id.brand_tile).performLongClick();
        shadowOf(Robo.dialog()).clickOnItem(1);
        assertEquals("自检公告", Robo.title(Robo.dialog()));
        assertEquals("本地示例公告：确认开屏弹窗能盖在启动页上，且只能手动关闭。",
                shadowOf(Robo.dialog()).getMessage().toString());
    }
}
