/*
 * Starts the game and has it decode each kind of resource it keeps: text renderers for ids 0 to
 * 14, one-track MIDI songs for 15 to 33, images for 34 to 67 and a block of at least 224 bytes at
 * 68. It then gathers string ids from four-digit literals in GameCanvas.java, from the game's id
 * tables, and from fixed and cell-derived ranges, and checks that each one gives a non-empty
 * string. The TreeSet drops duplicate ids and reads them in ascending order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Every resource and string id the game reads is in the pack "/0" and decodes, read by the game itself. */
public class ResourcePackTest {

    /**
     * Calls the game method with this name that takes a single int, passing the id.
     */
    private static Object read(String method, int id) throws Exception {
        return GameHarness.call(method, new Class<?>[] {int.class}, new Object[] {Integer.valueOf(id)});
    }

    /**
     * Returns the game's lookupCell value for a map row, column and stat; the story loop below
     * treats a negative value as no entry.
     */
    private static int cell(int row, int col, int stat) throws Exception {
        return ((Integer) GameHarness.call("lookupCell", new Class<?>[] {int.class, int.class, int.class},
                new Object[] {Integer.valueOf(row), Integer.valueOf(col), Integer.valueOf(stat)})).intValue();
    }

    @Test
    public void everyIdDecodes() throws Exception {
        // Reads begin only once currentScreen reaches 3, with up to 30 seconds allowed.
        GameHarness.start();
        GameHarness.waitForScreen(3, 30000);
        for (int id = 0; id <= 14; id++) {
            Object sheet = read("createTextRenderer", id);
            assertTrue("sheet " + id, ((Integer) GameHarness.member(sheet, "lineHeight")).intValue() > 0);
        }
        for (int id = 15; id <= 33; id++) {
            // Each song's bytes must parse as a standard MIDI sequence with exactly one track.
            assertEquals("song " + id, 1, MidiSystem.getSequence(new ByteArrayInputStream((byte[]) read("readResource", id))).getTracks().length);
        }
        for (int id = 34; id <= 67; id++) {
            assertTrue("picture " + id, read("loadImage", id) != null);
        }
        assertTrue(((byte[]) read("readResource", 68)).length >= 224);

        TreeSet<Integer> ids = new TreeSet<Integer>();
        String code = new Scanner(new FileInputStream(new File("src/main/java/GameCanvas.java")), "UTF-8").useDelimiter("\\A").next();
        // Matches calls to the four text methods whose first argument is a four-digit literal, and
        // group 2 is that literal. Ids computed at run time are not found this way; the tables and
        // ranges below add them.
        Matcher literal = Pattern.compile("(getString|formatMessageById|setMenuIds|openPanel)\\(\\s*(\\d{4})").matcher(code);
        while (literal.find()) {
            ids.add(Integer.valueOf(literal.group(2)));
        }
        String[] tables = {"commandIds", "menuLabelIds", "menuOptionIds", "prizeNameIds", "textIds"};
        for (int t = 0; t < tables.length; t++) {
            int[] table = (int[]) GameHarness.get(tables[t]);
            for (int i = 0; i < table.length; i++) {
                // Only positive entries are taken from these tables.
                if (table[i] > 0) {
                    ids.add(Integer.valueOf(table[i]));
                }
            }
        }
        int[][] help = (int[][]) GameHarness.get("modeRuleIds");
        for (int i = 0; i < help.length; i++) {
            for (int j = 0; j < help[i].length; j++) {
                ids.add(Integer.valueOf(help[i][j]));
            }
        }
        int[] speech = (int[]) GameHarness.get("speechTextRanges");
        // The array holds pairs of a start id and a count; a pair (5000, 3) adds 5000, 5001 and
        // 5002.
        for (int i = 0; i < speech.length; i += 2) {
            for (int k = 0; k < speech[i + 1]; k++) {
                ids.add(Integer.valueOf(speech[i] + k));
            }
        }
        // Inclusive ranges, such as 1000 to 1008 for the nine help pages.
        int[][] ranges = {{1000, 1008}, {2000, 2017}, {4000, 4001}, {5026, 5032}, {5049, 5056}, {5073, 5084},
                {6025, 6027}, {7000, 7007}, {7034, 7036}, {8020, 8029}};
        for (int r = 0; r < ranges.length; r++) {
            for (int id = ranges[r][0]; id <= ranges[r][1]; id++) {
                ids.add(Integer.valueOf(id));
            }
        }
        // Story pages and opponent names: one page for each opponent of a cell (row 7 holds two chapter stories).
        for (int row = 0; row <= 7; row++) {
            // Rows 0 to 6 have five cells and row 7 has two. Stats 6 to 8 name a cell's opponents,
            // up to the first negative one. Each opponent adds story id 3000 + row*15 + col*3 +
            // page and name id 5033 + the stat's value; row 1, col 2, page 0 gives 3021.
            for (int col = 0; col < (row < 7 ? 5 : 2); col++) {
                for (int page = 0; page < 3 && cell(row, col, 6 + page) >= 0; page++) {
                    ids.add(Integer.valueOf(3000 + row * 15 + col * 3 + page));
                    ids.add(Integer.valueOf(5033 + cell(row, col, 6 + page)));
                }
            }
        }
        // getString must return a non-empty string for every collected id.
        for (Integer id : ids) {
            String text = (String) read("getString", id.intValue());
            assertTrue("string " + id, text != null && text.length() > 0);
        }
    }
}
