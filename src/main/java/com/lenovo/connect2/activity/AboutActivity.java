/*
 * Screen that shows the installed version and opens the help and policy pages in whatever app
 * handles web links; the back button just finishes it.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.lenovo.connect2.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.about)
public class AboutActivity extends Activity {

    private static final String TAG = "AboutActivity";

    @ViewById
    TextView version;

    /**
     * Injected from string resources of the same names; Version is a format string whose
     * placeholder receives the version name.
     */
    @StringRes
    String Version, HelpLink, PolicyLink;

    @AfterViews
    void setVersion() {
        try {
            if (getPackageManager() != null) {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // If the package lookup fails, the version view keeps its layout text and the
                // exception is only printed.
                version.setText(String.format(Version, packageInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Click
    void backbutton() {
        finish();
    }

    @Click
    void help() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpLink));
        startActivity(intent);
    }

    @Click
    void policy() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PolicyLink));
        startActivity(intent);
    }
}
