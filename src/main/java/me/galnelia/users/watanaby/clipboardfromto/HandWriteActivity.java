/*
 * Hosts a portrait-only drawing screen that adds a HandWriteCanvasView, optionally draws a
 * previously saved image under it, and writes the result to a new timestamped JPEG.
 * getJpegFilePath runs once in onCreate and fills the two static paths. onResume later reads them
 * to load the old picture, and onPause and execOnBackPressed use them to save. Pen colour, width
 * and opacity come from default shared preferences on every resume. HandWritePropertiesFragment
 * edits those settings, applies them to the canvas and writes them back. Leaving the screen always
 * returns RESULT_OK with a content URI (null when nothing was saved) and an emptiness flag.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//----------------------------------------------------------------------------------------------
public class HandWriteActivity extends AppCompatActivity {
    //----------------------
    private static final String logTag = "CFT-HandWriteAct";
    //----------------------

    //----------------------
    //--------------------------------------------------
    private HandWriteCanvasView canvasView;
    //--------------------------------------------------
    //----------------------

    //----------------------
    static String jpegFilePreviousAbsPath;
    /**
     * The target path for this session's JPEG and the optional path of an earlier image to draw
     * underneath. Both are static, so they are shared by every instance of the activity.
     * jpegFileAbsPath starts as an empty string until getJpegFilePath finds the external media
     * directory.
     */
    static String jpegFileAbsPath = "";
    //----------------------


    //----------------------
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //--------------------------------------------------
        super.onCreate(savedInstanceState);

        // Lock screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set view
        setContentView(R.layout.activity_hand_write);
        // The toolbar's up arrow arrives as android.R.id.home in onOptionsItemSelected, which
        // routes it to the same exit path as the back key.
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Set custom back press
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                execOnBackPressed();
            }
        };
        // Tied to this activity's lifecycle, the callback replaces the default back handling, so
        // every back press saves, posts the result and finishes through execOnBackPressed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Get file path specified by argument
        getJpegFilePath();

        // The canvas is built after getJpegFilePath so both paths are ready before onResume and
        // onPause use it. It is added in code because its constructor takes only a Context.
        canvasView = new HandWriteCanvasView(this);
        RelativeLayout relativeLayout = findViewById(R.id.hand_write_layout);
        relativeLayout.addView(canvasView);

        // Create color list adapter
        colorListAdapter = new ColorListAdapter();

        MyToast.show(this, getString(R.string.touch_and_draw), Toast.LENGTH_LONG);
    }

    //--------------------------------------------------
    @Override
    protected void onResume() {
        //--------------------------------------------------
        super.onResume();

        // Load hand write properties
        setHandWriteProperties(getPenColorFromPref(), getPenWidthFromPref(), getPenOpacityFromPref());

        // Runs on every resume, so returning to the screen again queues another load of the
        // earlier image if one was given.
        loadBitmapToCanvas();
    }

    //--------------------------------------------------
    @Override
    protected void onPause() {
        //--------------------------------------------------
        super.onPause();

        // Saving on pause keeps the JPEG current even if the activity is later killed.
        // saveCanvasBitmap writes nothing while no stroke exists.
        saveCanvasBitmap();
    }

    //--------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //--------------------------------------------------
        getMenuInflater().inflate(R.menu.menu_hand_write, menu);
        return true;
    }

    //--------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //--------------------------------------------------
        int id = item.getItemId();
        // Undo, properties and clear act on the canvas directly. Each branch still falls through
        // to the superclass call below.
        if (id == R.id.menu_hand_write_undo) {
            canvasView.undo();
        } else if (id == R.id.menu_hand_write_properties) {
            showHandWritePropertiesDialog();
        } else if (id == R.id.menu_hand_write_clear) {
            canvasView.clear();
        } else if (id == android.R.id.home) {
            execOnBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------
    private void execOnBackPressed() {
        //--------------------------------------------------
        Uri contentUri = null;
        // A URI is built only after a successful save. With no strokes, or a failed write,
        // saveCanvasBitmap returns false and contentUri stays null. The authority is the package
        // name plus ".fileProvider", and it must match the provider declared for the app.
        if (saveCanvasBitmap()) {
            try {
                contentUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".fileProvider",
                        new File(jpegFileAbsPath)
                );
            } catch (Exception e) {
                Log.d(logTag, "====Cannot get uri: " + e.toString());
            }
        }

        // Intent
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads "uri" (possibly null) and "is_empty". is_empty is true only when
        // neither an earlier image nor any stroke is on the canvas.
        bundle.putParcelable("uri", contentUri);
        bundle.putBoolean("is_empty", canvasView.isEmptyImage());
        intent.putExtras(bundle);

        // Send uri and empty flag
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    //--------------------------------------------------
    //----------------------

    //----------------------
    //--------------------------------------------------
    void getJpegFilePath() {
        //--------------------------------------------------
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        // "kk" is the hour of day counted 1 to 24, so the stamp has year, month, day, an
        // underscore, then hour, minute and second in the device's zone. Two sessions started
        // within the same second get the same name.
        sdf.setTimeZone(TimeZone.getDefault());
        String dateTime = sdf.format(new Date());

        // getExternalFilesDir("media") is the app-specific "media" folder on external storage. It
        // may be null when that storage is unavailable.
        File externalFileDir = getExternalFilesDir("media");
        if (externalFileDir != null) {
            // Builds <external media dir>/<stamp>.jpg. When the directory is null, the static
            // field keeps whatever value it already held.
            jpegFileAbsPath = externalFileDir + File.separator + dateTime + ".jpg";
        }

        //--------------------
        String previousPath = "";
        // Both extras are optional. A missing extra leaves its value as an empty string, and the
        // check below treats that the same as null.
        if (getIntent().hasExtra("path")) {
            previousPath = getIntent().getStringExtra("path");
        }

        String previousFileName = "";
        if (getIntent().hasExtra("file_name")) {
            previousFileName = getIntent().getStringExtra("file_name");
        }

        // Both the folder name and the file name are needed to locate an earlier image. If either
        // is absent or empty, no background image is loaded.
        if (previousPath == null || previousPath.equals("") || previousFileName == null || previousFileName.equals("")) {
            jpegFilePreviousAbsPath = null;
        } else {
            // The "path" extra names an app-specific external folder, not an absolute path. The
            // file name is appended to the folder returned for it.
            externalFileDir = getExternalFilesDir(previousPath);
            if (externalFileDir != null) {
                jpegFilePreviousAbsPath = externalFileDir + File.separator + previousFileName;
            }
        }
    }

    //--------------------------------------------------
    boolean saveCanvasBitmap() {
        //--------------------------------------------------
        return canvasView.saveBitmap(jpegFileAbsPath);
    }

    //--------------------------------------------------
    void loadBitmapToCanvas() {
        //--------------------------------------------------
        if (jpegFilePreviousAbsPath != null) {
            // The load is deferred to the canvas's next pre-draw, after the view has a size.
            canvasView.measureViewAndLoadBitmap(jpegFilePreviousAbsPath);
        }
    }

    //--------------------------------------------------
    void setHandWriteProperties(String penColor, String penWidth, int penOpacity) {
        //--------------------------------------------------
        int width = 8;
        // Fallbacks are a width of 8 and opaque black. They are used for whatever fails to parse.
        int color = Color.BLACK;
        try {
            // Parsing stops at the first failure. A bad width leaves the colour black, and a bad
            // colour keeps the parsed width but stays opaque black.
            width = Integer.parseInt(penWidth);
            color = Color.parseColor(penColor);
            // Replaces the alpha with the stored opacity. For example, "#FF0000" with opacity 128
            // becomes 0x80FF0000, a half-transparent red.
            color = Color.argb(penOpacity, Color.red(color), Color.green(color), Color.blue(color));
        } catch (Exception e) {
            MyToast.show(this, "Fail to set pen properties: " + e.toString(), Toast.LENGTH_LONG);
        }

        // Width is set before colour, and both are then used for strokes started after this call.
        canvasView.setPenWidth(width);
        canvasView.setPenColor(color);
    }

    //----------------------
    int getPenColorPositionFromPref() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The spinner positions are stored apart from the values so the dialog can reselect them.
        // Colour defaults to the first entry and width to index 3.
        return sharedPrefs.getInt("pen_color_position", 0);
    }

    //----------------------
    void setPenColorPositionToPref(int position) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putInt("pen_color_position", position).apply();
    }

    //----------------------
    int getPenWidthPositionFromPref() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPrefs.getInt("pen_width_position", 3);
    }

    //----------------------
    void setPenWidthPositionToPref(int position) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putInt("pen_width_position", position).apply();
    }

    //----------------------
    String getPenColorFromPref() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Holds the colour string chosen in the dialog, defaulting to "BLACK".
        // setHandWriteProperties parses it with Color.parseColor.
        return sharedPrefs.getString("pen_color", "BLACK");
    }

    //----------------------
    void setPenColorToPref(String color) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("pen_color", color).apply();
    }

    //----------------------
    String getPenWidthFromPref() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Holds the width as text, defaulting to "8", and it is parsed with Integer.parseInt on
        // resume.
        return sharedPrefs.getString("pen_width", "8");
    }

    //----------------------
    void setPenWidthToPref(String width) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("pen_width", width).apply();
    }

    //----------------------
    int getPenOpacityFromPref() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Opacity is an alpha value from 0 to 255, defaulting to 255 (fully opaque). It matches
        // the seek bar's range in the dialog.
        return sharedPrefs.getInt("pen_opacity", 0xff);
    }

    //----------------------
    void setPenOpacityToPref(int opacity) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putInt("pen_opacity", opacity).apply();
    }

    //----------------------
    void showHandWritePropertiesDialog() {
        // The fragment obtains the activity through getActivity and casts it to HandWriteActivity,
        // so it must be shown from this activity.
        HandWritePropertiesFragment handWritePropertiesFragment = new HandWritePropertiesFragment();
        handWritePropertiesFragment.show(getSupportFragmentManager(), "pen_properties");
    }

    //----------------------
    //--------------------------------------------------
    static LayoutInflater inflater;

    //--------------------------------------------------
    static ColorListAdapter colorListAdapter;

    //--------------------------------------------------
    class ColorListAdapter extends BaseAdapter {
        //------------------------------------------------------------
        String[] colorArray = HandWriteActivity.this.getResources().getStringArray(R.array.pen_color_list);

        //------------------------------------------------------------
        @Override
        public int getCount() {
            return colorArray.length;
        }

        //------------------------------------------------------------
        @Override
        public Object getItem(int position) {
            // Each item is the raw colour string from the pen_color_list resource. The OK handler
            // casts it back to String and stores and parses it as-is.
            return colorArray[position];
        }

        //------------------------------------------------------------
        @Override
        public long getItemId(int position) {
            return position;
        }

        //------------------------------------------------------------
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            //--------------------------------------------------------
            String colorString = colorArray[position];
            // inflater is assigned only in HandWritePropertiesFragment.onCreateDialog, so rows
            // can be built only after that dialog exists. Entries that Color.parseColor
            // rejects keep a black swatch but still show their text.
            int color = Color.BLACK;

            //--------------------------------------------------------
            try {
                // parseColor throws IllegalArgumentException for strings it cannot read, which is
                // what leaves the black swatch.
                color = Color.parseColor(colorString);
            } catch (Exception ignored) {
            }

            //--------------------------------------------------------
            // An existing view is reused and filled again for this position
            if (view == null) {
                // The row is inflated with a null parent, so its layout params come from the item
                // layout alone.
                view = inflater.inflate(R.layout.color_list_item_with_text_and_image, null);
            }

            //--------------------------------------------------------
            TextView textView = view.findViewById(R.id.text_view);
            textView.setText(colorString);

            //--------------------------------------------------------
            ImageView imageView = view.findViewById(R.id.image_view);
            imageView.setImageResource(R.drawable.ic_baseline_stop_24);
            imageView.setColorFilter(color);

            //--------------------------------------------------------
            return view;
        }
    }

    //--------------------------------------------------
    public static class HandWritePropertiesFragment extends DialogFragment {
        //--------------------------------------------------
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //--------------------------------------------------
            HandWriteActivity activity = (HandWriteActivity) getActivity();

            //--------------------
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Stores the inflater in the static field first, because ColorListAdapter.getView
            // needs it as soon as the spinner below builds its rows.
            View view = inflater.inflate(
                    R.layout.dialog_hand_write_properties,
                    (ViewGroup) activity.findViewById(R.id.layout_root));

            //--------------------
            final Spinner penColorSpinner = view.findViewById(R.id.pen_color_spinner);
            // The adapter was created in onCreate and is shared. Its rows are the colour strings,
            // each shown with a tinted square.
            penColorSpinner.setAdapter(colorListAdapter);
            // Get position from preference
            int position = activity.getPenColorPositionFromPref();
            // Restores the saved selection. The spinner is expected to hold more items than the
            // stored position.
            penColorSpinner.setSelection(position);

            //--------------------
            final Spinner penWidthSpinner = view.findViewById(R.id.pen_width_spinner);
            position = activity.getPenWidthPositionFromPref();
            // Only the saved position is applied to the width spinner here, and its items are read
            // back as strings on OK.
            penWidthSpinner.setSelection(position);

            //--------------------
            final SeekBar penOpacitySeekBar = view.findViewById(R.id.pen_opacity_seek_bar);
            final TextView penOpacityValue = view.findViewById(R.id.pen_opacity_value);
            penOpacitySeekBar.setMax(0xff);
            int opacity = activity.getPenOpacityFromPref();
            // Shows opacity as a whole percentage using integer division. For example, 128 gives
            // 12800 / 255 = 50, and 255 gives 100.
            penOpacityValue.setText(String.format(Locale.US, "%d %%", opacity * 100 / 0xff));
            penOpacitySeekBar.setProgress(opacity);
            penOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                //--------------------
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    penOpacityValue.setText(String.format(Locale.US, "%d %%", progress * 100 / 0xff));
                }

                //--------------------
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                //--------------------
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            //--------------------
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.hand_write_properties);
            builder.setView(view);
            // Only OK changes anything. It pushes the current selections to the canvas first and
            // then persists them.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selected items are the strings shown in the spinners, and they are what
                    // setHandWriteProperties parses.
                    String penColorString = (String) penColorSpinner.getSelectedItem();
                    int penColorPosition = penColorSpinner.getSelectedItemPosition();
                    String penWidthString = (String) penWidthSpinner.getSelectedItem();
                    int penWidthPosition = penWidthSpinner.getSelectedItemPosition();
                    // Progress is the raw 0 to 255 value, not the percentage shown in the label.
                    int penOpacity = penOpacitySeekBar.getProgress();

                    // Set to canvas
                    activity.setHandWriteProperties(penColorString, penWidthString, penOpacity);

                    // Save into preference
                    activity.setPenColorPositionToPref(penColorPosition);
                    // The positions restore the spinners next time the dialog opens. The values
                    // below are what onResume reapplies to the canvas.
                    activity.setPenWidthPositionToPref(penWidthPosition);
                    activity.setPenColorToPref(penColorString);
                    activity.setPenWidthToPref(penWidthString);
                    activity.setPenOpacityToPref(penOpacity);
                }
            });
            // Cancel leaves both the canvas and the preferences unchanged.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing.
                }
            });
            return builder.create();
        }
    }
    //----------------------
}
//----------------------------------------------------------------------------------------------
