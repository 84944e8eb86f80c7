/*
 * Seeds the preferences with a saved editor state, starts the app, prints the main screen's
 * toolbar, editor, counter, toggle and shortcut buttons, and then asserts what that saved state
 * should produce on each. It relies on the base class's prefs(), start(), text() and main, and the
 * seeding has to happen before start().
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the app starts from the manifest's launcher entry; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void startsFromLauncherWithTheLastTextAndCursor() throws Exception {
        // Start and end are both 5, which is a collapsed selection, so the cursor sits right after
        // "hello" and getSelectionStart is expected to read 5.
        JSONObject saved = new JSONObject().put("text", "hello world").put("start", 5).put("end", 5);
        // commit() writes synchronously, unlike apply(), so the values are stored before start()
        // runs.
        prefs().edit().putString("text_edit_view_content", saved.toString()).putString("view_text", "hello world")
                .putBoolean("auto_sync", false).commit();
        start();

        // The printouts only describe the screen to someone reading the test output; whether the
        // test passes rests only on the assertions below.
        System.out.println("Toolbar: logo " + (main.toolbar.getLogo() != null ? "shown" : "missing")
                + ", " + main.toolbar.getMenu().size() + " menu items");
        System.out.println("Editor text: \"" + text() + "\", cursor at " + main.textEditView.getSelectionStart());
        System.out.println("Character counter: " + main.charsCounterView.getText());
        System.out.println("Insert/overwrite toggle: " + main.insModeToggleButton.getText());
        StringBuilder labels = new StringBuilder();
        // Each child of keypad_layout is cast to Button, so a child of any other view type would
        // throw ClassCastException here.
        for (int i = 0; i < main.shortcutButtons.keypad_layout.getChildCount(); i++) {
            labels.append(" [").append(((Button) main.shortcutButtons.keypad_layout.getChildAt(i)).getText()).append("]");
        }
        System.out.println("Shortcut buttons:" + labels);

        assertNotNull(main.getSupportActionBar());
        assertEquals("hello world", text());
        assertEquals(5, main.textEditView.getSelectionStart());
        // 11 is the length of "hello world", the restored content.
        assertEquals("11", main.charsCounterView.getText().toString());
        assertEquals(main.getString(R.string.overwrite), main.insModeToggleButton.getText().toString());
        assertEquals(View.VISIBLE, main.shortcutButtons.keypad_layout.getVisibility());
        assertEquals(2, main.shortcutButtons.keypad_layout.getChildCount());
        assertEquals(main.getString(R.string.how_to_use),
                ((Button) main.shortcutButtons.keypad_layout.getChildAt(0)).getText().toString());
    }
}
