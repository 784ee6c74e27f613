/*
 * Persists the whole task list as one JSON array in tasks.json in the app's internal files
 * directory. load rebuilds tasks through Task.fromJson and returns an empty list when the file is
 * absent. save writes to a temporary file and renames it over tasks.json, so the old list stays in
 * place until the new text is complete. Both methods swallow every error.
 */
package com.jalleza.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskStore {

    private TaskStore() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "tasks.json");
    }

    public static ArrayList<Task> load(Context context) {
        ArrayList<Task> list = new ArrayList<>();
        File f = file(context);
        // A missing file is the first-run case and gives an empty list, not an error.
        if (!f.exists()) return list;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The whole file is read into memory first, because JSONArray parses from the complete
            // text.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            JSONArray arr = new JSONArray(bo.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(Task.fromJson(o));
            }
        } catch (Exception ignored) {
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored) { } }
        }
        return list;
    }

    /**
     * Synchronized on the class, so two callers cannot write the shared temporary file at the same
     * time.
     */
    public static synchronized void save(Context context, List<Task> list) {
        JSONArray arr = new JSONArray();
        for (Task t : list) arr.put(t.toJson());
        // Write to a temp file first, then swap it in
        File tmp = new File(context.getFilesDir(), "tasks.json.tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(arr.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
            File f = file(context);
            // The rename replaces the old file in one step; only where it fails is the old file
            // removed first so the temp file can be renamed to its name.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception ignored) {
            // Reached only when writing failed before the stream was closed above; a second close
            // on an already closed stream is harmless.
            if (out != null) { try { out.close(); } catch (Exception ignored2) { } }
        }
    }
}
