package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.hero;

import org.junit.After;
import org.junit.Test;

import com.MyMidlet;

/** The SMS mall (商城), opened with right soft on the village map. */
public class MallTest {

    private static final String[] ROWS = { "金钱礼包", "快速升级", "经验加倍", "霸王套装", "突破等级", "避怪功能",
            "超值礼包", "开通后山" };

    private GameHarness h;
    private GameScreen mall;

    @After
    public void close() {
        if (h != null)
            h.close();
    }

    /** A new party on map 1 with no cut-scene due and nothing bought, then right soft. */
    private void openMall() throws Exception {
        h = GameHarness.start();
        h.freshParty(-1, 0);
        GameScreen.sentCounts = new int[8];
        h.enterMap(1, 2);
        h.press(GameHarness.RIGHT_SOFT);
        h.until(GameScreen.class, 100);
        h.tick();
        mall = (GameScreen) MainCanvas2.currentScreen;
    }

    /** Job 29 on this host: every row listed; a send fails, can be retried, and closes. */
    @Test
    public void mallListsRowsAndSendsAnswerUnpaid() throws Exception {
        openMall();
        for (int r = 0; r < 6; r++)
            assertTrue(ROWS[r], h.screenText().contains(ROWS[r]));
        for (int i = 0; i < 7; i++)
            h.press(GameHarness.DOWN);
        assertTrue(h.screenText().contains("超值礼包") && h.screenText().contains("开通后山"));

        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("发送短信开通后山,只需要发送1条短信"));
        h.pressSend();
        assertEquals(GameConfig.getConsumCode(2), MyMidlet.message);
        h.waitFor(() -> h.screenText().contains("发送失败，是否继续发送"));
        h.pressSend();
        h.waitFor(() -> h.screenText().contains("发送失败，是否继续发送"));
        assertFalse(MyMidlet.sendFinished);
        assertEquals(0, GameScreen.sentCounts[7]);
        assertFalse(BattleState.trainingMapOpen);

        h.press(GameHarness.RIGHT_SOFT);
        assertTrue(h.screenText().contains("开通后山"));
        h.press(GameHarness.RIGHT_SOFT);
        h.until(SceneManager.class, 100);
        assertEquals(150, BattleState.score);

        // the world map's way to map 27 stays shut
        h.enterMap(4, 0);
        hero().setPosition(286, 94);
        h.ticks(3);
        assertTrue(h.screenText().contains("收费练级地图，请先在商城开通"));
        assertEquals(4, MapScreen.mapId);
    }

    /**
     * Each row bought with a paid result: its reward, the two-message row's progress, a once-row
     * shown as owned, the save, then the avoid toggle and the way to map 27 on the world map.
     */
    @Test
    public void paidRowsGrantTheirRewardsAndSave() throws Exception {
        openMall();
        for (int r = 0; r < 8; r++) {
            if (r > 0)
                h.press(GameHarness.DOWN);
            // rows 6 and 7 must set their flags themselves
            if (r == 6)
                BattleState.avoidBought = BattleState.expBoost = BattleState.trainingMapOpen = false;
            BattleState.trainingMapOpen = false;
            h.press(GameHarness.OK);
            assertTrue(ROWS[r], h.screenText().contains("发送短信" + ROWS[r]));
            h.sendPaid(mall, () -> mall.sendState != 1);
            if (r == 6) {
                assertTrue(h.screenText().contains("你已经发送了1条短信,还需要发送1条"));
                h.sendPaid(mall, () -> mall.sendState != 1);
            }
            assertTrue(h.screenText().contains("已发送成功，正在保存数据"));
            if (r == 0) {
                // the success screen stays 2 s before the reward
                h.tick();
                assertEquals(150, BattleState.score);
                h.waitFor(() -> !mall.messaging);
            } else {
                // the 2 s hold, seen on row 0, is cut short
                mall.sendFinishTime -= 2001;
                h.tick();
            }
            assertFalse(mall.messaging);
            switch (r) {
            case 0:
                assertEquals(3150, BattleState.score);
                break;
            case 1:
                assertEquals(5, BattleState.combatants[0].level);
                break;
            case 2:
                assertTrue(BattleState.expBoost);
                break;
            case 3:
                for (int id = 74; id <= 83; id++)
                    assertEquals(1, BattleState.effectQueue.getItemCount(id));
                break;
            case 4:
                assertEquals(99, BattleState.levelCap);
                break;
            case 5:
                assertTrue(BattleState.avoidBought);
                break;
            case 6:
                assertTrue(BattleState.avoidBought && BattleState.expBoost && BattleState.trainingMapOpen);
                assertEquals(6150, BattleState.score);
                assertEquals(2, BattleState.effectQueue.getItemCount(83));
                break;
            case 7:
                assertTrue(BattleState.trainingMapOpen);
            }
        }
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("已开通的功能"));
        h.press(GameHarness.OK);
        assertFalse(h.screenText().contains("已开通的功能"));

        assertEquals(99, RecordStoreHelper.loadInt(6, RecordStoreHelper.saveStoreName));
        assertTrue(RecordStoreHelper.loadBoolean(5, RecordStoreHelper.saveStoreName));
        int[] settings = RecordStoreHelper.loadIntArray(2, RecordStoreHelper.configStoreName);
        assertEquals(6150, settings[settings.length - 1]);
        int[] sent = RecordStoreHelper.loadIntArray(2, RecordStoreHelper.storeName);
        assertEquals(0, sent[0]);
        assertEquals(2, sent[6]);
        assertEquals(1, sent[7]);

        h.press(GameHarness.RIGHT_SOFT);
        h.until(SceneManager.class, 100);
        MapScreen map = ((SceneManager) MainCanvas2.currentScreen).gameScreen;
        h.tickUntil(() -> !map.transitioning, 40);
        h.press(GameHarness.STAR);
        assertTrue(MoveController.avoidMonsters);
        assertTrue(h.screenText().contains("开启避怪功能"));

        h.enterMap(4, 0);
        hero().setPosition(286, 94);
        h.tickUntil(() -> MapScreen.mapId == 27 && MainCanvas2.currentScreen instanceof SceneManager, 200);
        h.tick();
        assertTrue(h.screenText().contains("后山"));
    }
}
