/*
 * QR scanner screen that returns the first code QRInfo.parse accepts. The camera starts in
 * onResume and stops in onPause. On a valid read the camera is stopped and the raw text goes back
 * to the caller under EXTRA_RESULT with RESULT_OK, where MainActivity parses it again.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.common.base.Preconditions;
import com.lenovo.connect2.R;
import com.lenovo.connect2.qr.QRParseException;
import com.lenovo.connect2.qr.v1.QRInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.scan)
public class ScanActivity extends Activity {

    private static final String TAG = "ScanActivity";

    public static final String EXTRA_RESULT = "scanactivity.extra.RESULT";
    /**
     * Request code that MainActivity passes to startForResult and checks in onActivityResult.
     */
    public static final int REQUEST_SCAN = 1;

    @ViewById
    QRCodeReaderView scanner;

    @ViewById
    View scanlaser;

    @AnimationRes
    Animation scananim;

    @AfterViews
    void initiateScanner() {
        scanner.setQRDecodingEnabled(true);
        // Refocuses every 2000 ms; the torch is switched on and the back camera used.
        scanner.setAutofocusInterval(2000L);
        scanner.setTorchEnabled(true);
        scanner.setBackCamera();

        scanner.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                try {
                    // Parsed only to check the text; a code that fails throws QRParseException,
                    // which is printed, and scanning continues.
                    QRInfo.parse(text);
                    scanner.stopCamera();
                    finishWithResult(text);
                } catch (QRParseException ex) {
                    ex.printStackTrace();
                }
            }
        });

        scanlaser.startAnimation(scananim);
    }

    @Override
    protected void onResume() {
        super.onResume();

        scanner.startCamera();
    }

    private void finishWithResult(String scanResult) {
        Preconditions.checkArgument(scanResult == null || scanResult.length() != 0);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, scanResult);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        scanner.stopCamera();
    }

    @Click
    void backbutton() {
        // Finishing without setResult leaves RESULT_CANCELED, which MainActivity ignores.
        finish();
    }
}
