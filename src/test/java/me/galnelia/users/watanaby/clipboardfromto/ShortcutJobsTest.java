/*
 * Covers the shortcut button grid. Its size comes from preferences read at start, a click runs the
 * button's stored action, and a long click opens ShortcutSettingActivity for that button. The
 * helpers keep the open setting screen and its start intent in fields, so longClick must come
 * before chooseAction or ok. Targets that need more input, such as a share app, random settings or
 * a script, are picked in sub-screens. Their results are delivered to the setting screen with
 * receiveResult before ok hands the setting back to MainActivity.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job J20 (and the specific share of J13): the shortcut button grid and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest extends AppTestBase {
    /**
     * Set by longClick and read by chooseAction and ok; each long click replaces both fields.
     */
    ShortcutSettingActivity setting;
    Intent settingIntent;

    void longClick(int button) {
        main.shortcutButtons.button[button].performLongClick();
        settingIntent = nextStarted();
        // The default of -1 makes a missing "button_number" extra fail the check.
        assertEquals(button, settingIntent.getIntExtra("button_number", -1));
        setting = open(ShortcutSettingActivity.class, settingIntent).get();
    }

    /**
     * Selects every spinner entry whose text equals the label, then idles the looper so the
     * selection listener runs; for some actions that listener starts a sub-screen at once.
     */
    void chooseAction(int labelId) {
        Spinner spinner = setting.findViewById(R.id.shortcut_action_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(setting.getString(labelId))) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    void ok() {
        setting.findViewById(R.id.shortcut_setting_ok).performClick();
        // After OK, the setting screen's result is passed back to MainActivity so the grid picks
        // up the change.
        answerWith(settingIntent, setting);
    }

    String label(int button) {
        return main.shortcutButtons.button[button].getText().toString();
    }

    @Test
    public void gridFollowsSettingsAndALongClickSetsActionLabelAndInputMode() throws Exception {
        // The preferences are written before start because the grid is built from them at start: 5
        // buttons, 3 per row.
        prefs().edit().putString("total_shortcut_button_count", "5")
                .putString("shortcut_button_count_in_row", "3").commit();
        start();
        assertEquals(5, main.shortcutButtons.keypad_layout.getChildCount());
        assertEquals(3, main.shortcutButtons.keypad_layout.getColumnCount());
        assertEquals(main.getString(R.string.how_to_use), label(0));
        main.shortcutButtons.button[0].performClick();
        // Button 0 starts out as "how to use" and opens its page through the "web_page" extra.
        assertEquals(main.getString(R.string.how_to_use_url), nextStarted().getStringExtra("web_page"));

        longClick(2);
        chooseAction(R.string.to_hex_encode);
        ((EditText) setting.findViewById(R.id.shortcut_button_text)).setText("HEX");
        ((Spinner) setting.findViewById(R.id.input_mode_spinner)).setSelection(4);
        ok();
        assertEquals("HEX", label(2));
        type("A");
        main.shortcutButtons.button[2].performClick();
        assertEquals("A41", text());

        longClick(2);
        chooseAction(R.string.from_date_now);
        // Cancel leaves the stored JSON as it was, with the hex action label and input_mode 4.
        setting.findViewById(R.id.shortcut_setting_cancel).performClick();
        JSONObject stored = Conf.getJsonObjForButtonFromPref(main, 2);
        assertEquals(main.getString(R.string.to_hex_encode), stored.getString("action"));
        assertEquals(4, stored.getInt("input_mode"));

        // A stored label that matches no action offered is treated as unset when its button is
        // clicked.
        Conf.setJsonObjForButtonToPref(main, 3, new JSONObject().put("action", "an action no longer offered"));
        main.shortcutButtons.button[3].performClick();
        assertEquals(main.getString(R.string.no_shortcut_is_set), toast());
    }

    @Test
    public void specificShareRandomAndScriptTargetsAreStoredAndUsed() throws Exception {
        start();
        longClick(1);
        chooseAction(R.string.to_specific_share);
        // Cancelling the activity picker puts the action spinner back to None.
        shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.none), ((Spinner) setting.findViewById(R.id.shortcut_action_spinner)).getSelectedItem());
        chooseAction(R.string.to_specific_share);
        Intent picker = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.getAction());
        // The picked component is kept, and clicking the button later sends the text straight to
        // it as EXTRA_TEXT.
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.example.notes", "com.example.notes.Share")));
        ok();
        assertTrue(label(1).startsWith(main.getString(R.string.shr)));
        type("to notes");
        main.shortcutButtons.button[1].performClick();
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.notes.Share", shared.getComponent().getClassName());
        assertEquals("to notes", shared.getStringExtra(Intent.EXTRA_TEXT));

        longClick(1);
        chooseAction(R.string.from_specific_random);
        Intent randomSetting = shadowOf(setting).getNextStartedActivityForResult().intent;
        RandomGeneratorActivity random = open(RandomGeneratorActivity.class, randomSetting).get();
        ((RadioButton) random.findViewById(R.id.radio_int)).setChecked(true);
        ((EditText) random.findViewById(R.id.rnd_int_from)).setText("7");
        ((EditText) random.findViewById(R.id.rnd_int_to)).setText("8");
        ((EditText) random.findViewById(R.id.rnd_repeat_count)).setText("1");
        ((EditText) random.findViewById(R.id.rnd_separator)).setText("");
        random.findViewById(R.id.rnd_ok).performClick();
        // Only the random screen's result code is passed back, with no intent.
        shadowOf(setting).receiveResult(randomSetting, shadowOf(random).getResultCode(), null);
        ok();
        assertEquals("RND: " + main.getString(R.string.integer_number), label(1));
        main.shortcutButtons.button[1].performClick();
        Intent started = nextStarted();
        random = open(RandomGeneratorActivity.class, started).get();
        answerWith(started, random);
        // From 7 to 8 with one repeat and an empty separator gives a single digit, and both ends
        // can occur.
        assertTrue(text(), text().matches("[78]"));

        // Initialising the scripts table makes the "Trim" sample available.
        new MemoDbModel(main).initializeScriptsTable();
        longClick(1);
        chooseAction(R.string.to_specific_script);
        Intent scriptSetting = shadowOf(setting).getNextStartedActivityForResult().intent;
        ScriptsActivity scripts = open(ScriptsActivity.class, scriptSetting).get();
        int trim = -1;
        for (int i = 0; i < scripts.scriptList.size(); i++) {
            if (scripts.scriptList.get(i).getString("title").equals("Trim")) trim = i;
        }
        // Tapping a script while picking a target makes it the button's script.
        shadowOf((ListView) scripts.findViewById(R.id.list_view)).performItemClick(trim);
        shadowOf(setting).receiveResult(scriptSetting, shadowOf(scripts).getResultCode(), null);
        ok();
        // The label is "JS: " plus the title, and the button then runs Trim through
        // ScriptsActivity, which returns "padded".
        assertEquals("JS: Trim", label(1));
        type("  padded  ");
        main.shortcutButtons.button[1].performClick();
        started = nextStarted();
        scripts = open(ScriptsActivity.class, started).get();
        answerWith(started, scripts);
        assertEquals("padded", text());
    }
}
