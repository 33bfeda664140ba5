package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shipped text tables hold every entry the code reads, read through the game's loaders. */
public class DataTablesTest {

    private GameHarness h;

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static StageConfig item(int id) {
        return (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(id));
    }

    private static boolean equipment(StageConfig it) {
        return it.kind >= 2 && it.kind <= 6;
    }

    @Test
    public void goodsHoldEveryItemTheShopsSkillsAndStoryUse() {
        assertEquals(86, SceneManager.itemTable.goods.size());
        for (int id = 0; id < 86; id++) {
            StageConfig it = item(id);
            assertTrue("item " + id, it.label.length() > 0 && it.description.length() > 0);
            assertTrue("item " + id, it.kind >= 1 && it.kind <= 6 && it.values != null);
            // Drug store 0-14 and quest items 84-85: consumables for one target or the party.
            if (id < 15 || id > 83)
                assertTrue("item " + id, it.kind == 1 && (it.variant == 1 || it.variant == 2));
            // Weapon shop 17-44 and the mall's set 79-83.
            if (id >= 17 && id < 45 || id >= 79 && id <= 83)
                assertTrue("item " + id, equipment(it));
            // Skill books: id - 46 is the formation column.
            if (id >= 46 && id <= 55)
                assertTrue("item " + id, it.kind == 1 && it.variant == 7 && it.values.length == 6);
            // The mall's pills with fixed bonuses.
            if (id >= 74 && id <= 78)
                assertTrue("item " + id, it.kind == 1 && it.variant == 3);
        }
        // Empty equipment slots pass id 0; the prologue's wooden sword is a weapon.
        assertFalse(equipment(item(0)));
        assertEquals(4, item(56).kind);
    }

    @Test
    public void questTablesHoldEveryMissionChapterAndMallRow() {
        // Side quests: blocks 0-7, each offered (State 1) with five dialog lines and a reward.
        assertEquals(8, SceneManager.dataLoader.missions.size());
        for (int k = 0; k < 8; k++) {
            MissionData m = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(k));
            assertEquals("mission " + k, 5, m.lines.length);
            for (int i = 0; i < 5; i++)
                assertTrue("mission " + k, m.lines[i].length() > 0);
            assertEquals("mission " + k, 1, m.state);
            assertTrue("mission " + k, m.name.length() > 0 && m.intro.length() > 0 && m.prezi.length >= 4);
            assertNotNull("mission " + k, item(m.prezi[2]));
            assertNotNull("mission " + k, item(m.missionCount));
        }

        // Chapter titles and descriptions, indexed by lastSelected up to 12.
        MissionLoader chapters = new MissionLoader();
        chapters.loadMissions();
        assertEquals(13, chapters.titles.length);
        for (int i = 0; i < 13; i++)
            assertTrue("chapter " + i, chapters.titles[i].length() > 0 && chapters.descriptions[i].length() > 0);

        // The mall: eight rows, each with a description, an SMS count and a billing code.
        MoneyTable mall = new MoneyTable();
        mall.loadTable();
        assertEquals(8, mall.names.length);
        for (int i = 0; i < 8; i++) {
            assertTrue("row " + i, mall.descriptions[i].length() > 0 && mall.amounts[i] >= 1);
            assertTrue("row " + i, mall.limits[i] == 1 || mall.limits[i] == 100);
            assertTrue("row " + i, mall.costs[i] > 0 && mall.costs[i] < 100);
        }
    }

    /** The last speaker of the script's lines who is not the hero, as TalkScreen's story check sees it. */
    private static String lastSpeaker(TalkScript t, int from, int to) {
        String speaker = null;
        for (int i = from; i <= to; i++)
            if (!t.speakers[i].equals("问天"))
                speaker = t.speakers[i];
        return speaker;
    }

    @Test
    public void talksAndCutScenesCarryTheSpeakersTheStoryChecks() {
        // NPC talks: every map has a section; lines have a speaker, a portrait type and text.
        TalkScript[] talk = new TalkScript[28];
        for (int map = 1; map <= 27; map++) {
            talk[map] = new TalkScript();
            talk[map].loadMap(map);
            for (int i = 0; talk[map].speakers != null && i < talk[map].speakers.length; i++) {
                assertTrue("map " + map + " line " + i, talk[map].speakers[i].length() > 0 && talk[map].lines[i].length() > 0);
                assertTrue("map " + map + " line " + i, talk[map].types[i] >= -1 && talk[map].types[i] <= 8);
            }
        }
        // The NPCs' scripts (their talk ids) and the speaker that moves the story on.
        assertEquals("王樵夫", lastSpeaker(talk[3], 0, 6));
        assertEquals("王樵夫", lastSpeaker(talk[3], 0, 3));
        assertEquals("蔡婆婆", lastSpeaker(talk[5], 3, 5));
        assertEquals("婢女", lastSpeaker(talk[9], 0, 9));
        assertEquals("李老三", lastSpeaker(talk[13], 1, 16));
        assertEquals("高灿", lastSpeaker(talk[13], 17, 19));
        assertEquals("小兵甲", lastSpeaker(talk[14], 0, 3));
        assertEquals("村长", lastSpeaker(talk[21], 4, 5));
        assertEquals("马贼", lastSpeaker(talk[22], 2, 4));
        assertEquals("守湖灵兽", lastSpeaker(talk[24], 0, 4));
        assertEquals(43, talk[27].speakers.length);

        // Cut-scenes, read on maps in normal mode: talkNum per map and the last line's speaker type
        // of the talks the story checks (村长 -5, 问天 0, 高灿 -4, 若眉 7, 戴统领 2, 老和尚 -8).
        int[] talks = { 0, 1, 0, 4, 0, 0, 0, 0, 0, 1, 1, 2, 4, 2, 1, 3, 0, 0, 2, 2, 2, 1, 2, 0, 5, 4, 3, 0 };
        int[][] gates = { { 1, 1, -5 }, { 10, 1, 0 }, { 12, 1, -4 }, { 13, 2, 7 }, { 12, 4, 7 }, { 19, 2, 0 },
                { 26, 3, 0 }, { 20, 2, 2 }, { 25, 2, -8 }, { 25, 4, 0 } };
        MainCanvas.sceneId = -2;
        MainCanvas scenes = new MainCanvas(null, h.canvas, null);
        int[][][] frames = new int[28][][];
        for (int map = 1; map <= 27; map++) {
            MainCanvas.talkFrames = null;
            MapScreen.mapId = map;
            if (MainCanvas.isNormalMode())
                scenes.loadScene(map);
            frames[map] = MainCanvas.talkFrames;
            assertEquals("map " + map, talks[map], frames[map] == null ? 0 : frames[map].length);
            for (int t = 0; t < talks[map]; t++)
                for (int l = 0; l < frames[map][t].length; l++) {
                    int type = frames[map][t][l];
                    assertTrue("map " + map, type >= -12 && type <= 8 || type == -100);
                    assertTrue("map " + map, MainCanvas.talkLines[t][l].length() > 0);
                }
            if (talks[map] > 0)
                assertTrue("map " + map, scenes.anchor[0] > 0 && scenes.anchor[1] > 0);
        }
        for (int[] g : gates) {
            int[] lines = frames[g[0]][g[1] - 1];
            assertEquals("map " + g[0] + " talk " + g[1], g[2], lines[lines.length - 1]);
        }
    }

    @Test
    public void configGivesTheAboutPageAndBillingCodes() {
        assertNotNull(ConfigReader.split(GameConfig.aboutus, "\r\n"));
        byte mode = GameConfig.mode;
        try {
            // Mode 1 builds the code; the map size field is GameUtil.mapSize, 12.
            GameConfig.mode = 1;
            assertEquals(GameConfig.smsPrefix + "D" + GameConfig.gameId + GameConfig.channelId + "12S0400"
                    + GameConfig.extraText, GameConfig.getConsumCode(4));
            assertTrue(GameConfig.getConsumCode(15).endsWith("12S1500" + GameConfig.extraText));
            // Any other mode sends the fixed command.
            GameConfig.mode = 2;
            assertEquals(GameConfig.smsCommand[0], GameConfig.getConsumCode(4));
        } finally {
            GameConfig.mode = mode;
        }
        assertEquals(1, GameConfig.mode);
        assertTrue(GameConfig.aboutus.length() > 0 && GameConfig.smsMsg.length() > 0);
    }

    @Test
    public void settingsFileMayBeMissingOrHoldAKeyOnItsFirstLine() throws Exception {
        Path dir = Paths.get(DataTablesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path file = dir.resolve("bom-settings.txt");
        try {
            GameConfig.parseConfig("/no-such-settings.txt");
            assertNull(GameConfig.aboutus);
            assertNull(GameConfig.smsMsg);
            assertEquals(0, GameConfig.mode);
            // UTF-8 with its byte-order mark, a key on the first line
            Files.write(file, "\uFEFFsmsMsg=资费2元\r\nmode=1\r\n".getBytes("UTF-8"));
            GameConfig.parseConfig("/bom-settings.txt");
            assertEquals("资费2元", GameConfig.smsMsg);
            assertEquals(1, GameConfig.mode);
        } finally {
            Files.deleteIfExists(file);
            GameConfig.parseConfig("/res/config.txt");
        }
    }
}
