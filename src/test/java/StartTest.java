import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** Splash, loading, the sound prompt, then the title screen, which opens its list on a key. */
    @Test
    public void a_startReachesTheTitleMenu() throws Exception {
        GameHarness.toTitleList();
        assertEquals(2, GameHarness.getInt("currentScreen"));
        assertArrayEquals(new int[] {8002, 8017, 8004, 8008, 8009, 0, 0, 0, 0, 0}, (int[]) GameHarness.get("itemIds"));
    }

    /** Exit asks first: no keeps the list, yes ends the MIDlet. */
    @Test
    public void b_exitAsksThenEndsTheMidlet() throws Exception {
        GameHarness.select(8009);
        GameHarness.waitForStage(2);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(1);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(2);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet's end", new GameHarness.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DominoMIDlet"));
            }
        }, 10000);
    }
}
