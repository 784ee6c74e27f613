/*
 * Main download screen: it connects a three-page bottom navigation, a filtered task list, a status
 * strip and a speed sparkline to the shared DownloadManager. The manager reports changes through
 * onTasksChanged, which is registered only between onResume and onPause, and each change runs
 * refresh. refresh recounts the tasks, filters the list by the current tab and samples the speed.
 * New tasks come from the AddSheet, from shared or viewed intents, or from links scanned off a web
 * page that the manager reports through its page listener. The page and filter fields are read by
 * refresh, moveIndicator and the back key.
 */
package com.jalleza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleza.core.DeviceId;
import com.jalleza.core.DownloadManager;
import com.jalleza.core.FileShareProvider;
import com.jalleza.core.Fmt;
import com.jalleza.core.Http;
import com.jalleza.core.Prefs;
import com.jalleza.core.Task;
import com.jalleza.net.SanjinUpdateManager;
import com.jalleza.ui.AddSheet;
import com.jalleza.ui.SparkView;
import com.jalleza.ui.TaskAdapter;
import com.jalleza.ui.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 主界面：三页导航 + 状态条 + 速率采样 + 任务列表
//   - 状态条实时展示全局速率/任务数
//   - 新建任务：底部抽屉（AddSheet）
public class MainActivity extends Activity implements DownloadManager.Listener {

    /**
     * Shared manager obtained through DownloadManager.get(this); this screen registers and removes
     * itself as its listener and page listener.
     */
    private DownloadManager mgr;
    private TaskAdapter adapter;
    private ListView list;
    /**
     * Shown instead of the list whenever the filtered list is empty.
     */
    private View empty;
    /**
     * Sliding bar under the tabs; it is placed by setting translationX, never by changing its
     * layout position.
     */
    private View indicator;

    private SparkView spark;
    private TextView statSpeed, statTasks, statQueue, headerSub;
    private TextView tabAll, tabRunning, tabDone;

    private View pageHome, pageTasks, pageMine;
    private ImageView navHomeIc, navTasksIc, navMineIc;
    private TextView navHomeTx, navTasksTx, navMineTx;

    /**
     * Currently visible nav page: 0 home, 1 tasks, 2 mine; setPage keeps the three page views in
     * step with it.
     */
    private int page = 0;

    private int filter = 0;   // 0=全部 1=下载中 2=已完成
    /**
     * Wall-clock time of the last speed sample pushed to the sparkline; refresh uses it to limit
     * sampling.
     */
    private long lastSparkAt;

    /**
     * Main-thread handler, used only to delay the prefill of the add sheet.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // Obtained before any listener is wired, because every click handler and refresh call
        // below goes through mgr.
        mgr = DownloadManager.get(this);

        Window win = getWindow();
        win.setStatusBarColor(Color.TRANSPARENT);
        win.setNavigationBarColor(0xFF080D15);

        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        indicator = findViewById(R.id.tab_indicator);

        spark = findViewById(R.id.spark);
        statSpeed = findViewById(R.id.stat_speed);
        statTasks = findViewById(R.id.stat_tasks);
        statQueue = findViewById(R.id.stat_queue);
        headerSub = findViewById(R.id.header_sub);
        tabAll = findViewById(R.id.tab_all);
        tabRunning = findViewById(R.id.tab_running);
        tabDone = findViewById(R.id.tab_done);

        // Runs before the adapter is set; it ends with setPage(0), so the home page is visible
        // from the start.
        setupPages();

        adapter = new TaskAdapter(this);
        list.setAdapter(adapter);

        // Row clicks go by adapter position, so they act on the filtered list that refresh last
        // handed to the adapter.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                openDetail(adapter.getItem(pos));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                // Returning true consumes the long press, so no plain click fires after it.
                showTaskMenu(adapter.getItem(pos)); return true;
            }
        });

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openAdd(null); }
        });
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showOverflow(v); }
        });

        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any id other than the first two tabs maps to 2, the done tab.
                setFilter(v.getId()==R.id.tab_all?0 : v.getId()==R.id.tab_running?1 : 2);
            }
        };
        tabAll.setOnClickListener(tabClick);
        tabRunning.setOnClickListener(tabClick);
        tabDone.setOnClickListener(tabClick);

        // Posted so that it runs after the first layout; before that the tab and indicator widths
        // are zero, and the computed offset would be wrong.
        indicator.post(new Runnable() {
            @Override public void run() { moveIndicator(filter, false); }
        });

        askNotificationPermission();

        // 下载管理器发现链接是网页时，弹窗提示。
        mgr.setPageListener(new DownloadManager.PageListener() {
            @Override public void onPage(String pageUrl) { pageDetected(pageUrl); }
        });

        // 隐藏入口：长按品牌图标，弹出本地弹窗预览，不走后台。
        findViewById(R.id.brand_tile).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { showPopupPreview(); return true; }
        });

        // 开屏检查：首次创建时把设备码、包名、版本号交给后台。
        if (b == null) {
            // Runs only when the activity is first created (b is null), not when it is recreated
            // with saved state. The version code is read from the package's own PackageInfo.
            try {
                SanjinUpdateManager.check(this, DeviceId.get(this), getPackageName(),
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        // The launch intent may already carry a shared or viewed link; onNewIntent handles later
        // ones.
        handleIntent(getIntent());
    }

    // 三页切换：首页、任务页、我的页。
    private void setupPages() {
        // The page and nav views must be found before setPage reads them at the end of this
        // method.
        pageHome = findViewById(R.id.page_home);
        pageTasks = findViewById(R.id.page_tasks);
        pageMine = findViewById(R.id.page_mine);

        navHomeIc = findViewById(R.id.nav_home_ic);
        navTasksIc = findViewById(R.id.nav_tasks_ic);
        navMineIc = findViewById(R.id.nav_mine_ic);
        navHomeTx = findViewById(R.id.nav_home_tx);
        navTasksTx = findViewById(R.id.nav_tasks_tx);
        navMineTx = findViewById(R.id.nav_mine_tx);

        View.OnClickListener navClick = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same mapping style as the tabs: anything other than home or tasks selects page
                // 2.
                setPage(v.getId()==R.id.nav_home ? 0 : v.getId()==R.id.nav_tasks ? 1 : 2);
            }
        };
        findViewById(R.id.nav_home).setOnClickListener(navClick);
        findViewById(R.id.nav_tasks).setOnClickListener(navClick);
        findViewById(R.id.nav_mine).setOnClickListener(navClick);

        // 首页的快捷按钮
        findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
            // Switches to the task page first, so the new task is in view once the sheet is
            // submitted.
            @Override public void onClick(View v) { setPage(1); openAdd(null); }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
        });

        // 我的页操作面板
        findViewById(R.id.row_settings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
        });
        findViewById(R.id.row_about).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, AboutActivity.class)); }
        });
        findViewById(R.id.row_pause_all).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mgr.pauseAll(); Toast.makeText(MainActivity.this, "全部停下来喘口气", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.row_clear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Refreshes right away so the cleared rows disappear without waiting for a manager
                // callback.
                mgr.clearFinished(); refresh(); Toast.makeText(MainActivity.this, "已清空", Toast.LENGTH_SHORT).show();
            }
        });

        setPage(0);
    }

    /**
     * Shows exactly one of the three pages and highlights only the matching nav icon and label.
     */
    private void setPage(int p) {
        page = p;
        pageHome.setVisibility(p == 0 ? View.VISIBLE : View.GONE);
        pageTasks.setVisibility(p == 1 ? View.VISIBLE : View.GONE);
        pageMine.setVisibility(p == 2 ? View.VISIBLE : View.GONE);

        ImageView[] ic = { navHomeIc, navTasksIc, navMineIc };
        TextView[] tx = { navHomeTx, navTasksTx, navMineTx };
        for (int i = 0; i < 3; i++) {
            boolean on = (i == p);
            ic[i].setColorFilter(on ? 0xFF35E0C4 : 0xFF5D6E86);
            tx[i].setTextColor(on ? 0xFF35E0C4 : 0xFF5D6E86);
            tx[i].getPaint().setFakeBoldText(on);
            // Changing the fake-bold flag on the paint does not redraw the text by itself, so each
            // label is invalidated.
            tx[i].invalidate();
        }
        // 切到任务页时重新摆放滑块。
        if (p == 1) indicator.post(new Runnable() { @Override public void run() { moveIndicator(filter, false); } });
    }

    // 非首页时返回键先回到首页。
    @Override public void onBackPressed() {
        // On the tasks or mine page, back returns to home; only on home does it close the
        // activity.
        if (page != 0) {
            setPage(0);
            return;
        }
        super.onBackPressed();
    }

    // 本地预览更新 / 公告弹窗，不碰后台。
    private void showPopupPreview() {
        // Only hands the chosen index (0 update, 1 notice) to SanjinUpdateManager.preview.
        new AlertDialog.Builder(this)
                .setTitle("开屏弹窗自检")
                .setMessage("本地演示，不走后台。真弹窗由后台 needUpdate / isNoticeEnabled 决定。")
                .setItems(new String[]{ "更新弹窗", "公告弹窗" }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        SanjinUpdateManager.preview(MainActivity.this, which);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 链接指向网页而不是文件，直接下会把网页本身存下来。
     *  这里给个选择：去扫描页面里的直链，或者用浏览器打开自己找。 */
    private void pageDetected(final String pageUrl) {
        // The manager can report a page after the screen has started closing; a dialog must not be
        // shown then.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("这条是网页，不是文件")
                .setMessage("\"" + shortUrl(pageUrl) + "\"\n\n打开它看到的是网页（视频 / 文章页面），直接下载只会把网页本身存下来。\n\n要我先扫一遍页面里的视频 / 文件直链吗？")
                .setPositiveButton("扫直链", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { scanPage(pageUrl); }
                })
                .setNeutralButton("用浏览器打开", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { openBrowser(pageUrl); }
                })
                .setNegativeButton("算了", null).show();
    }

    /** 扫描页面直链：后台线程，扫完回 UI 出清单。 */
    private void scanPage(final String pageUrl) {
        // Link scanning does network work, so it runs on a plain thread and returns its result
        // through runOnUiThread.
        Toast.makeText(this, "正在扫页面里的直链…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                final List<String> found = Http.scanLinks(pageUrl);
                runOnUiThread(new Runnable() {
                    @Override public void run() { showCandidates(found, pageUrl); }
                });
            }
        }).start();
    }

    /** 扫完要么弹出直链清单让用户挑，要么说明为什么没扫到。
     *  m3u8 切片流不直接下载，单独计数并略过。 */
    private void showCandidates(List<String> found, String pageUrl) {
        // The scan may finish after the activity has begun finishing, so this is checked again
        // here.
        if (isFinishing()) return;
        if (found.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("没扫到直链")
                    .setMessage("这个页面多半是脚本动态播放的，地址藏在脚本里，静态扫描拿不到。\n\n换个办法：在浏览器里长按视频 / 下载按钮 → 复制链接地址，再回来粘一次。")
                    .setPositiveButton("用浏览器打开", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { openBrowser(pageUrl); }
                    })
                    .setNegativeButton("知道了", null).show();
            return;
        }
        // Splits the results into direct links and m3u8 playlists. For example, found = [a.mp4,
        // b.m3u8, c.zip] gives files = [a.mp4, c.zip] and m3u8 = 1, so the dialog title counts 2
        // links and the message notes 1 skipped.
        final List<String> files = new ArrayList<String>();
        int m3u8 = 0;
        for (String u : found) {
            // The test is a case-insensitive substring check, so a URL with .m3u8 anywhere in it,
            // query string included, is counted as a stream.
            if (u.toLowerCase().contains(".m3u8")) m3u8++;
            else files.add(u);
        }
        if (files.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("只扫到切片流")
                    .setMessage("页面里是 m3u8 切片清单（" + m3u8 + " 个），视频被拆成几十上百个 ts 小段，本地要合并才能看，当前版本不做合成。\n\n换一条：在浏览器里长按视频 → 复制链接，看有没有 .mp4 的地址。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        // The dialog shows short labels, but a click indexes files, so names and files must keep
        // the same order.
        String[] names = new String[files.size()];
        for (int i = 0; i < files.size(); i++) names[i] = tail(files.get(i));
        new AlertDialog.Builder(this)
                .setTitle("找到 " + files.size() + " 个直链")
                .setMessage(m3u8 == 0 ? null : "另有 " + m3u8 + " 个 m3u8 切片流，需要合并才能播放，已略过")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Thread count and Wi-Fi-only come from Prefs here, since this path has no
                        // sheet for the user to choose them.
                        Task t = mgr.add(files.get(which), null, Prefs.threads(MainActivity.this), Prefs.wifiOnly(MainActivity.this));
                        Toast.makeText(MainActivity.this, "开始下载 " + t.fileName, Toast.LENGTH_SHORT).show();
                        // Resets to the all tab so the new task is visible whatever tab was
                        // selected before.
                        setFilter(0); refresh();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void openBrowser(String url) {
        try {
            // Any app that handles ACTION_VIEW for the URI may open it; if none exists, the user
            // gets a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a list label: the file name that Http.fromUrl derives, if it is non-empty, otherwise
     * the URL cut to 56 characters. For example, an 80-character URL with no name becomes its
     * first 56 characters plus an ellipsis.
     */
    private static String tail(String url) {
        String n = Http.fromUrl(url);
        if (n != null && !n.isEmpty()) return n;
        return url.length() > 56 ? url.substring(0, 56) + "…" : url;
    }

    private static String shortUrl(String u) {
        // Same idea with a 52-character cap, used for the page URL in the web-page dialog.
        return u.length() > 52 ? u.substring(0, 52) + "…" : u;
    }

    private void askNotificationPermission() {
        // Notification permission has to be requested at runtime only from Android 13 (TIRAMISU)
        // on; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7);
            }
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    // 分享（SEND）或 VIEW 进来的链接，稍等片刻后填进 AddSheet。
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String url = null;
        // SEND carries the link as text in EXTRA_TEXT, while VIEW carries it as the data URI; any
        // other action leaves url null and nothing happens.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            url = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            url = intent.getData().toString();
        }
        // Null, empty and whitespace-only links are dropped; the kept value is trimmed before it
        // prefills the sheet.
        if (url == null || url.trim().isEmpty()) return;
        final String u = url;
        // The sheet opens 260 ms after the intent is handled rather than within the same call.
        ui.postDelayed(new Runnable() {
            @Override public void run() { openAdd(u.trim()); }
        }, 260);
    }

    // 打开新建任务的底部抽屉
    private void openAdd(String prefill) {
        // A null prefill opens an empty sheet. On submit, the task is added with the sheet's
        // chosen name, thread count and Wi-Fi setting.
        AddSheet.show(this, prefill, new AddSheet.OnSubmit() {
            @Override public void onSubmit(String url, String name, int threads, boolean wifiOnly) {
                Task t = mgr.add(url, name, threads, wifiOnly);
                Toast.makeText(MainActivity.this, "开始下载 " + t.fileName, Toast.LENGTH_SHORT).show();
                setFilter(0); refresh();
            }
        });
    }

    // Tab 切换
    private void setFilter(int f) {
        // Stores the tab before refresh runs, because refresh filters on this field.
        filter = f;
        tabAll.setTextColor(f == 0 ? 0xFFEAF2FF : 0xFF5D6E86);
        tabRunning.setTextColor(f == 1 ? 0xFFEAF2FF : 0xFF5D6E86);
        tabDone.setTextColor(f == 2 ? 0xFFEAF2FF : 0xFF5D6E86);
        tabAll.getPaint().setFakeBoldText(f == 0);
        tabRunning.getPaint().setFakeBoldText(f == 1);
        tabDone.getPaint().setFakeBoldText(f == 2);
        tabAll.invalidate(); tabRunning.invalidate(); tabDone.invalidate();
        // Animated here, since the tabs are already laid out when the user taps one.
        moveIndicator(f, true);
        refresh();
    }

    /**
     * Centers the indicator under the chosen tab, minus a fixed 16dp. For example, a tab at left
     * 200 with width 100 and an indicator 40 wide gives 200 + 50 - 20 = 230, less 16dp in pixels.
     */
    private void moveIndicator(int f, boolean anim) {
        View target = (f == 0) ? tabAll : (f == 1 ? tabRunning : tabDone);
        float x = target.getLeft() + target.getWidth() / 2f - indicator.getWidth() / 2f - Ui.dp(this, 16f);
        if (anim) {
            indicator.animate().translationX(x).setDuration(220)
                     .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            indicator.setTranslationX(x);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Listening only while resumed means no refresh runs on a hidden screen; the refresh that
        // follows catches up on changes missed while paused.
        mgr.addListener(this);
        refresh();
        // Skipped until the first layout has given the indicator a width; the post in onCreate
        // covers that first placement.
        if (indicator.getWidth() > 0) moveIndicator(filter, false);
    }
    @Override protected void onPause() { super.onPause(); mgr.removeListener(this); }
    // The manager outlives this screen, so it lets go of the page listener that holds it.
    @Override protected void onDestroy() { super.onDestroy(); mgr.setPageListener(null); }

    /**
     * Every manager change reloads the whole list and status strip; there is no per-row update.
     */
    @Override public void onTasksChanged() { refresh(); }

    // 刷新列表 + 顶部状态条
    private void refresh() {
        // A manager callback can arrive while the activity is finishing; the guard stops view
        // updates then.
        if (isFinishing()) return;
        List<Task> all = mgr.all();

        // running counts only status 1 and done only status 3. pending comes from isActive(), and
        // the "下载中" tab label shows that count; the filtered list below uses the same test.
        int running = 0, done = 0, pending = 0;
        // A single task can add to both running and pending, so the strip's running count can be
        // smaller than the queue count.
        for (Task t : all) {
            if (t.status == Task.S_RUNNING) running++;
            if (t.status == Task.S_DONE) done++;
            if (t.isActive()) pending++;
        }
        List<Task> shown = new ArrayList<Task>();
        for (Task t : all) {
            // 下载中页只留状态 1 / 0 / 5，已完成页只留状态 3
            if (filter == 1 && !t.isActive()) continue;
            if (filter == 2 && t.status != Task.S_DONE) continue;
            shown.add(t);
        }

        // The adapter gets a new list on each refresh; the manager's own list from all() is not
        // handed to it.
        adapter.setData(shown);
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);

        // 状态条
        long s = mgr.speed();
        statSpeed.setText(Fmt.speed(s));
        statTasks.setText(running + " 个任务进行中");
        statQueue.setText(pending > 0 ? ("队列 " + pending + " 个") : "队列空闲");
        // The header prefers running, then pending, then an idle line with the total number of
        // tasks.
        headerSub.setText(running > 0 ? ("全速下载 · " + Fmt.speed(s))
                : (pending > 0 ? ("排队中 · " + pending + " 个任务") : ("待命中 · " + all.size() + " 个任务")));

        tabAll.setText("全部 " + all.size());
        tabRunning.setText("下载中 " + pending);
        tabDone.setText("已完成 " + done);

        // 速率采样送 SparkView（间隔超过 850ms 才取一次）
        long now = System.currentTimeMillis();
        // Limits sparkline samples to one per 850 ms or more. Refreshes at 0, 400 and 900 ms push
        // samples only at 0 and 900, so bursts of callbacks do not crowd the graph.
        if (now - lastSparkAt > 850) { spark.push(s); lastSparkAt = now; }
    }

    // 顶部菜单
    private void showOverflow(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        // Item ids 1 to 4 are the values the switch below matches on.
        pm.getMenu().add(0, 1, 0, "全部暂停");
        pm.getMenu().add(0, 2, 1, "清除已完成");
        pm.getMenu().add(0, 3, 2, "设置");
        pm.getMenu().add(0, 4, 3, "关于大鳄下载器");
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem it) {
                switch (it.getItemId()) {
                    case 1: mgr.pauseAll(); Toast.makeText(MainActivity.this, "全部停下来喘口气", Toast.LENGTH_SHORT).show(); return true;
                    case 2: mgr.clearFinished(); refresh(); return true;
                    case 3: startActivity(new Intent(MainActivity.this, SettingsActivity.class)); return true;
                    case 4: startActivity(new Intent(MainActivity.this, AboutActivity.class)); return true;
                }
                // Any other id is reported as not handled.
                return false;
            }
        });
        pm.show();
    }

    // 长按任务菜单
    private void showTaskMenu(final Task t) {
        // The positions in this array are the switch cases below: reordering or inserting an item
        // needs the same change in the switch.
        String[] items = {
                "任务详情",
                isRunning(t) ? "暂停" : "继续",
                "打开文件", "复制链接", "删除任务", "删除任务和文件",
        };
        new AlertDialog.Builder(this)
                .setTitle(t.fileName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case 0: openDetail(t); break;
                            case 1:
                                // Label and action use the same isActive test, so the item that
                                // reads 暂停 always pauses and 继续 always starts.
                                if (isRunning(t)) mgr.pause(t); else mgr.start(t);
                                refresh(); break;
                            case 2: openFile(t); break;
                            case 3: copyLink(t); break;
                            // The boolean passed to remove is false here and true for the next
                            // item, which is the only difference between the two delete choices.
                            case 4: mgr.remove(t, false); refresh(); break;
                            case 5: mgr.remove(t, true); refresh(); break;
                        }
                    }
                }).show();
    }

    private static boolean isRunning(Task t) {
        return t.isActive();
    }

    private void openDetail(Task t) {
        // Passes only the task id; the detail screen has to look the task up from it.
        startActivity(new Intent(this, TaskDetailActivity.class).putExtra("id", t.id));
    }

    private void copyLink(Task t) {
        // If the clipboard service is null, the copy is skipped silently, with no toast.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("url", t.url));
            Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFile(Task t) {
        File f = t.file();
        // A task whose file does not yet exist on disk cannot be opened, so the user gets a toast
        // instead.
        if (!f.exists()) { Toast.makeText(this, "文件还没落盘", Toast.LENGTH_SHORT).show(); return; }
        Uri uri = FileShareProvider.uriFor(f);
        Intent it = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the content resolver for the provider URI, so the system can
        // pick a matching viewer.
        it.setDataAndType(uri, getContentResolver().getType(uri));
        // The read grant lets the receiving app read the provider URI; NEW_TASK starts that app in
        // its own task.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有能打开它的应用", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
