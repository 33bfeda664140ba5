package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The drug store counter on map 2: its talk menu and ShopScreen. */
public class ShopTest {

    private static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, LEFT = GameHarness.LEFT,
            OK = GameHarness.OK, BACK = GameHarness.RIGHT_SOFT;
    private GameHarness h;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        h.freshParty(3, 4);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Walks from the door of 药店 to the counter; the keeper's line, then the shop menu. */
    private void toCounter() throws Exception {
        h.enterMap(2, 0);
        // From the door, 48 ticks up and then 12 left reach the keeper.
        h.hold(GameHarness.UP, 48);
        h.hold(LEFT, 12);
        assertTrue(h.screenText().contains("药店掌柜"));
        h.press(OK);
    }

    /** Shop menu row 0 买东西 or 1 卖东西. */
    private void open(int row) throws Exception {
        for (int i = 0; i < row; i++)
            h.press(DOWN);
        h.press(OK);
        h.until(ShopScreen.class, 100);
        h.tick();
    }

    /** In the list: OK opens the quantity box, right raises it, down twice to confirm. */
    private void trade(int quantity) throws Exception {
        h.press(OK);
        // The box opens at quantity 1, so quantity - 1 rights are pressed.
        for (int i = 1; i < quantity; i++)
            h.press(RIGHT);
        // Two downs reach the confirm row.
        h.press(DOWN);
        h.press(DOWN);
        h.press(OK);
    }

    private void backToMap() throws Exception {
        h.press(BACK);
        h.until(SceneManager.class, 100);
        h.tick();
        assertEquals(2, MapScreen.mapId);
    }

    /** Leaves the shop and talks to the keeper again. */
    private void backToCounter() throws Exception {
        backToMap();
        h.hold(LEFT, 1);
        h.press(OK);
    }

    @Test
    public void counterBuysAndSellsAtHalfPrice() throws Exception {
        toCounter();
        assertTrue(h.screenText().contains("买东西卖东西离开"));
        open(0);
        // Starting from 150, two at 20 leave 110. Selling one back at 10 makes 120.
        assertTrue(h.screenText().contains("金疮药20")); // name and price
        trade(2);
        assertTrue(h.screenText().contains("购买成功"));
        assertTrue(h.screenText().startsWith("110")); // money drawn first
        assertEquals(2, BattleState.effectQueue.getItemCount(0));
        h.press(OK);
        backToCounter();
        open(1);
        assertTrue(h.screenText().contains("金疮药10")); // sold at half price
        trade(1);
        assertEquals(120, BattleState.score);
        assertEquals(1, BattleState.effectQueue.getItemCount(0));
        backToCounter();
        h.press(DOWN);
        h.press(DOWN);
        h.press(OK); // 离开
        h.tick();
        // Leaving the shop puts the map back in state 0.
        assertEquals(0, SceneManager.currentState);
        assertFalse(h.screenText().contains("买东西"));
    }

    @Test
    public void buyingNeedsTheWholePrice() throws Exception {
        // 3 × 20 = 60 is more than 40, so nothing is bought. 2 × 20 = 40 then spends it all.
        BattleState.score = 40;
        toCounter();
        open(0);
        trade(3); // 60 for 3
        assertTrue(h.screenText().contains("金钱不足"));
        assertEquals(40, BattleState.score);
        assertEquals(0, BattleState.effectQueue.getItemCount(0));
        h.press(OK); // the box stays open at quantity 1
        // The box reopens at 1, so one right makes 2.
        h.press(RIGHT);
        h.press(DOWN);
        h.press(DOWN);
        h.press(OK);
        assertTrue(h.screenText().contains("购买成功"));
        assertEquals(0, BattleState.score);
        assertEquals(2, BattleState.effectQueue.getItemCount(0));
    }

    @Test
    public void questItemsAreNotSoldAndOthersPayForTheQuantity() throws Exception {
        BattleState.effectQueue.addItemById(84, 1); // 书信, price 0
        BattleState.effectQueue.addItemById(1, 3); // 回春丹, price 50
        toCounter();
        open(1);
        h.press(OK);
        assertTrue(h.screenText().contains("特殊物品不可卖出"));
        h.press(OK);
        assertFalse(h.screenText().contains("特殊物品不可卖出"));
        assertEquals(1, BattleState.effectQueue.getItemCount(84));
        h.press(DOWN);
        trade(2);
        // 150 + 2 × 25 = 200, with one of the three left.
        assertEquals("two of three at 25", 150 + 50, BattleState.score);
        assertEquals(1, BattleState.effectQueue.getItemCount(1));
    }

    /** Both lists scroll to their last row: key 14 of the store's range, the 13th stack of a bag. */
    @Test
    public void longListsReachTheirLastEntries() throws Exception {
        BattleState.score = 1000;
        // Twelve stacks, ids 0 to 11, so item 14 bought below becomes the 13th.
        for (int id = 0; id < 12; id++)
            BattleState.effectQueue.addItemById(id, 1);
        toCounter();
        open(0);
        // Twenty downs are more than either list holds, so the cursor ends on the last row.
        for (int i = 0; i < 20; i++)
            h.press(DOWN);
        assertTrue(h.screenText().contains("天王保命丹1000"));
        trade(1);
        assertEquals(1, BattleState.effectQueue.getItemCount(14));
        h.press(OK);
        backToCounter();
        open(1);
        for (int i = 0; i < 20; i++)
            h.press(DOWN);
        trade(1);
        // 1000 - 1000 = 0 after buying, then half of 1000 back for selling.
        assertEquals(500, BattleState.score);
        assertEquals(0, BattleState.effectQueue.getItemCount(14));
        assertTrue(h.screenText().contains("金疮药10")); // the list is back at its top
    }
}
