import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    /**
     * Leaving the canvas pauses the game; coming back opens the pause menu over the match. Save and
     * quit keeps the snapshot (GLDFI), and 'continue' on the title restores the same hands.
     */
    @Test
    public void pauseResumeAndContinueTheMatch() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMatch();
        GameHarness.waitFor("the person's turn", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (GameHarness.panelOpen()) {
                    GameHarness.tap(GameHarness.FIRE);
                    return false;
                }
                return GameHarness.getInt("stage") == 1 && GameHarness.getInt("activeIndex") == 0;
            }
        }, 60000);
        List<Object> hand = hand();

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("away"));
        Thread.sleep(300);
        assertTrue(((Boolean) GameHarness.get("paused")).booleanValue());
        display.setCurrent(canvas);
        GameHarness.waitForScreen(5, 5000);
        assertEquals(false, GameHarness.get("paused"));

        GameHarness.select(8006);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForScreen(2, 10000);
        assertTrue(GameHarness.record("GLDFI").length > 0);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(1);
        assertEquals(8001, ((int[]) GameHarness.get("itemIds"))[0]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.through(4);
        assertEquals(hand, hand());
    }

    private static List<Object> hand() throws Exception {
        List<Object> pieces = new ArrayList<Object>();
        Object slot = GameHarness.member(java.lang.reflect.Array.get(GameHarness.get("players"), 0), "hand");
        for (Object p = GameHarness.member(slot, "head"); p != null; p = GameHarness.member(p, "next")) {
            pieces.add(GameHarness.member(p, "value"));
        }
        return pieces;
    }
}
