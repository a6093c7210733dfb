package com.lenovo.connect2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lenovo.connect2.activity.MainActivity_;
import com.lenovo.connect2.activity.ScanActivity;
import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.CoreContext;
import com.lenovo.connect2.stub.PcStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helper: the started app on Wi-Fi, its home screen, and the PC stand-in; pair() hands the
 * home screen the stand-in's QR text as the scan screen's result.
 */
public class PairedSession implements AutoCloseable {
    public final Connect2Application app;
    public final Config_ config;
    public final PcStandIn pc;
    public final ActivityController<MainActivity_> controller;
    public final Activity home;

    public PairedSession(String pcName, String hotspotName) throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        app = (Connect2Application) RuntimeEnvironment.getApplication();
        config = new Config_(app);
        setWifi(app, true);
        pc = new PcStandIn(pcName, hotspotName, Files.createTempDirectory("pc").toFile());
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        home = controller.get();
    }

    /** Scans the stand-in's QR code as the scan screen returns it, and waits for the pairing. */
    public PairedSession pair() throws Exception {
        // On any failure, including an await that times out, the session closes itself before
        // rethrowing, so a caller that chained pair onto the constructor has nothing left to clean
        // up.
        try {
            pc.start();
            scanned(pc.qrText());
            // Both conditions are needed: the stored id shows that the pairing was saved, and the
            // state shows that the connection is up.
            await(() -> pc.getId().equals(config.pairedDeviceId().get()) && core().getState() == CoreContext.STATE_CONNECTED);
            return this;
        } catch (Exception | AssertionError e) {
            close();
            throw e;
        }
    }

    /**
     * Clicks scan, takes the intent that the home screen started for a result and answers it
     * directly with RESULT_OK and the text, so the real scan screen never runs.
     */
    public void scanned(String text) {
        home.findViewById(R.id.scanbutton).performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ScanActivity.EXTRA_RESULT, text));
    }

    public CoreContext core() {
        return app.getCoreContext();
    }

    public File download(String name) {
        return new File(config.defaultDirectory().get(), name);
    }

    /**
     * Replaces the shadowed Wi-Fi network info. It is always marked available, while the detailed
     * state and the connected flag follow the argument.
     */
    public static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Waits up to 15 s for the condition, running the main looper meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 15000);
    }

    /**
     * Polls every 50 ms and runs the main looper after each sleep. The deadline is checked before
     * sleeping, so with 15000 ms a slow condition can overrun by one poll. The final idle delivers
     * callbacks queued by the last step before the caller asserts.
     */
    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        pc.stop();
        // The channel is cleared only when one exists, so a core that never connected is left
        // untouched.
        if (core().getChannel() != null) {
            core().setChannel(null);
        }
        controller.pause().stop().destroy();
        // Cleared again so that events posted during this session do not leak into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }
}
