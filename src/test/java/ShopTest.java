/*
 * Goes from a new game's map back to the title and opens the shop with item 8017. It checks that
 * the first item is hidden as '?????' with its id negated until the shop cheat unlocks it. It then
 * buys that item and checks that a second soft-left changes neither the stage, the coins nor the
 * saved GLDFP bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    /** Locked items show '?????'; once unlocked (shop cheat), an item is bought once with the money, saved. */
    @Test
    public void itemsAreLockedThenBoughtOnce() throws Exception {
        GameHarness.toTitleList();
        GameHarness.newGameToMap();
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2, 10000);
        GameHarness.select(8017);
        GameHarness.through(12);
        GameHarness.waitForStage(0);
        String[] labels = (String[]) GameHarness.get("labels");
        assertEquals("?????", labels[0]);
        // A locked item's id is held negated, so -8032 stands for item 8032.
        assertEquals(-8032, ((int[]) GameHarness.get("itemIds"))[0]);
        GameHarness.cheat('8');
        GameHarness.waitForStage(0);
        assertEquals(8032, ((int[]) GameHarness.get("itemIds"))[0]);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.waitForStage(1);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the purchase", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("stage") == 1 && GameHarness.getInt("coins") == 1000;
            }
        }, 10000);
        // Coins stay 1000 after the second soft-left. Byte 55 of GLDFP marks the item as bought,
        // and bytes 38 and 39 hold the coins low byte first.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertEquals(1, GameHarness.getInt("stage"));
        assertEquals(1000, GameHarness.getInt("coins"));
        byte[] progress = GameHarness.record("GLDFP");
        assertEquals(1, progress[55]);
        assertEquals(1000, (progress[38] & 0xFF) | (progress[39] & 0xFF) << 8);
    }
}
