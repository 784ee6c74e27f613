/*
 * Shows the about screen and fills the version label with this app's versionName from the package
 * manager.
 */
package com.jalleza;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

// 关于：名字、版本、一句话介绍
public class AboutActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the lookup of this app's own package name fails, so the label then
            // shows the prefix followed by the unknown text.
            version = "未知";
        }
        ((TextView) findViewById(R.id.version)).setText("版本 " + version);
    }
}
