/*
 * Editor for the stored device name. The field starts with the saved name, and the save button is
 * enabled only while the text is non-empty. Saving writes the name and returns RESULT_OK so
 * SettingsActivity reloads it.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;

import com.lenovo.connect2.R;
import com.lenovo.connect2.core.Config_;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.changedevicename)
public class ChangeDeviceNameActivity extends Activity {

    private static final String TAG = "ChangeDeviceNameActivity";

    @ViewById
    EditText devicename;

    @ViewById
    Button savebutton;

    @Pref
    Config_ config;

    @AfterViews
    void setName() {
        devicename.setText(config.name().get());
        // Puts the cursor after the last character so typing appends to the existing name.
        devicename.setSelection(devicename.getText().length());
        checkSaveButtonStatus();
    }

    @Click
    void backbutton() {
        // RESULT_CANCELED makes SettingsActivity skip its refresh.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Click
    void savebutton() {
        config.name().put(devicename.getText().toString());
        setResult(RESULT_OK);
        finish();
    }

    @AfterTextChange
    void devicenameAfterTextChanged() {
        checkSaveButtonStatus();
    }

    private boolean checkDeviceName(Editable s) {
        // A null or empty field disables saving, so an empty name is never written from this
        // screen.
        return s != null && s.length() > 0;
    }

    private void checkSaveButtonStatus() {
        savebutton.setEnabled(checkDeviceName(devicename.getText()));
    }
}
