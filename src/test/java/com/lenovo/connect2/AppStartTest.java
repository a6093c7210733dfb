/*
 * Boots the app under Robolectric the way the launcher does, then checks its first-run settings
 * and home screen. Because the application loads lazily, the test can first plant a WebView data
 * file in the package's data folder, then trigger application creation and check that the file is
 * gone and that an id, download folder, device name and version were stored. It then resolves the
 * launch intent through the package manager, sets up that activity, prints what the home screen
 * shows and asserts its title, its buttons and the hidden unpair entry.
 */
package com.lenovo.connect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.connect2.core.Config_;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app as Android does: the manifest's application, then the launcher intent's activity,
 * and prints its home screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    @Test
    public void startShowsTheHomeScreen() throws Exception {
        // The application is not created yet: leave WebView's "Web Data" in the data dir that
        // Robolectric gives the package.
        File dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.lenovo.connect2-dataDir").toFile();
        // Both parent folders are created so that createNewFile can succeed; the assert fails if
        // either one already existed, because mkdirs then returns false.
        File webData = new File(dataDir, "app_webview/Web Data");
        assertTrue(webData.getParentFile().mkdirs() && webData.createNewFile());

        // With LazyLoad.ON, this call is what creates the application, so the file planted above
        // exists before the application starts.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Connect2Application_);
        // Canonical paths are compared, so a symlink or a relative part in either path cannot
        // cause a false mismatch.
        assertEquals(dataDir.getCanonicalFile(), new File(app.getApplicationInfo().dataDir).getCanonicalFile());
        assertFalse(webData.exists());
        // A new Config_ built on the application reads back the values that startup is expected to
        // have stored.
        Config_ config = new Config_(app);
        assertTrue(config.id().get().matches("[0-9a-f]{32}"));
        assertTrue(config.defaultDirectory().get().endsWith("/Download/connect2"));
        assertEquals(Build.MODEL, config.name().get());
        assertEquals(BuildConfig.VERSION_NAME, config.version().get());

        // The activity is taken from the manifest's launcher entry rather than named, so the test
        // follows whichever activity the manifest marks.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity home = controller.get();
        // Runs the work that startup posted, so the views are read in their settled state.
        shadowOf(Looper.getMainLooper()).idle();

        String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        String title = text(home, R.id.homedetail);
        // The printout is for someone reading the test log; only the asserts below decide whether
        // the test passes.
        System.out.println(label + " started: " + home.getClass().getSimpleName()
                + "\n  title: " + title + "\n  tips: \"" + text(home, R.id.tips) + "\""
                + "\n  link: " + text(home, R.id.downloadlink)
                + "\n  scan button \"" + text(home, R.id.scanbutton) + "\": " + shown(home, R.id.scanbutton)
                + "\n  menu button \"" + text(home, R.id.menubutton) + "\": " + shown(home, R.id.menubutton)
                + "\n  tips panel: " + shown(home, R.id.tipspanel)
                + "\n  menu's unpair: " + (home.findViewById(R.id.unpair).getVisibility() == View.GONE ? "gone" : "visible"));
        // HomeTitle is a format string whose single placeholder takes the application label.
        assertEquals(String.format(app.getString(R.string.HomeTitle), label), title);
        assertEquals("shown", shown(home, R.id.scanbutton));
        assertEquals("shown", shown(home, R.id.menubutton));
        assertEquals(View.GONE, home.findViewById(R.id.unpair).getVisibility());
        // Takes the activity through the rest of its life cycle, so nothing is left running after
        // the test.
        controller.pause().stop().destroy();
    }

    /**
     * String.valueOf turns a null text into the string "null" instead of throwing.
     */
    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached.
     */
    private static String shown(Activity activity, int id) {
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }
}
