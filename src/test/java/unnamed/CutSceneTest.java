package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Map cut-scenes (flash.txt), started by MainCanvas.checkTrigger as the story reaches each map. */
public class CutSceneTest {

    private GameHarness h;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        // The game clock moves 60 ms per tick, as MainCanvas2's loop paces it.
        h.useTestClock(60);
        // A fresh party, as 初入江湖 leaves it, with the prologue over.
        h.toTitle();
        StoryScene.resetState();
        BattleState.reset();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void tickUntil(BooleanSupplier done, String what) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waiting for " + what + ", screen: " + h.screenText(), i < 600);
            h.tick();
        }
    }

    /** Each line must come up in turn; OK pages on (a wrapped line may take two presses). */
    private void talk(String... lines) throws Exception {
        for (String line : lines) {
            for (int i = 0; !h.screenText().contains(line); i++) {
                assertTrue("waiting for " + line + ", screen: " + h.screenText(), i < 600);
                if (SceneManager.currentState == 1)
                    h.press(GameHarness.OK);
                else
                    h.tick();
            }
            h.press(GameHarness.OK);
        }
    }

    private void sceneEnds() throws Exception {
        tickUntil(() -> !MainCanvas.busy && SceneManager.currentState == 0, "the scene's end");
    }

    @Test
    public void villageChiefTalksOnArrival() throws Exception {
        h.enterMap(1, 2);
        talk("孩子，你总算醒了。你养父的事我都听说了。", "村长爷爷，我一定要找到那个黑衣人！",
                "江湖险恶，你先去村南的森林历练一番。这把木剑和一点盘缠你拿着。");
        sceneEnds();
        assertEquals(-1, MainCanvas.sceneId);
        assertEquals(200, BattleState.score);
        assertEquals(1, BattleState.effectQueue.getItemCount(56));
        // 村长's talk opens the way to the forest.
        assertEquals(1, BattleState.lastSelected);
    }

    @Test
    public void scenesWalkFightRewardAndPassTheNight() throws Exception {
        // Forest (map 3), scene 0: walking down toward the tiger's lair starts it. 避怪 is on, so
        // no random battle meets the hero on the way.
        MoveController.avoidMonsters = true;
        MainCanvas.sceneId = -1;
        BattleState.lastSelected = 1;
        h.enterMap(3, 0);
        h.canvas.keyPressed(GameHarness.DOWN);
        tickUntil(() -> MainCanvas.busy, "scene 0");
        h.canvas.keyReleased(GameHarness.DOWN);
        assertEquals(0, MainCanvas.sceneId);
        talk("好大一只老虎！", "吼！又来了一个送死的！", "原来是成了精的老虎！", "小子，留下来做我的点心吧！",
                "少侠小心！这虎精已经伤了好几个樵夫了！", "放心，看我收拾它！");

        // The tiger fight; the tiger is left with 1 HP, so the first blow wins.
        tickUntil(() -> MainCanvas2.currentScreen instanceof BattleScreen
                && ((BattleScreen) MainCanvas2.currentScreen).actorArray != null, "the battle");
        assertTrue(BattleSetup.scripted);
        assertEquals(9, BattleSetup.zdId);
        ((BattleScreen) MainCanvas2.currentScreen).actorArray[0].health = 1;
        boolean won = false;
        for (int i = 0; !(MainCanvas2.currentScreen instanceof SceneManager); i++) {
            assertTrue("battle stuck: " + h.screenText(), i < 600);
            won |= h.screenText().contains("战斗胜利");
            if (i % 2 == 0)
                h.press(GameHarness.OK);
            else
                h.tick();
        }
        assertTrue(won);

        // Back on the map, scene 1 follows: the woodcutter's reward.
        talk("少侠好身手！这把剑是从虎穴里找到的，送给你吧。", "多谢！");
        sceneEnds();
        assertEquals(1, MainCanvas.sceneId);
        assertEquals(1, BattleState.effectQueue.getItemCount(57));
        assertEquals(1, BattleState.effectQueue.getItemCount(47));

        // 排帮 gate (map 12), scene 11: walk, talk, a black "过了一夜", talk, walk, talk.
        MainCanvas.sceneId = 10;
        SceneManager.loaded = true;
        BattleState.dualMode = true;
        h.enterMap(12, 0);
        talk("天色已晚，我们先歇一晚吧。", "嗯。");
        tickUntil(() -> MainCanvas.phase == 4 && h.screenText().contains("过了一夜"), "the night");
        talk("问天哥，昨晚睡得好吗？", "还好。我们出发吧。", "长信军府戒备森严，要小心行事。",
                "听说府门口的小兵甲很好说话，我们去找他。");
        sceneEnds();
        assertEquals(11, MainCanvas.sceneId);
        assertEquals(12, MapScreen.mapId);
    }

    @Test
    public void lastSceneReturnsToTitle() throws Exception {
        // 喀嚓湖 (map 24) after the battle with 戴统领: scene 26 hands the swords back.
        for (int id = 57; id < 66; id++)
            BattleState.effectQueue.addItemById(id, 1);
        BattleState.dualMode = true;
        MainCanvas.sceneId = 25;
        h.enterMap(24, 0);
        talk("终于打败了戴统领。", "哈哈哈……问天，你做得很好。", "黑衣人！你……", "问天，是我。",
                "我扮作黑衣人，就是为了让你历练成才。九把神剑也该物归原主了。", "养父！原来你还活着！",
                "问天哥，太好了！", "从此我们再也不分开了。");
        tickUntil(() -> MainCanvas2.currentScreen instanceof StartMenuScene, "the title");
        h.tick();
        assertEquals(26, MainCanvas.sceneId);
        assertFalse(MainCanvas.busy);
        for (int id = 57; id < 66; id++)
            assertEquals(0, BattleState.effectQueue.getItemCount(id));
        assertTrue(h.screenText().contains("是否开启音乐"));
    }
}
