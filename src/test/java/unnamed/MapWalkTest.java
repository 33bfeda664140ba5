package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.map;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Walking the map: movement, scrolling, walls, exits, patrols, the avoid toggle and random battles. */
public class MapWalkTest {

    private static final int KEY2 = 50, KEY4 = 52, KEY6 = 54, KEY8 = 56;
    private GameHarness h;

    /** The title, then the progress a new game has once the prologue and the village scene are over. */
    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        h.freshParty(-1, 0);
        MoveController.avoidMonsters = false;
        GameHarness.setStatic(MoveController.class, "tickCount", Integer.valueOf(0));
        GameHarness.setStatic(GameUtil.class, "random", new Random(7));
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Holds a direction key tick by tick, each tick due for an encounter roll, past the six blank
     * rolls: on a wild map a roll now hits 10 times in 11.
     */
    private void walkRolling(int key, int ticks) throws Exception {
        GameHarness.setStatic(MoveController.class, "tickCount", Integer.valueOf(15));
        h.canvas.keyPressed(key);
        for (int i = 0; i < ticks && MainCanvas2.currentScreen instanceof SceneManager; i++) {
            GameHarness.set(map().moveController, "lastTime", Long.valueOf(0));
            h.tick();
        }
        h.canvas.keyReleased(key);
    }

    @Test
    public void heroWalksScrollsAndStopsAtWallsWithThePartnerFollowing() throws Exception {
        BattleState.dualMode = true;
        h.enterMap(1, 2);
        MapScreen m = map();
        assertEquals(84, m.hero.getX());
        assertEquals(124, m.hero.getY());
        assertTrue(h.screenText().contains("云林村"));

        // Left with the arrow, then with 4: the 2x2 wall at columns 1-2, rows 8-9 of the overlay
        // stops him at x 48.
        h.hold(GameHarness.LEFT, 4);
        assertEquals(68, m.hero.getX());
        h.hold(KEY4, 8);
        assertEquals(48, m.hero.getX());

        // Right with 6: the view follows once he passes the middle.
        h.hold(KEY6, 28);
        assertEquals(160, m.hero.getX());
        assertEquals(44, MainCanvas2.scrollX);
        // The partner walks the same row, a few steps behind.
        assertEquals(124, m.partner.getY());
        assertTrue(m.partner.getX() < m.hero.getX() && m.partner.getX() >= m.hero.getX() - 16);

        // Down with 8 and back up with 2; the view scrolls down and back.
        h.hold(KEY8, 20);
        assertEquals(204, m.hero.getY());
        assertTrue(MainCanvas2.scrollY > 0);
        assertTrue(m.partner.getY() < m.hero.getY());
        h.hold(KEY2, 20);
        assertEquals(124, m.hero.getY());
        assertEquals(0, MainCanvas2.scrollY);
    }

    @Test
    public void exitOpensByProgressOtherwiseShowsTheHintAndPushesBack() throws Exception {
        h.enterMap(1, 2);
        MapScreen m = map();
        // Map 1's south exit is at (92, 440) and needs the 村长's talk (lastSelected > 0).
        m.hero.setPosition(92, 420);
        h.hold(GameHarness.DOWN, 3);
        assertTrue(m.showMessage);
        assertTrue(h.screenText().contains("先听听村长怎么说，再出村不迟。"));
        int y = m.hero.getY();
        h.press(GameHarness.OK);
        h.tick();
        assertEquals(y - 4, m.hero.getY());
        assertFalse(h.screenText().contains("先听听"));

        BattleState.lastSelected = 1;
        h.hold(GameHarness.DOWN, 2);
        h.tickUntil(() -> MapScreen.mapId == 3 && MainCanvas2.currentScreen instanceof SceneManager, 100);
        h.tick();
        assertEquals(236, map().hero.getX());
        assertEquals(22, map().hero.getY());
        assertTrue(h.screenText().contains("森林"));
    }

    @Test
    public void gatedExitsFollowTheStory() throws Exception {
        // Forest: the east exit (688, 718) to the world map needs lastSelected > 1.
        MainCanvas.sceneId = 1;
        BattleState.lastSelected = 1;
        h.enterMap(3, 0);
        map().hero.setPosition(688, 700);
        h.hold(GameHarness.DOWN, 2);
        h.tick();
        assertTrue(h.screenText().contains("去村南的森林历练一番"));
        h.press(GameHarness.OK);
        BattleState.lastSelected = 2;
        h.hold(GameHarness.DOWN, 2);
        h.tickUntil(() -> MapScreen.mapId == 4 && MainCanvas2.currentScreen instanceof SceneManager, 100);
        h.tick();
        assertEquals(118, map().hero.getX());
        assertEquals(15, map().hero.getY());

        // World map: 排帮 (zone 3) waits for cut-scene 7, 后山 (zone 9) for the mall's purchase.
        map().hero.setPosition(118, 166);
        h.hold(KEY8, 2);
        h.tick();
        assertTrue(h.screenText().contains("暂时不可进入"));
        h.press(GameHarness.OK);
        map().hero.setPosition(286, 76);
        h.hold(KEY8, 2);
        h.tick();
        assertTrue(h.screenText().contains("收费练级地图，请先在商城开通"));
        h.press(GameHarness.OK);
        h.tick();
        assertFalse(h.screenText().contains("收费练级地图"));
        assertEquals(80, map().hero.getY());
        assertEquals(4, MapScreen.mapId);
    }

    @Test
    public void drugStoreCornerIsNoForestExit() throws Exception {
        // The room's top right corner lies where the forest's exit to the village is.
        h.enterMap(2, 0);
        h.hold(GameHarness.RIGHT, 20);
        h.hold(GameHarness.UP, 70);
        h.ticks(20);
        assertEquals(224, map().hero.getX());
        assertEquals(0, map().hero.getY());
        assertEquals(0, map().fadeDirection);
        assertEquals(2, MapScreen.mapId);
    }

    @Test
    public void forestPatrolKeepsItsBeatAndAQuestNpcHaltsAtTheHero() throws Exception {
        h.useTestClock(101);
        MainCanvas.sceneId = 1;
        h.enterMap(3, 0);
        // The dog walks 20 steps left and 20 back to its spot (30, 35), a step a tick, three rounds.
        PatrolSprite dog = map().npcs[2];
        int max = 0;
        for (int i = 0; i < 120; i++) {
            h.tick();
            max = Math.max(max, dog.getX());
        }
        assertEquals(30 * 16, max);

        // A quest NPC (no talk ids) set patrolling stops where it meets the hero.
        PatrolSprite quest = map().npcs[1];
        map().hero.setPosition(quest.getX(), quest.getY() + quest.getHeight() - 24);
        quest.dispatchPatrol(map().hero, 1);
        assertEquals(quest.getX(), map().hero.getX());
    }

    @Test
    public void starTogglesEncounterAvoidanceOnceHardModeIsOwned() throws Exception {
        MainCanvas.sceneId = 1;
        h.enterMap(3, 0);
        MapScreen m = map();
        h.press(GameHarness.STAR);
        assertFalse(MoveController.avoidMonsters);
        assertFalse(h.screenText().contains("避怪功能"));

        BattleState.avoidBought = true;
        h.press(GameHarness.STAR);
        assertTrue(MoveController.avoidMonsters);
        assertTrue(h.screenText().contains("开启避怪功能"));
        // Avoidance on: due rolls bring no battle.
        walkRolling(GameHarness.DOWN, 8);
        assertTrue(MainCanvas2.currentScreen instanceof SceneManager);
        // The popup closes after 2 s; the next press switches it off again.
        m.toggleTime -= 2001;
        h.tick();
        assertFalse(h.screenText().contains("避怪功能"));
        h.press(GameHarness.STAR);
        assertFalse(MoveController.avoidMonsters);
        assertTrue(h.screenText().contains("关闭避怪功能"));
    }

    @Test
    public void wildMapRollsIntoABattleAndTheHeroReturnsToHisSpot() throws Exception {
        MainCanvas.sceneId = 1;
        h.enterMap(3, 0);
        walkRolling(GameHarness.DOWN, 8);
        h.until(BattleScreen.class, 100);
        assertEquals(1, MapScreen.entryMode);
        int x = MainCanvas2.timings[0], y = MainCanvas2.timings[1];
        assertEquals(3, MainCanvas2.timings[5]);

        // Flee: on the hero's turn, down on the action diamond and OK, with a roll that succeeds.
        BattleScreen b = (BattleScreen) MainCanvas2.currentScreen;
        h.tickUntil(() -> b.state == 0 && b.turnPhase == 0 && b.menuMode == 0, 200);
        h.press(GameHarness.DOWN);
        GameHarness.setStatic(GameUtil.class, "random", new Random(0));
        h.press(GameHarness.OK);
        h.until(SceneManager.class, 100);
        h.tick();
        assertEquals(3, MapScreen.mapId);
        assertEquals(x, map().hero.getX());
        assertEquals(y, map().hero.getY());
    }

    @Test
    public void townMapsNeverRollEncounters() throws Exception {
        int[] towns = { 1, 2, 5, 6, 7, 8, 9 };
        for (int i = 0; i < towns.length; i++) {
            h.enterMap(towns[i], 0);
            walkRolling(GameHarness.DOWN, 4);
            assertFalse("map " + towns[i], MainCanvas2.nextScreen instanceof BattleScreen
                    || MainCanvas2.currentScreen instanceof BattleScreen);
        }
    }
}
