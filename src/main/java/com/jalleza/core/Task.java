/*
 * Holds one download's saved state plus runtime-only fields; toJson and fromJson convert it for
 * storage. Progress comes from done against total, and segs holds the per-range progress. The
 * transient fields (stop flag, speed, open connections, lastDone) are not written by toJson. On
 * reload, no status is left active: toJson saves running and queued as paused, and fromJson also
 * turns waiting into paused.
 */
package com.jalleza.core;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task {

    /**
     * These ints are written to JSON as they are, so changing a value would misread tasks saved
     * earlier.
     */
    public static final int S_QUEUED = 0;
    public static final int S_RUNNING = 1;
    public static final int S_PAUSED = 2;
    public static final int S_DONE = 3;
    public static final int S_ERROR = 4;
    public static final int S_WAITING = 5;

    public String id;
    public String url;
    public String fileName = "";
    public String dir;
    public String mime = "";
    /**
     * -1 means the size is unknown; percent and remainBytes treat any total of 0 or less that way.
     */
    public long total = -1;
    /**
     * volatile, so a thread reading progress sees the latest value written by another thread
     * without locking.
     */
    public volatile long done;
    public volatile int status = S_QUEUED;
    public String message = "";
    public int threads = 4;
    public boolean wifiOnly;

    public boolean probed;
    public boolean ranges;
    public boolean autoName = true;
    public ArrayList<Segment> segs = new ArrayList<>();

    public long createdAt = System.currentTimeMillis();
    public long finishedAt;

    public boolean exported;
    public String exportedPath = "";

    public transient long lastDone;

    public transient volatile boolean stop;
    public transient volatile long speed;
    /**
     * The synchronized wrapper makes single add and remove calls thread-safe, but iterating over
     * it still needs a lock on the list itself.
     */
    public transient List<HttpURLConnection> conns = Collections.synchronizedList(new ArrayList<HttpURLConnection>());

    /**
     * Stays at 99 until the status is DONE. For example, done 1000 of total 1000 while still
     * running gives min(99, 100) = 99, so 100 appears only once the task is marked finished.
     */
    public int percent() {
        if (status == S_DONE) return 100;
        if (total <= 0) return 0;
        return (int) Math.max(0, Math.min(99, done * 100L / total));
    }

    public File file() {
        return new File(dir, fileName);
    }

    public File partFile() {
        return new File(dir, fileName + ".part");
    }

    public boolean isActive() {
        return status == S_RUNNING || status == S_QUEUED || status == S_WAITING;
    }

    /**
     * Returns -1 for an unknown size, and never a negative count even if done has run past total.
     */
    public long remainBytes() {
        if (total <= 0) return -1;
        return Math.max(0, total - done);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("url", url);
            o.put("fileName", fileName);
            o.put("dir", dir);
            o.put("mime", mime);
            o.put("total", total);
            o.put("done", done);
            // Running and queued tasks are saved as paused; waiting is saved as it is and
            // converted to paused by fromJson.
            o.put("status", status == S_RUNNING || status == S_QUEUED ? S_PAUSED : status);
            o.put("message", message == null ? "" : message);
            o.put("threads", threads);
            o.put("wifiOnly", wifiOnly);
            o.put("probed", probed);
            o.put("ranges", ranges);
            o.put("autoName", autoName);
            o.put("createdAt", createdAt);
            o.put("finishedAt", finishedAt);
            o.put("exported", exported);
            o.put("exportedPath", exportedPath == null ? "" : exportedPath);
            JSONArray arr = new JSONArray();
            for (Segment s : segs) {
                JSONObject so = new JSONObject();
                so.put("s", s.start);
                so.put("e", s.end);
                so.put("d", s.done);
                arr.put(so);
            }
            o.put("segs", arr);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Missing keys fall back to defaults that mostly match the field initialisers, but status
     * defaults to paused rather than queued. optString gives "" for absent keys, so id, url and
     * the other strings are never null after loading.
     */
    public static Task fromJson(JSONObject o) {
        Task t = new Task();
        t.id = o.optString("id");
        t.url = o.optString("url");
        t.fileName = o.optString("fileName");
        t.dir = o.optString("dir");
        t.mime = o.optString("mime");
        t.total = o.optLong("total", -1);
        t.done = o.optLong("done", 0);
        t.status = o.optInt("status", S_PAUSED);
        t.message = o.optString("message");
        t.threads = o.optInt("threads", 4);
        t.wifiOnly = o.optBoolean("wifiOnly", false);
        t.probed = o.optBoolean("probed", false);
        t.ranges = o.optBoolean("ranges", false);
        t.autoName = o.optBoolean("autoName", true);
        t.createdAt = o.optLong("createdAt", System.currentTimeMillis());
        t.finishedAt = o.optLong("finishedAt", 0);
        t.exported = o.optBoolean("exported", false);
        t.exportedPath = o.optString("exportedPath");
        JSONArray arr = o.optJSONArray("segs");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject so = arr.optJSONObject(i);
                if (so == null) continue;
                // Array entries that are not objects are skipped; missing s, e or d values read as
                // 0.
                Segment s = new Segment(so.optLong("s"), so.optLong("e"));
                s.done = so.optLong("d");
                t.segs.add(s);
            }
        }
        if (t.status == S_RUNNING || t.status == S_QUEUED || t.status == S_WAITING) {
            t.status = S_PAUSED;
        }
        return t;
    }
}
