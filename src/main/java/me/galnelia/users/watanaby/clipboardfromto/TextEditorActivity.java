/*
 * Edits a single text passed in the "bundle" extra. On OK or Cancel it returns that bundle, with
 * "text" replaced by the edited text, and finishes with RESULT_OK or RESULT_CANCELED.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class TextEditorActivity extends AppCompatActivity implements View.OnClickListener {
    Bundle bundle;
    EditText editText;
    Button buttonOk;
    Button buttonCancel;
    String value = null;
    ZoomFrameLayout zoomFrameLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        Intent data = getIntent();
        // Without a "bundle" extra, value stays null and the field starts empty.
        if(data.hasExtra("bundle")) {
            bundle = data.getBundleExtra("bundle");
            value = bundle.getString("text");
        }
        editText = findViewById(R.id.textedit_view);
        editText.setText(value);
        // Puts the cursor after the last character.
        editText.setSelection(editText.getText().length());

        zoomFrameLayout = findViewById(R.id.editor_zoom_frame_layout);
        zoomFrameLayout.setZoomingTextView(editText);

        buttonOk = findViewById(R.id.textedit_ok);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.textedit_cancel);
        buttonCancel.setOnClickListener(this);

        // Asks for the soft keyboard to be shown when the editor opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent();
        // When no bundle came in, defaults are built: an empty title and id -1.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putString("text", "");
            bundle.putString("title", "");
            bundle.putInt("id", -1);
        }
        // The edited text is returned on Cancel too, so callers must check the result code before
        // using it.
        bundle.putString("text", editText.getText().toString());
        intent.putExtras(bundle);

        if (view == buttonOk) {
            setResult(AppCompatActivity.RESULT_OK,intent);
        }
        if (view == buttonCancel) {
            setResult(AppCompatActivity.RESULT_CANCELED,intent);
        }
        finish();
    }
}
