/*
 * Opens ScriptsActivity through MainActivity's script action over a freshly initialised scripts
 * table. It then calls list taps, options items and context items directly on the activity. Script
 * results reach the editor through answerWith. The script editor is a TextEditorActivity opened
 * from the captured intent, and its result is delivered back by hand with receiveResult. Each
 * openScripts call replaces the scripts field that all the helpers read.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job J11: scripts run on the text through JsEngine, and the scripts list's own features. */
@RunWith(RobolectricTestRunner.class)
public class ScriptsJobsTest extends AppTestBase {
    ScriptsActivity scripts;

    ListView listView() {
        return scripts.findViewById(R.id.list_view);
    }

    /**
     * Returns the first row whose "title" matches, or -1; new scripts have an empty title, so
     * position("") finds the newest untitled one.
     */
    int position(String title) {
        for (int i = 0; i < scripts.scriptList.size(); i++) {
            if (title.equals(scripts.scriptList.get(i).getString("title"))) return i;
        }
        return -1;
    }

    /**
     * A real long press supplies the row; here an AdapterContextMenuInfo carries only the
     * position, and the looper is idled so dialogs and list refreshes posted by the handler have
     * run before the caller asserts.
     */
    void contextMenu(int id, int position) {
        scripts.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        ShadowLooper.idleMainLooper();
    }

    Intent openScripts(String text) {
        // Initialising the table first gives every run the same eight sample scripts that the
        // counts below expect.
        new MemoDbModel(org.robolectric.RuntimeEnvironment.getApplication()).initializeScriptsTable();
        start();
        type(text);
        menu(R.id.menu_to_script);
        Intent started = nextStarted();
        scripts = open(ScriptsActivity.class, started).get();
        return started;
    }

    @Test
    public void aTappedSampleScriptRunsOnTheTextAndItsResultEntersTheEditor() {
        Intent started = openScripts("line one\nline two");
        assertEquals(8, listView().getCount());
        // LineNumber prefixes each line with its zero-based index and ends every line, including
        // the last, with "\n".
        shadowOf(listView()).performItemClick(position("LineNumber"));
        answerWith(started, scripts);
        assertEquals("0: line one\n1: line two\n", text());

        started = openScripts("a3 b4.5");
        // Sum picks the numbers out of "a3 b4.5": 3 + 4.5 = 7.5.
        shadowOf(listView()).performItemClick(position("Sum"));
        answerWith(started, scripts);
        assertEquals("7.5", text());
    }

    @Test
    public void aScriptErrorIsShownAndNothingComesBack() {
        openScripts("this is not javascript");
        // Text that is not JavaScript makes Eval fail; confirming the error dialog finishes the
        // screen with RESULT_CANCELED, so no text is returned.
        shadowOf(listView()).performItemClick(position("Eval"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("JavaScript Error"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scripts.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scripts).getResultCode());
    }

    @Test
    public void newEditCopyTitleDeleteAndReloadScripts() {
        openScripts("x");
        scripts.onOptionsItemSelected(new RoboMenuItem(R.id.new_script));
        // The new script is written in a TextEditorActivity started for a result, and its answer
        // is delivered back to ScriptsActivity by hand.
        Intent editorIntent = shadowOf(scripts).getNextStartedActivityForResult().intent;
        TextEditorActivity editor = open(TextEditorActivity.class, editorIntent).get();
        ((EditText) editor.findViewById(R.id.textedit_view)).setText("clipText = clipText + '!';");
        editor.findViewById(R.id.textedit_ok).performClick();
        shadowOf(scripts).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(9, listView().getCount());
        // The new script adds a ninth row after the eight samples and has no title yet.
        int added = position("");

        contextMenu(R.id.edit_memo, added);
        editorIntent = shadowOf(scripts).getNextStartedActivityForResult().intent;
        editor = open(TextEditorActivity.class, editorIntent).get();
        assertEquals("clipText = clipText + '!';", ((EditText) editor.findViewById(R.id.textedit_view)).getText().toString());
        ((EditText) editor.findViewById(R.id.textedit_view)).setText("clipText = clipText + '?';");
        editor.findViewById(R.id.textedit_ok).performClick();
        shadowOf(scripts).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        contextMenu(R.id.set_memo_title, position(""));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.memo_title)).setText("Ask");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Copying keeps the title with "_copy" appended.
        contextMenu(R.id.copy_memo, position("Ask"));
        assertTrue(position("Ask_copy") >= 0);
        contextMenu(R.id.show_full_text, position("Ask"));
        assertEquals("clipText = clipText + '?';",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.memo_text)).getText().toString());

        // Deleting takes effect only once delete_button is pressed, which brings the count back to
        // nine.
        contextMenu(R.id.delete_memo, position("Ask_copy"));
        scripts.findViewById(R.id.delete_button).performClick();
        assertEquals(9, listView().getCount());

        // Clearing needs the same confirmation; reloading then restores only the eight samples and
        // not the user's script.
        scripts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_scripts));
        scripts.findViewById(R.id.delete_button).performClick();
        assertEquals(0, listView().getCount());
        scripts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload_samples));
        assertEquals(8, listView().getCount());

        scripts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_text));
        ((EditText) scripts.findViewById(R.id.search_text)).setText("toUpperCase");
        assertEquals(1, listView().getCount());
    }
}
