/*
 * Settings screen that shows the stored device name and opens ChangeDeviceNameActivity to edit it,
 * rereading the name when that screen reports RESULT_OK.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lenovo.connect2.R;
import com.lenovo.connect2.core.Config_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.settings)
public class SettingsActivity extends Activity {

    private static final String TAG = "SettingsActivity";

    /**
     * Request code sent with the name editor launch and matched in onActivityResult.
     */
    public static final int REQUEST_CHANGENAME = 1;

    @ViewById
    TextView devicename;

    @Pref
    Config_ config;

    @AfterViews
    void setName() {
        devicename.setText(config.name().get());
    }

    @Click
    void backbutton() {
        finish();
    }

    @Click
    void changedevicename() {
        ChangeDeviceNameActivity_.intent(this).startForResult(REQUEST_CHANGENAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGENAME && resultCode == RESULT_OK) {
            try {
                // Reloads the view from preferences rather than from the result intent, since the
                // editor stores the name itself.
                setName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
