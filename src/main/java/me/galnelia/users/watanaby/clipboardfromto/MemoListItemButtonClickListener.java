/*
 * Callback through which a memo row reports clicks on its buttons.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.view.View;

public interface MemoListItemButtonClickListener {
  void onMemoListItemButtonClick(int position, View view);
}
