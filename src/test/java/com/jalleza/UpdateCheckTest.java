/*
 * Tests MainActivity's startup request by pointing the "sanjin.api" system property at an
 * in-process HTTP handler, which records the posted JSON and replies with the body and status each
 * test chooses. launch sets the reply, builds the activity, waits for the request and then for its
 * visible outcome, and drains the main looper. Each test then checks the recorded request, the
 * dialog, any started intent, toasts or the content view. Robo.newProcess runs before and after
 * every test, and stop restores the property's earlier value.
 */
package com.jalleza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalleza.core.DeviceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The backend check at start, against a backend answering from inside the test. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private TestServer server;
    /**
     * The handler releases this after replying, so launch knows the request was made; with a count
     * of one, only the first request is waited for.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * These three fields are volatile because the handler thread and the test thread both use
     * them.
     */
    private volatile JSONObject posted;
    private volatile String answer;
    /**
     * Defaults to 200; a test sets another status before launch to make the handler fail the
     * request.
     */
    private volatile int code = 200;
    private String before;

    @Before public void start() throws Exception {
        Robo.newProcess();
        server = new TestServer();
        server.http.createContext("/check", ex -> {
            try {
                // If the body is not valid JSON, posted stays null, but the handler still replies.
                posted = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            // answer must already be set when the request arrives, which is why launch assigns it
            // before building the activity.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters, since the Chinese replies take
            // three bytes per character.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            // Counting down only after close means the reply is fully written when await returns.
            asked.countDown();
        });
        before = System.getProperty("sanjin.api");
        System.setProperty("sanjin.api", server.url("/check"));
    }

    @After public void stop() {
        System.setProperty("sanjin.api", before);
        Robo.newProcess();
        server.close();
    }

    private MainActivity launch(String json) throws Exception {
        answer = json;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The wait ends when a dialog appears or the home page is gone, as in the blocked case. It
        // is skipped for other statuses, where neither is expected and the wait would only time
        // out.
        if (code == 200) Robo.waitFor("the answer", () -> Robo.dialog() != null || a.findViewById(R.id.page_home) == null);
        // The pause lets any remaining background work post to the main thread, and idle then runs
        // it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test public void blockedDeviceGetsTheBlackScreen() throws Exception {
        MainActivity a = launch("{\"isBlocked\":true,\"needUpdate\":true,\"isNoticeEnabled\":true,\"noticeContent\":\"x\"}");
        assertEquals(DeviceId.get(a), posted.getString("device_id"));
        assertEquals("com.jalleza", posted.getString("package_name"));
        assertEquals(1, posted.getInt("version_code"));
        View screen = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(screen instanceof FrameLayout);
        // 0xFF000000 is fully opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) screen.getBackground()).getColor());
        assertNull(a.findViewById(R.id.page_home));
        assertNull(Robo.dialog());
    }

    @Test public void forcedUpdateCannotBeDismissedAndOpensTheDownload() throws Exception {
        MainActivity a = launch("{\"needUpdate\":true,\"isForce\":true,\"downloadUrl\":\"https://dl.example/app.apk\","
                + "\"updateLog\":\"修复若干问题\",\"isNoticeEnabled\":true,\"noticeContent\":\"x\"}");
        AlertDialog d = Robo.dialog();
        assertEquals("【强制更新】请立即升级 V8", Robo.title(d));
        assertEquals("修复若干问题", shadowOf(d).getMessage().toString());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        Robo.click(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("https://dl.example/app.apk", view.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test public void updateLinkThatNoAppOpensGivesAToast() throws Exception {
        MainActivity a = launch("{\"needUpdate\":true,\"isForce\":true,\"downloadUrl\":\"dl.example/app.apk\"}");
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // scheme-less link takes the app's no-handler path.
        shadowOf(a.getApplication()).checkActivities(true);
        Robo.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("没有能打开下载地址的应用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test public void plainUpdateCanBePutOff() throws Exception {
        MainActivity a = launch("{\"needUpdate\":true,\"downloadUrl\":\"https://dl.example/app.apk\"}");
        AlertDialog d = Robo.dialog();
        assertEquals("发现新版本 V8", Robo.title(d));
        assertEquals("暂不更新", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Robo.click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test public void noticeShowsItsTitleAndText() throws Exception {
        launch("{\"needUpdate\":false,\"isNoticeEnabled\":true,\"noticeTitle\":\"停机维护\",\"noticeContent\":\"今晚 23 点维护\"}");
        assertEquals("停机维护", Robo.title(Robo.dialog()));
        assertEquals("今晚 23 点维护", shadowOf(Robo.dialog()).getMessage().toString());
    }

    @Test public void unconfiguredBackendFallsBackToTheBuiltInPrompt() throws Exception {
        // A reply without update or notice fields still produces the built-in update prompt, which
        // has no download address.
        launch("{\"msg\":\"项目未配置\"}");
        AlertDialog d = Robo.dialog();
        assertEquals("发现新版本 V8", Robo.title(d));
        assertTrue(shadowOf(d).getMessage().toString().startsWith("本次更新："));
        Robo.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("后台未填写下载地址，请联系管理员", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failingBackendShowsNothing() throws Exception {
        // This is set before launch so the handler answers 500 and launch skips its wait for a
        // dialog.
        code = 500;
        MainActivity a = launch("{\"needUpdate\":true}");
        assertNull(Robo.dialog());
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_home).getVisibility());
    }
}
