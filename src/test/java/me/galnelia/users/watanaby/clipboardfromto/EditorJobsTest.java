/*
 * Drives MainActivity through menu taps and buttons, then checks the editor text, the system
 * clipboard, the stored preferences and toasts. A copy made in another app is simulated by setting
 * the primary clip and toggling window focus, which is when auto sync reads it. Steps inside each
 * test run in sequence, so every assertion depends on the text, mode and sync state left by the
 * step before.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J2, J3, J4, J7, J9 and J10: what the editor's menu items and toggle do to its text. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest extends AppTestBase {
    ClipboardManager clipboard() {
        return (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    String clip() {
        // Reads only the first item's text, and throws if the clipboard has no clip.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void autoSyncTakesAndGivesBackTheClipboardAndManualSyncUsesTheMenu() {
        start();
        clipboard().setPrimaryClip(ClipData.newPlainText("other app", "copied elsewhere"));
        // Losing and then regaining focus makes auto sync pull the clipboard. The pulled text must
        // also appear in the history table.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("copied elsewhere", text());
        assertTrue(new MemoDbModel(main).countRowsInTable("history", "copied elsewhere", "") > 0);

        type("abc");
        // URL-encoding "abc" leaves it unchanged, so this check shows that the editor's text
        // reached the clipboard after a menu action.
        menu(R.id.menu_to_url_encode);
        assertEquals("abc", clip());

        Menu menu = main.toolbar.getMenu();
        // The manual clipboard items stay hidden while auto sync is on, and they appear once it is
        // toggled off.
        assertFalse(menu.findItem(R.id.menu_from_clipboard).isVisible());
        menu(R.id.menu_toggle_auto_sync);
        ShadowLooper.idleMainLooper();
        menu = main.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.menu_from_clipboard).isVisible());
        assertTrue(menu.findItem(R.id.menu_to_clipboard).isVisible());

        clipboard().setPrimaryClip(ClipData.newPlainText("other app", "second copy"));
        type("kept");
        // With sync off, inserting the date leaves the clipboard exactly as the other app set it.
        menu(R.id.menu_from_date);
        assertEquals("second copy", clip());
        menu(R.id.menu_from_clipboard);
        assertEquals("second copy", text());
        type("by hand");
        menu(R.id.menu_to_clipboard);
        assertEquals("by hand", clip());
        clipboard().setPrimaryClip(ClipData.newPlainText("other app", "copied over"));
        // Tapping to-clipboard again replaces the other app's newer copy with the editor's text.
        menu(R.id.menu_to_clipboard);
        assertEquals("by hand", clip());
    }

    @Test
    public void inputModeOverwritesInsertsOrAddsAtHeadOrTail() throws Exception {
        start();
        type("12");
        // The default mode overwrites: the hex of "12" is "3132", and it replaces the whole text.
        menu(R.id.menu_to_hex_encode);
        assertEquals("3132", text());

        // The toggle switches to insert mode, so the update goes in at the cursor. With the cursor
        // at 1 in "<>", the result is "<mid>".
        main.insModeToggleButton.performClick();
        assertFalse(main.conf.isOverlayMode());
        type("<>");
        main.textEditView.setSelection(1);
        main.updateTextEditView("mid");
        assertEquals("<mid>", text());
        menu(R.id.menu_toggle_ins_over);
        assertTrue(main.conf.isOverlayMode());
        assertFalse(main.insModeToggleButton.isChecked());

        // Shortcut button 1 is set to base64-encode with input_mode 4, which appends the result:
        // "ab" encodes to "YWI=", giving "abYWI=". input_mode 3 puts the result in front instead.
        Conf.setJsonObjForButtonToPref(main, 1, new JSONObject()
                .put("action", main.getString(R.string.to_base64_encode)).put("input_mode", 4));
        type("ab");
        main.shortcutButtons.button[1].performClick();
        assertEquals("abYWI=", text());
        Conf.setJsonObjForButtonToPref(main, 1, new JSONObject()
                .put("action", main.getString(R.string.to_base64_encode)).put("input_mode", 3));
        type("ab");
        main.shortcutButtons.button[1].performClick();
        assertEquals("YWI=ab", text());
    }

    @Test
    public void newEmptiesTheEditor() {
        start();
        type("something");
        menu(R.id.menu_new);
        assertEquals("", text());
        type("again");
        menu(R.id.menu_from_new);
        assertEquals("", text());
    }

    @Test
    public void dateAndTimeFollowTheSettingsAndAnInvalidFormatIsReset() {
        start();
        menu(R.id.menu_from_date);
        // With no date setting stored, the date matches the yyyy/MM/dd pattern.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()), text());
        prefs().edit().putString("time_format", "HH").commit();
        menu(R.id.menu_from_time);
        assertEquals(new SimpleDateFormat("HH", Locale.getDefault()).format(new Date()), text());

        // The trailing quote opens a literal that never closes, so SimpleDateFormat rejects the
        // pattern. The app then shows a toast naming the setting and removes the preference. The
        // inserted text is still 19 characters: a 10-character date, one separator and an
        // 8-character time.
        prefs().edit().putString("datetime_format", "yyyy'").commit();
        menu(R.id.menu_from_datetime);
        assertTrue(toast().startsWith(main.getString(R.string.illegal_date_format_setting)));
        assertTrue(toast().contains(main.getString(R.string.datetime_format)));
        assertFalse(prefs().contains("datetime_format"));
        assertEquals(10 + 1 + 8, text().length());
    }

    @Test
    public void encodingsGoBothWaysAndRefuseWhatTheyCannotRead() {
        start();
        type("hello world");
        menu(R.id.menu_to_url_encode);
        // URL encoding turns the space into "+". A second decode of the plain text is refused with
        // a toast, and the text stays as it was.
        assertEquals("hello+world", text());
        menu(R.id.menu_to_url_decode);
        assertEquals("hello world", text());
        menu(R.id.menu_to_url_decode);
        assertTrue(toast().startsWith("Decode Error"));
        assertEquals("hello world", text());

        type("日本");
        menu(R.id.menu_to_base64_encode);
        // "日本" is 6 bytes in UTF-8, which base64 turns into 8 characters with no padding.
        assertEquals("5pel5pys", text());
        menu(R.id.menu_to_base64_decode);
        assertEquals("日本", text());
        menu(R.id.menu_to_hex_encode);
        menu(R.id.menu_to_hex_decode);
        assertEquals("日本", text());
        type("not base64!");
        menu(R.id.menu_to_base64_decode);
        assertTrue(toast().contains("Not Base64"));
        menu(R.id.menu_to_hex_decode);
        assertTrue(toast().startsWith("Decode Error"));

        type("Media:photo.jpg");
        menu(R.id.menu_to_hex_encode);
        // Text beginning with "Media:" names a stored file. The encoders refuse it with a toast
        // and leave the text unchanged.
        assertEquals(main.getString(R.string.this_is_not_supported_for_media), toast());
        assertEquals("Media:photo.jpg", text());
    }

    @Test
    public void aesEncryptsWithTheKeyAndAWrongKeyIsReported() {
        start();
        menu(R.id.menu_toggle_auto_sync);
        // With is_aes_key_held set, the key entered for encryption is kept and Conf.getAesKey
        // returns it afterwards.
        prefs().edit().putBoolean("is_aes_key_held", true).commit();
        type("secret text");
        menu(R.id.menu_to_aes_encrypt);
        enterCryptKey("k3y");
        controller.windowFocusChanged(false).windowFocusChanged(true);
        String cipher = text();
        // The ciphertext must begin with "VN01".
        assertTrue(cipher.startsWith("VN01"));
        assertEquals("k3y", Conf.getAesKey(main));

        menu(R.id.menu_to_aes_decrypt);
        // A wrong key gives a decode-error toast and leaves the ciphertext in place. The right key
        // then restores the original text.
        enterCryptKey("wrong");
        assertTrue(toast().startsWith("Decode Error"));
        assertEquals(cipher, text());
        menu(R.id.menu_to_aes_decrypt);
        enterCryptKey("k3y");
        assertEquals("secret text", text());
    }
}
