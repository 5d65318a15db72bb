/*
 * Plays a new game to the person's turn, notes the hand's piece ids, then pauses twice: by showing
 * another Displayable and through the MIDlet's pauseApp and startApp. Next it saves and quits,
 * continues from the title and compares the restored hand with the noted one. Finally it gives the
 * match up with 'back to map', checks that the GLDFI snapshot is deleted and that 'continue' now
 * ends on the map. Each step starts from the screen the step before left, so they must run in this
 * order.
 */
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
     * Leaving the canvas, or the MIDlet's pause, pauses the game; coming back opens the pause menu over
     * the match. Save and quit keeps the snapshot (GLDFI), and 'continue' on the title restores the
     * same hands; 'back to map' drops it.
     */
    @Test
    public void pauseResumeAndContinueTheMatch() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMatch();
        // Panels that open along the way are dismissed with fire inside the condition, so the wait
        // also moves the game on until stage 1 with player 0 active.
        GameHarness.waitFor("the person's turn", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (GameHarness.panelOpen()) {
                    GameHarness.tap(GameHarness.FIRE);
                    return false;
                }
                return GameHarness.getInt("stage") == 1 && GameHarness.getInt("activeIndex") == 0;
            }
        }, 60000);
        // The hand is noted here so the restored match can be checked against it, piece by piece.
        List<Object> hand = hand();

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The game canvas is kept so it can be shown again after the Form replaces it.
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("away"));
        // The sleep lets the hide reach the game before paused is read.
        Thread.sleep(300);
        assertTrue(((Boolean) GameHarness.get("paused")).booleanValue());
        display.setCurrent(canvas);
        GameHarness.waitForScreen(5, 5000);
        assertEquals(false, GameHarness.get("paused"));

        // The host pauses and resumes the MIDlet (a minimized window): the match's pause menu opens and keys work.
        GameHarness.waitFor("the pause menu", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("panelOpenStep") >= 4;
            }
        }, 5000);
        // Selecting 8005 closes the pause menu back to screen 4, so the second pause starts from a
        // running match.
        GameHarness.select(8005);
        GameHarness.waitForScreen(4, 5000);
        // paused is read straight after pauseApp with no wait, so the pause must take effect
        // during that call.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(((Boolean) GameHarness.get("paused")).booleanValue());
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.waitForScreen(5, 5000);
        Thread.sleep(300);
        assertEquals(false, GameHarness.get("paused"));

        // 8006 is save and quit; left then fire answers the question that follows, and the title
        // comes back with a non-empty GLDFI.
        GameHarness.select(8006);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForScreen(2, 10000);
        assertTrue(GameHarness.record("GLDFI").length > 0);
        // Fire opens the title list, whose first item is now 8001, 'continue'; fire on it leads
        // back into the match.
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(1);
        assertEquals(8001, ((int[]) GameHarness.get("itemIds"))[0]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.through(4);
        assertEquals(hand, hand());

        // 'Back to map' gives the match up: its snapshot goes, and 'continue' leads to the map.
        while (GameHarness.panelOpen()) {
            // Panels that open on the restored match are dismissed before soft-left opens the
            // pause menu.
            GameHarness.tap(GameHarness.FIRE);
        }
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(5, 5000);
        GameHarness.select(8007);
        GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.FIRE);
        // Giving the match up leads through screen 6, and afterwards GLDFI must no longer exist.
        GameHarness.through(6);
        try {
            GameHarness.record("GLDFI");
            throw new AssertionError("the snapshot is still there");
        } catch (java.lang.reflect.InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof javax.microedition.rms.RecordStoreNotFoundException);
        }
        // Back on the title, 'continue' is tried again; with no snapshot it must stay on screen 6,
        // and the one-second sleep gives it time to leave if it were going to.
        GameHarness.toBrowsingMap();
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2, 10000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(1);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.through(6);
        Thread.sleep(1000);
        assertEquals(6, GameHarness.getInt("currentScreen"));
    }

    /**
     * Collects the pieceId of each piece in player 0's hand, following head and then each next
     * from the front of the chain.
     */
    private static List<Object> hand() throws Exception {
        List<Object> pieces = new ArrayList<Object>();
        Object slot = GameHarness.member(java.lang.reflect.Array.get(GameHarness.get("players"), 0), "hand");
        for (Object p = GameHarness.member(slot, "head"); p != null; p = GameHarness.member(p, "next")) {
            pieces.add(GameHarness.member(p, "pieceId"));
        }
        return pieces;
    }
}
