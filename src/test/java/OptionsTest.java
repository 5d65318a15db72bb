/*
 * Four tests run in name order over the options reached from the title: the list layout and two
 * toggles saved in GLDFC, the rules pages, the help pages and the progress reset. The order
 * matters because each later test starts where the one before it left the game. Test b selects
 * from the title that a returned to, and c and d select from the options screen that b and c
 * returned to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /** From the title: the list lies inside its panel, above the soft keys; hints and vibration toggled, back saves them in GLDFC. */
    @Test
    public void a_optionsToggleAndSave() throws Exception {
        GameHarness.toTitleList();
        GameHarness.select(8008);
        GameHarness.waitForScreen(5, 5000);
        int rows = GameHarness.getInt("visibleRows");
        // end is the y just below the last visible row: the list's top plus rows times the list
        // font's line height.
        int end = GameHarness.getInt("listY") + rows * ((Integer) GameHarness.member(GameHarness.get("listFont"), "lineHeight")).intValue();
        assertEquals(7, rows);
        assertTrue(GameHarness.getInt("listY") > GameHarness.getInt("panelTopY"));
        assertTrue(end <= GameHarness.getInt("panelTopY") + GameHarness.getInt("panelHeight"));
        // The list must end at least one body-font line above y 128, leaving room for the soft-key
        // labels.
        assertTrue(end <= 128 - ((Integer) GameHarness.member(GameHarness.get("bodyRenderer"), "lineHeight")).intValue());
        // Byte 1 of GLDFC is read before the toggles, so the expected value can be derived from it
        // whatever bits it starts with.
        byte before = GameHarness.record("GLDFC")[1];
        // Down then right toggles the second row; two more downs reach the fourth row, which the
        // second right toggles.
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        // Back saves and returns to the title. XOR with 5 expects exactly the flags with values 1
        // and 4 to flip, so a starting byte of 2 must read 7.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2, 5000);
        // Bit 1 hints, bit 4 vibration.
        assertEquals(before ^ 5, GameHarness.record("GLDFC")[1]);
    }

    /** Rules: nine pages from the title's options, the arrows turn them, back returns to the options. */
    @Test
    public void b_rulesPages() throws Exception {
        GameHarness.select(8008);
        GameHarness.waitForScreen(5, 5000);
        GameHarness.select(8010);
        GameHarness.waitForScreen(7, 5000);
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(2, GameHarness.getInt("rulesPage"));
        // Two rights reached page 2. Three lefts go to 1, then 0, then wrap to 8, so the rules
        // pages wrap around at both ends.
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(8, GameHarness.getInt("rulesPage"));
        // Back returns to the options, with pendingCommand still holding the rules item's id.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(5, 5000);
        assertEquals(8010, GameHarness.getInt("pendingCommand"));
    }

    /** Help: nine pages (1000-1008), kept within them by the arrows, back to the options. */
    @Test
    public void c_helpPages() throws Exception {
        GameHarness.select(8016);
        GameHarness.waitForScreen(10, 5000);
        // Arrow taps are held until panelOpenStep reaches 4, the point this test treats as the
        // help panel being open.
        GameHarness.waitFor("the help panel", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("panelOpenStep") >= 4;
            }
        }, 5000);
        // Left on page 0 stays at 0, and ten rights stop at page 8, so the help pages stay within
        // their range instead of wrapping.
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(0, GameHarness.getInt("helpPage"));
        for (int i = 0; i < 10; i++) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        assertEquals(8, GameHarness.getInt("helpPage"));
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(5, 5000);
        assertEquals(8016, GameHarness.getInt("pendingCommand"));
    }

    /** Reset progress asks first; yes erases the progress and shows the notice on the title. */
    @Test
    public void d_resetProgressAsksAndErases() throws Exception {
        GameHarness.select(8015);
        // The question is recognised as an open panel whose currentChoiceKind is 5.
        GameHarness.waitFor("the question", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.panelOpen() && GameHarness.getInt("currentChoiceKind") == 5;
            }
        }, 5000);
        // Left moves to the 'yes' answer before fire confirms it.
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForScreen(2, 5000);
        GameHarness.waitForStage(3);
        // After the reset, coins read 500 and GLDFP is gone. GameHarness.record reports the
        // missing store as an InvocationTargetException whose cause is
        // RecordStoreNotFoundException.
        assertEquals(500, GameHarness.getInt("coins"));
        try {
            GameHarness.record("GLDFP");
            throw new AssertionError("the progress record is still there");
        } catch (java.lang.reflect.InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof javax.microedition.rms.RecordStoreNotFoundException);
        }
    }
}
