/*
 * Opens MemoListActivity with the intents MainActivity starts and checks listing, sorting,
 * searching, titles, deletion, expiry and CSV import and export against the history and favorites
 * tables. Rows are read by asking the adapter for a fresh view at each position, so the checks see
 * the bound text. Options and context items are passed in as RoboMenuItem objects. A context item
 * carries an AdapterContextMenuInfo holding only the target position.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J5 and J6: the history and favorites lists. */
@RunWith(RobolectricTestRunner.class)
public class MemoListJobsTest extends AppTestBase {
    MemoListActivity list;

    ListView listView() {
        return list.findViewById(R.id.list_view);
    }

    String rowText(int position) {
        ListView view = listView();
        // A null convertView forces a new row. The row text holds the header and then the memo, so
        // callers use endsWith for the memo and startsWith for the title.
        View row = view.getAdapter().getView(position, null, view);
        return ((TextView) row.findViewById(R.id.row_text_view)).getText().toString();
    }

    int position(String text) {
        for (int i = 0; i < listView().getCount(); i++) {
            // Returns the first row ending with the text, or -1. Sorting and titling can move
            // rows, so callers look positions up again.
            if (rowText(i).endsWith(text)) return i;
        }
        return -1;
    }

    void listMenu(int id) {
        list.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    void contextMenu(int id, int position) {
        // RoboMenuItem carries no menu info, so this subclass supplies one. Only the position is
        // set; the view is null and the id is 0.
        list.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void historyListsSearchesTitlesAndHandsATappedRowToTheEditor() {
        start();
        // The table starts empty. The pause and resume after the first text and the menu tap after
        // the second each leave a history row, so the list holds exactly two.
        new MemoDbModel(main).initializeHistoryTable();
        type("first memo");
        controller.pause().resume();
        type("second memo");
        menu(R.id.menu_from_history);
        Intent started = nextStarted();
        assertEquals("history", started.getStringExtra("db_table"));
        ActivityController<MemoListActivity> listController = open(MemoListActivity.class, started);
        list = listController.get();
        assertEquals(main.getString(R.string.history_list), list.getTitle().toString());
        assertEquals(2, listView().getCount());

        listMenu(R.id.menu_sort_text);
        // Sort choice 2 puts "first memo" on top and choice 3 puts "second memo" on top, which
        // fits ascending and then descending order by text.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertTrue(rowText(0).endsWith("first memo"));
        listMenu(R.id.menu_sort_text);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(rowText(0).endsWith("second memo"));

        // The first tap shows the search field and typing filters the list to one row. A second
        // tap brings back both rows.
        listMenu(R.id.menu_search_text);
        ((EditText) list.findViewById(R.id.search_text)).setText("first");
        assertEquals(1, listView().getCount());
        listMenu(R.id.menu_search_text);
        assertEquals(2, listView().getCount());

        int first = position("first memo");
        contextMenu(R.id.set_memo_title, first);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.memo_title)).setText("My title");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Looked up again because setting the title can change the row's position.
        first = position("first memo");
        assertTrue(rowText(first).startsWith("My title"));
        contextMenu(R.id.show_full_text, first);
        assertEquals("first memo", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.memo_text)).getText().toString());

        // Tapping the row finishes the list with a result. The editor was emptied first, so "first
        // memo" can only come from that result.
        shadowOf(listView()).performItemClick(first);
        assertTrue(list.isFinishing());
        type("");
        answerWith(started, list);
        assertEquals("first memo", text());
    }

    @Test
    public void deleteOneOrAllAndExpiryFromSettings() throws Exception {
        start();
        MemoDbModel model = new MemoDbModel(main);
        model.initializeFavoritesTable();
        model.insertOrUpdateToTable("favorites", "one", "");
        model.insertOrUpdateToTable("favorites", "two", "");
        model.insertOrUpdateToTable("favorites", "three", "");
        menu(R.id.menu_from_favorites);
        list = open(MemoListActivity.class, nextStarted()).get();
        assertEquals(3, listView().getCount());

        // Deleting from the context menu enters delete mode and shows the delete button. Pressing
        // it removes one row.
        contextMenu(R.id.delete_memo, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.delete_button).getVisibility());
        list.findViewById(R.id.delete_button).performClick();
        assertEquals(2, listView().getCount());

        // Delete-all marks every row, and the button then removes them all.
        listMenu(R.id.menu_delete_all_memo_list);
        list.findViewById(R.id.delete_button).performClick();
        assertEquals(0, listView().getCount());

        model.insertOrUpdateToTable("history", "old", "");
        // With a negative expiration in hours, opening history shows no rows, not even the one
        // just inserted.
        prefs().edit().putString("history_expiration_time_in_hours", "-1").commit();
        Intent intent = new Intent(main, MemoListActivity.class).putExtra("db_table", "history");
        list = open(MemoListActivity.class, intent).get();
        assertEquals(0, listView().getCount());
    }

    @Test
    public void favoritesStoreTheTextAndExportAndImportCsv() throws Exception {
        TestDocuments.install();
        start();
        new MemoDbModel(main).initializeFavoritesTable();
        type("keep \"this\", please");
        menu(R.id.menu_to_favorites);
        Intent started = nextStarted();
        list = open(MemoListActivity.class, started).get();
        assertEquals(main.getString(R.string.favorites_list), list.getTitle().toString());
        assertEquals(1, listView().getCount());

        listMenu(R.id.menu_export_to_csv);
        Uri csv = TestDocuments.uri("out.csv");
        // The list asks for a document to write, and the test answers with out.csv. The file
        // starts with the header and a CRLF, then the row: the text is quoted with its inner
        // quotes doubled, and the title is empty.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(csv));
        String exported = new String(Files.readAllBytes(TestDocuments.file(csv).toPath()), StandardCharsets.UTF_8);
        assertTrue(exported.startsWith("id,text,title,date\r\n1,\"keep \"\"this\"\", please\",,"));

        // The row with id 1 replaces that row's text. The row with an empty id is added, so the
        // list grows to two.
        Uri in = TestDocuments.put("in.csv", ("id,text,title,date\r\n1,changed,T,2020-01-01 00:00:00\r\n,added,,\r\n")
                .getBytes(StandardCharsets.UTF_8));
        listMenu(R.id.menu_import_from_csv);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(in));
        assertEquals(2, listView().getCount());
        assertEquals("changed", new MemoDbModel(main).getRowFromTable("favorites", 1).getString("text"));

        // A file without the expected header row is refused with a toast.
        Uri bad = TestDocuments.put("bad.csv", "no header here".getBytes(StandardCharsets.UTF_8));
        listMenu(R.id.menu_import_from_csv);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(bad));
        assertEquals(main.getString(R.string.illegal_header_row), toast());
    }
}
