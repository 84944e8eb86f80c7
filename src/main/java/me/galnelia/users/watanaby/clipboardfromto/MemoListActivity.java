/*
 * Shows the memos of one database table, history or favorites, as a list that can be searched,
 * sorted, checked for deletion, imported from or exported to CSV, and returns a tapped memo's text
 * to the caller. onCreate picks the table from the intent and may insert the passed text; onResume
 * then prunes expired rows before makeMemoListView queries the table with the current search
 * substring and order and builds a fresh adapter. Delete mode is a static flag that switches the
 * options menu and makes the adapter show checkboxes, and the checked items in the adapter are
 * what deleteSelectedMemos removes. The static model and table name are shared with the nested
 * dialog fragments.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MemoListActivity extends AppCompatActivity
    implements AdapterView.OnItemClickListener, MemoListItemButtonClickListener, View.OnClickListener {

  private final static String logTag = "MemoListAct";
  /**
   * Static so the nested static dialog fragments can read it; onCreate overwrites it from the
   * intent, so it holds the table of the most recently created list.
   */
  private static String dbTable = "history";
  /**
   * Created in onCreate; removeNoUseFiles and the dialog fragments reach it through this static
   * field, so an activity must have been created before they run.
   */
  static MemoDbModel memoDbModel;
  /**
   * Read by onCreateOptionsMenu to choose the menu, and passed to each new adapter to show or hide
   * the row checkboxes.
   */
  static boolean deleteMode;

  /**
   * Rows of the last query, in the same order as the adapter items, so one position indexes both.
   */
  ArrayList<Bundle> memoList = null;
  int sortType = 0;
  EditText searchEditText = null;
  Button deleteButton = null;
  String orderBy, orderByStrOnToast;
  /**
   * Search substring passed to the query; it is empty while the search box is hidden.
   */
  String selectSubStr = "";
  Conf conf = null;
  private MemoListAdapter adapter = null;
  ActivityResultLauncher<Intent> openCsvResultLauncher;
  ActivityResultLauncher<Intent> createCsvResultLauncher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both launchers are registered here, before the activity starts, as the Activity Result API
    // requires.
    registerOpenCsvResultLauncher();
    registerCreateCsvResultLauncher();

    final Intent i = this.getIntent();
    // A missing extra falls back to history; any value other than history or favorites keeps the
    // default title.
    dbTable = i.getStringExtra("db_table");
    if (dbTable == null) dbTable = "history";
    if (dbTable.equals("history")) {
      setTitle(getString(R.string.history_list));
    } else if (dbTable.equals("favorites")) {
      setTitle(getString(R.string.favorites_list));
    }

    final String currentString = i.getStringExtra("memo_text");
    memoDbModel = new MemoDbModel(this);

    // Insert the new row on the opening MemoListActivity
    if (currentString != null && currentString.length() > 0) {
      try {
        // The passed text is stored with an empty title; a failure only shows a toast and the list
        // still opens.
        memoDbModel.insertOrUpdateToTable(dbTable, currentString, "");
      } catch (Exception e) {
        MyToast.show(this, "SQLite Error: " + e.toString(), Toast.LENGTH_LONG);
      }
    }

    setContentView(R.layout.activity_memo_list);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    conf = new Conf(this);
    searchEditText = findViewById(R.id.search_text);
    // The default order matches sort choice 0, newest first.
    orderBy = "date desc";
    orderByStrOnToast = getString(R.string.date_desc);

    // Edit Buttons
    deleteButton = findViewById(R.id.delete_button);
    deleteButton.setOnClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    final double expHours = conf.getExpirationHours();
    // Rows older than the configured number of hours are removed first, so the rebuilt list leaves
    // them out.
    memoDbModel.deleteExpiredRowFromTable(dbTable, expHours);
    makeMemoListView();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen drops delete mode, so returning shows no checkboxes and the normal menu.
    setDeleteMode(false);

    // Remove no use file.
    removeNoUseFiles(this);
  }

  public void onClick(final View view) {
    if (view == deleteButton) {  // Delete
      // Deletion must run before the rebuild, because it reads the check states from the current
      // adapter items, which makeMemoListView replaces.
      deleteSelectedMemos();
      setDeleteMode(false);
      makeMemoListView();
    }
  }

  void setDeleteMode(final boolean onOff) {
    deleteMode = onOff;
    // Makes onCreateOptionsMenu run again so the menu matches the new mode.
    invalidateOptionsMenu();
  }

  /**
   * Deletes each file in the user media directory that no row of either table references. A file
   * named a.png is kept only if the combined media list contains the string Media:a.png. Both
   * tables are named here rather than taken from dbTable, so a file used only by the other table
   * survives.
   */
  static void removeNoUseFiles(final Context context) {
    final ArrayList<String> hiList = memoDbModel.getMediaListFromTable("history");
    final ArrayList<String> faList = memoDbModel.getMediaListFromTable("favorites");
    final List<String> memoTextList = new ArrayList<>();
    memoTextList.addAll(hiList);
    memoTextList.addAll(faList);

    final String[] mediaFileList = Media.getListInUserDir(context);
    for (final String mediaFileName : mediaFileList) {
      if (! memoTextList.contains("Media:" + mediaFileName)) {
        final File dir = Media.getUserMediaDir(context);
        new File(dir, mediaFileName).delete();
      }
    }
  }

  public boolean onCreateOptionsMenu(final Menu menu) {
    if (deleteMode) {
      getMenuInflater().inflate(R.menu.menu_memo_list_at_delete, menu);
    } else {
      getMenuInflater().inflate(R.menu.menu_memo_list, menu);
    }
    return true;
  }

  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    if (id == R.id.menu_sort_text) {
      showDialogOfSortModeSelection();
    } else if (id == R.id.menu_search_text) {
      // Hiding the search box clears the filter and detaches the watcher; showing it reuses any
      // text already in the box as the filter.
      if (searchEditText.getVisibility() == View.VISIBLE) {
        searchEditText.setVisibility(View.GONE);
        searchEditText.removeTextChangedListener(textWatcher);
        selectSubStr = "";
      } else {
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        searchEditText.addTextChangedListener(textWatcher);
        selectSubStr = searchEditText.getText().toString();
      }
      makeMemoListView();
    } else if (id == R.id.menu_delete_all_memo_list) {
      // Delete All Mode ON. This doesn't need DB commit.
      setDeleteMode(true);
      makeMemoListViewCheckAll(); // CheckAll
    } else if (id == R.id.menu_export_to_csv) {
      startCreateCsvForResult("new.csv");
    } else if (id == R.id.menu_import_from_csv) {
      startOpenCsvForResult();
    } else if (id == R.id.menu_select_all) {
      makeMemoListViewCheckAll();
    } else if (id == R.id.menu_deselect_all) {
      // Rebuilding with no preselection clears every checkbox, since each rebuild creates new
      // items.
      makeMemoListView();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Dialog for renaming a memo, built from the id, old title and text that showSetMemoTitleDialog
   * puts in its arguments.
   */
  public static class SetMemoTitleDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final String oldTitle = getArguments().getString("old_title");
      final int id = getArguments().getInt("id");
      final String text = getArguments().getString("text");

      final MemoListActivity act = (MemoListActivity) getActivity();
      final LayoutInflater inflater = (LayoutInflater) act.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      final ViewGroup layoutRoot = act.findViewById(R.id.layout_root);
      final View view = inflater.inflate(R.layout.dialog_set_title, layoutRoot);
      final EditText memoTitleEditText = view.findViewById(R.id.memo_title);
      memoTitleEditText.setSingleLine();
      memoTitleEditText.setText(oldTitle);

      final AlertDialog.Builder builder = new AlertDialog.Builder(act);
      builder.setTitle(R.string.set_title);
      builder.setView(view);

      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        String newTitle = memoTitleEditText.getText().toString();
        // The new title is refused when the table already has a row with this text and that title,
        // so the pair is not stored twice.
        if (MemoListActivity.memoDbModel.countRowsInTable(dbTable, text, newTitle) > 0) {
          // Same text item is found.
          MyToast.show(act, act.getString(R.string.same_item_is_found), Toast.LENGTH_LONG);
        } else {
          // No same item is found. Set the text.
          MemoListActivity.memoDbModel.addTitleToRow(dbTable, id, newTitle);
          // Refreshes the list to show the new title, keeping the current search and order.
          act.makeMemoListView();
        }
      });
      builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
      });
      return builder.create();
    }
  }

  /**
   * Read-only dialog showing a memo's whole text under its title; its only button closes it.
   */
  public static class ShowFullMemoDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final String title = getArguments().getString("title");
      final String text = getArguments().getString("text");

      final MemoListActivity act = (MemoListActivity) getActivity();
      final LayoutInflater inflater = (LayoutInflater) act.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      final ViewGroup layoutRoot = act.findViewById(R.id.layout_root);
      final View view = inflater.inflate(R.layout.dialog_show_full_memo, layoutRoot);
      final TextView textView = view.findViewById(R.id.memo_text);
      textView.setText(text);

      final AlertDialog.Builder builder = new AlertDialog.Builder(act);
      builder.setTitle(title);
      builder.setView(view);

      builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
      });
      return builder.create();
    }
  }

  /**
   * The chosen index sets the order clause: index 2 gives title asc, text asc, and index 3 the
   * reverse. The list is queried again right away.
   */
  void showDialogOfSortModeSelection() {
    final String[] items = getResources().getStringArray(R.array.list_of_sort_type);
    new AlertDialog.Builder(this) //
        .setTitle(getString(R.string.sort)) //
        .setItems(items, (dialog, which) -> {
          sortType = which;
          // Sort Order
          switch (sortType) {
            case 0: //case "Desc" changing orderBy
              orderBy = "date desc";
              break;
            case 1: // case "Asc" changing orderBy
              orderBy = "date asc";
              break;
            case 2: // case "text asc"
              orderBy = "title asc, text asc";
              break;
            case 3: // case "text desc"
              orderBy = "title desc, text desc";
          }
          makeMemoListView();
        }).show();
  }

  /**
   * Maps sortType to both an order clause and a label; an index outside 0 to 2 falls back to
   * newest first.
   */
  private void setSortOrderStr() {
    switch (sortType) {
      case 0: //case "Desc" changing orderBy
        orderBy = "date desc";
        orderByStrOnToast = getString(R.string.date_desc);
        break;
      case 1: // case "Asc" changing orderBy
        orderBy = "title asc, text asc";
        orderByStrOnToast = getString(R.string.text_asc);
        break;
      case 2: // case "Desc" changing orderBy
        orderBy = "title desc, text desc";
        orderByStrOnToast = getString(R.string.text_asc);
        break;
      default: // case "Initial"
        orderBy = "date desc";
        orderByStrOnToast = getString(R.string.date_desc);
        break;
    }
  }

  void makeMemoListView() {
    makeMemoListView(-2);
  }

  void makeMemoListViewCheckAll() {
    makeMemoListView(-1);
  }

  /**
   * An argument of -1 checks every row; any other value checks only the row with that id, and the
   * no-argument form passes -2. Each call queries the table again and builds a new adapter, so
   * checks made in the previous adapter are lost. Thumbnails come from Media.getBitmap on each
   * memo text.
   */
  void makeMemoListView(int idToBeSelected) {
    memoList = memoDbModel.getListFromTable(dbTable, selectSubStr, orderBy);
    final ArrayList<MemoListItem> items = new ArrayList<>();
    for (Bundle bundle : memoList) {
      final int id = bundle.getInt("id");
      final String title = bundle.getString("title");
      final String text = bundle.getString("text");
      final String date = bundle.getString("date");
      final Bitmap bitmap = Media.getBitmap(this, text, Media.ViewType.SMALL);
      MemoListItem item = new MemoListItem(id, bitmap, title, date, text);
      if (id == idToBeSelected || idToBeSelected == -1) {
        item.setChecked(true);
      }
      items.add(item);
    }
    adapter = new MemoListAdapter(this, R.layout.memo_list_item_with_image_and_menu,
        items, this, deleteMode);

    final ListView listView = findViewById(R.id.list_view);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    // Same view as deleteButton; it is shown only in delete mode.
    Button delbtn = findViewById(R.id.delete_button);
    if (deleteMode) {
      delbtn.setVisibility(View.VISIBLE);
    } else {
      delbtn.setVisibility(View.GONE);
    }

    // Lets a long press, or the row menu icon, open the context menu with the row's position.
    registerForContextMenu(listView);
  }

  // Called when the image or the menu button of a row is clicked.
  public void onMemoListItemButtonClick(final int position, final View v) {
    // In the adapter shown, only the image view routes here; its menu view opens the context menu
    // itself.
    if (v.getId() == R.id.row_image_view) {
      final MemoListItem item = adapter.getItem(position);
      if (item == null) return;
      Media.showMediaFileForMemoText(this, item.getText());
    }
    if (v.getId() == R.id.row_menu_view) {
      final MemoListItem item = adapter.getItem(position);
      if (item == null) return;
      openContextMenu(v);
    }
  }

  // Returns the text of the clicked memo to the caller and closes this list.
  public void onItemClick(final AdapterView<?> parent, final View view,
                          final int position, final long id
  ) {
    // The item comes from the adapter, so the returned text matches what the row shows even while
    // a search filter is active.
    ListAdapter la = (ListAdapter) parent.getAdapter();
    MemoListItem item = (MemoListItem) la.getItem(position);
    String text = item.getText();

    final Intent intent = new Intent();
    final Bundle bundle = new Bundle();
    bundle.putString("memo_text", text);
    intent.putExtras(bundle);
    // The caller receives the text under the memo_text key.
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
                                  final ContextMenu.ContextMenuInfo menuInfo
  ) {
    super.onCreateContextMenu(menu, v, menuInfo);
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context_menu_memo_list, menu);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final AdapterView.AdapterContextMenuInfo menuInfo;
    menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The position indexes memoList, which matches the adapter order because both come from the
    // same query.
    Bundle bundle = memoList.get(menuInfo.position);
    final int rowId = bundle.getInt("id");
    final int id = item.getItemId();

    if (id == R.id.delete_memo) {
      setDeleteMode(true);
      // Enters delete mode with only this row checked, so the user confirms with the delete
      // button.
      makeMemoListView(rowId);
      return true;
    } else if (id == R.id.set_memo_title) {
      final String oldTitle = bundle.getString("title");
      final String text = bundle.getString("text");
      showSetMemoTitleDialog(rowId, oldTitle, text);
      return true;
    } else if (id == R.id.show_full_text) {
      final String title = bundle.getString("title");
      final String text = bundle.getString("text");
      showShowFullMemoDialog(title, text);
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  void deleteSelectedMemos() {
    // A separate model instance is used here; each checked item's row is deleted by its id.
    final MemoDbModel model = new MemoDbModel(this);
    for (final MemoListItem memoListItem : adapter.items) {
      if (memoListItem.getChecked()) {
        final int id = memoListItem.getId();
        model.deleteRowFromTable(dbTable, id);
      }
    }
  }

  int countSelectedMemos() {
    int count = 0;
    for (final MemoListItem memoListItem : adapter.items) {
      if (memoListItem.getChecked()) count++;
    }
    return count;
  }

  /**
   * The callback rebuilds the list whether or not a file was chosen; only an OK result with data
   * goes to Tools, together with the open request code.
   */
  void registerOpenCsvResultLauncher() {
    openCsvResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          final int resultCode = result.getResultCode();
          final Intent resultData = result.getData();

          if (result.getResultCode() == Activity.RESULT_OK && resultData != null) {
            Tools.csvOpenCreateCodeOfOnActivityResult(dbTable, this,
                Conf.REQUEST_OPEN_FILE, resultCode, resultData);
          }
          makeMemoListView();
        });
  }

  void startOpenCsvForResult() {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      // Any MIME type is allowed, so CSV files are listed whatever type the provider reports.
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      openCsvResultLauncher.launch(Intent.createChooser(intent, "Open a csv file"));
    } catch (final ActivityNotFoundException e) {
      // ActivityNotFoundException means no app can handle the document picker.
      MyToast.show(this, "Please install a File Browser/Manager.", Toast.LENGTH_LONG);
    }
  }

  /**
   * Same as the open launcher, but it passes the create request code so Tools handles the result
   * as an export.
   */
  void registerCreateCsvResultLauncher() {
    createCsvResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          final int resultCode = result.getResultCode();
          final Intent resultData = result.getData();

          if (result.getResultCode() == Activity.RESULT_OK && resultData != null) {
            Tools.csvOpenCreateCodeOfOnActivityResult(dbTable, this,
                Conf.REQUEST_CREATE_FILE, resultCode, resultData);
          }
          makeMemoListView();
        });
  }

  void startCreateCsvForResult(final String filename) {
    try {
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.setType("text/*");
      // Suggested file name; the menu passes new.csv.
      intent.putExtra(Intent.EXTRA_TITLE, filename);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      createCsvResultLauncher.launch(Intent.createChooser(intent, "Create a csv file"));
    } catch (final ActivityNotFoundException e) {
      MyToast.show(this, "Please install a File Browser/Manager.", Toast.LENGTH_LONG);
    }
  }

  /**
   * With nothing checked, only a toast appears; otherwise deletion waits for the snackbar.
   */
  void showSnackBarForDeleteMemoList() {
    if (countSelectedMemos() == 0) {
      MyToast.show(this, getString(R.string.no_memo_is_selected), Toast.LENGTH_LONG);
    } else {
      final View layout = findViewById(R.id.main_list_layout);
      Snackbar.make(layout, getString(R.string.deleting), Snackbar.LENGTH_LONG)
          .addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar snackbar, final int event) {
              // Only a timeout deletes. The Cancel action and other dismissals report a different
              // event, so the checked rows stay.
              if (event == DISMISS_EVENT_TIMEOUT) {
                deleteSelectedMemos();
                setDeleteMode(false);
                makeMemoListView();
              }
            }

            @Override
            public void onShown(final Snackbar snackbar) {
            }
          })
          .setAction(getString(R.string.cancel), view -> {
            // Do nothing
          })
          .show();
    }
  }

  /**
   * The values travel as fragment arguments, which the fragment reads back in onCreateDialog.
   */
  void showSetMemoTitleDialog(final int id, final String oldTitle, final String text) {
    final DialogFragment newFragment = new SetMemoTitleDialogFragment();
    final Bundle bundle = new Bundle();
    bundle.putInt("id", id);
    bundle.putString("old_title", oldTitle);
    bundle.putString("text", text);
    newFragment.setArguments(bundle);
    newFragment.show(getSupportFragmentManager(), "set_title");
  }

  void showShowFullMemoDialog(final String title, final String text) {
    final DialogFragment newFragment = new ShowFullMemoDialogFragment();
    final Bundle bundle = new Bundle();
    bundle.putString("title", title);
    bundle.putString("text", text);
    newFragment.setArguments(bundle);
    newFragment.show(getSupportFragmentManager(), "preview_memo");
  }

  /**
   * Attached only while the search box is visible; every edit queries the table again with the
   * full current text.
   */
  private final TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(final CharSequence s,
                              final int start, final int before, final int count
    ) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start, final int count, final int after
    ) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
      selectSubStr = s.toString();
      makeMemoListView();
    }
  };
}
