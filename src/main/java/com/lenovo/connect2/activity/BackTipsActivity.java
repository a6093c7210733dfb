/*
 * Tip screen shown on back from the main screen; leaving it with back returns RESULT_OK, which
 * makes MainActivity finish itself.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.widget.CompoundButton;

import com.lenovo.connect2.R;
import com.lenovo.connect2.core.Config_;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.backtips)
public class BackTipsActivity extends Activity {
    private static final String TAG = "BackTipsActivity";

    @Pref
    Config_ config;

    @CheckedChange
    void isshowbacktipsCheckedChanged(CompoundButton isshowbacktips, boolean isCheck) {
        // Stored inverted: ticking the box turns the tip off for later back presses.
        config.isShowBackTips().put(!isCheck);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
