/*
 * Base class for the app's Robolectric tests. It resets static state before each test, launches
 * MainActivity through the launcher intent, and offers helpers that act as a user would. Every
 * activity started through start or open is recorded in controllers, so the @After hook can
 * destroy them. Helpers that hand back another activity's answer pause and stop MainActivity,
 * deliver the result, then restart, resume and refocus it. They idle the main looper so posted
 * work has run before the asserts.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity as the launcher does and drives it as a user would: menu items through an
 * opened menu, other apps' answers handed back as activity results, then the window's focus.
 */
public abstract class AppTestBase {
    /**
     * Every controller the test started, in start order. destroyActivities walks this list.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Always the most recent MainActivity controller. start replaces it, and answer drives it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * The app keeps a database helper and clipboard memory in statics, and FileProvider caches
     * the folders of the first test's files; each test starts clean.
     */
    @Before
    public void resetStatics() throws Exception {
        // Reflection reaches a private static field. If the field name changes,
        // NoSuchFieldException fails every test here in @Before.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each name must match a field in the app class, or setStatic throws before the test runs.
        setStatic(MemoDbOpenHelper.class, "mInstance", null);
        setStatic(ClipboardControl.class, "prevClipStr", "");
        setStatic(ClipboardControl.class, "oldClipStr", "");
    }

    /** Ends every activity a test started, so none is left for the next test's night mode change. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> started : controllers) {
            try {
                // The loop keeps going after a failure, so one dead activity does not leave the
                // others alive.
                started.destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
    }

    /**
     * Works only for static fields: the null target is accepted because the field belongs to the
     * class. An instance field would throw.
     */
    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Uses the package's launch intent, so MainActivity gets the same action and category as a tap
     * on its launcher icon.
     */
    MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launch);
    }

    MainActivity start(Intent intent) {
        // setup runs create through resume and makes the activity visible. Window focus is then
        // given explicitly, because the tests rely on focus changes, for example to make auto sync
        // read the clipboard.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        controllers.add(controller);
        main = controller.get();
        return main;
    }

    /** Opens the options menu and taps the item, as the toolbar's overflow does. */
    void menu(int itemId) {
        Menu menu = main.toolbar.getMenu();
        // Calling onMenuOpened before the tap means whatever the activity prepares when its menu
        // opens is in place, as with a real overflow.
        main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The editor's text after the user types it. */
    void type(String text) {
        main.textEditView.setText(text);
        // The cursor goes to the end, so later insertions land after the typed text, as they would
        // after typing.
        main.textEditView.setSelection(text.length());
    }

    String text() {
        return main.textEditView.getText().toString();
    }

    Intent nextStarted() {
        // Takes the oldest unchecked started-for-result request off the queue. If nothing was
        // started, the field access throws, so the call also asserts that a request was made.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Another activity answered: MainActivity gets the result, comes back and regains focus. */
    void answer(Intent started, int resultCode, Intent data) {
        // Follows the system's order: the caller stops while the other activity runs, receives the
        // result before restarting, and then regains focus.
        controller.pause().stop();
        shadowOf(main).receiveResult(started, resultCode, data);
        controller.restart().resume().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        main = controller.get();
    }

    /** Runs the activity MainActivity started, as the system would, with that intent. */
    <T extends Activity> ActivityController<T> open(Class<T> cls, Intent started) {
        ActivityController<T> opened = Robolectric.buildActivity(cls, started).setup();
        controllers.add(opened);
        return opened;
    }

    /** Hands the result a finished activity set back to MainActivity. */
    void answerWith(Intent started, Activity finished) {
        answer(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The dialog of a DialogFragment that MainActivity showed under this tag. */
    AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        // Idles first so that a dialog shown through a fragment transaction is attached. A missing
        // tag or a fragment that is not a DialogFragment makes this throw.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the key into the AES key dialog and presses OK. */
    void enterCryptKey(String key) {
        AlertDialog dialog = dialog("crypt_key");
        ((EditText) dialog.findViewById(R.id.crypt_key)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no toast has been shown.
     */
    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }
}
