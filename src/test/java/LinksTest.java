/*
 * Drives the game from its title list into the links list by item id 8004. It moves down to the
 * second entry and fires, checks that exactly one platform request went out for it, then goes back
 * to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LinksTest {

    /** The title's links item opens the list; the chosen link goes to platformRequest once; back returns. */
    @Test
    public void chosenLinkGoesToThePlatform() throws Exception {
        GameHarness.toTitleList();
        String links = ((String[]) GameHarness.get("labels"))[2];
        assertTrue(links.endsWith("Links"));
        GameHarness.select(8004);
        GameHarness.waitForScreen(13, 5000);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.FIRE);
        // The pause gives the game time to record the request before the list of requests is
        // compared.
        Thread.sleep(300);
        assertEquals(Arrays.asList("http://localhost/games/"), GameHarness.requests);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2, 5000);
        GameHarness.waitForStage(1);
    }
}
