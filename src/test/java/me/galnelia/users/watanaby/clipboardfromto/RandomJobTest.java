/*
 * Opens RandomGeneratorActivity from the main menu, fills its form and hands its result back to
 * MainActivity, then checks the generated text in the editor. A second run leaves the length empty
 * and checks that the screen cancels instead of returning text.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job J8: random text from RandomGeneratorActivity. */
@RunWith(RobolectricTestRunner.class)
public class RandomJobTest extends AppTestBase {
    /**
     * The generator screen of the current run; it must be assigned before field is called.
     */
    RandomGeneratorActivity random;

    void field(int id, String value) {
        ((EditText) random.findViewById(id)).setText(value);
    }

    @Test
    public void generatedTextEntersTheEditorAndAnEmptyLengthCancels() {
        start();
        type("");
        menu(R.id.menu_from_random);
        Intent started = nextStarted();
        ActivityController<RandomGeneratorActivity> randomController = open(RandomGeneratorActivity.class, started);
        random = randomController.get();
        ((RadioButton) random.findViewById(R.id.radio_alpha)).setChecked(true);
        field(R.id.rnd_length, "4");
        field(R.id.rnd_repeat_count, "3");
        field(R.id.rnd_separator, ",");
        random.findViewById(R.id.rnd_ok).performClick();
        // The generator is paused before answerWith passes its result code and intent back to
        // MainActivity.
        randomController.pause();
        answerWith(started, random);
        // Length 4, repeat 3 and separator "," give three four-letter groups, each followed by a
        // comma, including the last, e.g. "abCd,EfGh,ijKL,".
        assertTrue(text(), text().matches("([A-Za-z]{4},){3}"));

        menu(R.id.menu_from_random);
        started = nextStarted();
        random = open(RandomGeneratorActivity.class, started).get();
        field(R.id.rnd_length, "");
        random.findViewById(R.id.rnd_ok).performClick();
        // An empty length gives an "Error: " toast and leaves the result at RESULT_CANCELED, so
        // nothing is returned.
        assertTrue(toast().startsWith("Error: "));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(random).getResultCode());
    }
}
