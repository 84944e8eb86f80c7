/*
 * Edits the stored JSON of one shortcut button, chosen by the "button_number" extra. The JSON
 * holds action, button_text and input_mode, and for share targets also package_name and
 * class_name. A copy of the stored JSON is taken at start. Picking an action in the spinner writes
 * the button's JSON at once. Three of the actions then start another screen: the share picker, the
 * random generator or the scripts list. When that screen returns, the button is either kept or
 * reset to None, and then reloaded into the views. OK merges the views into the stored JSON and
 * returns the button number. Cancel writes the saved copy back.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShortcutSettingActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String logTag = "ShortcutSettingAct";

    int buttonNumber = 0;

    Button buttonOk;
    Button buttonCancel;
    EditText buttonTextView;
    MySpinner shortcutActionSpinner;
    Spinner inputModeSpinner;
    /**
     * Copy of the button's JSON as it was on entry. Cancel writes it back, undoing every write
     * made while this screen was open.
     */
    JSONObject objSaved;
    String buttonText;

    Conf conf = null;

    ActivityResultLauncher<Intent> sharePickerSettingLauncherForShortcut;
    ActivityResultLauncher<Intent> specificActivityLauncherForShortcutSetting;

    /**
     * When true, the next onItemSelected call is ignored, because it reports the selection made in
     * code rather than by the user.
     */
    Boolean spinnerNotYetSelected;
    String actionStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_setting);

        conf = new Conf(this);
        buttonOk = findViewById(R.id.shortcut_setting_ok);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.shortcut_setting_cancel);
        buttonCancel.setOnClickListener(this);
        buttonTextView = findViewById(R.id.shortcut_button_text);

        Intent intent = getIntent();
        this.buttonNumber = intent.getIntExtra("button_number", 0);
        conf.setLastLongClickedButtonNumber(this.buttonNumber);

        // The copy is taken before the layout is built and before any spinner callback can
        // overwrite the stored JSON.
        objSaved = Conf.getJsonObjForButtonFromPref(this, buttonNumber);

        makeShortcutSettingLayout();

        // Both launchers are registered in onCreate, because registerForActivityResult must be
        // called before the activity is started.
        registerSharePickerLauncherForShortcutSetting();
        registerSpecificActivityLauncherForShortcutSetting();
    }

    void makeShortcutSettingLayout() {
        String action;
        int input_mode;

        JSONObject objButton = Conf.getJsonObjForButtonFromPref(this, buttonNumber);
        // If any key is missing, all three values fall back to the None action, with the label
        // equal to the action name and input mode 0.
        try {
            action = objButton.getString("action");
            buttonText = objButton.getString("button_text");
            input_mode = objButton.getInt("input_mode");
        }catch(Exception e) {
            action = getString(Conf.Action.None.getStrResId());
            buttonText = action;
            input_mode = 0;
        }

        TextView shortcutButtonNumber = findViewById(R.id.shortcut_button_number);
        // Appends the number to the label text that the layout already holds.
        shortcutButtonNumber.setText(shortcutButtonNumber.getText().toString() + " " + buttonNumber);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        int index = 0;
        int actionSelectionIndex = 0;
        // Actions are listed in enum order and matched to the stored action by their localized
        // name. If nothing matches, the selection stays at index 0.
        for (Conf.Action a : Conf.Action.values()  ) {
            String actionName = getString(a.getStrResId());
            arrayAdapter.add(actionName);
            if (action.equals(actionName)) {
                actionSelectionIndex = index;
            }
            index++;
        }
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shortcutActionSpinner = findViewById(R.id.shortcut_action_spinner);
        shortcutActionSpinner.setAdapter(arrayAdapter);
        shortcutActionSpinner.setSelection(actionSelectionIndex);

        shortcutActionSpinner.setOnItemSelectedListener(this);
        spinnerNotYetSelected = true;


        buttonTextView.setText(buttonText);

        inputModeSpinner = findViewById(R.id.input_mode_spinner);
        // input_mode is used directly as a position in the input-mode spinner.
        inputModeSpinner.setSelection(input_mode, false /*animate*/);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (spinnerNotYetSelected) {
            spinnerNotYetSelected = false;
            return; // Prevent from selecting automatically by calling setSelection in makeShortcutSettingLayout function.
        }
        // Each real selection replaces the whole stored JSON, with the action name as label and
        // input mode 0. Any earlier package_name and class_name are dropped.
        actionStr = shortcutActionSpinner.getSelectedItem().toString();
        buttonTextView.setText(actionStr);

        JSONObject objButton = new JSONObject();
        try {
            objButton.put("action", actionStr);
            objButton.put("button_text", actionStr);
            objButton.put("input_mode", 0);
        } catch (Exception e) {
            Log.w(logTag, "===JSON Error: " + e.toString());
        }

        Conf.setJsonObjForButtonToPref(this, buttonNumber, objButton);

        // These three actions need extra data chosen on another screen. Each path ends in a
        // launcher callback that calls updateUI.
        if (actionStr.equals(getString(Conf.Action.To_share_specific.getStrResId()))) {
            startSharePickerForShortcutSetting();
        } else if (actionStr.equals(getString(Conf.Action.From_random_specific.getStrResId()))) {
            startRandomGeneratorForShortcutSetting();
        } else if (actionStr.equals(getString(Conf.Action.To_script_specific.getStrResId()))) {
            startScriptActivityForShortcutSetting();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == buttonOk) {
            String action = shortcutActionSpinner.getSelectedItem().toString();
            buttonText = buttonTextView.getText().toString();
            int input_mode = inputModeSpinner.getSelectedItemPosition();

            try {
                // Reads the stored JSON again instead of building a new object, so keys written by
                // the share picker, such as package_name and class_name, are kept.
                JSONObject objButton = Conf.getJsonObjForButtonFromPref(this, buttonNumber);
                objButton.put("action", action);
                objButton.put("button_text", buttonText);
                objButton.put("input_mode", input_mode);
                Conf.setJsonObjForButtonToPref(this, buttonNumber, objButton);
            } catch (Exception e) {
                Log.w(logTag, "JSON Error: " + e.toString());
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The button number is returned so the caller knows which button was edited.
            bundle.putInt("button_number", buttonNumber);
            intent.putExtras(bundle);
            setResult(AppCompatActivity.RESULT_OK, intent);

            finish();
        } else if (view == buttonCancel) {
            // No result is set on Cancel, so the caller receives RESULT_CANCELED.
            Conf.setJsonObjForButtonToPref(this, buttonNumber, objSaved);
            finish();
        }
    }

    /**
     * Resets the action, label and input mode to None. Other stored keys stay in place.
     */
    private void setShortcutSettingNone() {
        try {
            JSONObject objButton = Conf.getJsonObjForButtonFromPref(this, buttonNumber);
            String str_action = getString(Conf.Action.None.getStrResId());
            objButton.put("action", str_action );
            objButton.put("button_text", str_action);
            objButton.put("input_mode", 0);

            Conf.setJsonObjForButtonToPref(this, buttonNumber, objButton);
        } catch (Exception e) {
            Log.w(logTag, "JSON Error: " + e.toString());
        }
    }

    /**
     * Reloads the views from the stored JSON after another screen returns. If the stored action is
     * None, both spinners go back to position 0.
     */
    private void updateUI() {
        String action, buttonText;
        int input_mode;
        JSONObject objButton = Conf.getJsonObjForButtonFromPref(this, buttonNumber);
        String strNone = getString(Conf.Action.None.getStrResId());
        try {
            buttonText = objButton.getString("button_text");
            action = objButton.getString("action");
            input_mode = objButton.getInt("input_mode");
        }catch(Exception e) {
            buttonText = strNone;
            action = strNone;
            input_mode = 0;
        }
        buttonTextView.setText(buttonText);
        inputModeSpinner.setSelection(input_mode, false /*animate*/);

        if (action.equals(strNone))
        {
            shortcutActionSpinner.setSelection(0, false/*performClick*/);
            inputModeSpinner.setSelection(0, false /*animate*/);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    // === getApplicationLabel start ====
    private String getApplicationLabel(String package_name) {
        PackageManager pm = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // API 33 and later use the ApplicationInfoFlags overload. Older versions use the
            // int-flag overload through the helper, which keeps the deprecation warning in one
            // place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = pm.getApplicationInfo(package_name, PackageManager.ApplicationInfoFlags.of(0));
            } else {
                applicationInfo = getApplicationInfoDeprecated(package_name, pm);
            }
        } catch (Exception e) {
        }

        final String result;
        // Any failed lookup leaves applicationInfo null, and the label then becomes "Unknown".
        if (applicationInfo == null) {
            result = "Unknown";
        } else {
            result = pm.getApplicationLabel(applicationInfo).toString();
        }
        return result;
    }
    @SuppressWarnings("deprecation")
    private ApplicationInfo getApplicationInfoDeprecated(String packageName, PackageManager pm) throws Exception {
        return pm.getApplicationInfo(packageName, 0);
    }
    // === getApplicationLabel end ====

    // ==== Share to ... ===
    void registerSharePickerLauncherForShortcutSetting() {
        sharePickerSettingLauncherForShortcut = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The chosen target is taken from the component of the returned intent. If
                    // that is missing, the JSON stays as the spinner wrote it.
                    if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                        Intent resultingIntent = result.getData();
                        if (resultingIntent != null &&
                                resultingIntent.getComponent() != null &&
                                !TextUtils.isEmpty(resultingIntent.getComponent().flattenToShortString())) {
                            String package_name = resultingIntent.getComponent().getPackageName();
                            String class_name  = resultingIntent.getComponent().getClassName();
                            String applicationLabel = getApplicationLabel(package_name);

                            // Picking this one clipboard-receiving activity shows a notice and
                            // resets the button to None.
                            if (class_name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                                MyToast.show(this, R.string.this_selection_is_disabled, Toast.LENGTH_LONG);
                                setShortcutSettingNone();
                            } else {

                                try {
                                    JSONObject objButton = Conf.getJsonObjForButtonFromPref(this, buttonNumber);

                                    objButton.put("package_name", package_name);
                                    objButton.put("class_name", class_name);
                                    // The label is the share prefix string followed by the
                                    // application's label.
                                    objButton.put("button_text", getString(R.string.shr) + applicationLabel);

                                    Conf.setJsonObjForButtonToPref(this, buttonNumber, objButton);
                                } catch (Exception e) {
                                    Log.w(logTag, "JSON Error: " + e.toString());
                                }
                            }
                        }
                        updateUI();
                    }
                    else {
                        // A cancelled picker resets the button to None.
                        setShortcutSettingNone();
                        updateUI();
                    }
                }
        );
    }

    void startSharePickerForShortcutSetting(){
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TITLE,"Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");

        // A list of activities that can do the action mediated by the initial intent passed in
        List<ResolveInfo> resInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resInfo = getPackageManager().queryIntentActivities(shareIntent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            resInfo = queryIntentActivitiesDeprecated(shareIntent, getPackageManager());
        }

        // If no activity matches, nothing is launched. The button keeps the action the spinner
        // wrote, with no target.
        if(!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                // Each initial intent sets only a package.
                Intent targetedShare = new Intent();
                targetedShare.setPackage(info.activityInfo.packageName);
                targetedShareIntents.add(targetedShare);
            }

            Intent chooserIntent = new Intent();
            // ACTION_PICK_ACTIVITY returns the chosen activity in the result intent instead of
            // starting it. This is why the callback can read its component.
            chooserIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooserIntent.putExtra(Intent.EXTRA_TITLE,"Share");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
            sharePickerSettingLauncherForShortcut.launch(chooserIntent);
        }
    }

    static List<ResolveInfo> queryIntentActivitiesDeprecated(Intent intent, PackageManager pm) {
        return pm.queryIntentActivities(intent, 0);
    }

    void registerSpecificActivityLauncherForShortcutSetting() {
        specificActivityLauncherForShortcutSetting = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // On RESULT_OK the stored JSON is kept as it is. Any other result resets the
                    // button to None.
                    if (result.getResultCode() != AppCompatActivity.RESULT_OK) {
                        setShortcutSettingNone();
                    }
                    updateUI();
                }
        );
    }

    void startRandomGeneratorForShortcutSetting() {
        Intent intent = new Intent(this, RandomGeneratorActivity.class);
        // Both target screens receive the "shortcut_setting" flag and the button number under
        // these extra names.
        intent.putExtra("shortcut_setting", true);
        intent.putExtra("button_number", buttonNumber);
        specificActivityLauncherForShortcutSetting.launch(intent);
    }

    void startScriptActivityForShortcutSetting() {
        Intent intent = new Intent(this, ScriptsActivity.class);
        intent.putExtra("shortcut_setting", true);
        intent.putExtra("button_number", buttonNumber);
        specificActivityLauncherForShortcutSetting.launch(intent);
    }

}
