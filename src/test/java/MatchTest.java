import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

    /** A new game's first match, played with the keys to its end; the map shows its result, saved in GLDFP. */
    @Test
    public void matchIsPlayedToItsEndAndSaved() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMatch();
        GameHarness.playMatch();
        GameHarness.through(6);
        byte[] progress = GameHarness.record("GLDFP");
        // Row 0, cell 0 now holds the person's place (2 first ... 5 last), and the fee is paid.
        assertTrue(progress[3] >= 2 && progress[3] <= 5);
        assertEquals(450, (progress[38] & 0xFF) | (progress[39] & 0xFF) << 8);
    }
}
