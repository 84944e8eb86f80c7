/*
 * Hosts the app's preference screen in a fragment and reports back to the caller whether any
 * preference changed. The fragment loads the screen from a resource, fills both charset lists, and
 * shows the stored string of each non-checkbox preference as its summary. While the fragment is
 * resumed it listens for changes. Each change refreshes the summaries and calls setChanged(true)
 * on the host, which sets the result to RESULT_OK. Pausing the fragment unregisters the listener
 * and finishes the activity, so the result is delivered as soon as the screen leaves the
 * foreground.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // replace() puts the fragment into the R.id.settings container of the layout that was just
        // set.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener{
        SharedPreferences sharedPrefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            preparePreferenceLists();

            // sharedPrefs must be assigned before resetSummary runs, because resetSummary reads
            // every summary from it.
            sharedPrefs = getPreferenceManager().getSharedPreferences();
            resetSummary();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The summaries are refreshed before the listener is registered, so values that
            // changed while the fragment was paused are shown as well.
            resetSummary();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // Finishing here means any pause closes the settings screen, for example opening
            // another app or turning the screen off.
            getActivity().finish();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The cast assumes the fragment is hosted by SettingsActivity. After the first change,
            // the result stays RESULT_OK until the activity finishes.
            resetSummary();
            ((SettingsActivity)getActivity()).setChanged(true);
        }

        private void preparePreferenceLists() {
            ListPreference readCharsetListPreference = findPreference("charset_at_reading");
            setReadCharsetListPreferenceData(readCharsetListPreference);
            // The entries are rebuilt on every click, just before the dialog opens. Returning
            // false lets ListPreference go on with its normal click handling and show the list.
            readCharsetListPreference.setOnPreferenceClickListener(preference -> {
                setReadCharsetListPreferenceData(readCharsetListPreference);
                return false;
            });

            ListPreference writeCharsetListPreference = findPreference("charset_at_writing");
            setWriteCharsetListPreferenceData(writeCharsetListPreference);
            writeCharsetListPreference.setOnPreferenceClickListener(preference -> {
                setWriteCharsetListPreferenceData(writeCharsetListPreference);
                return false;
            });
        }

        void setReadCharsetListPreferenceData(ListPreference readCharsetListPreference) {
            List<String> list = new ArrayList<>();

            // Entries and entry values are the same strings, so the stored value is the displayed
            // text itself. That includes the localized auto-detection label.
            list.add(getString(R.string.auto_detection));
            // Putting UTF-8 first places it at the top of the list. It also appears again in its
            // sorted place among the names from availableCharsets.
            list.add("UTF-8");

            for (String name : Charset.availableCharsets().keySet()) {
                list.add(name);
            }

            CharSequence[] charsetAsSeq = list.toArray(new CharSequence[list.size()]);
            readCharsetListPreference.setEntries(charsetAsSeq);
            readCharsetListPreference.setEntryValues(charsetAsSeq);
        }

        void setWriteCharsetListPreferenceData(ListPreference writeCharsetListPreference) {
            List<String> list = new ArrayList<>();

            // The writing list has no auto-detection choice, because text must be written in one
            // concrete charset.
            list.add("UTF-8");

            for (String name : Charset.availableCharsets().keySet()) {
                list.add(name);
            }

            CharSequence[] charsetAsSeq = list.toArray(new CharSequence[list.size()]);
            writeCharsetListPreference.setEntries(charsetAsSeq);
            writeCharsetListPreference.setEntryValues(charsetAsSeq);
        }

        /**
         * Only preferences with a key get a summary. A key with no stored value gets an empty
         * summary. Checkboxes are skipped because they store booleans, and getString would throw
         * ClassCastException on those.
         */
        void resetSummary() {
            PreferenceScreen screen = getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference pref = screen.getPreference(i);
                if (pref instanceof PreferenceGroup) {
                    setupPrefsRecursive((PreferenceGroup)pref);
                } else {
                    if (!(pref instanceof CheckBoxPreference)) {
                        String key = pref.getKey();
                        if (key != null) {
                            pref.setSummary(sharedPrefs.getString(key, ""));
                        }
                    }
                }
            }
        }
        /**
         * Applies the same summary rule as resetSummary to every preference nested inside a group,
         * at any depth.
         */
        private void setupPrefsRecursive(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference pref = group.getPreference(i);
                if (pref instanceof PreferenceGroup) {
                    setupPrefsRecursive((PreferenceGroup)pref);
                } else {
                    if (!(pref instanceof CheckBoxPreference)) {
                        String key = pref.getKey();
                        if (key != null) {
                            pref.setSummary(sharedPrefs.getString(key, ""));
                        }
                    }
                }
            }
        }
    }

    public void setChanged(boolean changed)
    {
        // The extras carry an empty bundle, so the caller can read only the result code. That code
        // is RESULT_OK when changed is true and RESULT_CANCELED otherwise.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        setResult(changed?AppCompatActivity.RESULT_OK:AppCompatActivity.RESULT_CANCELED, intent);
    }
}
