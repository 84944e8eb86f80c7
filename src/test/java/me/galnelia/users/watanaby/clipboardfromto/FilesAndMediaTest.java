/*
 * Checks reading and writing documents, photo and video capture, image editing and the
 * hand-writing screen, always by answering the intents MainActivity starts. TestDocuments and
 * TestMediaStore are installed before start. Their put, uri and file methods link names to the
 * Uris handed back and to the files behind them. Editor text of the form "Media:" plus a name
 * refers to a file in Media.getUserMediaDir, and the media view is shown only when that file
 * exists.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J15 (files), J16 (media) and J17 (hand writing). */
@RunWith(RobolectricTestRunner.class)
public class FilesAndMediaTest extends AppTestBase {
    /**
     * Builds a 40×30 single-color PNG in memory. PNG is lossless, so the quality argument of 100
     * changes nothing.
     */
    static byte[] png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aTextDocumentIsReadWithItsCharsetAndOtherFilesBecomeMedia() throws Exception {
        TestDocuments.install();
        start();
        // With Shift_JIS chosen for reading, bytes written in Shift_JIS must decode back to the
        // same Japanese text.
        prefs().edit().putString("charset_at_reading", "Shift_JIS").commit();
        menu(R.id.menu_from_file);
        Uri sjis = TestDocuments.put("memo.txt", "日本語のメモ".getBytes(Charset.forName("Shift_JIS")));
        answer(nextStarted(), Activity.RESULT_OK, new Intent().setData(sjis));
        assertEquals("日本語のメモ", text());

        // With auto detection chosen, UTF-8 text with umlauts must still read correctly.
        prefs().edit().putString("charset_at_reading", main.getString(R.string.auto_detection)).commit();
        menu(R.id.menu_from_file);
        Uri utf8 = TestDocuments.put("utf8.txt", "Grüße aus Köln, schön".getBytes(StandardCharsets.UTF_8));
        answer(nextStarted(), Activity.RESULT_OK, new Intent().setData(utf8));
        assertEquals("Grüße aus Köln, schön", text());

        menu(R.id.menu_from_file);
        // A picture is not read as text. The editor gets "Media:picture.png" and the media view is
        // shown.
        answer(nextStarted(), Activity.RESULT_OK, new Intent().setData(TestDocuments.put("picture.png", png())));
        assertEquals("Media:picture.png", text());
        assertEquals(View.VISIBLE, main.mediaView.getVisibility());
        menu(R.id.menu_from_file);
        // A Uri whose document was never put cannot be read, so the editor keeps the previous
        // media text.
        answer(nextStarted(), Activity.RESULT_OK, new Intent().setData(TestDocuments.uri("gone.png")));
        assertEquals("Media:picture.png", text());
    }

    @Test
    public void textIsWrittenToANewDocumentAndEmptyTextDeletesIt() throws Exception {
        TestDocuments.install();
        start();
        type("written out");
        menu(R.id.menu_to_file);
        Intent create = nextStarted();
        // The create request is wrapped in a chooser, and the inner intent proposes "new.txt" as
        // the title.
        assertEquals("new.txt", ((Intent) create.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TITLE));
        Uri out = TestDocuments.put("new.txt", new byte[0]);
        answer(create, Activity.RESULT_OK, new Intent().setData(out));
        assertEquals("written out", new String(Files.readAllBytes(TestDocuments.file(out).toPath()), StandardCharsets.UTF_8));

        // Writing empty text deletes the chosen document and says so in a toast.
        type("");
        menu(R.id.menu_to_file);
        Uri empty = TestDocuments.put("empty.txt", new byte[0]);
        answer(nextStarted(), Activity.RESULT_OK, new Intent().setData(empty));
        assertEquals(main.getString(R.string.empty_file_is_deleted), toast());
        assertFalse(TestDocuments.file(empty).exists());
    }

    @Test
    public void mediaTextShowsTheImageAndTheCameraPutsItsPictureInTheEditor() throws Exception {
        start();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity for IMAGE_CAPTURE so the app finds a handler, and grants the
        // camera permission to the app.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.menu_from_camera);
        // The app still asks for the permission first. The test then answers that request directly
        // with code 2015 and result 0, which is PERMISSION_GRANTED.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        main.onRequestPermissionsResult(2015, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera by writing a PNG into the app's capturedFile before
        // returning RESULT_OK with no data. The app then takes its picture from that file.
        try (FileOutputStream stream = new FileOutputStream(main.media.capturedFile)) {
            stream.write(png());
        }
        answer(capture, Activity.RESULT_OK, null);
        assertEquals("Media:" + main.media.capturedFile.getName(), text());
        assertNotNull(output);
        assertEquals(View.VISIBLE, main.mediaView.getVisibility());

        File dir = Media.getUserMediaDir(main);
        Files.write(new File(dir, "seen.png").toPath(), png());
        // "een.png" names no file in the media folder, so the view hides. "seen.png" was written
        // above, so after the pause, resume and focus round trip the view is visible again.
        main.updateTextEditView("Media:een.png");
        assertEquals(View.GONE, main.mediaView.getVisibility());
        type("Media:seen.png");
        menu(R.id.menu_to_url_encode);
        controller.pause().resume().windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(View.VISIBLE, main.mediaView.getVisibility());
        // Tapping the image starts ACTION_VIEW with image/png. Sharing wraps a send intent in a
        // chooser whose EXTRA_STREAM is the same Uri as the view intent.
        main.mediaView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        menu(R.id.menu_to_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", share.getType());
    }

    @Test
    public void anEditedImageAndAVideoComeBackAsMediaText() throws Exception {
        TestMediaStore.install();
        start();
        Files.write(new File(Media.getUserMediaDir(main), "before.png").toPath(), png());
        type("Media:before.png");
        // Editing copies the media file into the media store, with the same byte length, and
        // starts ACTION_EDIT inside a chooser.
        menu(R.id.menu_to_image_edit);
        Intent edit = nextStarted();
        Intent editor = edit.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        Uri handed = editor.getData();
        assertEquals(png().length, TestMediaStore.file(handed).length());
        answer(edit, Activity.RESULT_OK, null);
        // On RESULT_OK with no data, the copy returns as a new file whose name is 8 digits, an
        // underscore, 6 digits and ".jpg". It has the same length, and the handed copy is deleted.
        // substring(6) strips "Media:".
        assertTrue(text(), text().matches("Media:\\d{8}_\\d{6}\\.jpg"));
        assertEquals(png().length, new File(Media.getUserMediaDir(main), text().substring(6)).length());
        assertFalse(TestMediaStore.file(handed).exists());
        String edited = text();
        menu(R.id.menu_to_image_edit);
        Intent cancelled = nextStarted();
        Uri copy = ((Intent) cancelled.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // Cancelling deletes the handed copy as well and leaves the editor text unchanged.
        answer(cancelled, Activity.RESULT_CANCELED, null);
        assertFalse(TestMediaStore.file(copy).exists());
        assertEquals(edited, text());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Video");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        menu(R.id.menu_from_video_camera);
        // Discards the permission request; code 2016 answers the one made for video.
        nextStarted();
        main.onRequestPermissionsResult(2016, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Four bytes written into the capture file are enough for the app to accept it. The
        // resulting name ends in ".mp4".
        Files.write(main.media.capturedFile.toPath(), new byte[] {0, 0, 0, 24});
        answer(capture, Activity.RESULT_OK, null);
        assertEquals("Media:" + main.media.capturedFile.getName(), text());
        assertTrue(text().endsWith(".mp4"));
    }

    /**
     * Sends one finger down at (10,10), moves it to (60,80) and lifts it, drawing a single
     * segment.
     */
    static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 80, 0));
    }

    @Test
    public void aHandWrittenPictureIsSavedAndEntersTheEditor() {
        start();
        menu(R.id.menu_from_hand_write);
        Intent started = nextStarted();
        ActivityController<HandWriteActivity> handController = open(HandWriteActivity.class, started);
        HandWriteActivity hand = handController.get();
        View canvas = ((RelativeLayout) hand.findViewById(R.id.hand_write_layout)).getChildAt(0);
        canvas.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));

        hand.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_properties));
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                hand.getSupportFragmentManager().findFragmentByTag("pen_properties")).getDialog();
        android.widget.Spinner spinner = dialog.findViewById(R.id.pen_color_spinner);
        // Asks for the row at position 1 while passing in the row made for position 0, which
        // checks that a reused row is relabeled with item 1's text.
        View recycled = spinner.getAdapter().getDropDownView(1, spinner.getAdapter().getDropDownView(0, null, spinner), spinner);
        assertEquals(spinner.getAdapter().getItem(1), ((android.widget.TextView) recycled.findViewById(R.id.text_view)).getText().toString());
        spinner.setSelection(1);
        ((android.widget.SeekBar) dialog.findViewById(R.id.pen_opacity_seek_bar)).setProgress(128);
        // OK stores the chosen color as "RED" and the opacity as 128 in the default preferences.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("RED", prefs().getString("pen_color", ""));
        assertEquals(128, prefs().getInt("pen_opacity", 0));

        // Draws a stroke, undoes it and clears, then draws one last stroke, so the saved picture
        // comes from the final stroke.
        stroke(canvas);
        hand.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_undo));
        hand.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_clear));
        stroke(canvas);
        // Back finishes the activity with its result. answerWith hands that result to
        // MainActivity, whose text then names a jpg made of 8 digits, an underscore and 6 digits.
        hand.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hand.isFinishing());
        answerWith(started, hand);
        assertTrue(text(), text().matches("Media:\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(Media.getUserMediaDir(main), text().substring(6)).length() > 0);
    }
}
