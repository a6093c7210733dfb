/*
 * Drives the menu, settings, rename, about and back-tips screens through real clicks and key
 * events under Robolectric, checking what they show and what they store in Config_. Every activity
 * is started through start, which records its controller so that closeScreens can tear them all
 * down after each test. Robolectric does not pass results between activities, so handBack copies a
 * finished activity's result to its caller, and follow builds whatever activity a click started.
 * idle runs the main looper after each action, so posted UI work has finished before the asserts.
 */
package com.lenovo.connect2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.connect2.BuildConfig;
import com.lenovo.connect2.R;
import com.lenovo.connect2.core.Config_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The menu, settings, rename, about and back-tips screens, driven through their views as a user
 * meets them (jobs 2 to 5).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Controllers in the order they were started; each one is paused, stopped and destroyed after
     * the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Shares the application's stored settings, so values put here are seen by the screens and
     * values saved by the screens can be read back here.
     */
    private final Config_ config = new Config_(RuntimeEnvironment.getApplication());

    @After
    public void closeScreens() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void menuOpensFolderDialogUpdateSettingsAboutAndUnpairWhilePaired() throws Exception {
        ActivityController<MainActivity_> home = start(MainActivity_.class, null);
        Activity main = home.get();
        DrawerLayout drawer = main.findViewById(R.id.rootdrawerlayout);
        click(main, R.id.menubutton);
        // Robolectric draws no frames by itself: draw the window each frame while the drawer slides in.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Allows up to 60 frames of 16 ms, about one second, for the drawer to open, and stops as
        // soon as it is open.
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(frame);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        click(main, R.id.openfolder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog message names the download folder by its path under the storage root.
        assertEquals(main.getString(R.string.OpenFolderDetail, "Download/connect2"), shadowOf(dialog).getMessage().toString());

        click(main, R.id.update);
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(main.getString(R.string.DownloadLink), update.getDataString());
        // follow builds the started activity, so the generated class proves which screen each
        // entry opens.
        assertTrue(follow(main, R.id.settings) instanceof SettingsActivity_);
        assertTrue(follow(main, R.id.about) instanceof AboutActivity_);

        // Unpair is hidden until the app is paired; after isPaired is stored, a pause and resume
        // is what makes the home screen show it.
        assertEquals(View.GONE, main.findViewById(R.id.unpair).getVisibility());
        config.isPaired().put(true);
        home.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.unpair).getVisibility());
    }

    @Test
    public void renameIsSavedAndShownAndBackKeepsTheName() throws Exception {
        Activity settings = follow(start(MainActivity_.class, null).get(), R.id.settings);
        String name = config.name().get();
        // The settings screen shows the name stored in the settings.
        assertEquals(name, text(settings, R.id.devicename));

        ChangeDeviceNameActivity_ editor = openEditor(settings);
        EditText field = editor.findViewById(R.id.devicename);
        assertEquals(name, field.getText().toString());
        // The cursor sits at the end of the current name, with no text selected.
        assertEquals(name.length(), field.getSelectionStart());
        assertEquals(name.length(), field.getSelectionEnd());
        field.setText("Desk phone");
        click(editor, R.id.savebutton);
        // The saved result has to be handed back before the settings screen shows the new name.
        handBack(settings, editor);
        assertEquals("Desk phone", config.name().get());
        assertEquals("Desk phone", text(settings, R.id.devicename));

        editor = openEditor(settings);
        ((EditText) editor.findViewById(R.id.devicename)).setText("Other");
        // Back leaves the editor without saving, so both the stored name and the label keep "Desk
        // phone".
        click(editor, R.id.backbutton);
        handBack(settings, editor);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Desk phone", config.name().get());
        assertEquals("Desk phone", text(settings, R.id.devicename));
    }

    @Test
    public void saveIsDisabledWhileTheNameIsEmpty() {
        // Stored before the editor starts, so the editor opens with an empty field and save starts
        // out disabled.
        config.name().put("");
        Activity editor = start(ChangeDeviceNameActivity_.class, null).get();
        View save = editor.findViewById(R.id.savebutton);
        assertFalse(save.isEnabled());
        ((EditText) editor.findViewById(R.id.devicename)).setText("A");
        // Save follows the field's text, enabled as soon as it holds one character and disabled
        // again when it is emptied.
        assertTrue(save.isEnabled());
        ((EditText) editor.findViewById(R.id.devicename)).setText("");
        assertFalse(save.isEnabled());
    }

    @Test
    public void aboutShowsVersionAndOpensHelpAndPolicy() throws Exception {
        Activity about = follow(start(MainActivity_.class, null).get(), R.id.about);
        assertEquals(about.getString(R.string.Version, BuildConfig.VERSION_NAME), text(about, R.id.version));
        click(about, R.id.help);
        assertEquals(about.getString(R.string.HelpLink), shadowOf(about).getNextStartedActivity().getDataString());
        click(about, R.id.policy);
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(about.getString(R.string.PolicyLink), policy.getDataString());
        // Back on the about screen only finishes that screen.
        click(about, R.id.backbutton);
        assertTrue(about.isFinishing());
    }

    @Test
    public void backOpensTipsUntilTickedThenTwoBacksClose() {
        Activity main = start(MainActivity_.class, null).get();
        // With back tips still enabled, the first back opens the tips screen for a result instead
        // of leaving.
        back(main);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_BACKTIPS, started.requestCode);
        Activity tips = start(BackTipsActivity_.class, started.intent).get();
        CheckBox box = tips.findViewById(R.id.isshowbacktips);
        // Ticking the box turns the setting off at once, before the tips screen is closed.
        box.performClick();
        assertTrue(box.isChecked());
        assertFalse(config.isShowBackTips().get());
        back(tips);
        // Closing the tips screen does not finish the home screen; it finishes only once the tips
        // result is handed back to it.
        assertFalse(main.isFinishing());
        handBack(main, tips);
        assertTrue(main.isFinishing());

        main = start(MainActivity_.class, null).get();
        back(main);
        // Now that tips are off, the first back opens nothing and only arms, and the second back
        // closes.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterTheTwoSecondWindowOnlyArmsAgain() throws Exception {
        config.isShowBackTips().put(false);
        Activity main = start(MainActivity_.class, null).get();
        back(main);
        // A real sleep of 2300 ms passes the two-second window, so the next back only arms again
        // and a third, quick back closes.
        Thread.sleep(2300);
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is recorded for
        // teardown.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c;
    }

    /** Clicks the view and builds the activity that the click started. */
    private Activity follow(Activity from, int id) throws Exception {
        click(from, id);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Builds exactly the activity class that the click's intent names.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
    }

    private ChangeDeviceNameActivity_ openEditor(Activity settings) {
        click(settings, R.id.changedevicename);
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Checks the request code, so the result is later delivered to the handler that expects
        // it.
        assertEquals(SettingsActivity.REQUEST_CHANGENAME, started.requestCode);
        return start(ChangeDeviceNameActivity_.class, started.intent).get();
    }

    /** Returns the finished activity's result to the one that started it, as Android does. */
    private static void handBack(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // receiveResult finds the request by its intent, so the finished activity's own starting
        // intent is passed, together with its result code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Presses and releases the back key, as the device does. */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Activity handles back only when a down event is followed by an up event, so both are
        // sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only if a click listener ran, so the assert catches a view
        // that has no listener.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
