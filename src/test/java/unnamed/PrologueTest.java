package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game: the villains' talk, the Li family, the yard on map 27 and the way to the village. */
public class PrologueTest {

    private GameHarness h;
    /**
     * Each distinct screen text, followed by '|', so assertSeenInOrder can check the order of
     * texts over a whole run.
     */
    private final StringBuilder seen = new StringBuilder();
    private String last = "";

    @Before
    public void setUp() throws Exception {
        h = GameHarness.start();
        // The game clock moves 60 ms per tick, as MainCanvas2's loop paces it, so the timed yard
        // steps (training, blackout captions, "三日后") pass in ticks, not in wall time.
        h.useTestClock(60);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** One tick; the text drawn is kept in seen when it changes. */
    private void tick() throws Exception {
        h.tick();
        String text = h.screenText();
        // Only changes are recorded, so a text that stays up for many ticks appears once. A text
        // that comes back after another one appears again.
        if (!text.equals(last))
            seen.append(text).append('|');
        last = text;
    }

    /**
     * The key is down for exactly one tick, so the scene reads one press and not a held key.
     */
    private void press(int key) throws Exception {
        h.canvas.keyPressed(key);
        tick();
        h.canvas.keyReleased(key);
    }

    /** Pages with OK whatever waits for it (talk, yard caption, battle) until the condition holds. */
    private void okUntil(BooleanSupplier done, int max) throws Exception {
        // Fails once max iterations pass without the condition holding.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("stuck at: " + h.screenText(), i < max);
            Object scene = MainCanvas2.currentScreen;
            // The scene counts as talk in state 1 or while its overlay shows a dialog.
            boolean talk = scene instanceof SceneManager && (SceneManager.currentState == 1
                    || ((SceneManager) scene).overlay != null && ((SceneManager) scene).overlay.showDialog);
            // On a battle screen OK goes on every second iteration only, so a plain tick lies
            // between two presses.
            if (talk || scene instanceof BattleScreen && i % 2 == 0)
                press(GameHarness.OK);
            else
                tick();
        }
    }

    private void walk(int key, BooleanSupplier done) throws Exception {
        // The key stays down across ticks and is released only when done holds. The walk fails
        // after 100 ticks.
        h.canvas.keyPressed(key);
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("walk stuck at: " + h.screenText(), i < 100);
            tick();
        }
        h.canvas.keyReleased(key);
    }

    private boolean onMap() {
        return MainCanvas2.currentScreen instanceof SceneManager;
    }

    private void assertSeenInOrder(String... texts) {
        int at = 0;
        for (String t : texts) {
            // The search for each text starts where the previous text was found. Two equal texts
            // in a row can therefore match the same place.
            at = seen.indexOf(t, at);
            assertTrue("not seen in order: " + t, at >= 0);
        }
    }

    /** New game up to the yard's "提示：装备木剑", closed with OK: the hero may walk now. */
    private void toSwordHint() throws Exception {
        h.newGame();
        // The first screen is recorded here because a tick could already move past it.
        seen.append(h.screenText()).append('|');
        okUntil(() -> h.screenText().contains("提示：装备木剑"), 2000);
        press(GameHarness.OK);
    }

    /** The old man stands at (96, 96); the hero steps up to his row's feet line, then walks left. */
    private void walkIntoOldMan() throws Exception {
        walk(GameHarness.UP, () -> GameHarness.hero().getY() <= 88);
        walk(GameHarness.LEFT, () -> SceneManager.currentState == 1);
    }

    @Test
    public void newGamePlaysPrologueToVillage() throws Exception {
        toSwordHint();
        assertSeenInOrder("田兄，听说那九把神剑已重现江湖了。", "李员外慈爱的看着若眉...", "这把木剑是我亲手削的，你拿去吧。");
        // One wooden sword, item 56, waits in the bag.
        assertEquals(1, BattleState.effectQueue.getItemCount(56));

        // Left soft: character menu; equipment tab, weapon slot, the wooden sword, equip.
        int attack = BattleState.combatants[0].getAttack();
        press(GameHarness.LEFT_SOFT);
        h.until(GameScreen.class, 50);
        for (int key : new int[] {GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.OK, GameHarness.OK,
                GameHarness.OK, GameHarness.OK})
            press(key);
        // Equipping raises attack by 5 and takes the sword out of the bag.
        assertEquals(attack + 5, BattleState.combatants[0].getAttack());
        assertEquals(0, BattleState.effectQueue.getItemCount(56));
        // Three right-soft presses back out of the menu's levels.
        for (int i = 0; i < 3; i++)
            press(GameHarness.RIGHT_SOFT);
        okUntil(this::onMap, 50);

        walkIntoOldMan();
        assertTrue(h.screenText().contains("不错，像个剑客的样子了。"));

        // The man in black hands over his gear, then the forced battle: the hero attacks until he falls.
        okUntil(() -> MainCanvas2.currentScreen instanceof BattleScreen, 1000);
        assertTrue(BattleSetup.scripted);
        assertEquals(0, BattleSetup.zdId);
        okUntil(this::onMap, 1000);
        // The scripted battle must end in defeat: no victory caption may have been drawn.
        assertFalse("the prologue battle is lost", seen.toString().contains("战斗胜利"));

        okUntil(() -> MapScreen.mapId == 1 && onMap(), 2000);
        // One more tick, so the caption on map 1 is recorded in seen.
        tick();
        assertSeenInOrder("老东西，终于找到你了。", "问天怒吼一声，山林震动！", "休想伤害我养父！",
                "问天两眼一黑，晕了过去….", "不知过了多久，问天悠悠醒来！", "先回云林村找村长商量吧。", "三日后", "云林村");
        // The gear handed over stays in the bag, one of each.
        for (int id : new int[] {16, 24, 36, 42})
            assertEquals(1, BattleState.effectQueue.getItemCount(id));
        assertEquals(2, MapScreen.entryMode);
        assertFalse(StoryScene.busy);
        assertFalse(StartMenuScene.exitRequested);
    }

    @Test
    public void oldManSendsHeroBackWithoutSword() throws Exception {
        toSwordHint();
        walkIntoOldMan();
        assertTrue(h.screenText().contains("还没装备木剑吗？按左软键打开菜单装备上吧。"));
        okUntil(() -> SceneManager.currentState == 5, 50);
        // The second bump gives the same reminder, and the story waits at the sword.
        walk(GameHarness.LEFT, () -> SceneManager.currentState == 1);
        assertTrue(h.screenText().contains("还没装备木剑吗？"));
        okUntil(() -> SceneManager.currentState == 5, 50);
        // Twenty idle ticks, then the story must still be at step 8.
        ticks(20);
        assertEquals(8, StoryScene.step);
        assertFalse(seen.toString().contains("不错，像个剑客的样子了。"));
        assertEquals(1, BattleState.effectQueue.getItemCount(56));
    }

    @Test
    public void yardGoesOnAfterWinningTheBattle() throws Exception {
        // The yard as step 16 finds it: the forced battle starts on entry.
        h.toTitle();
        BattleState.reset();
        StoryScene.resetState();
        StoryScene.phase = 1;
        StoryScene.step = 16;
        StoryScene.figureVisible = true;
        StoryScene.guardVisible = true;
        StartMenuScene.exitRequested = true;
        MapScreen.setMapId(27);
        SceneManager.setState(5);
        h.canvas.switchScreen(4);
        okUntil(() -> MainCanvas2.currentScreen instanceof BattleScreen
                && ((BattleScreen) MainCanvas2.currentScreen).actorArray != null, 200);
        // The man in black is left with 1 HP, so the first blow wins.
        ((BattleScreen) MainCanvas2.currentScreen).actorArray[0].health = 1;
        okUntil(this::onMap, 500);
        okUntil(() -> h.screenText().contains("问天两眼一黑"), 500);
        assertSeenInOrder("战斗胜利", "休想伤害我养父！", "啊……", "问天两眼一黑，晕了过去….");
        assertEquals(27, MapScreen.mapId);
    }

    private void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++)
            tick();
    }
}
