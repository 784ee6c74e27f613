/*
 * Binds the settings screen's seek bars and switches to stored preferences. Each control is loaded
 * from its saved value, and each change is written back at once, with the labels redrawn from what
 * was stored. Changing the concurrent-download limit also asks the download manager to reschedule
 * its queue.
 */
package com.jalleza;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalleza.core.DownloadManager;
import com.jalleza.core.Prefs;

// 设置：同时下载数、默认线程、仅 WLAN、完成通知、保存位置
public class SettingsActivity extends Activity {

    private TextView maxLabel, threadsLabel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        maxLabel = findViewById(R.id.label_max);
        threadsLabel = findViewById(R.id.label_threads);
        SeekBar max = findViewById(R.id.seek_max);
        SeekBar threads = findViewById(R.id.seek_threads);
        Switch wifi = findViewById(R.id.switch_wifi);
        Switch notify = findViewById(R.id.switch_notify);

        // 进度条从 0 起：同时下载 1..5，线程 1..8
        max.setMax(4);
        // A saved limit of 3 becomes progress 2, and the listeners below add the 1 back.
        max.setProgress(Prefs.maxConcurrent(this) - 1);
        threads.setMax(7);
        threads.setProgress(Prefs.threads(this) - 1);
        wifi.setChecked(Prefs.wifiOnly(this));
        notify.setChecked(Prefs.notifyDone(this));
        ((TextView) findViewById(R.id.save_dir)).setText(Prefs.saveDirPath(this));
        // Called here because no listener is attached yet while the initial progress is set, so
        // nothing else would fill the labels on first display.
        showLabels();

        max.setOnSeekBarChangeListener(new Seek() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Runs for programmatic and user changes alike, since the user flag is ignored,
                // and saves p + 1: for example, progress 4 is stored as a limit of 5.
                Prefs.setMaxConcurrent(SettingsActivity.this, p + 1);
                showLabels();
                // 上限变了，排队中的任务按新上限调度
                DownloadManager.get(SettingsActivity.this).pump();
            }
        });
        threads.setOnSeekBarChangeListener(new Seek() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                Prefs.setThreads(SettingsActivity.this, p + 1);
                showLabels();
            }
        });
        wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) { Prefs.setWifiOnly(SettingsActivity.this, on); }
        });
        notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) { Prefs.setNotifyDone(SettingsActivity.this, on); }
        });
    }

    /**
     * Reads the values back from Prefs rather than from the seek bars, so the labels show what was
     * actually stored.
     */
    private void showLabels() {
        maxLabel.setText("同时下载 " + Prefs.maxConcurrent(this) + " 个");
        threadsLabel.setText("默认线程 " + Prefs.threads(this));
    }

    /**
     * Gives empty touch callbacks, so each listener above only has to override onProgressChanged.
     */
    private abstract static class Seek implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar s) { }
        @Override public void onStopTrackingTouch(SeekBar s) { }
    }
}
