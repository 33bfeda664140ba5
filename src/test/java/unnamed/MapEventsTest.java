package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.map;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What the hero meets on the map: NPC talks, side quests, chests and the inn. */
public class MapEventsTest {

    private static final int KEY5 = 53;
    private GameHarness h;

    /** The title, then the progress a new game has once the prologue and the village scene are over. */
    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        h.freshParty(-1, 0);
        MoveController.rewardShown = false;
        GameHarness.setStatic(MoveController.class, "tickCount", Integer.valueOf(0));
        GameHarness.setStatic(GameUtil.class, "random", new Random(3));
        ((MissionData) SceneManager.dataLoader.missions.get("0")).state = 1;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Places the hero one step short of a target and walks that step with the key. */
    private void bump(int x, int y, int key) throws Exception {
        map().hero.setPosition(x, y);
        h.press(key);
        h.tick();
    }

    @Test
    public void woodcutterTalkPagesAndGivesTheLetter() throws Exception {
        MainCanvas.sceneId = 1;
        BattleState.lastSelected = 1;
        h.enterMap(3, 0);
        // 王樵夫 stands at tile (20, 12); the hero walks into him from the left.
        bump(304, 192, GameHarness.RIGHT);
        assertEquals(1, SceneManager.currentState);
        assertTrue(h.screenText().contains("王樵夫"));
        assertTrue(h.screenText().contains("小兄弟，这林子里不太平，可要当心。"));
        h.press(KEY5);
        assertTrue(h.screenText().contains("问天"));
        assertTrue(h.screenText().contains("多谢大叔提醒。"));
        TalkScreen talk = ((SceneManager) MainCanvas2.currentScreen).talkScreen;
        assertTrue(h.drewImage(talk.portraits[0]));
        for (int i = 0; i < 5; i++)
            h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("大叔放心，我一定送到。"));
        assertEquals(0, BattleState.effectQueue.getItemCount(84));

        h.press(GameHarness.OK);
        h.tick();
        assertEquals(0, SceneManager.currentState);
        assertFalse(h.screenText().contains("王樵夫"));
        assertEquals(1, BattleState.effectQueue.getItemCount(84));
        assertEquals(2, TalkScreen.talkState);
        assertEquals(2, BattleState.lastSelected);
    }

    /** A line with three full rows and a few characters more pages twice; an empty line shows blank. */
    @Test
    public void longAndEmptyTalkLines() throws Exception {
        MainCanvas.sceneId = 1;
        BattleState.lastSelected = 1;
        h.enterMap(3, 0);
        TalkScript script = ((SceneManager) MainCanvas2.currentScreen).loadingScreen;
        script.lines[0] = new String(new char[215 / GameUtil.font.charWidth('你') * 3]).replace('\0', '啊') + "尾声";
        script.lines[1] = "";
        bump(304, 192, GameHarness.RIGHT);
        assertTrue(h.screenText().contains("啊啊"));
        h.press(GameHarness.OK);
        assertEquals(0, script.index);
        assertTrue(h.screenText().contains("尾声"));
        assertFalse(h.screenText().contains("啊"));
        h.press(GameHarness.OK);
        assertEquals(1, script.index);
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("我在这山里砍了半辈子柴"));
    }

    @Test
    public void sideQuestIsAcceptedHandedInAndPaid() throws Exception {
        h.enterMap(1, 2);
        // 小花 (quest 0) stands at tile (10, 4); the hero walks up into her.
        bump(160, 76, GameHarness.UP);
        assertEquals(2, SceneManager.currentState);
        String text = h.screenText();
        assertTrue(text.contains("大哥哥，我奶奶病了，你能帮我买两瓶金疮药吗？"));
        // The name frame shows the quest's Tname, not its list label.
        assertTrue(text.contains("小花"));
        assertFalse(text.contains("小花的心愿"));
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("没问题，那我去了"));
        assertTrue(h.screenText().contains("我很忙，没空，下次吧"));
        h.press(GameHarness.OK);
        assertEquals(0, SceneManager.currentState);

        // Back with two 金疮药 (item 0): taken, 100 money, 20 exp and a 回春丹.
        BattleState.effectQueue.addItemById(0, 2);
        int exp = BattleState.combatants[0].experience;
        bump(160, 76, GameHarness.UP);
        assertTrue(h.screenText().contains("谢谢大哥哥！这些是我攒的，送给你。"));
        assertEquals(250, BattleState.score);
        assertEquals(0, BattleState.effectQueue.getItemCount(0));
        assertEquals(1, BattleState.effectQueue.getItemCount(1));
        assertEquals(exp + 20, BattleState.combatants[0].experience);
        h.press(GameHarness.OK);
        h.tick();
        assertTrue(h.screenText().contains("获得金钱:100"));
        h.press(KEY5);
        assertTrue(h.screenText().contains("获得经验:20"));
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("获得物品:回春丹,数量*1"));
        h.press(GameHarness.OK);
        assertFalse(MoveController.rewardShown);
        assertFalse(h.screenText().contains("获得"));
    }

    @Test
    public void declinedOrShortHandedQuestGivesNothing() throws Exception {
        h.enterMap(1, 2);
        MissionData quest = (MissionData) SceneManager.dataLoader.missions.get("0");
        bump(160, 76, GameHarness.UP);
        h.press(GameHarness.OK);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("唉，那我再去求求别人吧。"));
        h.press(GameHarness.OK);
        assertEquals(1, quest.state);
        assertEquals(0, SceneManager.currentState);

        // Accepted, but only one of the two 金疮药: the reminder, nothing taken or paid.
        quest.state = 3;
        BattleState.effectQueue.addItemById(0, 1);
        bump(160, 76, GameHarness.UP);
        assertTrue(h.screenText().contains("两瓶金疮药，村里的货郎就有卖。"));
        h.press(GameHarness.OK);
        assertEquals(3, quest.state);
        assertEquals(150, BattleState.score);
        assertEquals(1, BattleState.effectQueue.getItemCount(0));
        assertFalse(MoveController.rewardShown);
    }

    @Test
    public void chestGivesMoneyAndItemsOnceAndStaysOpen() throws Exception {
        MainCanvas.sceneId = 1;
        h.enterMap(3, 0);
        // The forest chest (kind 2) at tile (36, 20); the hero walks into it from the left.
        LootSprite box = map().boxLoader.items[0];
        assertEquals(1, box.getFrame());
        bump(560, 300, GameHarness.RIGHT);
        int[] loot = box.loot;
        assertTrue(loot.length > 1);
        assertEquals(150 + loot[0], BattleState.score);
        assertTrue(h.screenText().contains("获得金钱" + loot[0]));
        for (int i = 1; i < loot.length; i++) {
            assertTrue(BattleState.effectQueue.getItemCount(loot[i]) > 0);
            h.press(GameHarness.OK);
            StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(loot[i]));
            assertTrue(h.screenText().contains("获得物品:" + item.label));
        }
        h.press(GameHarness.OK);
        h.tick();
        assertFalse(h.screenText().contains("获得"));
        assertTrue(BattleState.unlockedFlags[2]);
        assertEquals(0, box.getFrame());

        // Opened: touching it again gives nothing and it still blocks; after a reload it stays open.
        int money = BattleState.score;
        bump(560, 300, GameHarness.RIGHT);
        assertEquals(560, map().hero.getX());
        assertEquals(money, BattleState.score);
        assertFalse(map().moveController.pickupPending);
        h.enterMap(3, 0);
        assertEquals(0, map().boxLoader.items[0].getFrame());
    }

    @Test
    public void innRestRestoresBothHeroes() throws Exception {
        BattleState.dualMode = true;
        h.enterMap(6, 0);
        for (int i = 0; i < 2; i++) {
            BattleState.combatants[i].health = 10;
            BattleState.combatants[i].mana = 5;
        }
        // He wears the wooden sword and carries a spare, which the rest leaves in the bag.
        BattleState.effectQueue.addItemById(56, 2);
        BattleState.effectQueue.useItemById(BattleState.combatants[0], 56);
        int attack = BattleState.combatants[0].getAttack();
        // The innkeeper (kind 1) stands at tile (15, 1); the hero walks up into him.
        bump(240, 12, GameHarness.UP);
        assertTrue(h.screenText().contains("客官，要住店吗？"));
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("住宿一晚"));
        assertTrue(h.screenText().contains("下次要住店再来"));
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("休息中。。。"));
        TalkScreen talk = ((SceneManager) MainCanvas2.currentScreen).talkScreen;
        h.ticks(3);
        assertTrue(h.screenText().contains("休息中。。。"));
        // Four seconds later the map is back.
        talk.startTime -= 4001;
        h.tick();
        h.tick();
        assertEquals(0, SceneManager.currentState);
        assertFalse(h.screenText().contains("休息中"));
        for (int i = 0; i < 2; i++) {
            Hero hero = BattleState.combatants[i];
            assertEquals(hero.getMaxHealth(), hero.getHealth());
            assertEquals(hero.getMaxMana(), hero.getMana());
        }
        assertEquals(attack, BattleState.combatants[0].getAttack());
        assertEquals(1, BattleState.effectQueue.getItemCount(56));
    }
}
