/*
 * Process-wide download queue that loads persisted tasks through TaskStore, keeps them in one list
 * guarded by lock, and runs them on a cached thread pool. pump() starts queued or waiting tasks up
 * to Prefs.maxConcurrent and holds Wi-Fi-only tasks while off Wi-Fi; it runs after add, start,
 * remove, the end of every task run and each connectivity broadcast. A running task is probed,
 * split into byte-range segments that worker threads write at their own offsets into a part file,
 * then moved to the final file. A one-second main-thread ticker turns progress into speeds, and
 * changes are posted to listeners on the UI thread and saved.
 */
package com.jalleza.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalleza.svc.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** 下载队列单例：线程池、队列调度、网络策略、周期采样、变更通知。 */
public class DownloadManager {
    /**
     * Fired for any change to the list, a status or progress; notifyChanged always delivers it on
     * the main thread and swallows exceptions it throws.
     */
    public interface Listener { void onTasksChanged(); }
    /** 链接是网页时回调（在 UI 线程）。 */
    public interface PageListener { void onPage(String url); }

    /**
     * Volatile so the double-checked locking in get() publishes a fully built instance.
     */
    private static volatile DownloadManager instance;

    /**
     * Application context, so the long-lived singleton keeps no Activity alive.
     */
    private final Context app;
    /**
     * Newest first, because add inserts at index 0; guarded by lock, and callers iterate the all()
     * snapshot instead.
     */
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Guarded by its own monitor rather than lock, so listener bookkeeping never waits on
     * task-list work.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private volatile PageListener pageListener;
    /**
     * Cached pool, because runTask blocks on its segments' latch while those segments need threads
     * of their own; each segment and each runTask gets a thread as needed.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Bytes per second over all running tasks; written by sample() on the main thread and readable
     * from any thread.
     */
    private final AtomicLong globalSpeed = new AtomicLong(0);
    private final Object lock = new Object();
    /**
     * Zero until the first tick, so the first sample reports a global speed of 0.
     */
    private long lastSampleAt = 0;
    private long lastSampleTotal = 0;
    private boolean receiverRegistered = false;
    private boolean tickerRunning = false;

    /**
     * Reschedules itself every 1000 ms on the main looper after each sample.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { sample(); ui.postDelayed(this, 1000); }
    };

    /**
     * Any connectivity change reruns pump, which lets waiting Wi-Fi-only tasks start once Wi-Fi is
     * back.
     */
    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { pump(); }
    };

    private DownloadManager(Context context) {
        app = context.getApplicationContext();
        tasks.addAll(TaskStore.load(app));
        // 重启后：已完成的进度补满，速度清零
        for (Task task : tasks) {
            // Finished tasks show full progress when their size is known; an unknown size keeps
            // the stored done value.
            if (task.status == Task.S_DONE) task.done = task.total > 0 ? task.total : task.done;
            task.speed = 0;
            // A stop flag left over from a pause would make the next run quit right away.
            task.stop = false;
        }
        // If registration throws, waiting Wi-Fi tasks only advance on the other pump calls.
        try {
            app.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        } catch (Exception ignored) {}
        ui.post(ticker);
        tickerRunning = true;
    }

    /**
     * Lazily builds the singleton; only the first caller's context is used and later ones are
     * ignored.
     */
    public static DownloadManager get(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) instance = new DownloadManager(context);
            }
        }
        return instance;
    }

    /**
     * Copies the list under lock so callers can loop without holding it; the Task objects
     * themselves are shared.
     */
    public List<Task> all() { synchronized (lock) { return new ArrayList<>(tasks); } }
    /**
     * Linear search; returns null when nothing matches, including for a null id.
     */
    public Task find(String id) {
        synchronized (lock) {
            for (Task task : tasks) if (task.id != null && task.id.equals(id)) return task;
            return null;
        }
    }
    public long speed() { return globalSpeed.get(); }
    public int runningCount() { int count = 0; synchronized (lock) { for (Task task : tasks) if (task.status == Task.S_RUNNING) count++; } return count; }
    public int activeCount() { int count = 0; synchronized (lock) { for (Task task : tasks) if (task.isActive()) count++; } return count; }

    /**
     * Null and already-registered listeners are ignored.
     */
    public void addListener(Listener listener) {
        if (listener == null) return;
        synchronized (listeners) { if (!listeners.contains(listener)) listeners.add(listener); }
    }
    public void setPageListener(PageListener listener) { this.pageListener = listener; }
    public void removeListener(Listener listener) { synchronized (listeners) { listeners.remove(listener); } }
    /**
     * Takes a snapshot under the listeners monitor, so a listener can add or remove itself inside
     * its callback.
     */
    private void notifyChanged() {
        ui.post(new Runnable() { @Override public void run() {
            List<Listener> snapshot;
            synchronized (listeners) { snapshot = new ArrayList<>(listeners); }
            for (Listener listener : snapshot) { try { listener.onTasksChanged(); } catch (Exception ignored) {} }
        } });
    }

    /**
     * Creates a queued task, puts it at the front, saves, notifies and pumps, so it may start
     * before this returns its Task. url must be non-null because it is trimmed.
     */
    public Task add(String url, String name, int threads, boolean wifiOnly) {
        Task task = new Task();
        // First 16 hex characters of a random UUID.
        task.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        task.url = url.trim();
        // Clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        task.threads = Math.max(1, Math.min(8, threads));
        task.wifiOnly = wifiOnly;
        task.dir = Prefs.saveDir(app).getAbsolutePath();
        String guess = Http.guessName(task.url, "download-" + System.currentTimeMillis() + ".bin");
        // A blank name marks the task autoName, which lets the probe replace the URL-based guess
        // with the server's name.
        task.autoName = name == null || name.trim().isEmpty();
        task.fileName = task.autoName ? guess : Http.sanitize(name.trim());
        // A name that sanitizes to empty falls back to the guess and becomes auto-named.
        if (task.fileName == null || task.fileName.isEmpty()) { task.fileName = guess; task.autoName = true; }
        task.status = Task.S_QUEUED;
        task.createdAt = System.currentTimeMillis();
        synchronized (lock) { tasks.add(0, task); }
        save();
        notifyChanged();
        pump();
        return task;
    }

    // A running task (status 1) is left alone, so no second runTask writes into its part file.
    public void start(Task task) { if (task == null || task.status == Task.S_DONE || task.status == Task.S_RUNNING) return; task.stop = false; task.status = Task.S_QUEUED; task.message = ""; save(); notifyChanged(); pump(); }
    /**
     * Sets the stop flag that segment loops check after each read and disconnects open connections
     * to unblock blocked reads. Queued or waiting tasks become paused at once; a running task
     * becomes paused when runTask sees the flag.
     */
    public void pause(Task task) {
        if (task == null) return;
        task.stop = true;
        List<HttpURLConnection> all;
        synchronized (task.conns) { all = new ArrayList<>(task.conns); }
        for (HttpURLConnection connection : all) { try { connection.disconnect(); } catch (Exception ignored) {} }
        if (task.status == Task.S_QUEUED || task.status == Task.S_WAITING) { task.status = Task.S_PAUSED; task.speed = 0; save(); notifyChanged(); }
    }
    /**
     * Works on a snapshot, so pausing never holds lock.
     */
    public void pauseAll() { for (Task task : all()) if (task.isActive()) pause(task); }
    /**
     * Pausing first makes the worker threads wind down; dropping the task from the list frees its
     * slot for the pump at the end even before they finish.
     */
    public void remove(Task task, boolean withFiles) {
        if (task == null) return;
        pause(task);
        synchronized (lock) { tasks.remove(task); }
        if (withFiles) {
            try { if (task.file() != null && task.file().exists()) task.file().delete(); if (task.partFile() != null && task.partFile().exists()) task.partFile().delete(); } catch (Exception ignored) {}
        }
        save();
        notifyChanged();
        pump();
    }
    /**
     * Removes done and failed tasks in one pass; their files stay on disk.
     */
    public void clearFinished() { List<Task> removed = new ArrayList<>(); synchronized (lock) { for (Task task : tasks) if (task.status == Task.S_DONE || task.status == Task.S_ERROR) removed.add(task); tasks.removeAll(removed); } save(); notifyChanged(); }

    /** 调度推进：在并发上限内拉起等待中的任务。 */
    public synchronized void pump() {
        int limit = Prefs.maxConcurrent(app);
        int running = runningCount();
        boolean onWifi = isWifi();
        for (Task task : all()) {
            if (running >= limit) break;
            if (task.status != Task.S_QUEUED && task.status != Task.S_WAITING) continue;
            // Wi-Fi-only tasks off Wi-Fi become waiting and notify only on that change; they do
            // not use a slot.
            if (task.wifiOnly && !onWifi) { if (task.status != Task.S_WAITING) { task.status = Task.S_WAITING; notifyChanged(); } continue; }
            running++;
            execute(task);
        }
        save();
        DownloadService.sync(app, activeCount() > 0);
    }

    public boolean isWifi() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return false;
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) return false;
            // Ethernet counts as Wi-Fi; no manager, no active network, a disconnected network or
            // any exception gives false, which keeps Wi-Fi-only tasks waiting.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        } catch (Exception exception) { return false; }
    }

    /**
     * Marks the task running before submitting it, so runningCount and a repeated call see it at
     * once and never start a second runTask.
     */
    private synchronized void execute(final Task task) {
        if (task.status == Task.S_RUNNING) return;
        task.status = Task.S_RUNNING;
        task.stop = false;
        task.message = "";
        notifyChanged();
        workers.execute(new Runnable() { @Override public void run() { runTask(task); } });
    }

    /** 链接是网页：移除该任务并在 UI 线程回调页面监听。 */
    private void rejectPage(final Task task, final String pageUrl) {
        synchronized (lock) { tasks.remove(task); }
        save();
        notifyChanged();
        // Read once into a local so a concurrent setPageListener(null) cannot clear it between the
        // check and the post.
        final PageListener listener = pageListener;
        if (listener != null) ui.post(new Runnable() { @Override public void run() {
            try { listener.onPage(pageUrl); } catch (Exception ignored) {}
        } });
        pump();
    }

    private void runTask(final Task task) {
        try {
            // Probes only on the first run or while the size is unknown; a resumed task with a
            // known total keeps its segments and progress.
            if (!task.probed || task.total <= 0) {
                Http.Probe probe = Http.probe(task.url);
                task.probed = true;
                task.ranges = probe.ranges;
                if (probe.mime != null && !probe.mime.isEmpty()) task.mime = probe.mime;
                // The server's name replaces only automatic names, never one the user typed.
                if (task.autoName && probe.name != null && !probe.name.isEmpty()) task.fileName = probe.name;
                // 网页拒绝：URL本身没带后缀、探测又判定为网页，不当作文件下载。
                if (probe.page && !Http.hasExt(Http.fromUrl(task.url))) {
                    rejectPage(task, probe.finalUrl != null && !probe.finalUrl.isEmpty() ? probe.finalUrl : task.url);
                    return;
                }
                if (probe.length > 0) task.total = probe.length;
                // A fresh multi-segment plan resets progress; without range support, a known size
                // or more than one thread, the task gets a single segment below.
                if (task.ranges && task.total > 0 && task.threads > 1) {
                    task.segs = split(task.total, task.threads);
                    task.done = 0;
                }
                save();
            }
            // Unknown size: one open-ended segment from byte 0 (end -1) and progress reset,
            // because such a download cannot resume; the stale part file is deleted below.
            if (task.total <= 0) { task.segs.clear(); task.segs.add(new Segment(0, -1)); task.done = 0; }
            else if (task.segs.isEmpty()) task.segs.add(new Segment(0, task.total - 1));

            File directory = new File(task.dir);
            if (!directory.exists()) directory.mkdirs();
            File part = task.partFile();
            if (task.total <= 0 && part.exists()) part.delete();

            final FileChannel channel = new RandomAccessFile(part, "rw").getChannel();
            final AtomicReference<String> error = new AtomicReference<>();
            try {
                // FileChannel.truncate only shrinks, so a leftover part file longer than total is
                // cut back; segments grow the file by writing at their offsets.
                if (task.total > 0) { try { channel.truncate(task.total); } catch (Exception ignored) {} }
                // One count per segment, released in finally, so await returns even when segments
                // throw.
                final CountDownLatch done = new CountDownLatch(task.segs.size());
                for (final Segment segment : task.segs) {
                    workers.execute(new Runnable() { @Override public void run() {
                        try { fetchSegment(task, segment); }
                        catch (Exception exception) { if (!task.stop && error.get() == null) error.set(describe(exception)); }
                        finally { done.countDown(); }
                    } });
                }
                done.await();
            } finally { if (channel != null) try { channel.close(); } catch (Exception ignored) {} }

            // Checked before the error, so an exception caused by pausing ends as paused rather
            // than failed.
            if (task.stop) { task.status = Task.S_PAUSED; task.speed = 0; save(); notifyChanged(); return; }
            if (error.get() != null) { task.status = Task.S_ERROR; task.message = error.get(); task.speed = 0; save(); notifyChanged(); Notifier.failed(app, task); pump(); return; }

            // Recounts progress from the segments: with total 10 MB and segments holding 9 MB, the
            // task fails with a message giving the formatted 9 MB. An unknown total accepts any
            // byte count.
            long total = 0;
            for (Segment segment : task.segs) total += segment.done;
            task.done = total;
            if (task.total > 0 && total < task.total) { task.status = Task.S_ERROR; task.message = "连接提前结束，已下载 " + Fmt.size(total); task.speed = 0; save(); notifyChanged(); Notifier.failed(app, task); pump(); return; }

            File finalFile = task.file();
            // The old target is removed first so the rename does not collide with it. If the
            // rename fails, the part file is copied and then deleted; a failed copy throws to the
            // error below and keeps the part file.
            if (finalFile.exists()) finalFile.delete();
            if (!part.renameTo(finalFile)) { copy(part, finalFile); part.delete(); }

            task.status = Task.S_DONE;
            task.finishedAt = System.currentTimeMillis();
            if (task.total > 0) task.done = task.total;
            task.speed = 0;
            task.exported = false;
            save();
            notifyChanged();
            // The completion notice depends on the preference; failures above always notify.
            if (Prefs.notifyDone(app)) Notifier.finished(app, task);
            pump();
        } catch (Exception exception) {
            if (!task.stop) { task.status = Task.S_ERROR; task.message = describe(exception); task.speed = 0; save(); notifyChanged(); Notifier.failed(app, task); }
            else { task.status = Task.S_PAUSED; save(); notifyChanged(); }
            pump();
        }
    }

    /**
     * Resumes at start plus done: a segment 0–999 with 400 done requests bytes=400-999. An
     * open-ended segment at cursor 0 sends no Range header, and a segment already past its end
     * returns without a request.
     */
    private void fetchSegment(Task task, Segment segment) throws IOException {
        long cursor = segment.start + segment.done;
        long end = segment.end;
        if (end >= 0 && cursor > end) return;
        HttpURLConnection connection = null;
        FileChannel output = null;
        try {
            connection = Http.open(task.url);
            if (end >= 0 || cursor > 0) connection.setRequestProperty("Range", "bytes=" + cursor + "-" + (end >= 0 ? end : ""));
            connection.connect();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("服务器返回 " + code);
            // A 200 answer to a range request is the whole body from byte 0, so writing it at
            // cursor would put the wrong bytes in place; this aborts instead.
            if (code == HttpURLConnection.HTTP_OK && (cursor > 0 || task.segs.size() > 1)) throw new IOException("服务器不支持分段返回，请重试或改用单线程");
            // Registered only after a good response, so pause can disconnect it and unblock the
            // read.
            synchronized (task.conns) { task.conns.add(connection); }

            InputStream input = connection.getInputStream();
            // Each segment opens its own channel and writes at explicit positions, so concurrent
            // segments share no file position.
            output = new RandomAccessFile(task.partFile(), "rw").getChannel();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                // The bytes just read are dropped without advancing segment.done, so a resume
                // fetches them again.
                if (task.stop) return;
                output.write(ByteBuffer.wrap(buffer, 0, read), cursor);
                cursor += read;
                segment.done += read;
                // Several segments add at once; sample() reads this total every second.
                synchronized (task) { task.done += read; }
                if (end >= 0 && cursor > end) break;
            }
            try { input.close(); } catch (Exception ignored) {}
        } finally {
            // Closes the output and unregisters the connection on every exit, including errors and
            // pauses.
            if (output != null) try { output.close(); } catch (Exception ignored) {}
            if (connection != null) {
                synchronized (task.conns) { task.conns.remove(connection); }
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Maps host-resolution and timeout messages to fixed user-facing text; otherwise returns the
     * message, or the class name when the message is blank.
     */
    private static String describe(Exception exception) {
        String text = exception.getMessage();
        if (text == null || text.trim().isEmpty()) text = exception.getClass().getSimpleName();
        if (text.contains("Unable to resolve host") || text.contains("UnknownHost")) return "域名解析失败，检查网络或链接";
        if (text.contains("timed out") || text.contains("Timeout")) return "连接超时";
        return text;
    }

    /**
     * Threads are clamped to 1..8, and slices under 256 KiB collapse to one segment: 500,000 bytes
     * over 4 gives 125,000 and one segment 0–499,999. Total 1,000,003 over 3 gives slices of
     * 333,334: 0–333,333, 333,334–666,667, and the last absorbs the remainder, 666,668–1,000,002.
     */
    private ArrayList<Segment> split(long total, int threads) {
        ArrayList<Segment> segments = new ArrayList<>();
        int count = Math.max(1, Math.min(threads, 8));
        if (total / count < 256 * 1024) count = 1;
        for (int index = 0; index < count; index++) {
            long slice = total / count;
            long start = slice * index;
            long stop = index == count - 1 ? total - 1 : start + slice - 1;
            segments.add(new Segment(start, stop));
        }
        return segments;
    }

    /**
     * Runs on the main thread each tick. A running task's speed is its byte growth since the
     * previous tick; the global speed scales the summed growth by elapsed time: 500,000 bytes over
     * 1,250 ms gives 400,000 B/s. Negative growth, after progress resets, adds nothing.
     */
    private void sample() {
        long now = System.currentTimeMillis();
        long sum = 0;
        for (Task task : all()) {
            if (task.status == Task.S_RUNNING) { long increment = task.done - task.lastDone; task.lastDone = task.done; task.speed = increment; sum += Math.max(0, increment); }
            else { task.speed = 0; task.lastDone = task.done; }
        }
        if (lastSampleAt > 0) { long elapsed = Math.max(1, now - lastSampleAt); globalSpeed.set(1000 * sum / elapsed); }
        else globalSpeed.set(0);
        lastSampleAt = now;
        lastSampleTotal = sum;
        notifyChanged();
        // Re-syncs the service every tick while any task is active.
        if (activeCount() > 0) DownloadService.sync(app, true);
    }

    /**
     * Fallback when renameTo fails; copies in 64 KiB chunks, always closes both streams, and lets
     * open, read or write errors reach runTask, which then keeps the part file.
     */
    private static void copy(File from, File to) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(from);
            output = new FileOutputStream(to);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            output.flush();
        } finally {
            if (input != null) try { input.close(); } catch (Exception ignored) {}
            if (output != null) try { output.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Persists a snapshot of every task; called from the main thread and worker threads alike.
     */
    public void save() { TaskStore.save(app, all()); }
}
