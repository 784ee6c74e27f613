/*
 * Posts the device id, package name and version code as JSON to a remote endpoint. On the main
 * thread it then shows one outcome from the reply, tried in order: a blocking black screen, an
 * update dialog, or a notice dialog. An optional SplashCallback gets onResult with whether
 * anything was shown, and onDialogClosed when a shown dialog is dismissed. Both dialogs ignore the
 * back key and outside taps. preview shows either dialog from local sample data without making a
 * request.
 */
package com.jalleza.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalleza.App;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SanjinUpdateManager {
    private static final String API_URL = "https://backend.miaoda.online/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin";
    private static final String TPL_VERSION = "V8";
    /**
     * Used only when the reply's message contains the not-configured marker, to decide whether the
     * built-in update prompt appears.
     */
    private static final boolean FALLBACK_UPDATE = true;
    private static final String FALLBACK_URL = "";
    private static final String FALLBACK_LOG = "本次更新：\n· 修复下载文件名识别，不再存成 page.bin\n· 新增网页链接直链扫描\n· 开屏弹窗改为手动关闭";

    public interface SplashCallback {
        void onResult(boolean handled);
        void onDialogClosed();
    }

    /**
     * Connect, read and write each give up after three seconds, after which the call reaches
     * onFailure and the callback gets onResult(false).
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();
    /**
     * OkHttp runs callbacks on background threads, so every dialog, view change and callback is
     * posted through this main-looper Handler.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Falls back to the Activity from App.top() when the preferred one is finishing or destroyed,
     * and returns null if that one is not usable either.
     */
    private static Activity host(Activity preferred) {
        if (alive(preferred)) {
            return preferred;
        }
        Activity active = App.top();
        return alive(active) ? active : null;
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void check(final Activity activity, String deviceId, String packageName, int versionCode) {
        check(activity, deviceId, packageName, versionCode, null);
    }

    public static void check(final Activity activity, String deviceId, String packageName, int versionCode, final SplashCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("package_name", packageName);
            json.put("version_code", versionCode);
        } catch (Exception ignored) {
        }
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
        // A JVM system property named sanjin.api replaces the endpoint when it is set.
        Request request = new Request.Builder().url(System.getProperty("sanjin.api", API_URL)).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    main.post(() -> callback.onResult(false));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    // The response is closed explicitly on this path; on the success path,
                    // body().string() reads the body and closes it.
                    response.close();
                    if (callback != null) {
                        main.post(() -> callback.onResult(false));
                    }
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    String message = result.optString("msg", "");
                    // Backend not configured: fall back to the built-in update prompt
                    if (message.contains("未配置")) {
                        // The fallback applies only when neither block nor notice is requested. It
                        // sets needUpdate from FALLBACK_UPDATE, never forces the update, and fills
                        // updateLog and downloadUrl only where the reply left them empty.
                        if (!result.optBoolean("isBlocked", false)
                                && !result.optBoolean("isNoticeEnabled", false)) {
                            result.put("needUpdate", FALLBACK_UPDATE);
                            result.put("isForce", false);
                            if (result.optString("updateLog", "").isEmpty()) {
                                result.put("updateLog", FALLBACK_LOG);
                            }
                            if (result.optString("downloadUrl", "").isEmpty()) {
                                result.put("downloadUrl", FALLBACK_URL);
                            }
                        }
                    }
                    // The host is resolved when the runnable runs rather than when the request was
                    // sent, because the calling Activity may have finished while the request was
                    // in flight.
                    main.post(() -> {
                        Activity target = host(activity);
                        if (target == null) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            return;
                        }
                        // Short-circuit order means at most one handler shows anything. If a
                        // dialog's show throws, that handler returns false and the next one gets a
                        // chance.
                        boolean handled = handleBlocked(target, result)
                                || handleUpdate(target, result, callback)
                                || handleNotice(target, result, callback);
                        if (callback != null) {
                            callback.onResult(handled);
                        }
                    });
                } catch (Exception e) {
                    // Covers an unreadable body or malformed JSON, so the caller still hears
                    // onResult(false).
                    if (callback != null) {
                        main.post(() -> callback.onResult(false));
                    }
                }
            }
        });
    }

    private static boolean handleBlocked(Activity activity, JSONObject result) {
        if (!result.optBoolean("isBlocked", false)) {
            return false;
        }
        // Replaces the Activity's whole content with a black view that is clickable and focusable,
        // so it takes every touch. No dialog is shown, so onDialogClosed never fires in this case.
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(Color.BLACK);
        view.setClickable(true);
        view.setFocusable(true);
        activity.setContentView(view);
        return true;
    }

    private static boolean handleUpdate(Activity activity, JSONObject result, SplashCallback callback) {
        if (!result.optBoolean("needUpdate", false)) {
            return false;
        }
        // force changes the title prefix, removes the negative button, and finishes the Activity
        // after the download link has opened.
        boolean force = result.optBoolean("isForce", false);
        String downloadUrl = result.optString("downloadUrl", "");
        String updateLog = result.optString("updateLog", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle((force ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION);
        builder.setMessage(updateLog.isEmpty() ? "建议更新到最新版本" : updateLog);
        // AlertDialog buttons dismiss the dialog after the click even when this listener returns
        // early, so an empty URL shows the toast and still closes the dialog.
        builder.setPositiveButton("立即更新", (dialogInterface, which) -> {
            if (downloadUrl.isEmpty()) {
                Toast.makeText(activity, "后台未填写下载地址，请联系管理员", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "没有能打开下载地址的应用", Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only if startActivity succeeded; when no app can handle the link, the early
            // return keeps the Activity open.
            if (force) {
                activity.finish();
            }
        });
        if (!force) {
            builder.setNegativeButton("暂不更新", null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Together with the outside-touch setting, this leaves the buttons as the only way to
        // close the dialog.
        dialog.setCancelable(false);
        if (callback != null) {
            // Fires on any dismissal, including a button click, telling the caller the dialog is
            // gone.
            dialog.setOnDismissListener(dialogInterface -> callback.onDialogClosed());
        }
        try {
            dialog.show();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Type 0 shows the sample update dialog and any other value shows the sample notice; no
     * callback is passed, so nothing is reported back.
     */
    public static void preview(Activity activity, int type) {
        if (activity == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            if (type == 0) {
                result.put("needUpdate", true);
                result.put("isForce", false);
                result.put("downloadUrl", "https://example.com/jingxi-demo.apk");
                result.put("updateLog", "这是本地自检示例，不是真实更新。\n\n· 弹窗在进入开屏后立刻出现\n· 点外面、按返回都不会关，必须点按钮\n· 关掉之后才进主界面");
            } else {
                result.put("isNoticeEnabled", true);
                result.put("noticeTitle", "自检公告");
                result.put("noticeContent", "本地示例公告：确认开屏弹窗能盖在启动页上，且只能手动关闭。");
            }
        } catch (Exception ignored) {
        }
        if (type == 0) {
            handleUpdate(activity, result, null);
        } else {
            handleNotice(activity, result, null);
        }
    }

    private static boolean handleNotice(Activity activity, JSONObject result, SplashCallback callback) {
        if (!result.optBoolean("isNoticeEnabled", false)) {
            return false;
        }
        String title = result.optString("noticeTitle", "");
        String content = result.optString("noticeContent", "");
        // An enabled notice with empty content counts as not handled and shows nothing, while an
        // empty title is replaced by a default.
        if (content.isEmpty()) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title.isEmpty() ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("我知道了", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (callback != null) {
            dialog.setOnDismissListener(dialogInterface -> callback.onDialogClosed());
        }
        try {
            dialog.show();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
