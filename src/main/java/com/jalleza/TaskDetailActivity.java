/*
 * Shows one task, picked by the id extra, as a large progress ring above a multi-line text block.
 * It listens to the download manager only between resume and pause and redraws everything on each
 * change notification. The screen closes itself once the task can no longer be found.
 */
package com.jalleza;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Fmt;
import com.jalleza.core.Segment;
import com.jalleza.core.Task;
import com.jalleza.ui.RingView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 任务详情：大进度环 + 各项数据，前台时跟着任务实时刷新
public class TaskDetailActivity extends Activity implements DownloadManager.Listener {

    /**
     * Indexed by the task's status code, so the order must match the status constants. Codes
     * outside the array show the unknown text instead.
     */
    private static final String[] STATUS = { "排队中", "下载中", "已暂停", "已完成", "出错", "等待 WLAN" };

    private DownloadManager mgr;
    private String id;
    private RingView ring;
    private TextView name, info;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_detail);
        mgr = DownloadManager.get(this);
        id = getIntent().getStringExtra("id");
        ring = findViewById(R.id.ring);
        name = findViewById(R.id.name);
        info = findViewById(R.id.info);
        ring.setBig(true);
    }

    @Override protected void onResume() {
        super.onResume();
        mgr.addListener(this);
        // Draws once right away, so the screen is current even before the next change notification
        // arrives.
        onTasksChanged();
    }
    @Override protected void onPause() { super.onPause(); mgr.removeListener(this); }

    @Override public void onTasksChanged() {
        Task t = mgr.find(id);
        // 任务已被删除：关掉详情页
        if (t == null) { finish(); return; }
        name.setText(t.fileName);
        // An errored task shows an empty ring. The indeterminate flag is set only while the task
        // is running with no known total, and the done flag only for finished tasks.
        ring.setState(t.status == Task.S_ERROR ? 0 : t.percent(), t.status == Task.S_RUNNING && t.total <= 0, t.status == Task.S_DONE);

        StringBuilder s = new StringBuilder();
        s.append("状态　").append(t.status >= 0 && t.status < STATUS.length ? STATUS[t.status] : "未知").append('\n');
        s.append("进度　").append(Fmt.size(t.done)).append(" / ").append(t.total > 0 ? Fmt.size(t.total) : "未知").append('\n');
        s.append("速度　").append(Fmt.speed(t.speed)).append('\n');
        s.append("剩余　").append(t.remainBytes() < 0 ? "未知" : Fmt.size(t.remainBytes())).append('\n');
        s.append("线程　").append(t.threads).append(t.wifiOnly ? " · 仅 WLAN" : "").append('\n');
        // Writes one line per segment: bytes done over the segment's length, plus a remaining part
        // that is left out when remain() is negative.
        for (int i = 0; i < t.segs.size(); i++) {
            Segment g = t.segs.get(i);
            s.append("　分段 ").append(i + 1).append("　").append(Fmt.size(g.done)).append(" / ")
             .append(g.length() < 0 ? "未知" : Fmt.size(g.length()))
             .append(g.remain() < 0 ? "" : " · 剩 " + Fmt.size(g.remain())).append('\n');
        }
        s.append("链接　").append(t.url).append('\n');
        s.append("保存　").append(t.file().getAbsolutePath()).append('\n');
        if (t.message != null && !t.message.isEmpty()) s.append("错误　").append(t.message).append('\n');
        s.append("开始　").append(time(t.createdAt));
        if (t.finishedAt > 0) s.append('\n').append("完成　").append(time(t.finishedAt));
        info.setText(s);
    }

    private static String time(long at) {
        // Creates a new formatter on each call and uses the device's default time zone; the fixed
        // US locale keeps the digits Western.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(at));
    }
}
