import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    private static Class<?> piece;

    /**
     * A new game's first match (level 1, cell 1: the block game), played with the keys: a piece
     * that fits no end is refused, one that fits is played; each round's winner scores the other
     * hands' pips less its own; at the end the map shows the result, saved in GLDFP with the fee paid.
     */
    @Test
    public void a_matchIsPlayedToItsEndAndSaved() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMatch();
        piece = GameHarness.gameClass("Piece");
        boolean refused = false;
        boolean framed = false;
        int rounds = 0;
        long end = System.currentTimeMillis() + 240000;
        while (GameHarness.getInt("currentScreen") == 4) {
            assertTrue("the match did not end", System.currentTimeMillis() < end);
            if (((Boolean) GameHarness.get("noCursor")).booleanValue() && GameHarness.getInt("stage") == 15
                    && GameHarness.getInt("targetScore") > 0 && rounds == 0) {
                checkRoundScore();
                rounds++;
            }
            if (GameHarness.panelOpen()) {
                GameHarness.tap(GameHarness.FIRE);
            } else if (GameHarness.getInt("stage") == 1 && GameHarness.getInt("activeIndex") == 0) {
                if (!framed) {
                    checkCursorFrame();
                    framed = true;
                }
                if (!refused && GameHarness.get("firstPiece") != null && tryPieceThatDoesNotFit()) {
                    refused = true;
                }
                GameHarness.playTurn();
            } else {
                Thread.sleep(80);
            }
        }
        assertEquals(1, rounds);
        GameHarness.through(6);
        byte[] progress = GameHarness.record("GLDFP");
        // Row 0, cell 0 now holds the person's place (2 first ... 5 last), and the fee is paid.
        assertTrue(progress[3] >= 2 && progress[3] <= 5);
        assertEquals(450, (progress[38] & 0xFF) | (progress[39] & 0xFF) << 8);
    }

    /** Back on the title, 'continue' replaces 'new game' and shows the average progress. */
    @Test
    public void b_titleShowsContinueWithProgress() throws Exception {
        GameHarness.toBrowsingMap();
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2, 10000);
        assertEquals(8001, ((int[]) GameHarness.get("itemIds"))[0]);
        assertTrue(((String[]) GameHarness.get("labels"))[0].matches(".* \\d+%"));
    }

    /** On the person's turn the hand shows the piece under the cursor in its frame. */
    private static void checkCursorFrame() throws Exception {
        Class<?> imageClass = GameHarness.gameClass("javax.microedition.lcdui.Image");
        Class<?> graphicsClass = GameHarness.gameClass("javax.microedition.lcdui.Graphics");
        Object image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 128, 128);
        Object graphics = imageClass.getMethod("getGraphics").invoke(image);
        GameHarness.call("paintHand", new Class<?>[] {graphicsClass, int.class, int.class},
                new Object[] {graphics, 0, 5});
        Object cursor = GameHarness.get("cursorNode");
        int x = ((Integer) GameHarness.member(cursor, "x")).intValue();
        int y = ((Integer) GameHarness.member(cursor, "y")).intValue();
        int[] pixel = new int[1];
        imageClass.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, pixel, 0, 1, x + 5, y - 1, 1, 1);
        assertEquals(0xF6FF00, pixel[0] & 0xFFFFFF);
    }

    /** Fire on a piece that fits no open end leaves the turn as it is. */
    private static boolean tryPieceThatDoesNotFit() throws Exception {
        Object hand = GameHarness.member(Array.get(GameHarness.get("players"), 0), "hand");
        Object cursor = GameHarness.get("cursorNode");
        if (((Integer) GameHarness.call("legalMask", new Class<?>[] {piece}, new Object[] {cursor})).intValue() != 0) {
            return false;
        }
        int count = ((Integer) GameHarness.member(hand, "count")).intValue();
        GameHarness.tap(GameHarness.FIRE);
        if (GameHarness.getInt("stage") != 1) {
            return false; // nothing fitted at all: the person drew or passed
        }
        assertEquals(count, ((Integer) GameHarness.member(hand, "count")).intValue());
        assertEquals(0, GameHarness.getInt("activeIndex"));
        return true;
    }

    private static void checkRoundScore() throws Exception {
        int winner = GameHarness.getInt("lastWinner");
        Object players = GameHarness.get("players");
        int expected = 0;
        for (int i = 0; i < Array.getLength(players); i++) {
            int pips = 0;
            Object hand = GameHarness.member(Array.get(players, i), "hand");
            for (Object p = GameHarness.member(hand, "head"); p != null; p = GameHarness.member(p, "next")) {
                pips += ((Byte) GameHarness.member(p, "topValue")).intValue() + ((Byte) GameHarness.member(p, "bottomValue")).intValue();
            }
            expected += i == winner ? -pips : pips;
        }
        assertEquals(expected, ((Integer) GameHarness.member(Array.get(players, winner), "score")).intValue());
    }
}
