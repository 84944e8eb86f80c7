/*
 * Builds the main screen's grid of shortcut buttons from the configuration held by MainActivity,
 * and shows or hides that grid. The grid layout is looked up once, in the constructor. drawButtons
 * clears the grid and creates one Button per configured button, up to a cap. Each button takes its
 * label from its stored JSON and sends click and long-click events to the activity.
 * updateVisibility applies the visibility setting and may use the activity's keyboard state.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import org.json.JSONObject;

public class ShortcutButtons {

    private static String logTag = "ShortcutButtons";

    GridLayout keypad_layout;
    int buttonCountInRow;
    int buttonTotalCount;
    /**
     * Hard cap on the number of buttons. The button array below is sized to it.
     */
    int buttonMaxCount = 100;
    Button[] button = new Button[buttonMaxCount] ;

    MainActivity act;

    ShortcutButtons(MainActivity act) {
        this.act = act;
        keypad_layout = act.findViewById(R.id.keypad_layout);
    }

    /**
     * Any setting other than "Visible" or "Invisible" hides the grid while the soft keyboard is
     * showing and shows it otherwise.
     */
    void updateVisibility() {
        String buttonVisibility = act.conf.getShortcutButtonVisibility();
        if ( buttonVisibility.equals("Visible") ) {
            keypad_layout.setVisibility(View.VISIBLE);
        } else if ( buttonVisibility.equals("Invisible") ) {
            keypad_layout.setVisibility(View.GONE);
        } else {
            if (act.isKeyboardVisible) {
                keypad_layout.setVisibility(View.GONE);
            } else {
                keypad_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    void drawButtons() {
        // Old buttons are removed first, so a redraw replaces the grid instead of adding to it.
        // With a total of zero, the grid is left empty.
        keypad_layout.removeAllViews();

        buttonTotalCount = act.conf.getTotalCountOfShortcutButtons();
        buttonCountInRow = act.conf.getCountOfShortcutButtonsInRow();
        if (buttonTotalCount > buttonMaxCount) {
            buttonTotalCount = buttonMaxCount;
        }

        if (buttonTotalCount == 0) {
            return;
        }

        // Rounds the row count up. For example, 7 buttons with 3 per row give 7/3 = 2 rows, and
        // since 2*3 = 6 < 7, the count becomes 3 rows.
        int row = buttonTotalCount / buttonCountInRow;
        if (buttonTotalCount > row * buttonCountInRow) {
            row++;
        }

        keypad_layout.setColumnCount(buttonCountInRow);
        keypad_layout.setRowCount(row);
        // Every column gets an equal share of the full display width. For example, 1080 px across
        // 4 columns gives each button 270 px.
        int buttonW = getDisplayWidth() / keypad_layout.getColumnCount();

        for (int i = 0 ; i < buttonTotalCount; i++) {
            JSONObject objButton = Conf.getJsonObjForButtonFromPref(act, i);
            String buttonText;

            try {
                buttonText = objButton.getString("button_text") ;
            }catch(Exception e) {
                // When a button has no stored text, button 0 on first loading is given the
                // how-to-use label, and that setting is also saved. Any other button just shows
                // the generic shortcut label, and nothing is written for it.
                if (act.conf.isFirstLoading() && i == 0) {
                    buttonText = act.getString(R.string.how_to_use);
                    setJsonObjForShortcutSettingHowToUse(0);
                }
                else {
                    buttonText = act.getString(R.string.shortcut);
                }
            }

            button[i] = new Button( act.getApplicationContext() );
            // Clearing the transformation method turns off the default all-caps look of Button, so
            // the label is shown exactly as stored.
            button[i].setTransformationMethod(null);

            button[i].setText(buttonText);
            button[i].setOnClickListener(act);
            button[i].setOnLongClickListener(act);

            // UNDEFINED starts with weight 1 let GridLayout place buttons in order, left to right
            // and row by row.
            GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, columnSpec);
            param.width = buttonW;
            param.setGravity(Gravity.TOP);
            button[i].setLayoutParams(param);

            keypad_layout.addView(button[i], param);

        }
    }

    int getDisplayWidth(){
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts dp to pixels using the activity's density and rounds the result. For example, 10 dp
     * at density 2.75 gives 27.5, which rounds to 28.
     */
    int dipToPix(int dip) {
        float density = act.getResources().getDisplayMetrics().density;
        return Math.round(dip * density);
    }

    /**
     * Sets both the action and the label to the how-to-use action name. Other keys in the stored
     * JSON are kept.
     */
    private void setJsonObjForShortcutSettingHowToUse(int buttonNo) {
        try {
            JSONObject objButton = Conf.getJsonObjForButtonFromPref(act, buttonNo);
            String str_action = act.getString(Conf.Action.How_to_use.getStrResId());
            objButton.put("action", str_action );
            objButton.put("button_text", str_action);

            Conf.setJsonObjForButtonToPref(act, buttonNo, objButton);
        } catch (Exception e) {
            Log.w(logTag, "JSON Error: " + e.toString());
        }
    }
}
