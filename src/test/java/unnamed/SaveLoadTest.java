package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.hero;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The system menu's save and load, and 继续旅程 on the title. */
public class SaveLoadTest {

    private static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, OK = GameHarness.OK,
            BACK = GameHarness.RIGHT_SOFT;
    private GameHarness h;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        // No save yet (rpga keeps its first-run record).
        for (String name : new String[] { "rpgb", "rpgc" })
            if (Arrays.asList(RecordStore.listRecordStores()).contains(name))
                RecordStore.deleteRecordStore(name);
        h.freshParty(3, 4);
        GameScreen.screenStage = 0;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Left soft on the map, then the sixth tab: the system menu, row 0. */
    private void systemMenu() throws Exception {
        h.press(GameHarness.LEFT_SOFT);
        h.until(GameScreen.class, 100);
        // Five rights from the first tab reach the sixth.
        for (int i = 0; i < 5; i++)
            h.press(RIGHT);
        h.press(OK);
    }

    /** Moves down the system menu's rows (0 back, 1 save, 2 sound, 3 load, 4 title), confirms. */
    private void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++)
            h.press(DOWN);
        h.press(OK);
    }

    private static int records(String store) throws Exception {
        // Opened with create false, so a missing store throws instead of being made empty.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Everything a save holds, as the player meets it again. */
    private String game() {
        // One string, so a single assertEquals compares every saved value. Each hero takes one
        // line.
        StringBuilder s = new StringBuilder();
        for (Hero x : BattleState.combatants)
            s.append(Arrays.toString(new int[] { x.level, x.getHealth(), x.getMaxHealth(), x.getMana(), x.getMaxMana(),
                    x.getAttack(), x.getDefense(), x.getAccuracy(), x.strengthStat, x.agilityStat, x.intelligenceStat,
                    x.luckStat, x.experience, x.requiredExperience })).append(Arrays.toString(x.equipmentBonuses))
                    .append(x.weaponEquipped).append(x.shoesEquipped).append(x.armorEquipped).append(x.helmetEquipped).append(x.accessoryEquipped)
                    .append('\n');
        s.append("money ").append(BattleState.score).append(" bag");
        // Each bag stack is written as its index and slot.
        for (Object o : BattleState.eventLog)
            s.append(' ').append(((StageConfig) o).index).append('x').append(((StageConfig) o).slot);
        s.append("\nskills ").append(Arrays.deepToString(BattleState.formation)).append("\nmissions");
        // Missions are keyed by the strings "0" up to size - 1.
        for (int i = 0; i < SceneManager.dataLoader.missions.size(); i++)
            s.append(' ').append(((MissionData) SceneManager.dataLoader.missions.get("" + i)).state);
        s.append("\nchests ").append(Arrays.toString(BattleState.unlockedFlags)).append("\nflags ")
                .append(Arrays.asList(BattleState.expBoost, BattleState.trainingMapOpen, BattleState.avoidBought,
                        BattleState.dualMode, BattleState.levelCap, BattleState.lastSelected, MainCanvas.sceneId,
                        TalkScreen.talkState, SceneManager.loaded))
                .append("\nmap ").append(MapScreen.mapId).append(" at ").append(hero().getX()).append(',')
                .append(hero().getY());
        return s.toString();
    }

    private static void equip(Hero hero, int... ids) {
        for (int id : ids) {
            BattleState.effectQueue.addItemById(id, 1);
            BattleState.effectQueue.useItemById(hero, id);
        }
    }

    @Test
    public void saveWritesTheThreeStores() throws Exception {
        h.enterMap(5, 0);
        systemMenu();
        down(1);
        assertTrue(h.screenText().contains("保存成功"));
        assertEquals(2, records("rpga")); // first-run mark, SMS counters
        assertEquals(8, records("rpgb")); // skills, chests, bag, four progress flags
        assertEquals(4, records("rpgc")); // progress, place and money, heroes, missions
        h.press(OK);
        // OK closes the save message.
        assertTrue(!h.screenText().contains("保存成功"));
    }

    @Test
    public void loadReturnsToTheSavedMapPlaceAndMoney() throws Exception {
        BattleState.score = 500;
        h.enterMap(5, 0);
        // The walk puts the hero somewhere other than the entry point, so the load has a place to
        // restore.
        h.hold(GameHarness.UP, 6);
        int x = hero().getX(), y = hero().getY();
        systemMenu();
        down(1);
        h.press(OK);
        // Money and map change after the save, so only the load can bring back map 5 and 500.
        BattleState.score = 0;
        h.enterMap(2, 0);
        systemMenu();
        down(3);
        h.until(SceneManager.class, 100);
        // One tick after the map scene arrives, before the hero's place is read.
        h.tick();
        assertEquals(5, MapScreen.mapId);
        assertEquals(x + "," + y, hero().getX() + "," + hero().getY());
        assertEquals(500, BattleState.score);
    }

    @Test
    public void roundTripThroughTheTitleKeepsEverything() throws Exception {
        BattleState.dualMode = true;
        Hero wentian = BattleState.combatants[0], ruomei = BattleState.combatants[1];
        wentian.level = 7;
        wentian.allocation();
        equip(wentian, 17, 42, 24, 36, 83);
        equip(ruomei, 56);
        for (Hero x : BattleState.combatants) { // a value per stat, so no two columns can swap unseen
            x.health -= 9;
            x.mana -= 4;
            x.strengthStat += 11;
            x.agilityStat += 12;
            x.intelligenceStat += 13;
            x.luckStat += 14;
            // Experience differs per hero: the level plus 100.
            x.experience = 100 + x.level;
        }
        BattleState.effectQueue.addItemById(0, 3);
        BattleState.effectQueue.addItemById(84, 1);
        BattleState.formation[0][5] = 1;
        ((MissionData) SceneManager.dataLoader.missions.get("1")).state = 3;
        BattleState.unlockedFlags[7] = true;
        BattleState.expBoost = true;
        BattleState.avoidBought = true;
        BattleState.levelCap = 99;
        BattleState.score = 777;
        TalkScreen.talkState = 4;
        SceneManager.loaded = true;
        h.enterMap(5, 0);
        h.hold(GameHarness.LEFT, 3);
        // Taken after the walk and before the save: what the load must give back.
        String saved = game();
        systemMenu();
        down(1);
        h.press(OK);
        down(3); // from save to back to title
        h.until(StartMenuScene.class, 100);
        // A new start of the game: nothing of the session is left.
        BattleState.reset();
        BattleState.combatants = new Hero[] { new Hero(1), new Hero(13) };
        ((MissionData) SceneManager.dataLoader.missions.get("1")).state = 1;
        h.press(DOWN);
        h.press(OK); // 继续旅程
        h.until(SceneManager.class, 100);
        h.tick();
        assertEquals(saved, game());
    }

    @Test
    public void anEmptyBagIsSavedAndLoadedEmpty() throws Exception {
        BattleState.levelCap = 99;
        BattleState.lastSelected = 6;
        h.enterMap(5, 0);
        systemMenu();
        down(1);
        h.press(OK);
        // The bag, level cap and last selection change after the save. The load must empty the bag
        // again and restore 99 and 6.
        BattleState.effectQueue.addItemById(0, 3);
        BattleState.levelCap = 30;
        BattleState.lastSelected = 4;
        down(2); // from save to load
        h.until(SceneManager.class, 100);
        assertEquals(0, BattleState.eventLog.size());
        assertEquals(99, BattleState.levelCap);
        assertEquals(6, BattleState.lastSelected);
    }
}
