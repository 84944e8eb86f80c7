/*
 * Opens SettingsActivity from the main menu and checks that its fragment holds every preference
 * key and shows values as summaries. It then changes several values and hands the result back to
 * MainActivity to check that each change took effect there. Night mode lives in AppCompatDelegate
 * for the whole process, so the test resets it at the end.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.util.Linkify;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job J21: every preference the code reads, shown with its value, and taking effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AppTestBase {
    @Test
    public void settingsShowTheirValuesAndChangesTakeEffect() {
        start();
        menu(R.id.menu_settings);
        Intent started = nextStarted();
        ActivityController<SettingsActivity> settingsController = open(SettingsActivity.class, started);
        SettingsActivity settings = settingsController.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        for (String key : new String[] {"date_format", "time_format", "datetime_format",
                "history_expiration_time_in_hours", "total_shortcut_button_count", "shortcut_button_count_in_row",
                "shortcut_button_visibility", "dark_mode", "charset_at_reading", "charset_at_writing",
                "hide_keyboard_at_resuming", "is_aes_key_held", "auto_link_to_url", "auto_link_to_email",
                "auto_link_to_phone"}) {
            // The key is the failure message, so a missing preference is named.
            assertNotNull(key, fragment.findPreference(key));
        }
        // The summary shows the current value, and with nothing stored this is "yyyy/MM/dd".
        assertEquals("yyyy/MM/dd", fragment.findPreference("date_format").getSummary().toString());
        ListPreference reading = fragment.findPreference("charset_at_reading");
        assertEquals(settings.getString(R.string.auto_detection), reading.getEntries()[0].toString());

        ((EditTextPreference) fragment.findPreference("total_shortcut_button_count")).setText("4");
        assertEquals("4", fragment.findPreference("total_shortcut_button_count").getSummary().toString());
        ((ListPreference) fragment.findPreference("dark_mode")).setValue("2: Dark");
        ((ListPreference) fragment.findPreference("shortcut_button_visibility")).setValue("Invisible");
        fragment.<androidx.preference.CheckBoxPreference>findPreference("auto_link_to_url").setChecked(true);
        // Pausing finishes the settings screen, and its result goes back to MainActivity only
        // afterwards.
        settingsController.pause();
        assertTrue(settings.isFinishing());

        MainActivity before = main;
        answerWith(started, settings);
        // The dark mode change recreates MainActivity, so main must now be a different instance.
        assertTrue("dark mode recreates the screen", main != before);
        assertEquals(4, main.shortcutButtons.keypad_layout.getChildCount());
        // The "Invisible" setting hides the grid as GONE, not INVISIBLE.
        assertEquals(View.GONE, main.shortcutButtons.keypad_layout.getVisibility());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Linkify.WEB_URLS, main.conf.getAutoLink());
        type("see https://example.org");
        // The URL is linked only after the pause, resume and focus cycle.
        controller.pause().resume().windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(1, main.textEditView.getUrls().length);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
