/*
 * Lists JavaScript snippets stored in the "scripts" table and runs the one the user taps against
 * the text passed in the "memo_text" extra. The result goes back to the caller as "result_text".
 * Two intent flags change the flow. "specific_script" runs the script bound to a shortcut button
 * without showing the list. "shortcut_setting" makes a tap bind the script to that button instead
 * of running it. Sorting, search, delete mode, editing, titles and CSV import/export all end by
 * calling makeScriptListView, which re-queries with the shared orderBy and selectSubStr and
 * rebuilds the adapter.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScriptsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, MemoListItemButtonClickListener, View.OnClickListener{
    // Debugging
    private static String logTag="ScriptsAct";

    // DB Open-Create
    static MemoDbModel memoDbModel;
    /**
     * Static, so the static nested dialog fragments can name the table, just as they reach the
     * static memoDbModel that onCreate assigns.
     */
    private static String scriptsTable ="scripts";

    ActivityResultLauncher<Intent> openCsvResultLauncher;
    ActivityResultLauncher<Intent> createCsvResultLauncher;

    /**
     * Static flag read by onCreateOptionsMenu to pick the menu and by makeScriptListView to
     * configure the adapter and the delete button; onPause clears it.
     */
    static boolean deleteMode;

    /**
     * Rows from the last query; onContextItemSelected indexes it by list position, which works
     * because the adapter items are built from it in the same order.
     */
    ArrayList<Bundle> scriptList=null;
    /**
     * Input text handed to each script as the JavaScript variable clipText; it stays null if the
     * launching intent lacks "memo_text".
     */
    String clipText="";

    /**
     * Ordering clause passed straight to getListFromTable; showDialogOfSortModeSelection rewrites
     * it and onCreate sets the default.
     */
    String orderBy;
    String orderByStrOnToast;
    int sortType =0;

    EditText searchEditText =null;
    /**
     * Substring filter for the query; it is empty whenever the search field is hidden, so all rows
     * are listed.
     */
    String selectSubStr="";

    /**
     * Replaced on every list rebuild; deleteSelectedMemos and countSelectedMemos read checkbox
     * state from its items, so checks are lost by any rebuild that does not preselect them.
     */
    private MemoListAdapter adapter=null;

    Button deleteButton=null;

    ActivityResultLauncher<Intent> textEditorActivityResultLauncher;

    /**
     * Attached only while the search field is visible; each edit stores the field's text as the
     * filter and re-queries the list.
     */
    private TextWatcher textWatcher =new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            selectSubStr = s.toString();
            makeScriptListView();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Start ================================================
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scripts);

        // ActivityResultLauncher
        registerOpenCsvResultLauncher();
        // Launchers are registered during onCreate because the Activity Result API rejects
        // registration once the activity is started.
        registerCreateCsvResultLauncher();

        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Assigned to the static field, which the nested title dialog also uses.
        memoDbModel =new MemoDbModel(this);

        // Seeds the sample scripts only into an empty table; that call also builds the list.
        if( memoDbModel.countTotalRowsInTable(scriptsTable) <1){
            insertSamplesToScriptsTable();
        }

        clipText=getIntent().getStringExtra("memo_text");

        orderBy="date desc";
        orderByStrOnToast=getString(R.string.date_desc);

        // Shortcut execution runs the bound script and finishes without building the list or
        // finding the search field.
        if(getIntent().getBooleanExtra("specific_script", false)){
            executeSpecificScript(getIntent().getIntExtra("button_number", 0));
        } else{
            makeScriptListView();
            searchEditText =findViewById(R.id.search_text);
        }

        deleteButton=findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        // Registered last but still inside onCreate; the new-script and edit actions launch it
        // later.
        registerTextEditorActivityResultLauncher();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the screen drops delete mode so the normal menu returns; the list itself is
        // rebuilt only by later actions.
        setDeleteMode(false);
    }

    @Override
    public void onClick(View view){
        // Deletes every checked row right away, leaves delete mode, then re-queries so the removed
        // rows disappear.
        if(view ==deleteButton){
            deleteSelectedMemos();
            setDeleteMode(false);
            makeScriptListView();
        }
    }

    /**
     * Each sample rewrites the global clipText. Sum, for example, turns "3 apples, 4.5 pears" into
     * "3 4.5 ", then "3+4.5", and evaluates it to 7.5. If eval throws, it returns the joined text
     * with "?" appended. Length yields a number, which the caller stringifies.
     */
    void insertSamplesToScriptsTable(){
        try{
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = clipText.toUpperCase();","ToUpperCase");
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = clipText.toLowerCase();","ToLowerCase");
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = clipText.trim();","Trim");
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = clipText.replace(/\\s/g, \"\");","DropSpace");
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = clipText.length;","Length");
            memoDbModel.insertOrUpdateToTable(scriptsTable,
                    "LF=String.fromCharCode(0x0A);\nline=clipText.split(LF);\nclipText=\"\";\nfor(i=0;i<line.length;i++){\n  clipText+=i+\": \"+line[i]+LF;\n}",
                    "LineNumber");
            memoDbModel.insertOrUpdateToTable(scriptsTable,"clipText = eval(clipText);","Eval");
            memoDbModel.insertOrUpdateToTable(scriptsTable,
                    "x=clipText.replace(/[^0-9.-]+/g, ' ');\nx=x.trim().replace(/ /g, '+');\ntry{\n    clipText=eval(x);\n}catch(e){\n    clipText=x+'?';\n}",
                    "Sum");
        } catch(Exception e){
            // A failing insert stops the remaining samples, but the list is still refreshed below.
            MyToast.show(this,"SQLite Error: "+e.toString(), Toast.LENGTH_LONG);
        }

        makeScriptListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // invalidateOptionsMenu in setDeleteMode re-runs this, swapping menus whenever the mode
        // changes.
        if( deleteMode){
            getMenuInflater().inflate(R.menu.menu_memo_list_at_delete, menu);
        } else{
            getMenuInflater().inflate(R.menu.menu_scripts, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_sort_text) {
            showDialogOfSortModeSelection();
        } else if (id == R.id.menu_search_text) {
            // Hiding the field detaches the watcher and clears the filter. Showing it attaches the
            // watcher and reuses any text already there, so the previous filter resumes.
            if ( searchEditText.getVisibility() ==View.VISIBLE) {
                searchEditText.setVisibility(View.GONE);
                searchEditText.removeTextChangedListener(textWatcher);
                selectSubStr = "";
            } else {
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                searchEditText.addTextChangedListener(textWatcher);
                selectSubStr = searchEditText.getText().toString();
            }

            makeScriptListView();
        } else if (id == R.id.menu_clear_scripts) {
            // Enters delete mode with every row checked; nothing is removed until the delete
            // button is pressed.
            setDeleteMode(true);
            makeScriptListViewCheckAll();
        } else if (id == R.id.new_script) {
            // A null bundle opens an empty editor; the result handler inserts a new row when the
            // returned id is negative.
            startTextEditorActivityForResult(null);
        } else if (id == R.id.menu_reload_samples) {
            insertSamplesToScriptsTable();
        } else if (id == R.id.menu_export_to_csv) {
            startCreateCsvForResult("new.csv");
        } else if (id == R.id.menu_import_from_csv) {
            startOpenCsvForResult();
        } else if (id == R.id.menu_select_all) {
            // A checkedId of -1 checks all rows, while the deselect branch rebuilds with none
            // checked.
            makeScriptListViewCheckAll();
        } else if (id == R.id.menu_deselect_all){
            makeScriptListView();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog index maps to orderBy in the order of the list_of_sort_type array, so both must
     * stay aligned. An index outside 0 to 3 leaves orderBy unchanged.
     */
    void showDialogOfSortModeSelection(){
        final String[] itemList=getResources().getStringArray(R.array.list_of_sort_type);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sort))
              .setItems(itemList, (DialogInterface dialog, int which)-> {
                  sortType =which;
                  switch(sortType){
                      case 0:
                          orderBy="date desc";
                          break;
                      case 1:
                          orderBy="date asc";
                          break;
                      case 2:
                          orderBy="title asc, text asc";
                          break;
                      case 3:
                          orderBy="title desc, text desc";
                          break;
                  }
                  makeScriptListView();
              }).show();
    }

    void setDeleteMode(boolean deleteMode){
        // The parameter shadows the static field, hence the class-qualified assignment.
        ScriptsActivity.deleteMode =deleteMode;
        invalidateOptionsMenu();
    }

    @Override
    public void onMemoListItemButtonClick(int position, View view){
        // Only the row thumbnail is handled here; it opens media for the script text, the same
        // text makeScriptListView uses to build the thumbnail.
        if( view.getId()==R.id.row_image_view){
            MemoListItem item=adapter.getItem(position);
            if( item ==null) return;
            Media.showMediaFileForMemoText(this,item.getText() );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // アイテムのデータを変数に取り出す
        MemoListItem item = (MemoListItem)parent.getAdapter().getItem(position);

        // In shortcut-setting mode the tap binds the script instead of running it. The row id and
        // a "JS: "-prefixed title are stored in that button's JSON preference, and RESULT_OK is
        // returned without extras.
        if(getIntent().getBooleanExtra("shortcut_setting", false)) { // if call from shortcut setting
            int buttonNumber = getIntent().getIntExtra("button_number", 0);
            int script_id = item.getId();
            String button_text = item.getTitle();
            // An empty title becomes a button label of "JS: No Title".
            if(button_text.equals("") == true) button_text = "No Title";

            JSONObject jsonObj = Conf.getJsonObjForButtonFromPref(this, buttonNumber);
            try {
                jsonObj.put("script_id", script_id);
                jsonObj.put("button_text", "JS: " + button_text);
            } catch (Exception e) {
                Log.w(logTag, "===JSON Error: " + e.toString());
            }
            Conf.setJsonObjForButtonToPref(this, buttonNumber, jsonObj);

            setResult(RESULT_OK);
            finish();
            return;
        }

        int rowId = item.getId();

        // Update Updated
        memoDbModel.updateDataOfRow(scriptsTable, rowId);

        String scriptText = item.getText();

        // The script reads and writes the global clipText. Afterwards the value is read back and
        // converted to a string, so Length on "hello" returns "5".
        JsEngine engine = new JsEngine();
        engine.put("clipText", clipText);
        try{
            engine.eval(scriptText);
        } catch(Exception e){
            String errorMessage = e.toString();

            showMessageDialog("===JavaScript Error", errorMessage);

            return;
        }

        // This local shadows the field; only the returned extra carries the script output.
        String clipText = engine.get("clipText").toString();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result_text", clipText);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, view, menuInfo);

        getMenuInflater().inflate(R.menu.context_menu_script_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position indexes scriptList directly, relying on it matching the adapter order.
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Bundle bundle=scriptList.get(info.position);
        int rowId=bundle.getInt("id");

        int id = item.getItemId();
        if (id == R.id.delete_memo) {
            // Enters delete mode with only this row checked; the user can check more before
            // pressing delete.
            setDeleteMode(true);
            makeScriptListView(rowId);
            return true;
        } else if( id==R.id.copy_memo){
            memoDbModel.copyRowInTable(scriptsTable, rowId);
            makeScriptListView();
            return true;
        } else if( id==R.id.edit_memo){
            // Passing the row bundle makes the editor's result update this row instead of
            // inserting one.
            startTextEditorActivityForResult(bundle);
            return true;
        } else if( id==R.id.set_memo_title){
            // Text is passed with the title so the dialog can check for a duplicate text and title
            // pair before saving.
            showSetScriptTitleDialog(
                  rowId,
                  bundle.getString("title"),
                  bundle.getString("text")
            );
            return true;
        } else if( id==R.id.show_full_text){
            showShowFullScriptDialog(
                  bundle.getString("title"),
                  bundle.getString("text")
            );
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A checkedId of -2 checks nothing, -1 checks every row, and any other value checks only the
     * row with that id.
     */
    void makeScriptListView(){
        makeScriptListView(-2);
    }
    void makeScriptListViewCheckAll(){
        makeScriptListView(-1);
    }
    void makeScriptListView(int checkedId) {
        // Every rebuild re-queries with the current filter and ordering, so any change to either
        // shows up immediately.
        scriptList=memoDbModel.getListFromTable(
              scriptsTable,
              selectSubStr,
              orderBy
        );

        ArrayList<MemoListItem> rowItems = new ArrayList<>();

        for (Bundle bundle : scriptList) {
            // クリック時に id を取り出すのに必要
            int rowId =bundle.getInt("id");
            String title=bundle.getString("title");
            String text=bundle.getString("text");
            String dateStr=bundle.getString("date");

            // A small thumbnail is derived from the script text for each row.
            Bitmap bitmap=Media.getBitmap(this,text, Media.ViewType.SMALL);
            MemoListItem item = new MemoListItem(rowId, bitmap, title, dateStr, text);
            if(rowId==checkedId||checkedId==-1) {
                item.setChecked(true);
            }

            rowItems.add(item);
        }

        // The adapter receives deleteMode, which decides how each row is shown in delete mode.
        adapter = new MemoListAdapter(
                this,
                R.layout.memo_list_item_with_image_and_menu,
                rowItems,
                this,
                deleteMode
        );

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The button's visibility follows deleteMode on every rebuild, so setDeleteMode alone does
        // not show or hide it.
        Button deleteButton=findViewById(R.id.delete_button);
        if(deleteMode) {
            deleteButton.setVisibility(View.VISIBLE);
        } else{
            deleteButton.setVisibility(View.GONE);
        }

        this.registerForContextMenu(listView);
    }

    /**
     * Deletes by row id every item checked in the current adapter; the caller must rebuild the
     * list afterwards.
     */
    void deleteSelectedMemos(){
        MemoDbModel memoDbModel=new MemoDbModel(this);

        for(MemoListItem item : adapter.items){
            if(item.getChecked()){
                int rowId=item.getId();
                memoDbModel.deleteRowFromTable(scriptsTable, rowId);
            }
        }
    }

    /**
     * Counts the checked items in the current adapter; the snackbar path uses it to refuse an
     * empty deletion.
     */
    int countSelectedMemos(){
        int counter=0;

        for(MemoListItem item : adapter.items){
            if(item.getChecked()){
                counter++;
            }
        }

        return counter;
    }

    /**
     * The id, old title and text travel as fragment arguments so the dialog can be recreated from
     * them.
     */
    void showSetScriptTitleDialog(int rowId, String title, String text){
        SetScriptTitleDialogFragment newFragment = new SetScriptTitleDialogFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("id", rowId);
        bundle.putString("old_title", title);
        bundle.putString("text", text);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "set_title");
    }
    /**
     * Saving is refused with a toast when countRowsInTable reports a row matching this text and
     * the new title. Otherwise the title is stored and the list rebuilt. Either way the
     * AlertDialog closes after the positive button.
     */
    public static class SetScriptTitleDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String oldTitle=this.getArguments().getString("old_title");
            int rowId=this.getArguments().getInt("id");
            String text=this.getArguments().getString("text");

            // Set Layout of Dialog
            ScriptsActivity act=(ScriptsActivity) getActivity();
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(
                  R.layout.dialog_set_title,
                  (ViewGroup) act.findViewById(R.id.layout_root)
            );

            EditText titleText=layout.findViewById(R.id.memo_title);
            // Single-line mode keeps the title field to one line.
            titleText.setSingleLine();
            titleText.setText(oldTitle);

            AlertDialog.Builder builder=new AlertDialog.Builder(act);
            builder.setTitle(R.string.set_title);
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, (dialog, which)-> {
                String title=titleText.getText().toString();

                int counter=memoDbModel.countRowsInTable(scriptsTable, text, title);

                if(counter>0){
                    MyToast.show(act, act.getString(R.string.same_item_is_found), Toast.LENGTH_LONG);
                    return;
                }

                memoDbModel.addTitleToRow(scriptsTable, rowId, title);
                act.makeScriptListView();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which)->{});

            return builder.create();
        }
    }

    /**
     * A returned id below zero inserts the text as a new untitled row; otherwise the row's text
     * and title are updated. SQLite errors show a toast, and the list is refreshed in every
     * RESULT_OK case that has data.
     */
    void registerTextEditorActivityResultLauncher(){
        textEditorActivityResultLauncher = registerForActivityResult(
              new ActivityResultContracts.StartActivityForResult(),
              result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if(data ==null) return;
                        Bundle bundle = data.getExtras();
                        if( bundle ==null) return;

                        String text = bundle.getString("text");
                        int rowId = bundle.getInt("id");
                        String title = bundle.getString("title");
                        try {
                            if(rowId <0){
                                memoDbModel.insertOrUpdateToTable(scriptsTable,text, "");
                            } else{
                                memoDbModel.updateDataOfRow(scriptsTable,rowId, text, title);
                            }
                        } catch (Exception e) {
                            MyToast.show(this,"SQLite Error: "+e.toString(), Toast.LENGTH_LONG);
                        }

                        makeScriptListView();
                    }
              }
        );
    }

    void startTextEditorActivityForResult(Bundle bundle){
        Intent intent=new Intent(this,TextEditorActivity.class);
        if(bundle!=null){
            intent.putExtra("bundle", bundle);
        }
        textEditorActivityResultLauncher.launch(intent);
    }

    /**
     * Tools handles the import with the open-file request code; the list is refreshed even when
     * the picker is cancelled.
     */
    void registerOpenCsvResultLauncher(){
        openCsvResultLauncher = registerForActivityResult(
              new ActivityResultContracts.StartActivityForResult(),
              result->{
                    int resultCode=result.getResultCode();
                    Intent data=result.getData();

                    if(result.getResultCode()==Activity.RESULT_OK){
                        if(data!=null) {
                            Tools.csvOpenCreateCodeOfOnActivityResult(
                                  scriptsTable,
                                  this,
                                  Conf.REQUEST_OPEN_FILE,
                                  resultCode,
                                  data
                            );
                        }
                    }

                    makeScriptListView();
              }
        );
    }

    void startOpenCsvForResult(){
        try{
            Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Any MIME type is accepted so CSV files labelled with differing types can still be
            // picked.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            openCsvResultLauncher.launch(Intent.createChooser(intent,"Open a csv file"));
        } catch(ActivityNotFoundException ex){
            // The chooser throws when no app handles document picking; a toast reports it instead
            // of crashing.
            MyToast.show(this,"Please install a File Browser/Manager.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Export mirrors import but passes the create-file request code so Tools writes the table to
     * the chosen document.
     */
    void registerCreateCsvResultLauncher(){
          createCsvResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result->{
                      int resultCode=result.getResultCode();
                      Intent data=result.getData();

                      if(result.getResultCode()==Activity.RESULT_OK){
                          if(data!=null) {
                              Tools.csvOpenCreateCodeOfOnActivityResult(
                                      scriptsTable,
                                      this,
                                      Conf.REQUEST_CREATE_FILE,
                                      resultCode,
                                      data
                              );
                          }
                      }

                      makeScriptListView();
                }
          );
    }

    void startCreateCsvForResult(String defaultFileName){
        try{
            Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // The text type and the default title of "new.csv" preset the document the picker
            // creates.
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            createCsvResultLauncher.launch(Intent.createChooser(intent,"Create a csv file"));
        } catch(ActivityNotFoundException ex){
            MyToast.show(this,"Please install a File Browser/Manager.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks for confirmation, then initializeScriptsTable resets the table and the list is rebuilt.
     */
    void showDialogClearScripts(){
        ClearScriptsDialogFragment newFragment = new ClearScriptsDialogFragment();

        newFragment.show(getSupportFragmentManager(), "clear_scripts_dialog");
    }
    public static class ClearScriptsDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ScriptsActivity act=(ScriptsActivity) getActivity();

            AlertDialog.Builder builder=new AlertDialog.Builder(act);
            builder.setTitle(R.string.clear_all_scripts);
            builder.setMessage(R.string.are_you_sure_to_clear_all_scripts);
            builder.setPositiveButton(android.R.string.ok, (dialog, which)->{
                    MemoDbModel memoDbModel=new MemoDbModel(act);
                    memoDbModel.initializeScriptsTable();

                    act.makeScriptListView();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which)->{});

            return builder.create();
        }
    }

    /**
     * Confirms the deletion of one row by id, carried as a fragment argument, then rebuilds the
     * list.
     */
    void showDialogDeleteScript(int rowId){
        DeleteScriptDialogFragment newFragment = new DeleteScriptDialogFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("id", rowId);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "delete_script_dialog");
    }
    public static class DeleteScriptDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ScriptsActivity act=(ScriptsActivity) getActivity();
            int rowId=this.getArguments().getInt("id");

            AlertDialog.Builder builder=new AlertDialog.Builder(act);
            builder.setTitle(R.string.delete_script);
            builder.setMessage(R.string.are_you_sure_to_delete_script);
            builder.setPositiveButton(android.R.string.ok, (dialog, which)->{
                MemoDbModel memoDbModel=new MemoDbModel(act);
                memoDbModel.deleteRowFromTable(scriptsTable, rowId);

                act.makeScriptListView();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which)->{});

            return builder.create();
        }
    }

    /**
     * Title and message are fragment arguments so the dialog survives recreation.
     */
    void showMessageDialog(String title, String message){
        MessageDialogFragment newFragment = new MessageDialogFragment();
        Bundle bundle=new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "create_message_dialog");
    }
    public static class MessageDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity act=getActivity();
            String title=this.getArguments().getString("title");
            String message=this.getArguments().getString("message");

            AlertDialog.Builder builder=new AlertDialog.Builder(act);
            builder.setTitle(title);
            builder.setMessage(message);
            // OK ends the activity, so every script error shown here also closes the screen.
            builder.setPositiveButton(android.R.string.ok, (dialog, which)-> act.finish());

            return builder.create();
        }
    }

    /**
     * Runs the script bound to a shortcut button. The button's JSON gives script_id, which is used
     * to fetch the row text.
     */
    void executeSpecificScript(int button_number) {
        JSONObject jsonObj = Conf.getJsonObjForButtonFromPref(this, button_number);
        String scriptText = "";

        try {
            int script_id = jsonObj.getInt("script_id");

            Bundle bundle = memoDbModel.getRowFromTable(scriptsTable, script_id);

            scriptText = bundle.getString("text");
        }catch(Exception e){
        }

        // Any failure above, such as a missing key or row, leaves scriptText empty or null, so the
        // shortcut reports no script, cancels and finishes.
        if( scriptText==null|| scriptText.equals("")) {
            MyToast.show(this, R.string.no_script_found, Toast.LENGTH_LONG);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        JsEngine engine = new JsEngine();
        engine.put("clipText", clipText);
        try{
            engine.eval(scriptText);
        } catch(Exception e){
            String errorMessage = e.toString();

            showMessageDialog("JavaScript Error: ", errorMessage);
            // The result is set before the error dialog is shown; the activity finishes when the
            // user presses OK.
            setResult(RESULT_CANCELED);
            return;
        }

        String clipText = engine.get("clipText").toString();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result_text", clipText);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Gives the user an undo window. The checked rows are deleted only when the snackbar times
     * out. Pressing cancel, or any other dismissal, leaves them in place.
     */
    void showSnackBarForDeleteMemoList(){
        if(countSelectedMemos()==0){
            MyToast.show(this,getString(R.string.no_memo_is_selected), Toast.LENGTH_LONG);
            return;
        }

        View parentLayout = findViewById( R.id.main_list_layout );

        Snackbar.make( parentLayout, getString(R.string.deleting), Snackbar.LENGTH_LONG )
              .addCallback(new Snackbar.Callback(){
                  @Override
                  public void onDismissed(Snackbar snackbar, int event) {
                      // Only a timeout counts as consent; the cancel action dismisses with a
                      // different event and so deletes nothing.
                      if(event==DISMISS_EVENT_TIMEOUT){
                          deleteSelectedMemos();

                          setDeleteMode(false);
                          makeScriptListView();
                      }
                  }

                  @Override
                  public void onShown(Snackbar sb) {
                      // noop
                  }
              })
              .setAction(getString(R.string.cancel),
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // noop
                        }
              })
              .show();
    }

    /**
     * Shows a script's full text read-only, with a cancel button only.
     */
    void showShowFullScriptDialog(String titleStr, String textStr){
        ShowFullScriptDialogFragment newFragment = new ShowFullScriptDialogFragment();
        Bundle bundle=new Bundle();
        bundle.putString("title", titleStr);
        bundle.putString("text", textStr);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "preview_memo");
    }
    public static class ShowFullScriptDialogFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title=getArguments().getString("title");
            String text=getArguments().getString("text");
            ScriptsActivity activity=(ScriptsActivity) getActivity();
            LayoutInflater inflater=(LayoutInflater) activity.getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
            View view=inflater.inflate(
                  R.layout.dialog_show_full_memo,
                  (ViewGroup) activity.findViewById(R.id.layout_root)
            );

            TextView memoText=view.findViewById(R.id.memo_text);
            // The full text is placed in the layout's text view, with the title used as the dialog
            // title.
            memoText.setText(text);

            AlertDialog.Builder builder=new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setView(view);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which)->{});

            return builder.create();
        }
    }
}
