package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mockStatic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/** Left soft on the map: the character menu, its pages and the system menu. */
public class CharacterMenuTest {

    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT,
            OK = GameHarness.OK, BACK = GameHarness.RIGHT_SOFT;
    private GameHarness h;
    private Hero hero;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        h.freshParty(3, 4);
        hero = BattleState.combatants[0];
        GameScreen.screenStage = 0; // a failed test may leave the menu open on a page
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** On 飞云城 (map 5), left soft: the home page of the character menu. */
    private void openMenu() throws Exception {
        h.enterMap(5, 0);
        h.press(GameHarness.LEFT_SOFT);
        h.until(GameScreen.class, 100);
        h.tick();
    }

    /** From the home page: move right to the tab and open it. */
    private void tab(int index) throws Exception {
        for (int i = 0; i < index; i++)
            h.press(RIGHT);
        h.press(OK);
    }

    private void give(int id, int count) {
        BattleState.effectQueue.addItemById(id, count);
    }

    /** Values a repaint draws with the number strips (levels, HP, MP, exp, stats, money). */
    private List<Integer> numbers() {
        ArgumentCaptor<Integer> value = ArgumentCaptor.forClass(Integer.class);
        ArgumentCaptor<Integer> digits = ArgumentCaptor.forClass(Integer.class);
        try (MockedStatic<ClipDraw> draw = mockStatic(ClipDraw.class, CALLS_REAL_METHODS)) {
            h.paint();
            draw.verify(() -> ClipDraw.drawNumber(any(), any(), value.capture(), anyInt(), anyInt(), anyInt()), atLeast(0));
            draw.verify(() -> ClipDraw.drawDigits(any(), any(), anyInt(), anyInt(), anyInt(), anyInt(), digits.capture()), atLeast(0));
        }
        List<Integer> all = new ArrayList<Integer>(value.getAllValues());
        all.addAll(digits.getAllValues());
        return all;
    }

    private void assertShown(Integer... values) {
        List<Integer> shown = numbers();
        assertTrue(Arrays.toString(values) + " in " + shown, shown.containsAll(Arrays.asList(values)));
    }

    @Test
    public void menuShowsThePartyAndOpensSixTabs() throws Exception {
        BattleState.dualMode = true;
        hero.health = 40;
        BattleState.combatants[1].experience = 7;
        openMenu();
        assertTrue(h.screenText().contains("韩问天") && h.screenText().contains("李若眉"));
        // Level, HP / max, MP / max and exp / next level of both heroes.
        assertShown(1, 40, 62, 38, 11, 182, 118, 7, 1996);
        for (int page = 1; page <= 5; page++) {
            h.press(OK);
            assertEquals(page, GameScreen.screenStage);
            h.press(BACK);
            assertEquals(0, GameScreen.screenStage);
            h.press(RIGHT);
        }
        h.press(OK);
        assertEquals("the sixth tab is the system menu", 2, GameScreen.mode);
        h.press(BACK);
        assertEquals(1, GameScreen.mode);
        h.press(BACK);
        h.until(SceneManager.class, 100);
        assertEquals(5, MapScreen.mapId);
    }

    @Test
    public void statusPageShowsStatsAndMoney() throws Exception {
        BattleState.score = 123456;
        hero.strengthStat = 21;
        hero.agilityStat = 22;
        hero.intelligenceStat = 23;
        openMenu();
        tab(0);
        // Attack 25, defence 9, speed 32 at level 1, the three 抗 stats and the money.
        assertShown(25, 9, 32, 21, 22, 23, 123456);
        ArgumentCaptor<Integer> frame = ArgumentCaptor.forClass(Integer.class);
        ArgumentCaptor<Integer> y = ArgumentCaptor.forClass(Integer.class);
        try (MockedStatic<ClipDraw> draw = mockStatic(ClipDraw.class, CALLS_REAL_METHODS)) {
            h.paint();
            draw.verify(() -> ClipDraw.drawHorizontalFrame(any(), any(), frame.capture(), anyInt(), anyInt(), anyInt(), y.capture()), atLeast(0));
        }
        List<Integer> money = new ArrayList<Integer>();
        for (int i = 0; i < y.getAllValues().size(); i++)
            if (y.getAllValues().get(i) == 246) // the money row
                money.add(frame.getAllValues().get(i));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), money);
    }

    @Test
    public void itemsPageUsesDiscardsAndRefusesQuestItems() throws Exception {
        give(0, 3); // 金疮药: 50 HP
        give(5, 1); // 凝神散: 30 MP
        give(84, 1); // 书信: quest item, price 0
        hero.health = 10;
        hero.mana = 5;
        openMenu();
        tab(1);
        assertTrue(h.screenText().contains("金疮药x3"));
        h.press(OK);
        h.press(OK);
        assertEquals(60, hero.getHealth());
        assertTrue(h.screenText().contains("金疮药x2"));
        h.press(DOWN);
        h.press(OK);
        h.press(OK);
        assertEquals(35, hero.getMana());
        assertFalse("the last one is used up", h.screenText().contains("凝神散"));
        h.press(OK); // 金疮药 again: discard is the second row
        h.press(DOWN);
        h.press(OK);
        assertFalse(h.screenText().contains("金疮药"));
        h.press(OK);
        h.press(OK);
        assertTrue(h.screenText().contains("任务物品无法操作"));
        h.press(OK);
        assertFalse(h.screenText().contains("任务物品无法操作"));
        assertEquals(1, BattleState.effectQueue.getItemCount(84));
    }

    @Test
    public void partyItemOnTheLastRowUsedUpInDualMode() throws Exception {
        BattleState.dualMode = true;
        give(0, 1);
        give(10, 1); // 百花酿: 100 HP for both
        hero.health = 10;
        BattleState.combatants[1].health = 10;
        openMenu();
        tab(1);
        h.press(DOWN);
        h.press(OK);
        h.press(OK);
        assertEquals(Math.min(110, hero.getMaxHealth()), hero.getHealth());
        assertEquals(110, BattleState.combatants[1].getHealth());
        assertFalse(h.screenText().contains("百花酿"));
        assertTrue("the pointer is back on the row left", h.screenText().contains("外伤良药"));
    }

    @Test
    public void equipmentPageEquipsEverySlotAndChanges() throws Exception {
        give(56, 1); // 木剑 attack 5
        give(17, 1); // 铁剑 attack 8
        give(42, 1); // 布鞋 speed 3
        give(24, 1); // 布衣 defence 5
        give(36, 1); // 布巾 defence 3
        give(83, 1); // 霸王戒 defence and the other four stats 8
        openMenu();
        tab(2);
        h.press(OK); // weapon candidates
        h.press(OK);
        h.press(OK);
        assertEquals(30, hero.getAttack());
        assertTrue(h.screenText().contains("木剑"));
        h.press(OK); // change to 铁剑: 木剑 goes back to the bag
        h.press(OK);
        assertEquals(33, hero.getAttack());
        assertEquals(1, BattleState.effectQueue.getItemCount(56));
        for (int slot = 1; slot < 5; slot++) {
            h.press(BACK); // closing the list puts the cursor back on the weapon slot
            for (int i = 0; i < slot; i++)
                h.press(DOWN);
            h.press(OK);
            h.press(OK);
            h.press(OK);
        }
        h.press(BACK);
        String page = h.screenText();
        for (String name : new String[] { "铁剑", "布鞋", "布衣", "布巾", "霸王戒" })
            assertTrue(name + " in " + page, page.contains(name));
        assertShown(33, 9 + 5 + 3 + 8, 35);
        assertEquals(28, hero.strengthStat);
    }

    @Test
    public void equippingAboveTheHerosLevelIsRefused() throws Exception {
        give(18, 1); // 青锋剑 needs level 5
        openMenu();
        tab(2);
        h.press(OK);
        h.press(OK);
        h.press(OK);
        assertTrue(h.screenText().contains("等级不足"));
        assertEquals(25, hero.getAttack());
        assertEquals(1, BattleState.effectQueue.getItemCount(18));
        h.press(OK);
        assertFalse(h.screenText().contains("等级不足"));
        hero.level = 5; // the level it asks for is enough
        h.press(OK);
        assertEquals(25 + 18, hero.getAttack());
        assertEquals(0, BattleState.effectQueue.getItemCount(18));
    }

    @Test
    public void skillsPageHealsAndRefusesOthers() throws Exception {
        // 韩问天 knows 落叶剑法 (46) and 回春术 (48: 120 HP for 15 MP); 李若眉 also 普渡众生 (53:
        // the party heals 200 for 40 MP).
        BattleState.formation[0][2] = 1;
        BattleState.formation[1][7] = 1;
        BattleState.dualMode = true;
        Hero partner = BattleState.combatants[1];
        hero.health = 10;
        partner.health = 20;
        openMenu();
        tab(3);
        h.press(OK);
        assertTrue(h.screenText().contains("非战斗中，不可使用"));
        h.press(OK);
        h.press(RIGHT);
        h.press(OK);
        h.press(DOWN);
        h.press(OK); // on 李若眉
        assertTrue(h.screenText().contains("李若眉生命得到恢复"));
        assertEquals(140, partner.getHealth());
        assertEquals("the caster pays", 38 - 15, hero.getMana());
        assertEquals(118, partner.getMana());
        h.press(OK);
        h.press(BACK);
        h.press(DOWN); // 李若眉's skills
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        assertTrue(h.screenText().contains("全体成员生命得到恢复"));
        assertEquals(62, hero.getHealth());
        assertEquals(182, partner.getHealth());
        assertEquals(118 - 40, partner.getMana());
    }

    @Test
    public void skillsPageOfAMemberWithoutSkills() throws Exception {
        BattleState.formation[0][0] = 0;
        openMenu();
        tab(3);
        assertEquals(4, GameScreen.screenStage);
        h.press(OK);
        h.press(RIGHT);
        h.press(DOWN);
        h.press(BACK);
        assertEquals(0, GameScreen.screenStage);
    }

    @Test
    public void questsPageShowsChapterAndAcceptedMissions() throws Exception {
        BattleState.lastSelected = 2;
        MissionData mission = (MissionData) SceneManager.dataLoader.missions.get("0");
        int state = mission.state;
        mission.state = 3; // accepted
        try {
            openMenu();
            tab(4);
            String page = h.screenText();
            assertTrue(page, page.contains("送信") && page.contains("把王樵夫的书信送到飞云城李府。"));
            assertTrue(page.contains(mission.name));
            h.press(DOWN);
            assertTrue(h.screenText().contains(mission.intro));
        } finally {
            mission.state = state;
        }
    }

    @Test
    public void systemMenuReturnsToTheGame() throws Exception {
        openMenu();
        tab(5);
        assertEquals(2, GameScreen.mode);
        h.press(OK); // row 0
        h.until(SceneManager.class, 100);
        h.tick();
        assertEquals(5, MapScreen.mapId);
        assertTrue(h.screenText().contains("飞云城"));
    }

    @Test
    public void soundRowTogglesMusicAndIcon() throws Exception {
        openMenu();
        tab(5);
        GameScreen menu = (GameScreen) MainCanvas2.currentScreen;
        h.press(DOWN);
        h.press(DOWN);
        assertFalse(h.drewImage(menu.menuImages[5]));
        h.press(OK);
        assertTrue(BattleState.musicOn);
        assertTrue("music-on icon", h.drewImage(menu.menuImages[5]));
        assertNotNull(h.canvas.pauseHandler);
        Player music = (Player) GameHarness.get(h.canvas.pauseHandler, "player");
        assertEquals(Player.STARTED, music.getState());
        h.press(OK);
        assertFalse(BattleState.musicOn);
        assertFalse(h.drewImage(menu.menuImages[5]));
        assertFalse(music.getState() == Player.STARTED);
    }

    @Test
    public void backToTitleOpensTheTitleMenu() throws Exception {
        openMenu();
        tab(5);
        h.press(UP); // rows wrap: row 4
        h.press(OK);
        h.until(StartMenuScene.class, 100);
        h.ticks(3);
        assertEquals("the menu, not the music prompt", 2, StartMenuScene.screenState);
        assertFalse(h.screenText().contains("是否开启音乐"));
    }
}
