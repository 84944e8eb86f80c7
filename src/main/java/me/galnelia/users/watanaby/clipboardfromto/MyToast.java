/*
 * Shows toasts through one shared instance. When it already exists, its text and duration are
 * updated, so repeated calls replace the toast instead of queueing more.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.view.WindowManager;

import me.drakeet.support.toast.ToastCompat;

public class MyToast {
  private static ToastCompat toast; // Must reuse once made instance.

  public static void show(final Activity act, final CharSequence text, final int length) {
    if (act != null && text != null) {
      // A BadTokenException from showing is caught and ignored, so the toast is simply skipped.
      try {
        if (toast == null) {
          // The application context keeps the shared toast independent of the activity that first
          // called.
          toast = ToastCompat.makeText(act.getApplicationContext(), text, length);
        } else {
          toast.setText(text); // with setText(), we can reduce showing the duplicate toasts.
          toast.setDuration(length);
        }
        toast.show();
      } catch (WindowManager.BadTokenException e) {
      }
    }
  }
  public static void show(final Activity act, final int textRes, final int length) {
    final CharSequence text = act.getResources().getText(textRes);
    show(act, text, length);
  }
}
