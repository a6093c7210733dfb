package com.lenovo.connect2.activity;

import static com.lenovo.connect2.PairedSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.common.io.BaseEncoding;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.open.OpenCamera;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lenovo.connect2.PairedSession;
import com.lenovo.connect2.R;
import com.lenovo.connect2.core.CoreContext;
import com.lenovo.connect2.message.impl.ConnectMessage;
import com.lenovo.connect2.qr.QRParseException;
import com.lenovo.connect2.qr.v1.QRInfo;
import com.lenovo.connect2.security.SecurityManager;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pairing by QR code (job 6): the real scan screen decodes a camera frame holding the stand-in's
 * QR code, the home screen connects to the stand-in and shows how the PC answered.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void scannedCodeConnectsAndStoresThePairing() throws Exception {
        try (PairedSession s = new PairedSession("Desk PC", "DESK-AP")) {
            // Started before the scan so that the PC is already listening when the scanned code
            // makes the phone connect over the LAN.
            s.pc.start();
            s.home.findViewById(R.id.scanbutton).performClick();
            // The scan intent is kept so that the result can later be handed back as the reply to
            // this same request.
            Intent scan = shadowOf(s.home).getNextStartedActivityForResult().intent;
            ActivityController<ScanActivity_> screen = scanScreen(scan);
            ScanActivity_ scanActivity = screen.get();
            // One decoded frame is enough. The accepted code finishes the screen, stops the
            // preview and sets RESULT_OK with the text in EXTRA_RESULT.
            frame(scanActivity, s.pc.qrText());
            assertTrue(scanActivity.isFinishing());
            assertFalse(shadowOf(camera(scanActivity)).isPreviewing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanActivity).getResultCode());
            Intent result = shadowOf(scanActivity).getResultIntent();
            assertEquals(s.pc.qrText(), result.getStringExtra(ScanActivity.EXTRA_RESULT));
            // The scan screen is torn down before its result reaches the home screen, the order in
            // which Android delivers it.
            screen.pause().stop().destroy();

            shadowOf(s.home).receiveResult(scan, Activity.RESULT_OK, result);
            QRInfo qr = QRInfo.parse(s.pc.qrText());
            // The stand-in decrypts it with the key of seed2.
            ConnectMessage connect = s.pc.take(ConnectMessage.class, 15000);
            // The random value from the QR code comes back in the Connect message, which ties this
            // connection to this scan.
            assertEquals(qr.getRandom(), connect.getRandom());
            // The hotspot name is the last value that the pairing stores.
            await(() -> "DESK-AP".equals(s.config.pairedDeviceHotspotName().get()) && s.core().getState() == CoreContext.STATE_CONNECTED);

            // Once connected, the home screen names the PC, hides settings and scan, and offers
            // unpair.
            assertEquals(s.home.getString(R.string.ConnectedWith, "Desk PC"), text(s.home, R.id.connectedwith));
            assertEquals(View.GONE, s.home.findViewById(R.id.settings).getVisibility());
            assertEquals(View.GONE, s.home.findViewById(R.id.scanbutton).getVisibility());
            assertEquals(View.VISIBLE, s.home.findViewById(R.id.unpair).getVisibility());
            assertTrue(s.config.isPaired().get());
            assertEquals("Desk PC", s.config.pairedDeviceName().get());
            assertEquals("127.0.0.1", s.config.pairedDeviceLastKnownIp().get());
            assertEquals("DESK-AP", s.config.pairedDeviceHotspotName().get());
            // Both seeds from the QR code are kept in the settings after pairing.
            assertEquals(qr.getSeed1(), s.config.seed1().get());
            assertEquals(qr.getSeed2(), s.config.seed2().get());
            // The LAN reached the PC: its hotspot was not tried.
            assertFalse(s.core().getRemoteDevice().isHotspot());
            // No network was enabled, so the app never started joining the hotspot.
            assertNull(shadowOf(wifi(s.home)).getLastEnabledNetwork());
        }
    }

    @Test
    public void scanScreenKeepsScanningOtherCodesStopsTheCameraWhenPausedAndBackLeaves() throws Exception {
        // An empty intent is enough here: this test only looks at the screen itself and at the
        // result it sets.
        ActivityController<ScanActivity_> screen = scanScreen(new Intent());
        ScanActivity_ scanActivity = screen.get();
        // The laser animation is attached and the camera is previewing as soon as setup has
        // finished.
        assertSame(scanActivity.scananim, scanActivity.scanlaser.getAnimation());
        assertTrue(shadowOf(camera(scanActivity)).isPreviewing());

        frame(scanActivity, "WIFI:S:Cafe;;");
        // Read, and refused by QRInfo: the screen stays and scans on.
        AsyncTask<?, ?, ?> decoding = ReflectionHelpers.getField(scanActivity.scanner, "decodeFrameTask");
        // The decode task's own result shows that the frame was actually read, so staying on the
        // screen is a refusal of the code and not a failed decode.
        assertEquals("WIFI:S:Cafe;;", ((Result) decoding.get()).getText());
        assertFalse(scanActivity.isFinishing());
        assertTrue(shadowOf(camera(scanActivity)).isPreviewing());

        // Pausing stops the preview and resuming restarts it, so the camera is not held while the
        // screen is in the background.
        screen.pause();
        assertFalse(shadowOf(camera(scanActivity)).isPreviewing());
        screen.resume();
        assertTrue(shadowOf(camera(scanActivity)).isPreviewing());

        // Leaving through back finishes the screen with RESULT_CANCELED and no scanned text.
        scanActivity.findViewById(R.id.backbutton).performClick();
        assertTrue(scanActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanActivity).getResultCode());
        screen.pause().stop().destroy();
    }

    @Test
    public void rejectedPairingShowsBeingRejectedThenIdle() throws Exception {
        // This code names no hotspot, unlike the fallback test, so a failed connection goes
        // straight to an error.
        try (PairedSession s = new PairedSession("Desk PC", null)) {
            s.pc.setReject(true);
            s.pc.start();
            s.scanned(s.pc.qrText());
            awaitTips(s.home, s.home.getString(R.string.BeingRejected, "Desk PC"), MainActivity.COLOR_ERROR);
            assertFalse(s.config.isPaired().get());
            awaitIdle(s);
        }
    }

    @Test
    public void pairingWithNoPcListeningShowsConnectFailedThenIdle() throws Exception {
        try (PairedSession s = new PairedSession("Desk PC", null)) {
            s.scanned(s.pc.qrText());
            awaitTips(s.home, s.home.getString(R.string.ConnectFailed, "Desk PC"), MainActivity.COLOR_ERROR);
            // No channel is kept after the failure.
            assertNull(s.core().getChannel());
            awaitIdle(s);
        }
    }

    /** The PC is not on the phone's Wi-Fi: the phone joins the hotspot that the QR code names. */
    @Test
    public void pairingJoinsThePcsHotspotWhenTheLanFails() throws Exception {
        try (PairedSession s = new PairedSession("Desk PC", "DESK-AP")) {
            s.scanned(s.pc.qrText());
            WifiManager wifi = wifi(s.home);
            await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
            awaitTips(s.home, s.home.getString(R.string.Connecting), MainActivity.COLOR_SUCCEED);
            // The first configured network is the one the app added. Its SSID and key are wrapped
            // in quotes, as WifiConfiguration expects for text values.
            WifiConfiguration ap = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"DESK-AP\"", ap.SSID);
            // The hotspot's password: the key of seed1 in hex, less its first digit.
            byte[] key = SecurityManager.generateKey(QRInfo.parse(s.pc.qrText()).getSeed1(), new byte[16], 500, 256);
            assertEquals("\"" + BaseEncoding.base16().encode(key).substring(1) + "\"", ap.preSharedKey);
            // The network that was enabled is the same one that carries this SSID and key.
            assertEquals(ap.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

            // The Wi-Fi joins the hotspot, where the PC listens.
            s.pc.start();
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("DESK-AP");
            shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(joined);
            // isHotspot confirms that the connection came through the hotspot path and not through
            // a late LAN success.
            await(() -> "DESK-AP".equals(s.config.pairedDeviceHotspotName().get()) && s.core().getState() == CoreContext.STATE_CONNECTED
                    && s.core().getRemoteDevice().isHotspot(), 25000);
            assertEquals(s.pc.getId(), s.config.pairedDeviceId().get());
        }
    }

    @Test
    public void qrInfoRefusesOtherVersionsAndUndecodableText() throws Exception {
        // Plain QR text with version, name, ip and s2 lines; xor turns it into the form that parse
        // accepts.
        String text = "v:1\nn:Desk PC\nip:127.0.0.1\ns2:c2VlZA==";
        assertEquals("seed", QRInfo.parse(xor(text)).getSeed2());
        // Three refusals: version 2 instead of 1; the first four characters removed by
        // substring(4), which are "v:1" and its newline, so the version line is gone; and text
        // that was never put through xor.
        for (String refused : new String[] {xor(text.replace("v:1", "v:2")), xor(text.substring(4)), text}) {
            try {
                QRInfo.parse(refused);
                // Reached only if parse accepts the text; the text is passed as the failure
                // message.
                fail(refused);
            } catch (QRParseException expected) {
                // refused
            }
        }
    }

    /**
     * Reports a camera feature and one camera, so the scan activity finds a camera to open.
     */
    private static ActivityController<ScanActivity_> scanScreen(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The view decodes each frame in an AsyncTask: run it at once, its result on the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ScanActivity_> screen = Robolectric.buildActivity(ScanActivity_.class, intent).setup();
        // Robolectric's holder has no Surface: play the system that makes the preview surface.
        SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };
        // Calls the view's surface callbacks in the order the system uses, created and then
        // changed, with the view's own width and height.
        screen.get().scanner.surfaceCreated(holder);
        screen.get().scanner.surfaceChanged(holder, PixelFormat.OPAQUE, screen.get().scanner.getWidth(), screen.get().scanner.getHeight());
        return screen;
    }

    private static Camera camera(ScanActivity_ scanActivity) {
        // Reaches the open camera by reflection through the view's private camera manager; these
        // field names must match the library's private fields.
        Object cameraManager = ReflectionHelpers.getField(scanActivity.scanner, "mCameraManager");
        return ((OpenCamera) ReflectionHelpers.getField(cameraManager, "openCamera")).getCamera();
    }

    /** The camera hands the view a preview frame (NV21, its preview size) showing a QR code of text. */
    private static void frame(ScanActivity_ scanActivity, String text) throws Exception {
        Camera camera = camera(scanActivity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is square with the preview height as its side, so it fits in the frame and
        // fills its left part.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of the resolution,
        // so it takes width * height * 3 / 2 bytes; for example, 640 by 480 gives 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the image is grey-scale; the loop below overwrites only the
        // luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++) {
            int x = i % size.width;
            // For byte i, x is i % width and y is i / width; for example, with a width of 640, i =
            // 1300 gives x = 20 and y = 2. Dark modules become 0, and light modules and columns
            // past the code's width become 255.
            nv21[i] = (byte) (x < code.getWidth() && code.get(x, i / size.width) ? 0 : 255);
        }
        // Hands the frame to the preview callback that the view registered, as the camera would.
        shadowOf(camera).invokePreviewCallback(nv21);
        // The view decodes on a background task; its result reaches the main looper when it ends.
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(scanActivity.scanner, "decodeFrameTask")).get();
        // Runs the main looper so the decode result is handled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The QR text's own XOR, which the PC applies. */
    private static String xor(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Every character is XORed with the same constant, so running xor twice gives back the
            // original text.
            chars[i] ^= 0x2B;
        }
        return String.valueOf(chars);
    }

    private static String text(Activity activity, int id) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        // Returns null for an empty TextView, so the string comparisons in awaitTips do not throw.
        return text == null ? null : text.toString();
    }

    /** The home screen shows the state's tips (the state is set before its event is posted). */
    private static void awaitTips(Activity home, String tips, int color) throws Exception {
        await(() -> tips.equals(text(home, R.id.tips)));
        // The colour is checked once, after the text has matched; the panel background is expected
        // to be a ColorDrawable.
        assertEquals(color, ((ColorDrawable) home.findViewById(R.id.tipspanel).getBackground()).getColor());
    }

    /** Back to idle 5 s after a rejected or failed pairing. */
    private static void awaitIdle(PairedSession s) throws Exception {
        long start = System.currentTimeMillis();
        awaitTips(s.home, "", MainActivity.COLOR_NORMAL);
        // Measured from the call: the reset to idle must come more than 4000 ms later, which
        // leaves a margin below the 5 s delay.
        assertTrue(System.currentTimeMillis() - start > 4000);
        assertEquals(0, s.core().getState());
        assertEquals(View.VISIBLE, s.home.findViewById(R.id.scanbutton).getVisibility());
    }
}
