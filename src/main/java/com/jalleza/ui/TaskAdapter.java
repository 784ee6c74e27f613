/*
 * Feeds a list view of download tasks, turning each task's status into a row with a progress ring,
 * a name, a status line and an action icon. setData replaces the adapter's own list and notifies
 * the view. getView reuses recycled rows through a Holder kept in the view tag and resets the
 * name, status line, ring and icon on every call, so nothing from a previously shown task carries
 * over.
 */
package com.jalleza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleza.R;
import com.jalleza.core.Fmt;
import com.jalleza.core.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表适配器。用 Holder 复用减少 findViewById 开销；
 * 每行按任务状态显示进度环、说明文字和主按钮图标。
 */
public class TaskAdapter extends BaseAdapter {

    /**
     * setData copies entries into this list, so later changes to the caller's list don't show
     * until the next setData.
     */
    private final List<Task> data = new ArrayList<>();
    private final LayoutInflater inflater;

    public TaskAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    public void setData(List<Task> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return data.size(); }
    @Override public Task getItem(int i) { return data.get(i); }
    /**
     * Ids are positions, so an id does not stay with a task when the list order changes.
     */
    @Override public long getItemId(int i) { return i; }

    @Override public View getView(int pos, View convert, ViewGroup parent) {
        Holder h;
        View root;
        // Child views are looked up only when a row is first inflated. Recycled rows get their
        // Holder back from the tag.
        if (convert == null) {
            root = inflater.inflate(R.layout.item_task, parent, false);
            h = new Holder();
            h.ring = root.findViewById(R.id.ring);
            h.name = root.findViewById(R.id.name);
            h.meta = root.findViewById(R.id.meta);
            h.action = root.findViewById(R.id.action);
            root.setTag(h);
        } else {
            root = convert;
            h = (Holder) root.getTag();
        }

        Task t = data.get(pos);
        h.name.setText(t.fileName != null ? t.fileName : "未命名");
        boolean indeterminate = false;
        String meta;

        switch (t.status) {
            case Task.S_RUNNING: // 下载中
                // A running task of unknown size shows the spinning ring instead of a percentage.
                indeterminate = t.total <= 0;
                meta = Fmt.size(t.done) + " / "
                        + (t.total > 0 ? Fmt.size(t.total) : "未知")
                        + " · " + Fmt.speed(t.speed);
                // The percentage is passed through as is, and RingView clamps it to 0..100.
                h.ring.setState(t.percent(), indeterminate, false);
                Ui.tint(h.action, 0xFF8DA0BC);
                h.action.setImageResource(R.drawable.ic_pause);
                break;
            case Task.S_PAUSED: // 已暂停
                meta = "已暂停 · " + Fmt.size(t.done) + " / "
                        + (t.total > 0 ? Fmt.size(t.total) : "未知");
                h.ring.setState(t.percent(), false, false);
                Ui.tint(h.action, 0xFF8DA0BC);
                h.action.setImageResource(R.drawable.ic_play);
                break;
            case Task.S_WAITING: // 等待 WLAN
                meta = "等待 WLAN · " + Fmt.size(t.done);
                h.ring.setState(t.percent(), false, false);
                Ui.tint(h.action, 0xFF8DA0BC);
                h.action.setImageResource(R.drawable.ic_pause);
                break;
            case Task.S_DONE: // 已完成
                // The size shown is total when known, otherwise the downloaded byte count.
                meta = Fmt.size(t.total > 0 ? t.total : t.done) + " · 已完成"
                        + (t.exported ? " · 已存入下载" : "");
                h.ring.setState(100, false, true);
                Ui.tint(h.action, 0xFF35E0C4);
                h.action.setImageResource(R.drawable.ic_open);
                break;
            case Task.S_ERROR: // 出错
                // Falls back to a generic text when the message is null or empty, and the ring is
                // shown empty.
                meta = t.message != null && !t.message.isEmpty() ? t.message : "出错了";
                h.ring.setState(0, false, false);
                Ui.tint(h.action, 0xFFFF5F7A);
                h.action.setImageResource(R.drawable.ic_refresh);
                break;
            // Covers queued tasks and any status not listed above.
            default: // 排队中
                meta = "排队中 · " + Fmt.size(t.done);
                h.ring.setState(t.percent(), false, false);
                Ui.tint(h.action, 0xFF8DA0BC);
                h.action.setImageResource(R.drawable.ic_play);
                break;
        }
        h.meta.setText(meta);
        return root;
    }

    private static class Holder {
        RingView ring;
        TextView name, meta;
        ImageView action;
    }
}
