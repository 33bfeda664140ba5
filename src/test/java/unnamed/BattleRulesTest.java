package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.fixedRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on: damage, rewards, levels, status effects. */
public class BattleRulesTest {

    private static final int OK = GameHarness.OK, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
    private GameHarness h;
    private BattleScreen b;

    @Before
    public void setUp() throws Exception {
        // Roll 71: one enemy, no drops, no miss, evade or critical at low levels.
        h = GameHarness.startForRandomBattles(61, 71);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private boolean menuUp() {
        return b.state == 0 && b.turnPhase == 0 && b.menuMode == 0 && b.controller.enemyStep == 0
                && b.controller.step == 0;
    }

    /** A forest encounter, as walking starts it once the blank rolls are over. */
    private void battle() throws Exception {
        h.enterMap(3, 0);
        // tickCount 15 skips the blank encounter rolls, so the first steps down can start a
        // battle.
        GameHarness.setStatic(MoveController.class, "tickCount", Integer.valueOf(15));
        h.canvas.keyPressed(GameHarness.DOWN);
        h.tickUntil(() -> MainCanvas2.currentScreen instanceof BattleScreen, 300);
        h.canvas.keyReleased(GameHarness.DOWN);
        b = (BattleScreen) MainCanvas2.currentScreen;
    }

    /** Every enemy at 1 HP, each hero attacks in turn; returns the result pages. */
    private String win() throws Exception {
        for (Unit enemy : b.actorArray)
            enemy.health = 1;
        // Bounded at 300 ticks so a stuck battle fails the test instead of hanging it.
        for (int i = 0; i < 300 && b.state == 0; i++) {
            if (menuUp())
                h.press(OK, OK);
            else
                h.tick();
        }
        StringBuilder pages = new StringBuilder(h.screenText());
        for (int i = 0; i < 10 && MainCanvas2.currentScreen == b; i++) {
            h.press(OK);
            pages.append('|').append(h.screenText());
        }
        h.until(SceneManager.class, 100);
        return pages.toString();
    }

    private static Unit enemy(int level) {
        return new Unit("/res/ZD/1.janedoe", GameUtil.loadImage("/res/ZD/1.png"), level);
    }

    @Test
    public void damageRules() throws Exception {
        Hero wentian = new Hero(1); // attack 25, defence 9, evade chance 1
        Unit wolf = enemy(1); // base damage 18, defense 11, no miss or critical chance
        fixedRandom(50);
        wolf.attack(wentian, 0);
        // Enemy normal attack: base damage minus defence, 18 - 9 = 9.
        assertEquals(18 - 9, wolf.damage);
        wolf.attack(wentian, 1);
        // A skill attack doubles it: 18.
        assertEquals(2 * (18 - 9), wolf.damage);
        wentian.defenseBonus = 100;
        wolf.attack(wentian, 0);
        // Damage never drops below 1, even when defence exceeds the attack, for both kinds of
        // attack.
        assertEquals(1, wolf.damage);
        wolf.attack(wentian, 1);
        assertEquals(1, wolf.damage);
        wentian.defenseBonus = 0;
        assertEquals(25 - 11, wentian.attackDamage(wolf));

        // Roll 0 lands under every chance of 1 or more.
        fixedRandom(0);
        wolf.attack(wentian, 0);
        assertEquals(0, wolf.damage); // evaded
        wolf.attack(wentian, 1);
        assertEquals(18, wolf.damage); // a skill attack is never evaded
        wentian.evadeChance = 0;
        Unit chief = enemy(10); // base damage 45, critical chance 1
        chief.attack(wentian, 0);
        // An enemy critical hit is × 3 / 2: (45 - 9) × 3 / 2 = 54.
        assertEquals((45 - 9) * 3 / 2, chief.damage);
        wentian.statusTimer = 0;
        assertEquals(0, wentian.attackDamage(enemy(12))); // miss chance 1
        Hero master = new Hero(12); // attack 91, critical chance 1
        // A hero critical hit doubles instead: (91 - 11) × 2 = 160.
        assertEquals((91 - 11) * 2, master.attackDamage(wolf));
    }

    @Test
    public void dualModeSharesTheExpButNotTheMoney() throws Exception {
        BattleState.dualMode = true;
        BattleState.combatants[0] = new Hero(5);
        // Roll 3: two level-6 enemies worth 26 exp each.
        fixedRandom(3);
        battle();
        assertEquals(2, b.actorArray.length);
        String pages = win();
        // 2 × 26 = 52 exp, split so each hero gets 26. The 8 money goes once into score: 150 + 8 =
        // 158.
        assertTrue(pages, pages.contains("获得经验26|获得金钱8|"));
        assertEquals(26, BattleState.combatants[0].experience);
        assertEquals(26, BattleState.combatants[1].experience);
        assertEquals(158, BattleState.score);

        // One level-4 enemy worth 12: each hero gets (12 + 6) / 2.
        fixedRandom(71);
        battle();
        assertEquals(1, b.actorArray.length);
        pages = win();
        assertTrue(pages, pages.contains("获得经验9|获得金钱8|"));
        // 26 + 9 = 35 for each hero; score 158 + 8 = 166.
        assertEquals(35, BattleState.combatants[0].experience);
        assertEquals(35, BattleState.combatants[1].experience);
        assertEquals(166, BattleState.score);
    }

    @Test
    public void levelUpTakesTheRequiredExpOneLevelAtATime() {
        // 3 × 125 / 2 = 187 in integer division, so 186 is one short.
        Hero wentian = new Hero(5); // needs 3 * 125 / 2
        wentian.experience = 186;
        assertFalse(wentian.tryLevelUp());
        assertEquals(5, wentian.level);
        wentian.experience = 187 + 1000;
        wentian.health = 1;
        // Only one level per call, even though 1000 exp is left over.
        assertTrue(wentian.tryLevelUp());
        assertEquals(6, wentian.level);
        assertEquals(1000, wentian.experience);
        // Levelling refills health to 50 + 12 × 6 = 122.
        assertEquals(50 + 12 * 6, wentian.health);
    }

    @Test
    public void noExpAboveTheLevelCap() throws Exception {
        BattleState.combatants[0] = new Hero(31);
        battle();
        String pages = win();
        // Above the cap, no exp is given but the money still is.
        assertTrue(pages, pages.contains("获得经验0|获得金钱125|"));
        assertTrue(pages, pages.contains("等级到达上限，请在商店开通等级上限"));
        assertEquals(0, BattleState.combatants[0].experience);
        assertEquals(31, BattleState.combatants[0].level);
    }

    @Test
    public void slowAndStunBiteWhenThePlayerTurnStarts() throws Exception {
        BattleState.formation[0][4] = 1;
        BattleState.formation[0][6] = 1;
        // With defence 999 every enemy hit does the floor damage of 1, so the hero outlasts the
        // test.
        BattleState.combatants[0].baseDefense = 999;
        battle();
        Unit enemy = b.actorArray[0];
        // 1000 HP keeps the enemy alive through both skills and their status damage.
        enemy.health = 1000;
        // 疾风步, then the slow pose and 8 HP.
        h.press(LEFT, OK, RIGHT, OK, OK);
        // Status damage lands while statusTick is on, so HP is read once it turns on and compared
        // after it turns off.
        h.tickUntil(() -> b.statusTick, 300);
        h.tick();
        assertEquals(8, enemy.currentSequence);
        int hp = enemy.health;
        h.tickUntil(() -> !b.statusTick, 300);
        assertEquals(hp - 8, enemy.health);

        // 震山掌, then the stun pose and 10 HP.
        BattleState.combatants[0].mana = 38;
        h.press(OK, RIGHT, RIGHT, OK, OK);
        h.tickUntil(() -> b.controller.enemyStep > 0, 300);
        h.tickUntil(() -> b.statusTick, 300);
        h.tick();
        assertEquals(10, enemy.currentSequence);
        hp = enemy.health;
        h.tickUntil(() -> !b.statusTick, 300);
        assertEquals(hp - 10, enemy.health);
    }

    @Test
    public void theLastPotionIsDrunkAndTheEnemyAnswers() throws Exception {
        BattleState.effectQueue.addItemById(0, 1);
        battle();
        BattleState.combatants[0].health = 10;
        h.press(RIGHT, OK, OK, OK);
        h.tickUntil(() -> b.controller.enemyStep > 0, 300);
        // The last potion is used up, and the turn still passes to the enemy.
        assertEquals(0, BattleState.effectQueue.getItemCount(0));
        h.tickUntil(this::menuUp, 300);
        // 金疮药 +50, then a level-3 skill attack: 2 * (24 - 9).
        assertEquals(60 - 30, BattleState.combatants[0].health);
    }
}
