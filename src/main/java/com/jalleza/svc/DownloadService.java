/*
 * Keeps one foreground notification that sums up all active download tasks and refreshes it about
 * once a second; the downloads themselves run in DownloadManager. Callers use sync to start or
 * stop the service. onStartCommand promotes it to the foreground and schedules tick on a
 * main-thread handler. tick rebuilds the notification through build until the manager reports no
 * active tasks, then stops the service. The loop flag keeps at most one tick chain pending, and
 * onDestroy clears it along with every queued callback.
 */
package com.jalleza.svc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalleza.MainActivity;
import com.jalleza.R;
import com.jalleza.core.DownloadManager;
import com.jalleza.core.Fmt;
import com.jalleza.core.Notifier;
import com.jalleza.core.Task;

/**
 * 下载进度前台服务。
 * 真正的下载线程全在 DownloadManager，这里只维护常驻通知，1s 刷一次；没有活动任务时自行停止。
 */
public class DownloadService extends Service {

    private static boolean running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loop;

    /**
     * Posting under the same id 1001 that startForeground used replaces the foreground
     * notification in place instead of adding a second one.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This check runs before building, so the service stops itself as soon as nothing is
            // active. stopSelf leads to onDestroy, which drops any tick still queued.
            if (DownloadManager.get(DownloadService.this).activeCount() == 0) {
                loop = false;
                stopSelf();
                return;
            }
            // Failures while posting are swallowed, so one failed update does not end the refresh
            // chain.
            try {
                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(1001, build());
            } catch (Exception ignored) {
            }
            handler.postDelayed(this, 1000L);
        }
    };

    /** 有活动任务时启动前台服务，否则停止 */
    public static void sync(Context ctx, boolean active) {
        // Any exception from starting or stopping is ignored, so a refused start never reaches the
        // caller.
        try {
            Intent i = new Intent(ctx, DownloadService.class);
            if (active) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                else ctx.startService(i);
            } else {
                ctx.stopService(i);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notifier.ensureChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, not only the first, so a repeated sync refreshes the
        // notification at once.
        startForeground(1001, build());
        running = true;
        // Repeated start commands while the loop is running must not post a second tick chain.
        if (!loop) {
            loop = true;
            handler.postDelayed(tick, 1000L);
        }
        return START_STICKY;
    }

    private Notification build() {
        DownloadManager dm = DownloadManager.get(this);
        // Only active tasks are counted. A task of unknown size adds its downloaded bytes to done
        // but nothing to total.
        int active = 0;
        String first = "";
        long done = 0, total = 0;
        for (Task t : dm.all()) {
            // 1 = 下载中, 0 = 排队中, 5 = 等待 WLAN
            if (t.isActive()) {
                active++;
                if (first.isEmpty() && t.fileName != null) first = t.fileName;
                done += t.done;
                if (t.total > 0) total += t.total;
            }
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "jingxi_progress")
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_jingxi)
         .setContentTitle(active + " 个任务正在吞 · " + Fmt.speed(dm.speed()))
         .setContentText(first.isEmpty() ? Fmt.size(done) : first)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setContentIntent(pi)
         .setShowWhen(false);
        b.setColor(0xFF35E0C4);

        // For example, tasks at 50 of 200 bytes and 30 of unknown size give done 80 and total 200,
        // so 40%. Because done can include bytes from unknown-size tasks, it may exceed total,
        // hence the cap at 100. Long arithmetic keeps done * 100 from overflowing.
        if (total > 0) {
            int pct = (int) Math.min(100, done * 100 / total);
            b.setProgress(100, pct, false);
            b.setSubText(pct + "% · " + Fmt.size(done) + " / " + Fmt.size(total));
        } else {
            // Without any known total, the bar is indeterminate.
            b.setProgress(0, 0, true);
        }
        return b.build();
    }

    @Override public void onDestroy() {
        loop = false;
        running = false;
        handler.removeCallbacksAndMessages(null);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
