/*
 * Shows a screen where the user picks one of seven kinds of random output (alphabetic,
 * alphanumeric, character range, permutation, sample, integer, real) and fills in its options.
 * Pressing OK either builds the random text and returns it to the calling activity under
 * "random_text", or, when started with "shortcut_setting", stores the options as a per-button JSON
 * object through Conf. Every field is saved to the default SharedPreferences on pause and restored
 * on resume, so the options survive between uses. With "specific_random", resume loads one
 * button's stored options and presses OK at once. The checked radio button decides which option
 * rows are visible and which label kind is kept in randomTypeStrId.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.math3.random.RandomDataGenerator;
import org.json.JSONObject;

/**
 * Acts as its own listener for both the radio group and the two buttons, so onCheckedChanged and
 * onClick below receive every event from them.
 */
public class RandomGeneratorActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Tag used only for the warning logged when building a button's JSON fails.
     */
    private static String logTag = "RandomAct";

    /**
     * Created in onCreate and shared by the permutation, sample, integer and real generators; the
     * string kinds use RandomStringUtils instead.
     */
    RandomDataGenerator randomDataGenerator = null;
    SharedPreferences sharedPrefs = null;

    /**
     * String resource id naming the chosen kind, or -1 when none is known; it is set by
     * onCheckedChanged, restored from preferences or button JSON, and used both as the shortcut
     * button label and as the "something is chosen" test in shortcut mode.
     */
    int randomTypeStrId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, because every method below reads
        // its fields straight from these views.
        setContentView(R.layout.activity_random_generator);
        RadioGroup radioGroup = findViewById(R.id.rnd_radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.rnd_ok).setOnClickListener(this);
        findViewById(R.id.rnd_cancel).setOnClickListener(this);

        randomDataGenerator = new RandomDataGenerator();

        // Uses the application-wide default preferences file, so the keys written in
        // saveOptionValuesToPreference share a namespace with the rest of the app.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extras are read on every resume, not only at creation, so a direct run with
        // "specific_random" happens each time this screen comes back to the front.
        if(getIntent().getBooleanExtra("specific_random", false)) {
            // A missing "button_number" falls back to button 0.
            loadShortcutValuesFromPreference(getIntent().getIntExtra("button_number", 0));
            // Simulates pressing OK with the button's options now in the fields; depending on
            // "shortcut_setting", this either generates and returns the text or saves the config,
            // and in both cases finishes.
            onClick(findViewById(R.id.rnd_ok));
        } else {
            // Normal start: fields get the values left by the last pause, or the defaults given
            // here.
            loadOptionValuesFromPreference();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves whatever the fields hold at pause, including values that were loaded from a
        // button's JSON in the direct-run path, so those become the new general defaults.
        saveOptionValuesToPreference();
    }

    /**
     * Each key falls back to a default when absent, e.g. "A" to "Z" for the character range and 0
     * to 100 for integers, so a first launch still shows usable values.
     */
    private void loadOptionValuesFromPreference() {
        String savedValue;
        savedValue = sharedPrefs.getString("rnd_char_from", "A");
        ((EditText)findViewById(R.id.rnd_char_from)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_char_to", "Z");
        ((EditText)findViewById(R.id.rnd_char_to)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_perm_from", "1");
        ((EditText)findViewById(R.id.rnd_perm_from)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_perm_to", "10");
        ((EditText)findViewById(R.id.rnd_perm_to)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_int_from", "0");
        ((EditText)findViewById(R.id.rnd_int_from)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_int_to", "100");
        ((EditText)findViewById(R.id.rnd_int_to)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_real_from", "0");
        ((EditText)findViewById(R.id.rnd_real_from)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_real_to", "1");
        ((EditText)findViewById(R.id.rnd_real_to)).setText(savedValue);

        // What if length of random string too long and OutOfMemoryError occurs? Should I check the value?
        savedValue = sharedPrefs.getString("rnd_length", "10");
        ((EditText)findViewById(R.id.rnd_length)).setText(savedValue);

        // Is it ok if the repeat count was huge? Should I check the value?
        savedValue = sharedPrefs.getString("rnd_repeat_count", "5");
        ((EditText)findViewById(R.id.rnd_repeat_count)).setText(savedValue);
        // The default separator is the two characters backslash and n, not a line break;
        // getSeparator turns it into a real newline only when generating.
        savedValue = sharedPrefs.getString("rnd_separator", "\\n");
        ((EditText)findViewById(R.id.rnd_separator)).setText(savedValue);
        savedValue = sharedPrefs.getString("rnd_sample_string", "ABBCCCDDDD");
        ((EditText)findViewById(R.id.rnd_sample_string)).setText(savedValue);
        int savedCheckId;
        // -1 is stored when no radio button was checked and is the default when the key is absent.
        savedCheckId = sharedPrefs.getInt("rnd_radio_group_check_id", -1);
        // findViewById returns null for -1 (View.NO_ID) and for an id that is not a child of this
        // group, which is why the null check follows.
        RadioButton radioButton = ((RadioGroup) findViewById(R.id.rnd_radio_group)).findViewById(savedCheckId);
        // setChecked fires onCheckedChanged when the state changes, and that listener shows the
        // option rows and sets randomTypeStrId.
        if(radioButton != null) {
            radioButton.setChecked(true);
        }
        // Read after the radio is checked, so the stored value replaces whatever the listener just
        // wrote.
        randomTypeStrId = sharedPrefs.getInt("rnd_type_str_id", -1);
    }

    /**
     * Each apply queues an asynchronous write of the editor's changes made so far; the last one
     * carries all keys, including the int entries at the end.
     */
    private void saveOptionValuesToPreference() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("rnd_char_from", ((EditText)findViewById(R.id.rnd_char_from)).getText().toString()).apply();
        editor.putString("rnd_char_to", ((EditText)findViewById(R.id.rnd_char_to)).getText().toString()).apply();
        editor.putString("rnd_perm_from", ((EditText)findViewById(R.id.rnd_perm_from)).getText().toString()).apply();
        editor.putString("rnd_perm_to", ((EditText)findViewById(R.id.rnd_perm_to)).getText().toString()).apply();
        editor.putString("rnd_int_from", ((EditText)findViewById(R.id.rnd_int_from)).getText().toString()).apply();
        editor.putString("rnd_int_to", ((EditText)findViewById(R.id.rnd_int_to)).getText().toString()).apply();
        editor.putString("rnd_real_from", ((EditText)findViewById(R.id.rnd_real_from)).getText().toString()).apply();
        editor.putString("rnd_real_to", ((EditText)findViewById(R.id.rnd_real_to)).getText().toString()).apply();
        editor.putString("rnd_length", ((EditText)findViewById(R.id.rnd_length)).getText().toString()).apply();
        editor.putString("rnd_repeat_count", ((EditText)findViewById(R.id.rnd_repeat_count)).getText().toString()).apply();
        editor.putString("rnd_separator", ((EditText)findViewById(R.id.rnd_separator)).getText().toString()).apply();
        editor.putString("rnd_sample_string", ((EditText)findViewById(R.id.rnd_sample_string)).getText().toString()).apply();
        // getCheckedRadioButtonId gives -1 when nothing is checked, which the loader then treats
        // as nothing to restore.
        editor.putInt("rnd_radio_group_check_id", ((RadioGroup) findViewById(R.id.rnd_radio_group)).getCheckedRadioButtonId()).apply();
        editor.putInt("rnd_type_str_id", randomTypeStrId).apply();
    }

    /**
     * Mirrors loadOptionValuesFromPreference key for key, but reads from the JSON object Conf
     * keeps for the given button; any key that cannot be read takes the same default as the
     * general path.
     */
    private void loadShortcutValuesFromPreference(int clickedButton) {
        JSONObject target = Conf.getJsonObjForButtonFromPref(this, clickedButton);
        String savedValue;
        savedValue = getStringFromJsonWithDefault(target, "rnd_char_from", "A");
        ((EditText)findViewById(R.id.rnd_char_from)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_char_to", "Z");
        ((EditText)findViewById(R.id.rnd_char_to)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_perm_from", "1");
        ((EditText)findViewById(R.id.rnd_perm_from)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_perm_to", "10");
        ((EditText)findViewById(R.id.rnd_perm_to)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_int_from", "0");
        ((EditText)findViewById(R.id.rnd_int_from)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_int_to", "100");
        ((EditText)findViewById(R.id.rnd_int_to)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_real_from", "0");
        ((EditText)findViewById(R.id.rnd_real_from)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_real_to", "1");
        ((EditText)findViewById(R.id.rnd_real_to)).setText(savedValue);

        // What if length of random string too long and OutOfMemoryError occurs? Should I check the value?
        savedValue = getStringFromJsonWithDefault(target, "rnd_length", "10");
        ((EditText)findViewById(R.id.rnd_length)).setText(savedValue);

        // Is it ok if the repeat count was huge? Should I check the value?
        savedValue = getStringFromJsonWithDefault(target, "rnd_repeat_count", "5");
        ((EditText)findViewById(R.id.rnd_repeat_count)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_separator", "\\n");
        ((EditText)findViewById(R.id.rnd_separator)).setText(savedValue);
        savedValue = getStringFromJsonWithDefault(target, "rnd_sample_string", "ABBCCCDDDD");
        ((EditText)findViewById(R.id.rnd_sample_string)).setText(savedValue);
        int savedCheckId;
        // Uses the int reader because the save side stores this value with put(String, int), not
        // as text.
        savedCheckId = getIntFromJsonWithDefault(target, "rnd_radio_group_check_id", -1);
        RadioButton radioButton = ((RadioGroup) findViewById(R.id.rnd_radio_group)).findViewById(savedCheckId);
        if(radioButton != null) {
            radioButton.setChecked(true);
        }
        // Like the general loader, this runs after setChecked so the stored label id wins over the
        // listener's value.
        randomTypeStrId = getIntFromJsonWithDefault(target, "rnd_type_str_id", -1);
    }

    /**
     * Any exception, such as a missing key or a null object, is swallowed and the default
     * returned; e.g. a missing "rnd_length" yields "10".
     */
    private String getStringFromJsonWithDefault(JSONObject jsonObject, String itemName, String defaultValue) {
        String result = defaultValue;
        try {
            result = jsonObject.getString(itemName);
        } catch(Exception e) {

        }
        return result;
    }

    /**
     * Same fallback rule as the string reader: if getInt throws for any reason, the given default
     * is returned unchanged.
     */
    private int getIntFromJsonWithDefault(JSONObject jsonObject, String itemName, int defaultValue) {
        int result = defaultValue;
        try {
            result = jsonObject.getInt(itemName);
        } catch(Exception e) {

        }
        return result;
    }

    /**
     * Fetches the button's current JSON object, overwrites the random-generator keys in it, then
     * hands it back to Conf, so keys that belong to other uses of that object are left in place.
     */
    private void saveShortcutValuesToPreference(int targetButton) {
        JSONObject target = Conf.getJsonObjForButtonFromPref(this, targetButton);
        String charFrom = ((EditText) findViewById(R.id.rnd_char_from)).getText().toString();
        try {
            // put changes the object in place, so if a later put throws, the keys written before
            // it remain in the object that is saved below.
            target.put("rnd_char_from", charFrom);
            target.put("rnd_char_to", ((EditText) findViewById(R.id.rnd_char_to)).getText().toString());
            target.put("rnd_perm_from", ((EditText) findViewById(R.id.rnd_perm_from)).getText().toString());
            target.put("rnd_perm_to", ((EditText) findViewById(R.id.rnd_perm_to)).getText().toString());
            target.put("rnd_int_from", ((EditText) findViewById(R.id.rnd_int_from)).getText().toString());
            target.put("rnd_int_to", ((EditText) findViewById(R.id.rnd_int_to)).getText().toString());
            target.put("rnd_real_from", ((EditText) findViewById(R.id.rnd_real_from)).getText().toString());
            target.put("rnd_real_to", ((EditText) findViewById(R.id.rnd_real_to)).getText().toString());
            target.put("rnd_length", ((EditText) findViewById(R.id.rnd_length)).getText().toString());
            target.put("rnd_repeat_count", ((EditText) findViewById(R.id.rnd_repeat_count)).getText().toString());
            target.put("rnd_separator", ((EditText) findViewById(R.id.rnd_separator)).getText().toString());
            target.put("rnd_sample_string", ((EditText) findViewById(R.id.rnd_sample_string)).getText().toString());
            // Stored as an int, matching the getIntFromJsonWithDefault read in
            // loadShortcutValuesFromPreference.
            target.put("rnd_radio_group_check_id", ((RadioGroup) findViewById(R.id.rnd_radio_group)).getCheckedRadioButtonId());
            target.put("rnd_type_str_id", randomTypeStrId);
            // getString needs a real resource id; onClick calls this method only when
            // randomTypeStrId is not -1, and the label becomes e.g. "RND: " followed by the chosen
            // kind's text.
            target.put("button_text", "RND: " + getString(randomTypeStrId));
        } catch(Exception e) {
            Log.w(logTag, "===JSON Error: " + e.toString());
        }
        // Runs whether or not the puts above succeeded, so the button's object is always
        // rewritten.
        Conf.setJsonObjForButtonToPref(this, targetButton, target);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_alpha:
                randomTypeStrId = R.string.alphabetic_chars;
                showRandAlphaOptions();
                break;
            case R.id.radio_alpha_num:
                randomTypeStrId = R.string.alphanumeric_chars;
                showRandAlphaNumOptions();
                break;
            case R.id.radio_range:
                randomTypeStrId = R.string.chars_in_the_range;
                showRandRangeOptions();
                break;
            case R.id.radio_permutation:
                randomTypeStrId = R.string.permutation;
                showRandPermutationOptions();
                break;
            case R.id.radio_sample:
                randomTypeStrId = R.string.sample;
                showRandSampleOptions();
                break;
            case R.id.radio_int:
                randomTypeStrId = R.string.integer_number;
                showRandIntOptions();
                break;
            case R.id.radio_real:
                randomTypeStrId = R.string.real_number;
                showRandRealOptions();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int checkedRbId = ((RadioGroup) findViewById(R.id.rnd_radio_group)).getCheckedRadioButtonId();
            switch (v.getId()) {
                case R.id.rnd_ok:
                    // processing when the button 'OK' pressed.
                    boolean errorDetected = false;
                    // Shortcut mode generates nothing and sends no data back; the caller learns
                    // only OK or CANCELED.
                    if (getIntent().getBooleanExtra("shortcut_setting", false)) {
                        int targetButton = getIntent().getIntExtra("button_number", 0);
                        // The test uses randomTypeStrId rather than the radio state, since the
                        // label written into the button JSON needs a valid resource id.
                        if (randomTypeStrId != -1) {
                            saveShortcutValuesToPreference(targetButton);
                            setResult(Activity.RESULT_OK);
                        } else {
                            MyToast.show(this, R.string.no_random_type_is_checked, Toast.LENGTH_LONG);
                            setResult(Activity.RESULT_CANCELED);
                        }
                        finish();
                    } else {
                        // Stays empty when nothing is checked or generation throws, so the result
                        // bundle always holds a string.
                        String resultStr = "";
                        try {
                            // The generators read and parse the fields only here, so bad input
                            // such as an empty field, a non-number or a range the library rejects
                            // shows up as an exception below.
                            switch (checkedRbId) {
                                case R.id.radio_alpha:
                                    resultStr = generateRandAlpha();
                                    break;
                                case R.id.radio_alpha_num:
                                    resultStr = generateRandAlphaNum();
                                    break;
                                case R.id.radio_range:
                                    resultStr = generateRandRange();
                                    break;
                                case R.id.radio_permutation:
                                    resultStr = generateRandPermutation();
                                    break;
                                case R.id.radio_sample:
                                    resultStr = generateRandSample();
                                    break;
                                case R.id.radio_int:
                                    resultStr = generateRandInt();
                                    break;
                                case R.id.radio_real:
                                    resultStr = generateRandReal();
                                    break;
                                // resultStr stays empty and, through the test further down, the
                                // result becomes RESULT_CANCELED.
                                case -1:
                                    // No radio button is checked!
                                    MyToast.show(this, R.string.no_random_type_is_checked, Toast.LENGTH_LONG);
                                    break;
                            }
                        } catch(Exception e) {
                            MyToast.show(this, "Error: " + e, Toast.LENGTH_LONG);
                            errorDetected = true;
                        }
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("random_text", resultStr);
                        resultIntent.putExtras(bundle);
                        // Resource ids are non-negative and -1 means none checked, so the result
                        // is RESULT_OK only when a kind was chosen and its generator did not
                        // throw; e.g. an empty length field gives a NumberFormatException and a
                        // cancel.
                        if(checkedRbId >= 0 && !errorDetected) {
                            setResult(RESULT_OK, resultIntent);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                    break;

                // Also reached through the layout's cancel button; the caller receives no data.
                case R.id.rnd_cancel:
                    // processing when 'Cancel'
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Each show method first hides every row, then shows the description, the kind's own range or
     * sample row, and the shared rows it reads; the integer and real kinds do not show the length
     * row because their generators never read it.
     */
    void showRandAlphaNumOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_alpha_num_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandAlphaOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_alpha_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandRangeOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_range_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_char_range_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandPermutationOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_perm_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_perm_range_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandSampleOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_sample_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_sample_string_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandIntOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_int_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_int_range_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    void showRandRealOptions() {
        hideRandOptions();
        findViewById(R.id.rnd_real_doc).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_real_range_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Lists all description and option rows, so adding a new row means adding it here too, or it
     * would stay visible across kinds.
     */
    void hideRandOptions() {
        findViewById(R.id.rnd_alpha_num_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_alpha_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_range_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_perm_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_sample_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_int_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_real_doc).setVisibility(View.GONE);
        findViewById(R.id.rnd_char_range_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_perm_range_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_sample_string_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_int_range_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_real_range_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_length_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_repeat_count_layout).setVisibility(View.GONE);
        findViewById(R.id.rnd_separator_layout).setVisibility(View.GONE);
    }

    /**
     * Produces repeat-count strings of the given length from letters and digits, each followed by
     * the separator; e.g. length 3, count 2 and separator "\n" give something like "a7K\nQ2z\n",
     * with a trailing separator.
     */
    String generateRandAlphaNum() throws Exception {
        int length = getLength();
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        // The loop condition re-reads and parses the field on every pass; a count of 0 or less
        // yields an empty string that is still returned with RESULT_OK.
        for(int i = 0; i < getRepeatCount(); i++) {
            builder.append(RandomStringUtils.randomAlphanumeric(length));
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Same pattern as generateRandAlphaNum, but with letters only.
     */
    String generateRandAlpha() throws Exception {
        int length = getLength();
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            builder.append(RandomStringUtils.randomAlphabetic(length));
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Characters come from the code range between the first characters of the two fields; e.g. "A"
     * to "Z" covers codes 65 to 90.
     */
    String generateRandRange() throws Exception {
        int length = getLength();
        char from = getCharFrom();
        char to = getCharTo();
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            // The library's end bound is exclusive, so to + 1 makes "to" itself possible (91 for
            // "Z"); with letters and numbers false and no char array, any code in the range is
            // used, and a "to" below "from" leaves end not above start, which the library rejects.
            builder.append(RandomStringUtils.random(length, from, to + 1, false, false, null));
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Emits repeat-count permutation lines, each followed by the separator; each line already ends
     * in a space from generateRandPermOneLine.
     */
    String generateRandPermutation() throws Exception {
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            builder.append(generateRandPermOneLine());
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Picks "length" distinct integers from from..to inclusive in random order.
     */
    private String generateRandPermOneLine() throws Exception {
        int length = getLength();
        int from = getPermFrom();
        int to = getPermTo();
        // Number of values in the inclusive range; e.g. 1 to 10 gives 10.
        int range = to - from + 1;
        // Returns length distinct values from 0..range-1; the library throws when length exceeds
        // range or is not positive, e.g. length 11 with range 10.
        int[] intArray = randomDataGenerator.nextPermutation(range, length);
        StringBuilder builder = new StringBuilder();
        // Shifts each index back into the user's range, e.g. indices 4, 0, 7 with from 1 give "5 1
        // 8 ", ending with a space.
        for(int i = 0; i < length; i++) {
            builder.append(intArray[i] + from);
            builder.append(" ");
        }
        return builder.toString();
    }

    String generateRandSample() throws Exception {
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            builder.append(generateRandSampleOneLine());
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Draws "length" characters without replacement from the positions of the sample string, so
     * repeated letters raise their chance; with "ABBCCCDDDD", D fills 4 of 10 positions and can
     * appear at most 4 times.
     */
    String generateRandSampleOneLine() throws Exception {
        int length = getLength();
        String sampleStr = getSampleStr();
        List<Character> list = new ArrayList<Character>();
        for(int i = 0; i < sampleStr.length(); i++) {
            list.add(sampleStr.charAt(i));
        }
        // The library throws if length is larger than the sample string (10 for the default) or
        // not positive, and an empty sample string is rejected the same way.
        Object[] array = randomDataGenerator.nextSample(list, length);
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < length; i++) {
            builder.append(array[i]);
        }
        return builder.toString();
    }

    /**
     * Builds repeat-count integers, each followed by the separator.
     */
    String generateRandInt() throws Exception {
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            // Both bounds are inclusive, so 0 to 100 can give 0 or 100; a lower bound not below
            // the upper bound makes the library throw.
            builder.append(randomDataGenerator.nextInt(getIntFrom(), getIntTo()));
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Builds repeat-count real numbers, each followed by the separator and written in Java's
     * default double format.
     */
    String generateRandReal() throws Exception {
        StringBuilder builder = new StringBuilder();
        String separator = getSeparator();
        for(int i = 0; i < getRepeatCount(); i++) {
            // Values fall strictly between the two bounds; the library throws when the lower bound
            // is not below the upper one.
            builder.append(randomDataGenerator.nextUniform(getRealFrom(), getRealTo()));
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Only the first character of the field is used, so "ABC" counts as "A"; an empty field throws
     * StringIndexOutOfBoundsException, which onClick reports.
     */
    private char getCharFrom() {
        String from = ((EditText)findViewById(R.id.rnd_char_from)).getText().toString();
        return from.charAt(0);
    }

    private char getCharTo() {
        String to = ((EditText)findViewById(R.id.rnd_char_to)).getText().toString();
        return to.charAt(0);
    }

    /**
     * These parsers throw NumberFormatException for empty or non-numeric text, including
     * surrounding spaces; onClick turns that into a toast and a cancel.
     */
    private int getPermFrom() {
        String from = ((EditText)findViewById(R.id.rnd_perm_from)).getText().toString();
        return Integer.parseInt(from);
    }

    private int getPermTo() {
        String to = ((EditText)findViewById(R.id.rnd_perm_to)).getText().toString();
        return Integer.parseInt(to);
    }

    private String getSampleStr() {
        return ((EditText)findViewById(R.id.rnd_sample_string)).getText().toString();
    }

    private int getIntFrom() {
        String from = ((EditText)findViewById(R.id.rnd_int_from)).getText().toString();
        return Integer.parseInt(from);
    }

    private int getIntTo() {
        String to = ((EditText)findViewById(R.id.rnd_int_to)).getText().toString();
        return Integer.parseInt(to);
    }

    private double getRealFrom() {
        String from = ((EditText)findViewById(R.id.rnd_real_from)).getText().toString();
        return Double.parseDouble(from);
    }

    private double getRealTo() {
        String to = ((EditText)findViewById(R.id.rnd_real_to)).getText().toString();
        return Double.parseDouble(to);
    }

    /**
     * Read by the string, permutation and sample kinds, fresh from the field on each call.
     */
    private int getLength() {
        String length = ((EditText)findViewById(R.id.rnd_length)).getText().toString();
        return Integer.parseInt(length);
    }

    /**
     * Called in every loop condition above, so the field is parsed once per item plus once more to
     * end the loop.
     */
    private int getRepeatCount() {
        String count = ((EditText)findViewById(R.id.rnd_repeat_count)).getText().toString();
        return Integer.parseInt(count);
    }

    /**
     * Turns the typed escapes into control characters so a separator can be entered in a one-line
     * field; e.g. ",\t" becomes a comma followed by a tab.
     */
    private String getSeparator() {
        String separator = ((EditText)findViewById(R.id.rnd_separator)).getText().toString();
        // Only the two-character sequences backslash-n and backslash-t are translated; any other
        // backslash text is kept literally.
        separator = separator.replace("\\n", "\n");
        separator = separator.replace("\\t", "\t");
        return separator;
    }
}
