/*
 * Checks the helpers that the app's actions rely on, mostly by calling them directly. These are
 * Tools' CSV writing, parsing and separator guessing, the two AES text formats, MemoDbModel's
 * history table, Conf's fallbacks and action lookups, and the RandomGeneratorActivity generators.
 * The AES test also starts MainActivity to decrypt the older format through the menu, and the
 * settings test reads Conf from the running activity. The random helper opens a fresh generator
 * for every call.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: CSV, AES formats, the database, settings and the random generators. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
    @Test
    public void csvQuotesWhatNeedsItAndReadsItBack() {
        ArrayList<ArrayList<String>> table = new ArrayList<>();
        // The first row holds one field with quotes, one with the separator and one with a
        // newline, and each of these must be quoted.
        table.add(new ArrayList<>(Arrays.asList("1", "say \"hi\"", "a,b", "two\nlines")));
        table.add(new ArrayList<>(Arrays.asList("2", "plain", "", "x")));
        String csv = Tools.arrayToCsv(table, ',');
        // Trace: inner quotes are doubled ("hi" becomes ""hi""), fields holding the separator or a
        // newline are wrapped in quotes, plain and empty fields stay bare, and every row,
        // including the last, ends in CRLF.
        assertEquals("1,\"say \"\"hi\"\"\",\"a,b\",\"two\nlines\"\r\n2,plain,,x\r\n", csv);
        // Parsing the written text gives back the same table, so the writer and the reader agree
        // on the quoting.
        assertEquals(table, Tools.csvToArray(csv, ',', false));
        // With tab as the separator, two adjacent tabs give an empty middle field, and a bare LF
        // also ends a row.
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "", "d")),
                Tools.csvToArray("a\tb\nc\t\td", '\t', false));
        // With the last flag true, a run of two spaces counts as a single separator, so no empty
        // field appears.
        assertEquals(Arrays.asList(Arrays.asList("a", "b")), Tools.csvToArray("a  b", ' ', true));

        // The separator is guessed from a four-column header, and spaces around names don't
        // prevent comma detection. A two-column header is not recognised and gives '?'.
        assertEquals(',', Tools.getSeparatorFromHeader("id, text ,title,date"));
        assertEquals('\t', Tools.getSeparatorFromHeader("id\ttext\ttitle\tdate"));
        assertEquals(' ', Tools.getSeparatorFromHeader("id text title date"));
        assertEquals('?', Tools.getSeparatorFromHeader("name,text"));
        // ".tsv" means tab even when text follows it, ".TXT" means space whatever its case, and a
        // null name falls back to comma.
        assertEquals('\t', Tools.getSeparatorFromFileName("export.tsv (2)"));
        assertEquals(' ', Tools.getSeparatorFromFileName("export.TXT"));
        assertEquals(',', Tools.getSeparatorFromFileName(null));
    }

    @Test
    public void aesVn01CarriesItsIvAndTheOlderFormatStillDecrypts() throws Exception {
        Tools tools = new Tools();
        String a = tools.aesEncrypt1("same", "key");
        String b = tools.aesEncrypt1("same", "key");
        // Two encryptions of the same text with the same key differ, and both take the form
        // "VN01", then 16 letters or digits, then the rest; decrypting still needs only the key.
        assertTrue(a.matches("VN01[A-Za-z0-9]{16}.+") && !a.equals(b));
        assertEquals("same", tools.aesDecrypt1(b, "key"));

        String old = Tools.aesEncrypt0("older text", "key");
        // aesDecrypt1 rejects the older format, yet the editor's decrypt action below must still
        // turn it back into the plain text.
        assertThrows(Exception.class, () -> tools.aesDecrypt1(old, "key"));
        start();
        type(old);
        menu(R.id.menu_to_aes_decrypt);
        enterCryptKey("key");
        assertEquals("older text", text());
    }

    @Test
    public void databaseUpdatesInsteadOfDuplicatingAndExpiresByHours() throws Exception {
        MemoDbModel model = new MemoDbModel(org.robolectric.RuntimeEnvironment.getApplication());
        model.initializeHistoryTable();
        // Writing the same text and title again adds no row; only a different title makes a second
        // row, so three calls leave two rows.
        model.insertOrUpdateToTable("history", "same", "");
        model.insertOrUpdateToTable("history", "same", "");
        model.insertOrUpdateToTable("history", "same", "titled");
        assertEquals(2, model.countTotalRowsInTable("history"));

        // The imported row carries its own id and a date long past, so it is old enough to expire.
        model.storeCsvToDb("history", "9,old,,2000-01-01 00:00:00\r\n", ',', false);
        assertEquals(3, model.countTotalRowsInTable("history"));
        // Trace: 0 hours removes nothing, 1.5 hours removes only the old imported row (3 to 2),
        // and -1 removes every row, including those just written.
        model.deleteExpiredRowFromTable("history", 0);
        assertEquals(3, model.countTotalRowsInTable("history"));
        model.deleteExpiredRowFromTable("history", 1.5);
        assertEquals(2, model.countTotalRowsInTable("history"));
        model.deleteExpiredRowFromTable("history", -1);
        assertEquals(0, model.countTotalRowsInTable("history"));
    }

    @Test
    public void settingsFallBackToDefaultsAndActionsMapBothWays() {
        start();
        // Unparseable values are stored on purpose, so that the button count falls back to 2 and
        // the expiration to -1.
        prefs().edit().putString("total_shortcut_button_count", "many")
                .putString("history_expiration_time_in_hours", "soon").commit();
        assertEquals(2, main.conf.getTotalCountOfShortcutButtons());
        assertEquals(-1, main.conf.getExpirationHours(), 0);
        assertEquals("1: Follow the system", main.conf.getDarkModeSetting());
        assertTrue(main.conf.isFirstLoading() == false);

        assertEquals(Conf.Action.To_script, Conf.Action.getEnumFromMenuId(R.id.menu_to_script));
        // A menu id with no action maps to None instead of failing.
        assertEquals(Conf.Action.None, Conf.Action.getEnumFromMenuId(R.id.menu_settings));
        assertEquals(Conf.Action.From_voice_recognition,
                Conf.Action.getEnumFromStrResId(R.string.from_voice_recognition));
        Set<String> labels = new HashSet<>();
        // Every action's label must map back to its own menu id, and the size check on the set
        // catches two actions that share one label.
        for (Conf.Action action : Conf.Action.values()) {
            labels.add(main.getString(action.getStrResId()));
            assertEquals(action.getMenuId(), main.convertMenuStrToMenuId(main.getString(action.getStrResId())));
        }
        assertEquals(Conf.Action.values().length, labels.size());
    }

    /**
     * Fields come in pairs: a view id written as a string, then the text to put in that view.
     */
    RandomGeneratorActivity random(int radio, String... fields) {
        RandomGeneratorActivity random = open(RandomGeneratorActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                        RandomGeneratorActivity.class)).get();
        ((RadioButton) random.findViewById(radio)).setChecked(true);
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) random.findViewById(Integer.parseInt(fields[i]))).setText(fields[i + 1]);
        }
        return random;
    }

    @Test
    public void randomGeneratorsStayInTheirRanges() throws Exception {
        String length = String.valueOf(R.id.rnd_length);
        String from = String.valueOf(R.id.rnd_char_from);
        String to = String.valueOf(R.id.rnd_char_to);
        // The range a..c with length 50 includes both ends, and the output is exactly five lines
        // ending in newlines.
        assertTrue(random(R.id.radio_range, length, "50", from, "a", to, "c").generateRandRange()
                .matches("([abc]{50}\n){5}"));
        assertTrue(random(R.id.radio_alpha_num, length, "12").generateRandAlphaNum().matches("([A-Za-z0-9]{12}\n){5}"));

        // A permutation of 3..7 with length 5 uses each value once, so sorting the space-separated
        // output gives 3 to 7.
        String perm = random(R.id.radio_permutation, length, "5", String.valueOf(R.id.rnd_repeat_count), "1",
                String.valueOf(R.id.rnd_perm_from), "3", String.valueOf(R.id.rnd_perm_to), "7").generateRandPermutation();
        List<String> values = new ArrayList<>(Arrays.asList(perm.trim().split(" ")));
        values.sort(null);
        assertEquals(Arrays.asList("3", "4", "5", "6", "7"), values);
        // Asking for 6 distinct values from a range of 5 values must throw.
        RandomGeneratorActivity tooLong = random(R.id.radio_permutation, length, "6",
                String.valueOf(R.id.rnd_perm_from), "3", String.valueOf(R.id.rnd_perm_to), "7");
        assertThrows(Exception.class, tooLong::generateRandPermutation);

        // Sampling length 4 from "ABBC" uses each position of the sample once, so the sorted
        // result is "ABBC" again, with the repeated B kept.
        char[] sample = random(R.id.radio_sample, length, "4", String.valueOf(R.id.rnd_sample_string), "ABBC")
                .generateRandSampleOneLine().toCharArray();
        Arrays.sort(sample);
        assertEquals("ABBC", new String(sample));

        // Every real value stays within -1 and -0.5, inclusive, even though both ends are
        // negative.
        for (String real : random(R.id.radio_real, String.valueOf(R.id.rnd_real_from), "-1",
                String.valueOf(R.id.rnd_real_to), "-0.5").generateRandReal().trim().split("\n")) {
            double value = Double.parseDouble(real);
            assertTrue(value >= -1 && value <= -0.5);
        }
        // From 6 to 5 leaves no integers, so the click ends with RESULT_CANCELED.
        RandomGeneratorActivity emptyRange = random(R.id.radio_int, String.valueOf(R.id.rnd_int_from), "6",
                String.valueOf(R.id.rnd_int_to), "5");
        emptyRange.findViewById(R.id.rnd_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(emptyRange).getResultCode());
    }
}
