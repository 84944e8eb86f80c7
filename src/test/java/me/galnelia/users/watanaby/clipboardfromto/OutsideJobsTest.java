/*
 * Drives MainActivity through the menu entries that send the editor text to other apps or pages,
 * or bring text back from them. Each test starts the screen, sets the editor text, picks a menu
 * item, then either inspects the intent that would leave the app or feeds a made-up result back
 * through the base class helpers. Failure paths are reached by turning on Robolectric's activity
 * checking. With it on, starting an activity that nothing resolves throws, so the app's error
 * toasts can be asserted.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Jobs J12, J13, J14, J18, J19 and J22: what goes to and comes from other apps and pages. */
@RunWith(RobolectricTestRunner.class)
public class OutsideJobsTest extends AppTestBase {
    @Test
    public void qrCodeIsShownAndAScannedTextEntersTheEditor() {
        start();
        type("https://example.org/qr");
        menu(R.id.menu_to_qr_code);
        ImageView qr = dialog("show_qr_code").findViewById(R.id.qr_code);
        // Only the presence of a drawable is checked; the content of the QR image is not read
        // back.
        assertNotNull(qr.getDrawable());

        menu(R.id.menu_from_qr_code);
        Intent scan = nextStarted();
        // The scan must start the app's own capture screen, and the next assertion keeps that
        // screen a subclass of the library's CaptureActivity.
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        assertTrue(CaptureActivity.class.isAssignableFrom(CaptureActivityAnyOrientation.class));
        // A RESULT_OK answer with a "SCAN_RESULT" extra stands in for a finished scan, and the
        // equality check shows that the scanned string replaces the earlier URL rather than being
        // added to it.
        answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "scanned words"));
        assertEquals("scanned words", text());
    }

    @Test
    public void shareOutOffersTheTextToAChooser() {
        start();
        type("share me");
        menu(R.id.menu_to_share);
        // Sharing starts a chooser wrapper, so the real share intent has to be read out of its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("share me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        // With no shortcut set up for a specific target, the specific share only shows a toast.
        menu(R.id.menu_to_share_specific);
        assertEquals(main.getString(R.string.no_shortcut_is_set), toast());
    }

    @Test
    public void sharedTextAndFilesEnterTheEditor() throws Exception {
        TestDocuments.install();
        // The ACTION_SEND intent is the launch intent itself, so shared text has to be taken up
        // during the very first start.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        assertEquals("from another app", text());

        Uri picture = TestDocuments.put("shared.png", new byte[] {1, 2, 3});
        // A later share reaches the running activity through newIntent, and the test cycles window
        // focus before it reads the editor.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // A shared stream does not put its bytes in the editor; the editor gets a "Media:"
        // reference to the file name, and a file of that name must exist where
        // Media.getUriAndFileFromFileName looks.
        assertEquals("Media:shared.png", text());
        assertTrue(Media.getUriAndFileFromFileName(main, "shared.png").file.exists());

        // This item does not fetch anything; it only opens a dialog that explains how to share
        // into the app.
        menu(R.id.menu_from_share);
        assertEquals(main.getString(R.string.to_receive_from_share),
                shadowOf(dialog("create_share_in_desc_dialog")).getMessage().toString());
    }

    @Test
    public void textGoesToSearchMailDialerAndSpeech() {
        start();
        type("clip from to");
        menu(R.id.menu_to_web_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("clip from to", search.getStringExtra("query"));
        menu(R.id.menu_to_mailer_body);
        assertEquals("clip from to", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Each type call sets the text for the next action, as the exact mailto and tel values
        // show.
        type("someone@example.org");
        menu(R.id.menu_to_mailer_destination);
        assertEquals(Uri.parse("mailto:someone@example.org"), shadowOf(main).getNextStartedActivity().getData());
        type(" 03-1234 #5");
        menu(R.id.menu_to_phone_dialer);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Trace: " 03-1234 #5" becomes "tel:03-1234%20%235". The leading space is dropped, and the
        // inner space and '#' are percent-encoded as %20 and %23.
        assertEquals("tel:03-1234%20%235", dial.getData().toString());

        type("say this");
        menu(R.id.menu_to_speech);
        ShadowTextToSpeech tts = shadowOf(main.tts);
        // The test fires onInit with SUCCESS itself, and the spoken text is checked only after
        // that callback.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("say this", tts.getLastSpokenText());

        // Text that starts with "Media:" is taken as an attachment reference, which the mail body
        // action refuses with a toast that points to sharing.
        type("Media:clip.png");
        menu(R.id.menu_to_mailer_body);
        assertEquals(main.getString(R.string.use_share_to_attach_media), toast());

        // From here on an unresolvable start throws, and this drives the mailer's failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        type("someone@example.org");
        menu(R.id.menu_to_mailer_destination);
        assertTrue(toast().startsWith("Fail to send mail"));
    }

    @Test
    public void voiceInputTakesTheFirstResultOrSaysThereIsNoRecognizer() {
        start();
        type("");
        menu(R.id.menu_from_voice);
        Intent voice = nextStarted();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Of the recognizer's candidate list, only the first entry reaches the editor.
        answer(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("first guess", "second guess"))));
        assertEquals("first guess", text());

        // The same switch leaves the recognizer intent unresolved, so the voice action shows
        // voice_not_support instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.menu_from_voice);
        assertEquals(main.getString(R.string.voice_not_support), toast());
    }

    @Test
    public void helpShowsItsPageAboutShowsTheVersionAndLocationItsNotice() {
        start();
        menu(R.id.menu_help);
        Intent page = shadowOf(main).getNextStartedActivity();
        // The help page is opened from the captured intent, and the test checks that
        // WebViewActivity loads the bundled help.html asset.
        WebViewActivity web = open(WebViewActivity.class, page).get();
        assertEquals("file:///android_asset/help.html", ((ShadowWebView) shadowOf(web.webView)).getLastLoadedUrl());

        menu(R.id.menu_show_about);
        assertTrue(shadowOf(dialog("version_dialog")).getMessage().toString().contains("1.16.0"));
        // Location search now only explains in a dialog that it is gone.
        menu(R.id.menu_from_location);
        assertEquals(main.getString(R.string.location_search_is_removed),
                shadowOf(dialog("location_search_dialog")).getMessage().toString());
    }
}
