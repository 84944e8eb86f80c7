package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the app starts from the manifest's launcher entry; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromLauncherWithTheLastTextAndCursor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject saved = new JSONObject().put("text", "hello world").put("start", 5).put("end", 5);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("text_edit_view_content", saved.toString()).putString("view_text", "hello world")
                .putBoolean("auto_sync", false).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().windowFocusChanged(true);
        MainActivity main = (MainActivity) controller.get();

        System.out.println("Toolbar logo shown: " + (main.toolbar.getLogo() != null)
                + ", menu items: " + main.toolbar.getMenu().size());
        System.out.println("Editor text: \"" + main.textEditView.getText() + "\", cursor at "
                + main.textEditView.getSelectionStart());
        System.out.println("Character counter: " + main.charsCounterView.getText());
        System.out.println("Insert/overwrite toggle: " + main.insModeToggleButton.getText());
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < main.shortcutButtons.keypad_layout.getChildCount(); i++) {
            labels.append(" [").append(((Button) main.shortcutButtons.keypad_layout.getChildAt(i)).getText()).append("]");
        }
        System.out.println("Shortcut buttons:" + labels);

        assertEquals(main.getSupportActionBar() != null, true);
        assertEquals("hello world", main.textEditView.getText().toString());
        assertEquals(5, main.textEditView.getSelectionStart());
        assertEquals(View.VISIBLE, main.shortcutButtons.keypad_layout.getVisibility());
        assertEquals(2, main.shortcutButtons.keypad_layout.getChildCount());
        assertEquals(main.getString(R.string.how_to_use),
                ((Button) main.shortcutButtons.keypad_layout.getChildAt(0)).getText().toString());
        assertEquals("11", main.charsCounterView.getText().toString());
        assertTrue(main.insModeToggleButton.getText().length() > 0);
    }
}
