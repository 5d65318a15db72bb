import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    /**
     * The last level won cell by cell (codes: every level unlocked, the level's cells opened, each
     * match won at once): its chapter story follows, then the ending summary, then the links.
     */
    @Test
    public void lastChapterLeadsToItsStoryTheSummaryAndTheLinks() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMap();
        GameHarness.cheat('0');
        GameHarness.waitForStage(7);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.waitForStage(7);
        assertEquals(6, GameHarness.getInt("currentLevel"));
        GameHarness.cheat('7');
        for (int cell = 0; cell < 5; cell++) {
            GameHarness.through(4);
            GameHarness.cheat('5');
            GameHarness.through(1);
            if (cell < 4) {
                GameHarness.through(6);
                GameHarness.toBrowsingMap();
            }
        }
        // Row 7 holds the chapter stories; the story ends in the summary of chapter 6.
        GameHarness.through(9);
        assertEquals(7, GameHarness.getInt("currentLevel"));
        GameHarness.through(11);
        assertEquals(6, GameHarness.getInt("currentLevel"));
        GameHarness.through(13);
    }
}
