/*
 * Shows a bottom-anchored dialog where the user enters a download link, picks a thread count and
 * sets a WLAN-only switch, then hands the result to an OnSubmit callback. Instances come only from
 * show, which builds the sheet, shows it and can pre-fill a link; the constructor wires up every
 * view. The chosen count lives in threads, which the chip listeners, paintChips and the start
 * button all share. Editing the link field drives a file-name preview. The start button checks the
 * scheme before dismissing the sheet and calling back.
 */
package com.jalleza.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleza.R;
import com.jalleza.core.Http;
import com.jalleza.core.Prefs;

/**
 * 底部弹出的「新建任务」面板：输入/粘贴链接、线程数 chip、WLAN-only。
 * 可预填链接；提交时交给回调。
 */
public class AddSheet extends Dialog {

    /**
     * Receives the trimmed link, a name that this sheet passes as null, the selected thread count
     * and the switch state.
     */
    public interface OnSubmit {
        void onSubmit(String url, String name, int threads, boolean wifiOnly);
    }

    /**
     * Offered thread counts. chips[i] is the view for THREADS[i], and paintChips relies on that
     * index pairing.
     */
    private final int[] THREADS = {1, 2, 4, 8};
    private int threads;
    private final TextView[] chips = new TextView[THREADS.length];

    private AddSheet(Activity act, OnSubmit cb) {
        super(act, R.style.Dialog_JingXi);
        setContentView(R.layout.dialog_add);
        // Starts from the saved preference. If that value is not one of the offered counts, no
        // chip is highlighted until one is tapped.
        threads = Prefs.threads(act);

        Window w = getWindow();
        if (w != null) {
            // A transparent window, so only the layout's own background shows around the sheet.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The sheet is full width and bottom-anchored. Adjust-resize lets the soft keyboard
            // push it up rather than cover the input.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setDimAmount(0.62f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        final EditText url = findViewById(R.id.input_url);
        final TextView preview = findViewById(R.id.txt_file_name);
        final TextView threadTxt = findViewById(R.id.txt_threads_label);
        final Switch wifi = findViewById(R.id.switch_wifi);
        LinearLayout chipRow = findViewById(R.id.thread_chips);

        wifi.setChecked(Prefs.wifiOnly(act));

        // 动态生成线程 chip
        for (int i = 0; i < THREADS.length; i++) {
            // Captured on each pass, so each chip's listener sets its own count.
            final int n = THREADS[i];
            TextView tv = new TextView(act);
            tv.setText(String.valueOf(n));
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(Ui.dp(act, 15), Ui.dp(act, 8), Ui.dp(act, 15), Ui.dp(act, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(act, 8);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    threads = n;
                    paintChips(v.getContext(), threadTxt);
                }
            });
            chips[i] = tv;
            chipRow.addView(tv);
        }
        // This first paint runs only after all chips exist, so the saved count is highlighted.
        paintChips(act, threadTxt);
        threadTxt.setText("线程 " + threads);

        url.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable e) {
                // Runs on every edit, including text set by paste or pre-fill. When Http.fromUrl
                // gives no name, or a name without an extension, a hint replaces the preview
                // instead of the name.
                String u = e.toString().trim();
                String name = u.isEmpty() ? null : Http.fromUrl(u);
                if (name == null || name.isEmpty() || !Http.hasExt(name)) {
                    preview.setText(u.isEmpty() ? "文件名将自动识别"
                            : "按服务器返回命名 · 网页链接会自动识别");
                    preview.setTextColor(0xFF5D6E86);
                } else {
                    preview.setText(name);
                    preview.setTextColor(0xFF8DA0BC);
                }
            }
        });

        findViewById(R.id.btn_paste).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Context ctx = v.getContext();
                ClipboardManager cm = (ClipboardManager)
                        ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                // The toast appears only when the clipboard service is missing or there is no
                // primary clip. A clip with zero items does nothing.
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData cd = cm.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0) {
                        // Only the first clip item is used. It is coerced to text and trimmed, and
                        // the cursor is placed at the end.
                        CharSequence t = cd.getItemAt(0).coerceToText(ctx);
                        if (t != null) {
                            url.setText(t.toString().trim());
                            url.setSelection(url.getText().length());
                        }
                    }
                } else {
                    Toast.makeText(ctx, "剪贴板是空的", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String u = url.getText().toString().trim();
                if (u.isEmpty()) {
                    Toast.makeText(v.getContext(), "先贴一个链接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The scheme check is a case-sensitive prefix test. Magnet links get their own
                // message, any other input gets the generic one, and in both cases the sheet stays
                // open.
                if (!u.startsWith("http://") && !u.startsWith("https://")) {
                    if (u.startsWith("magnet:")) {
                        Toast.makeText(v.getContext(),
                                "磁力链接需要种子引擎，当前版本只吸 HTTP/HTTPS 直链",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(v.getContext(),
                                "链接需要以 http:// 或 https:// 开头", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The sheet is dismissed before the callback runs. No file name is passed, so
                // naming is left to the receiver.
                dismiss();
                cb.onSubmit(u, null, threads, wifi.isChecked());
            }
        });
    }

    public static void show(Activity act, String prefill, OnSubmit cb) {
        AddSheet s = new AddSheet(act, cb);
        s.show();
        // The field exists because the constructor already set the content view. Setting it fires
        // the watcher, so the preview updates too.
        if (prefill != null && !prefill.isEmpty()) {
            EditText et = s.findViewById(R.id.input_url);
            et.setText(prefill);
            et.setSelection(et.getText().length());
        }
    }

    private void paintChips(Context ctx, TextView threadTxt) {
        for (int i = 0; i < chips.length; i++) {
            TextView tv = chips[i];
            if (tv == null) continue;
            // Highlighting matches on value against threads, so at most one chip is on.
            boolean on = THREADS[i] == threads;
            tv.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            tv.setTextColor(on ? 0xFF35E0C4 : 0xFF8DA0BC);
        }
        if (threadTxt != null) threadTxt.setText("线程 " + threads);
    }
}
