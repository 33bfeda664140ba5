package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static unnamed.GameHarness.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.mockito.MockedStatic;

/** The title scene from the music prompt on: intro, menu, help, new game, continue, exit. */
public class TitleFlowTest {

    /**
     * The MIDP key codes of the number keys 5 and 8, which are the characters '5' and '8'.
     */
    private static final int KEY_5 = 53, KEY_8 = 56;
    private GameHarness h;

    /** Leaves what the next test's launch reads as a first launch finds it. */
    @After
    public void close() {
        StartMenuScene.screenState = 0;
        BattleState.musicOn = false;
        GameConfig.addMenu = null;
        GameConfig.addMenuLink = null;
        for (String store : new String[] { RecordStoreHelper.saveStoreName, RecordStoreHelper.configStoreName })
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
                // nothing saved
            }
        h.close();
    }

    private StartMenuScene title() {
        return (StartMenuScene) MainCanvas2.currentScreen;
    }

    private Player music() throws Exception {
        // pauseHandler is null until a player has been made.
        return h.canvas.pauseHandler == null ? null : (Player) get(h.canvas.pauseHandler, "player");
    }

    private int overlayAlpha() {
        // The top byte of the first ARGB pixel is the overlay's opacity, from 0 to 255.
        return title().pixelBuffer[0] >>> 24;
    }

    private void presses(int key, int n) throws Exception {
        for (int i = 0; i < n; i++)
            h.press(key);
    }

    @Test
    public void musicPromptLeftSoftStartsTitleMusic() throws Exception {
        h = GameHarness.start();
        h.tick();
        assertTrue(h.screenText().contains("是否开启音乐"));
        assertNull(h.canvas.pauseHandler);
        h.press(LEFT_SOFT);
        assertTrue(BattleState.musicOn);
        assertEquals(Player.STARTED, music().getState());
        assertTrue(h.screenText().contains("跳过"));
    }

    @Test
    public void introCaptionsFadeAndRightSoftSkips() throws Exception {
        h = GameHarness.start();
        h.tick();
        h.press(RIGHT_SOFT);
        // music refused: no player is made
        assertFalse(BattleState.musicOn);
        assertNull(h.canvas.pauseHandler);
        assertTrue(h.screenText().contains("乱世，群雄并起，战火蔓延。"));
        // the black overlay clears over the first caption, covers it again, then the second comes
        h.tickUntil(() -> overlayAlpha() <= 20, 40);
        h.tickUntil(() -> overlayAlpha() >= 240, 40);
        h.tickUntil(() -> h.screenText().contains("传说每逢乱世，神兵必现。"), 5);
        h.tickUntil(() -> overlayAlpha() <= 20, 40);
        h.press(RIGHT_SOFT);
        assertEquals(2, StartMenuScene.screenState);
        assertFalse(h.screenText().contains("跳过"));
    }

    @Test
    public void titleMenuMovesAndConfirmsWithOkOr5() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        // UP at row 0 stays at 0 and five downs stop at 3, so the four-row menu does not wrap.
        h.press(UP);
        assertEquals(0, title().selectedItem);
        presses(DOWN, 5);
        assertEquals(3, title().selectedItem);
        h.press(UP);
        // Key 8 moves down like DOWN and key 5 confirms like OK.
        h.press(KEY_8);
        h.press(UP);
        assertEquals(2, title().selectedItem);
        h.press(KEY_5);
        assertTrue(h.screenText().contains("游戏关于"));
        h.press(RIGHT_SOFT);
        assertFalse(h.screenText().contains("游戏关于"));
        h.press(OK);
        assertTrue(h.screenText().contains("游戏关于"));
    }

    @Test
    public void newGameResetsStateAndLoadsPrologue() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        // leftovers of an earlier game in this session
        MainCanvas.sceneId = 12;
        BattleState.score = 9999;
        BattleState.dualMode = BattleState.avoidBought = BattleState.expBoost = true;
        BattleState.levelCap = 99;
        BattleState.lastSelected = 6;
        BattleState.combatants[0].level = 20;
        BattleState.effectQueue.addItemById(0, 3);
        h.press(OK);
        // A new game goes through the loading screen first.
        assertTrue(MainCanvas2.currentScreen instanceof LoadScreen);
        h.until(SceneManager.class, 100);
        // A new game always gives sceneId -2, money 150, cap 30, last selection -1, levels 1 and
        // 11, map 19 and phase 0, whatever was left before.
        assertEquals(-2, MainCanvas.sceneId);
        assertEquals(150, BattleState.score);
        assertFalse(BattleState.dualMode || BattleState.avoidBought || BattleState.expBoost);
        assertEquals(30, BattleState.levelCap);
        assertEquals(-1, BattleState.lastSelected);
        assertEquals(1, BattleState.combatants[0].level);
        assertEquals(11, BattleState.combatants[1].level);
        assertEquals(0, BattleState.eventLog.size());
        assertEquals(19, MapScreen.mapId);
        assertEquals(0, StoryScene.phase);
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        // a game in progress in 飞云城: money, both heroes, a potion stack, the wooden sword worn
        BattleState.reset();
        MainCanvas.sceneId = 3;
        BattleState.score = 777;
        BattleState.dualMode = true;
        Hero hero = BattleState.combatants[0];
        hero.level = 5;
        hero.allocation();
        hero.experience = 100;
        BattleState.combatants[1].level = 12;
        BattleState.effectQueue.addItemById(0, 5);
        BattleState.effectQueue.addItemById(56, 1);
        BattleState.effectQueue.useItemById(hero, 56);
        int attack = hero.getAttack(), maxHp = hero.getMaxHealth();
        h.enterMap(5, 0);
        h.hold(RIGHT, 5);
        MapScreen map = (MapScreen) get(MainCanvas2.currentScreen, "gameScreen");
        int x = map.hero.getX(), y = map.hero.getY();
        // character menu, 系统 tab, save, then back to the title
        h.press(LEFT_SOFT);
        h.until(GameScreen.class, 100);
        // Left from the first tab wraps to the last one, 系统. Down 1 then picks save.
        h.press(LEFT);
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        assertTrue(h.screenText().contains("保存成功"));
        h.press(OK);
        // From the save row, three downs reach the title row.
        presses(DOWN, 3);
        h.press(OK);
        h.until(StartMenuScene.class, 100);
        assertEquals(2, StartMenuScene.screenState);
        // a fresh launch knows nothing of that game
        BattleState.reset();
        // Timings are cleared too, as a fresh launch finds them.
        MainCanvas2.timings = new int[6];
        h.press(DOWN);
        h.press(OK);
        h.until(SceneManager.class, 100);
        h.tick();
        map = (MapScreen) get(MainCanvas2.currentScreen, "gameScreen");
        hero = BattleState.combatants[0];
        assertEquals(5, MapScreen.mapId);
        assertEquals(x, map.hero.getX());
        assertEquals(y, map.hero.getY());
        assertTrue(h.screenText().contains("飞云城"));
        assertEquals(777, BattleState.score);
        assertEquals(3, MainCanvas.sceneId);
        assertTrue(BattleState.dualMode);
        assertEquals(5, hero.level);
        assertEquals(100, hero.experience);
        // The sword stays worn in the weapon slot, not back in the bag.
        assertEquals(56, hero.equipmentBonuses[0]);
        assertEquals(attack, hero.getAttack());
        assertEquals(maxHp, hero.getMaxHealth());
        assertEquals(12, BattleState.combatants[1].level);
        assertEquals(5, BattleState.effectQueue.getItemCount(0));
        assertEquals(0, BattleState.effectQueue.getItemCount(56));
    }

    @Test
    public void continueWithoutSaveStartsANewGame() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        BattleState.score = 9999;
        h.press(DOWN);
        h.press(OK);
        h.until(SceneManager.class, 100);
        assertEquals(19, MapScreen.mapId);
        assertEquals(-2, MainCanvas.sceneId);
        assertEquals(150, BattleState.score);
        // Continuing with no save ends up flagged like a new game.
        assertTrue(StartMenuScene.exitRequested);
    }

    @Test
    public void helpShowsAboutAndControlsAndRightSoftReturns() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        presses(DOWN, 2);
        h.press(OK);
        String about = h.screenText();
        assertTrue(about.startsWith("游戏关于"));
        assertTrue(about.contains("养父惨遭黑衣人毒手，少年问天立誓寻仇，从此踏入江湖。"));
        assertTrue(about.contains("本游戏为武侠角色扮演游戏，祝您游戏愉快！1/4"));
        h.press(DOWN);
        String controls = h.screenText();
        assertTrue(controls.startsWith("-基本操作-"));
        assertTrue(controls.contains("上:数字键2/十字方向键上下:数字键8/十字方向键下左:数字键4/十字方向键左右:数字键6/十字方向键右"));
        assertTrue(controls.contains("2/4"));
        h.press(UP);
        assertTrue(h.screenText().contains("1/4"));
        h.press(RIGHT_SOFT);
        assertEquals(0, title().subState);
        assertEquals(2, title().selectedItem);
    }

    @Test
    public void helpPagesWrapAtBothEnds() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        presses(DOWN, 2);
        h.press(OK);
        // UP on page 1 wraps to page 4, and DOWN on page 4 wraps to page 1.
        h.press(UP);
        assertTrue(h.screenText().startsWith("-菜单操作-"));
        assertTrue(h.screenText().contains("4/4"));
        h.press(DOWN);
        assertTrue(h.screenText().startsWith("游戏关于"));
        assertTrue(h.screenText().contains("1/4"));
    }

    @Test
    public void extraEntryRequestsTheLinkAndSurvivesARefusal() throws Exception {
        h = GameHarness.start();
        // settings with the extra entry, read when the title is built again
        GameConfig.addMenu = "精品游戏";
        GameConfig.addMenuLink = "http://wap.example.com/more";
        h.canvas.switchScreen(7);
        h.until(StartMenuScene.class, 50);
        h.toTitle();
        presses(DOWN, 3);
        // the name is drawn one character per row
        assertEquals("精品游戏", h.screenText());
        MicroEmulator host = (MicroEmulator) getStatic(MIDletBridge.class, "emulator");
        // Everything but platformRequest goes to the real emulator. The request is recorded, then
        // refused with ConnectionNotFoundException.
        MicroEmulator refusing = mock(MicroEmulator.class, delegatesTo(host));
        List<String> asked = new ArrayList<String>();
        doAnswer(call -> {
            asked.add(call.getArgument(0));
            throw new ConnectionNotFoundException("no browser");
        }).when(refusing).platformRequest(anyString());
        MIDletBridge.setMicroEmulator(refusing);
        // The real emulator is put back even if the press throws, so later tests never meet the
        // mock.
        try {
            h.press(OK);
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
        assertEquals("[http://wap.example.com/more]", asked.toString());
        // A refused request neither ends the MIDlet nor leaves the title.
        assertEquals(false, get(h.midlet, "destroyed"));
        assertSame(title(), MainCanvas2.currentScreen);
        // with the extra entry the exit moves to the fifth place
        presses(DOWN, 2);
        assertEquals(4, title().selectedItem);
        h.press(OK);
        assertEquals(true, get(h.midlet, "destroyed"));
    }

    @Test
    public void exitStopsMusicAndEndsTheMidlet() throws Exception {
        h = GameHarness.start();
        h.tick();
        h.press(LEFT_SOFT);
        h.press(RIGHT_SOFT);
        // The player is taken before exit because pauseHandler is null afterwards.
        Player player = music();
        // without the extra entry the menu has four places and the last exits
        presses(DOWN, 5);
        assertEquals(3, title().selectedItem);
        h.press(KEY_5);
        assertEquals(true, get(h.midlet, "destroyed"));
        assertEquals(Player.CLOSED, player.getState());
        assertNull(h.canvas.pauseHandler);
    }

    @Test
    public void hidingPausesMusicAndLeftSoftResumes() throws Exception {
        h = GameHarness.start();
        h.tick();
        h.press(LEFT_SOFT);
        // Kept to show that the intro does not move on while paused.
        int overlay = overlayAlpha();
        h.canvas.hideNotify();
        h.tick();
        assertEquals("游戏暂停中继续", h.screenText());
        // PREFETCHED is the state a stopped Player returns to.
        assertEquals(Player.PREFETCHED, music().getState());
        // other keys neither resume nor reach the scene
        h.press(RIGHT_SOFT);
        h.press(OK);
        assertEquals("游戏暂停中继续", h.screenText());
        // Still in the intro: the keys did not reach the scene.
        assertEquals(1, StartMenuScene.screenState);
        assertEquals(overlay, overlayAlpha());
        h.press(LEFT_SOFT);
        assertEquals(Player.STARTED, music().getState());
        assertTrue(h.screenText().contains("乱世，群雄并起，战火蔓延。"));
    }

    @Test
    public void loadingBarReleasesTheTitleThenStepsTheMapIn() throws Exception {
        h = GameHarness.start();
        h.toTitle();
        StartMenuScene title = title();
        h.press(OK);
        Image bar = ((LoadScreen) MainCanvas2.currentScreen).barFill;
        // The subtraction binds before the shift, so the bar is centred on 240 pixels. A 200-wide
        // bar gives left 20 and cell 20.
        int left = 240 - bar.getWidth() >> 1, cell = bar.getWidth() / 10;
        // one cell of the bar per tick; the title is released at the fourth
        for (int progress = 1; progress <= 4; progress++) {
            h.tick();
            // The clip widens by one cell each tick.
            verify(h.g).setClip(left, 180, cell * progress, bar.getHeight());
        }
        assertNull(title.sprites);
        assertEquals(0, StartMenuScene.screenState);
        // then the map scene takes one loading stage per tick, seven in all
        h.ticks(6);
        verify(h.g).setClip(left, 180, cell * 10, bar.getHeight());
        assertTrue(MainCanvas2.currentScreen instanceof LoadScreen);
        assertEquals(6, get(MainCanvas2.nextScreen, "stepIndex"));
        h.tick();
        assertTrue(MainCanvas2.currentScreen instanceof SceneManager);
        assertNull(MainCanvas2.nextScreen);
    }

    @Test
    public void musicOnAgainAtARebuiltTitleClosesTheFirstPlayer() throws Exception {
        h = GameHarness.start();
        h.tick();
        h.press(LEFT_SOFT);
        // built again with music on, the title plays at once and asks again
        h.canvas.switchScreen(7);
        h.until(StartMenuScene.class, 50);
        h.tick();
        Player first = music();
        assertEquals(Player.STARTED, first.getState());
        h.press(LEFT_SOFT);
        // Turning music on again closes the first player before the new one starts.
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void musicWithoutItsFilePlaysStopsAndClosesQuietly() throws Exception {
        h = GameHarness.start();
        SoundPlayer none;
        // a missing file gives a null stream, which MIDP's Manager refuses
        try (MockedStatic<Manager> media = mockStatic(Manager.class)) {
            media.when(() -> Manager.createPlayer((InputStream) isNull(), anyString()))
                    .thenThrow(new IllegalArgumentException("stream is null"));
            none = new SoundPlayer("/res/mid/none.mid", 0, -1);
        }
        none.play();
        none.stop();
        none.close();
    }

    @Test
    public void loadingScreenPaintsItsBarWithoutTheFillImage() throws Exception {
        h = GameHarness.start();
        LoadScreen load = new LoadScreen(h.canvas);
        load.step();
        // Cleared after step, so paint2 must still draw the background without the fill.
        load.barFill = null;
        load.paint2(h.g);
        assertTrue(h.drewImage(load.barBackground));
    }
}
