import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileMapTest {

    /**
     * New game: a name typed on the keypad is saved in GLDFC; the map: notices, a locked level,
     * the detail page, a locked cell, then an open cell's story before the match.
     */
    @Test
    public void newGameProfileMapAndStory() throws Exception {
        GameHarness.toTitleList();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForScreen(8, 10000);
        for (int i = 0; i < 8; i++) {
            GameHarness.tap(GameHarness.LEFT);
        }
        // 2 = A, 3 = D, deleted at once, so 3 starts a new D; 3 again = E (D, E), and after the
        // multi-tap wait 2 = A.
        GameHarness.taps("23");
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.taps("33");
        Thread.sleep(1500);
        GameHarness.taps("2");
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(1, 5000);
        byte[] settings = GameHarness.record("GLDFC");
        assertEquals("Aea", new String(settings, 8, settings[6]));

        GameHarness.through(6);
        GameHarness.toBrowsingMap();
        assertEquals(1, GameHarness.getInt("unlockedLevels"));
        // Right leads to level 2, which is locked: fire does nothing there.
        GameHarness.tap(GameHarness.RIGHT);
        GameHarness.waitForStage(7);
        assertEquals(2, GameHarness.getInt("currentLevel"));
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(7, GameHarness.getInt("stage"));
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.waitForStage(7);
        assertEquals(0, GameHarness.getInt("currentLevel"));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(8);
        // Cell 4 is locked: fire stays on the detail page; cell 0 is open and leads to its story.
        for (int i = 0; i < 4; i++) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        assertEquals(4, GameHarness.getInt("cursorCol"));
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(6, GameHarness.getInt("currentScreen"));
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(0, GameHarness.getInt("cursorCol"));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForScreen(9, 10000);
        GameHarness.waitForStage(1);
        int pages = ((Object[]) GameHarness.get("storyImages")).length;
        assertTrue(pages > 0);
        for (int page = 1; page < pages; page++) {
            GameHarness.tap(GameHarness.FIRE);
            assertEquals(page, GameHarness.getInt("storyPage"));
        }
        GameHarness.through(4);
    }
}
