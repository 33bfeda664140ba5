package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every map and every enemy sprite loads from the shipped resources. */
public class MapLoadTest {

    /** NPCs built per map (map 24's lake beast only at quest stage 9); 0 = none. */
    private static final int[] NPCS = { 0, 7, 1, 3, 0, 7, 1, 0, 1, 1, 3, 2, 2, 3, 2, 0, 0, 0, 0, 0, 0, 6, 4, 2, 1, 0,
            0, 0 };
    /** Highest talk index the map's NPCs and story reach, plus one (map 22: the bandit's 2-4). */
    private static final int[] TALKS = { 0, 10, 1, 7, 0, 7, 1, 0, 1, 10, 2, 3, 2, 20, 4, 0, 0, 0, 0, 0, 0, 6, 5, 2, 5,
            0, 0, 43 };
    /** Maps drawn with a third layer over the hero. */
    private static final String BACK = " 1 3 5 9 10 12 14 21 22 23 24 27 ";

    private GameHarness h;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        h.newGame();
        System.setErr(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setErr(err);
        h.close();
    }

    /** Runs SceneManager's seven load steps for the map, as the loading screen does. */
    private SceneManager load(int map) throws Exception {
        printed.reset();
        MapScreen.setMapId(map);
        MapScreen.entryMode = 0;
        StartMenuScene.exitRequested = false;
        SceneManager.setState(0);
        SceneManager sm = new SceneManager(h.canvas);
        int steps = 1;
        while (!sm.step())
            steps++;
        assertEquals(7, steps);
        assertEquals("map " + map + " printed an exception", "", printed.toString());
        return sm;
    }

    @Test
    public void everyMapLoadsWithItsNpcsBoxesExitsAndTalks() throws Exception {
        // One row reader for all maps, so a map without NPCs follows one with them.
        NpcLoader rows = new NpcLoader();
        for (int map = 1; map <= 27; map++) {
            TalkScreen.talkState = map == 24 ? 9 : 1;
            SceneManager sm = load(map);
            MapScreen m = sm.gameScreen;
            String at = "map " + map;
            assertNotNull(at, m.layers);
            assertNotNull(at, m.mapLayer);
            assertNotNull(at, m.overlayLayer);
            assertEquals(at, BACK.contains(" " + map + " "), m.frontLayer != null);
            assertNotNull(at, m.hero);

            rows.loadNpcs(map);
            assertEquals(at, NPCS[map], rows.npcPositions.length);
            assertEquals(at, NPCS[map], m.npcs == null ? 0 : m.npcs.length);
            for (int i = 0; i < NPCS[map]; i++) {
                assertEquals(at + " npc " + i, rows.npcPositions[i][0] * 16, m.npcs[i].getX());
                assertEquals(at + " npc " + i, rows.npcPositions[i][1] * 16, m.npcs[i].getY());
            }

            // Chests stand in the village (2) and the forest (1) only.
            int boxes = map == 3 ? 3 : 0;
            assertEquals(at, boxes, m.boxLoader.items == null ? 0 : m.boxLoader.items.length);
            for (int i = 0; i < boxes; i++) {
                assertTrue(at, m.boxLoader.items[i].kind < 24);
                assertEquals(at, m.boxLoader.itemPositions[i][0], m.boxLoader.items[i].getX());
            }

            // Every map but the world map (4) and the altar (26, left by the story) marks its exits.
            if (map != 4 && map != 26) {
                assertTrue(at, m.effectSprites.length > 0);
                for (int i = 0; i < m.effectSprites.length; i++)
                    assertNotNull(at, m.effectSprites[i]);
            }

            TalkScript talk = sm.loadingScreen;
            assertEquals(at, TALKS[map] > 0, talk.speakers != null);
            if (talk.speakers != null)
                assertTrue(at, talk.speakers.length >= TALKS[map] && talk.lines.length == talk.speakers.length);
            assertEquals(at, MainCanvas.isNormalMode(), sm.cutScene != null);
        }
    }

    @Test
    public void aScriptedBattleLoadsAgainstEveryEnemy() throws Exception {
        BattleState.dualMode = true;
        h.enterMap(3, 0);
        ((SceneManager) MainCanvas2.currentScreen).gameScreen.saveState();
        int[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 100, 101, 102 };
        // Each battle is set up as a scripted fight from the map; the loading screen releases the
        // screen before it.
        for (int id : ids) {
            printed.reset();
            BattleSetup.setZdParams(id, 20);
            h.canvas.switchScreen(6);
            h.until(BattleScreen.class, 100);
            assertEquals("enemy " + id + " printed an exception", "", printed.toString());

            BattleScreen b = (BattleScreen) MainCanvas2.currentScreen;
            assertEquals(1, b.actorArray.length);
            Unit enemy = b.actorArray[0];
            assertTrue("enemy " + id, enemy.loaded);
            assertEquals("/res/ZD/" + id + ".janedoe", b.labels[0]);
            assertSame(b.enemyImages[0], enemy.image);
            assertTrue("enemy " + id, enemy.sequenceCount >= 12);
            assertEquals(65 + 21 * 20, enemy.maxHealth);

            // Both heroes' battle sprites, with the sequences AllyUnit plays.
            assertEquals(2, b.allyArray.length);
            for (int i = 0; i < 2; i++)
                assertTrue(b.allyArray[i].loaded && b.allyArray[i].sequenceCount >= 15);
        }
    }
}
