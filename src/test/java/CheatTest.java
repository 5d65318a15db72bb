import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    /**
     * 7 3 9 1 1 turns the codes on. On the map '*' '0' '0' unlocks every level; in a match '*' '0'
     * '2' gives the person the round with the whole target, so the match is won and saved; '*' '0'
     * '5' ends the match even while a panel is open.
     */
    @Test
    public void mapAndMatchCodes() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMap();
        GameHarness.cheat('0');
        GameHarness.waitForStage(7);
        assertEquals(0x7F, GameHarness.getInt("unlockedLevels"));
        GameHarness.through(4);
        GameHarness.waitFor("the match's start", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (GameHarness.panelOpen()) {
                    GameHarness.tap(GameHarness.FIRE);
                    return false;
                }
                return GameHarness.getInt("stage") == 1;
            }
        }, 60000);
        GameHarness.cheat('2');
        GameHarness.waitFor("the round's end", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("stage") == 15;
            }
        }, 5000);
        GameHarness.through(1);
        assertEquals(2, GameHarness.record("GLDFP")[3]);

        // '*' '0' '5' while a panel is open in the next match: that panel closes, the match ends and leads to the map.
        GameHarness.through(6);
        GameHarness.toBrowsingMap();
        GameHarness.through(4);
        GameHarness.waitFor("a panel in the match", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.panelOpen() && GameHarness.getInt("panelOpenStep") >= 4;
            }
        }, 30000);
        int depth = GameHarness.getInt("menuDepth");
        GameHarness.cheat('5');
        assertEquals(depth, GameHarness.getInt("menuDepth"));
        GameHarness.through(6);
    }
}
