/*
 * Binds memo items to list rows and reuses recycled views: each row gets a thumbnail, a header
 * rendered as HTML followed by the plain memo text, and, in delete mode, a checkbox whose state is
 * written back into the shared items list. Clicks on the thumbnail go to the activity through the
 * button listener, while the menu icon opens the row's context menu. The activity later scans this
 * same items list for checked rows, so check changes must land in it.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MemoListAdapter extends ArrayAdapter<MemoListItem> {
  List<MemoListItem> items;
  private LayoutInflater inflater;
  private Context context;
  private int resource;
  private static final String logTag = "QESS-FileListAdapter";
  private MemoListItemButtonClickListener itemButtonClickListener;
  /**
   * Fixed for each adapter; the activity builds a new adapter whenever the mode may change.
   */
  private boolean deleteMode;

  public MemoListAdapter(final Context context, final int resource,
                         final List<MemoListItem> items,
                         final MemoListItemButtonClickListener buttonListener,
                         final boolean deleteMode
  ) {
    super(context, resource, items);
    itemButtonClickListener = buttonListener;
    this.resource = resource;
    this.items = items;
    this.context = context;
    this.deleteMode = deleteMode;
    inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Listeners are attached again on each bind because a recycled view may have shown another
   * position.
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    View view;
    if (convertView != null) {
      view = convertView;
    } else {
      view = inflater.inflate(resource, null);
    }
    MemoListItem item = items.get(position);

    ImageView imageView = view.findViewById(R.id.row_image_view);
    imageView.setImageBitmap(item.getThumbnail());
    imageView.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        itemButtonClickListener.onMemoListItemButtonClick(position, v);
      }
    });

    ImageView menuView = view.findViewById(R.id.row_menu_view);
    menuView.setOnClickListener(v -> view.showContextMenu());

    TextView textView = view.findViewById(R.id.row_text_view);
    // Only the header is parsed as HTML; the memo text is appended as it is, so markup in it shows
    // literally.
    textView.setText(Html.fromHtml(item.getHeaderText(), 0));
    textView.append(item.getText());

    CheckBox checkBox = view.findViewById(R.id.row_check_box);
    if (deleteMode) {
      checkBox.setVisibility(View.VISIBLE);
      // The listener is set before setChecked, so restoring the state fires this position's
      // listener with its own value; in the other order, a recycled view's old listener would
      // write into another item.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked
        ) {
          final MemoListItem item = items.get(position);
          item.setChecked(isChecked);
          items.set(position, item);
        }
      });
      checkBox.setChecked(items.get(position).getChecked());
    } else {
      checkBox.setVisibility(View.GONE);
    }
    return view;
  }
}
