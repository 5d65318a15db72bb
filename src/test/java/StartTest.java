import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    /** Splash, loading, the sound prompt, then the title screen, which opens its list on a key. */
    @Test
    public void startReachesTheTitleMenu() throws Exception {
        GameHarness.toTitleList();
        assertEquals(2, GameHarness.getInt("currentScreen"));
        assertEquals(8002, ((int[]) GameHarness.get("itemIds"))[0]);
    }
}
