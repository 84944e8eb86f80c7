/*
 * Spinner that notifies its listener even when the already selected position is set again. An
 * internal listener, installed on the superclass once, records the last parent, view and id and
 * forwards each event to the listener stored by setOnItemSelectedListener. setSelection with the
 * current position replays those recorded values instead of calling the superclass.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/** This solved a bug on Spinner that the listener is not called by selecting the current item. */
public class MySpinner extends AppCompatSpinner {
    // Keep last values to resume listener.
    private AdapterView<?> lastParent;
    private View lastView;
    private long lastId;

    private AdapterView.OnItemSelectedListener listener;

    public MySpinner(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      initInternalListener();
    }

    public MySpinner(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      initInternalListener();
    }

    // Set internal listener on creation.
    private void initInternalListener() {
      super.setOnItemSelectedListener(new OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> parent, final View view,
                                   final int position, final long id
        ) {
          MySpinner.this.lastParent = parent;
          MySpinner.this.lastView = view;
          MySpinner.this.lastId = id;
          if (listener != null) {
            listener.onItemSelected(parent, view, position, id);
          }
        }
        public void onNothingSelected(final AdapterView<?> parent) {
          if (listener != null) listener.onNothingSelected(parent);
        }
      });
    }

    // Resume listener
    public void setSelection(final int position) {
      // Before any selection event has arrived, the replay passes a null parent and view with id
      // 0; with no listener set, the call falls through to super.
      if (position == getSelectedItemPosition()) {
        if (listener != null) {
          listener.onItemSelected(lastParent, lastView, position, lastId);
          return;
        }
      }
      super.setSelection(position);
    }

    // Set my listener.
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
      // Stored rather than passed to super, so the internal recording listener stays in place.
      this.listener = listener;
    }
  }
