/*
 * Posts one result notification per task, either finished or failed, on the result channel;
 * tapping it opens the main screen. Channels are ensured before each post. Any exception while
 * building or posting is swallowed, so a failure to notify is never passed back to the caller.
 */
package com.jalleza.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalleza.MainActivity;
import com.jalleza.R;

/** 通知渠道与下载结果通知（完成 / 失败），点开回到主界面。 */
public final class Notifier {

    private static final String PROGRESS = "jingxi_progress";
    private static final String RESULT = "jingxi_result";

    private Notifier() {
    }

    public static void ensureChannels(Context context) {
        // Channels exist only from Android O onward, so older versions skip creation. Creating a
        // channel that already exists again does no harm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(PROGRESS, "下载进度", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(RESULT, "下载结果", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void finished(Context context, Task task) {
        show(context, task, "下载完成", task.fileName);
    }

    public static void failed(Context context, Task task) {
        // The text joins the file name and the task's message, for example gone.zip · followed by
        // the server's error text.
        show(context, task, "下载失败", task.fileName + " · " + task.message);
    }

    private static void show(Context context, Task task, String title, String text) {
        try {
            ensureChannels(context);
            Intent open = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP returns to
            // an existing main screen instead of stacking a new one.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, RESULT)
                    : new Notification.Builder(context);
            b.setSmallIcon(R.drawable.ic_stat_jingxi)
             .setContentTitle(title)
             .setContentText(text)
             .setContentIntent(pi)
             .setAutoCancel(true);
            b.setColor(0xFF35E0C4);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // 每个任务一条，重试后覆盖旧的结果
            if (nm != null) nm.notify(task.id.hashCode(), b.build());
        } catch (Exception ignored) {
        }
    }
}
