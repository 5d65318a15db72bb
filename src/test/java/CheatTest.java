import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    /**
     * 7 3 9 1 1 turns the codes on. On the map '*' '0' '0' unlocks every level; in a match '*' '0'
     * '2' gives the person the round with the whole target, so the match is won and saved.
     */
    @Test
    public void mapAndMatchCodes() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMap();
        GameHarness.cheat('0');
        GameHarness.waitForStage(7);
        assertEquals(0x7F, GameHarness.getInt("cursorRow"));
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
    }
}
