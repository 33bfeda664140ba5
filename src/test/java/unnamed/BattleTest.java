package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockingDetails;
import static unnamed.GameHarness.fixedRandom;
import static unnamed.GameHarness.map;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.Invocation;

/** Battles entered as the game enters them, then played with keys. */
public class BattleTest {

    private static final int OK = GameHarness.OK, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, KEY5 = 53;
    private GameHarness h;
    private BattleScreen b;

    /** The title, then a party past the prologue whose forest walk starts no cut-scene. */
    @Before
    public void setUp() throws Exception {
        // Every tick is one 61 ms animation step.
        h = GameHarness.startForRandomBattles(61, 9);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private boolean menuUp() {
        return MainCanvas2.currentScreen == b && b.state == 0 && b.turnPhase == 0 && b.menuMode == 0
                && b.controller.enemyStep == 0 && b.controller.step == 0;
    }

    private void untilBattle() throws Exception {
        h.tickUntil(() -> MainCanvas2.currentScreen instanceof BattleScreen, 300);
        b = (BattleScreen) MainCanvas2.currentScreen;
    }

    /** Walks down the forest (map 3) past the blank encounter rolls; returns the hero walking there. */
    private MapSprite walkIntoBattle() throws Exception {
        h.enterMap(3, 0);
        MapSprite hero = map().hero;
        GameHarness.setStatic(MoveController.class, "tickCount", Integer.valueOf(15));
        h.canvas.keyPressed(DOWN);
        untilBattle();
        h.canvas.keyReleased(DOWN);
        return hero;
    }

    /** OK through the result box, collecting each page, until the map is back. */
    private String pageResults() throws Exception {
        // State 1 is the result box.
        h.tickUntil(() -> b.state == 1, 300);
        StringBuilder pages = new StringBuilder(h.screenText());
        for (int i = 0; i < 10 && MainCanvas2.currentScreen == b; i++) {
            h.press(OK);
            // Only pages still on the battle are kept, so the OK that leaves adds no map text.
            if (MainCanvas2.currentScreen == b)
                pages.append('|').append(h.screenText());
        }
        h.until(SceneManager.class, 100);
        return pages.toString();
    }

    @Test
    public void randomBattleBringsEnemiesOfTheMapNearThePartyLevel() throws Exception {
        BattleState.combatants[0] = new Hero(10);
        // Seed 5 draws two enemies, sprites 1 and 2, at levels 10 and 11.
        GameHarness.setStatic(GameUtil.class, "random", new Random(5));
        walkIntoBattle();
        assertEquals(2, b.actorArray.length);
        List<String> forest = Arrays.asList("/res/ZD/1.janedoe", "/res/ZD/2.janedoe", "/res/ZD/12.janedoe",
                "/res/ZD/4.janedoe");
        assertTrue(forest.contains(b.labels[b.setup.indexA]));
        assertTrue(forest.contains(b.labels[b.setup.indexB]));
        for (Unit enemy : b.actorArray) {
            int level = ((Integer) GameHarness.get(enemy, "level")).intValue();
            // Levels stay within 2 of the party level of 10.
            assertTrue("level " + level, level >= 8 && level <= 12);
            // Forest enemies have 65 + 42 per level, for example 65 + 42 × 10 = 485.
            assertEquals(65 + 42 * level, enemy.health);
        }
    }

    @Test
    public void scriptedBattleHasItsFixedEnemyNoFleeAndNoDrops() throws Exception {
        h.enterMap(3, 0);
        MapSprite hero = map().hero;
        // As the 马贼 talk does: save the spot, set the enemy, switch to the battle.
        map().saveState();
        BattleSetup.setZdParams(7, 44);
        h.canvas.switchScreen(6);
        untilBattle();
        assertEquals(1, b.actorArray.length);
        assertEquals("/res/ZD/7.janedoe", b.labels[0]);
        // 65 + 21 × 44 = 989.
        assertEquals(65 + 21 * 44, b.actorArray[0].health);

        h.press(DOWN, OK);
        assertTrue(h.screenText().contains(" 不能逃跑 "));
        Hero wentian = BattleState.combatants[0];
        // Attack 2000 ends the fight in one strike; defence 999 holds every hit to 1.
        wentian.baseAttack = 2000;
        wentian.baseDefense = 999;
        h.press(OK);
        h.tickUntil(this::menuUp, 300);
        // Taken before the strike so the drop-free rule shows as an unchanged size.
        int bag = BattleState.eventLog.size();
        h.press(UP, OK, OK);
        String pages = pageResults();
        assertTrue(pages, pages.contains("战斗胜利|获得经验1292"));
        assertTrue(pages, pages.contains("|获得金钱5|"));
        assertFalse(pages, pages.contains("获得物品"));
        assertEquals(bag, BattleState.eventLog.size());
        // The scripted flag is cleared after the battle, so the next encounter is random again.
        assertFalse(BattleSetup.scripted);
        assertEquals(hero.getX(), map().hero.getX());
        assertEquals(hero.getY(), map().hero.getY());
    }

    @Test
    public void attackHitsTheChosenEnemy() throws Exception {
        fixedRandom(3);
        walkIntoBattle();
        assertEquals(2, b.actorArray.length);
        int full = b.actorArray[0].health;
        // Attack, move down to the second enemy, confirm.
        h.press(OK, DOWN, OK);
        h.tickUntil(() -> b.controller.step == 4, 300);
        // Attack 25 against the level-3 wolf's defense 15.
        assertEquals(full, b.actorArray[0].health);
        // 25 - 15 = 10, and the first enemy is untouched.
        assertEquals(full - 10, b.actorArray[1].health);
    }

    @Test
    public void skillNeedsMpThenHitsItsTarget() throws Exception {
        walkIntoBattle();
        Hero wentian = BattleState.combatants[0];
        wentian.mana = 0;
        h.press(LEFT, OK);
        assertTrue(h.screenText().contains("落叶剑法"));
        h.press(OK, OK);
        assertTrue(h.screenText().contains("内力不足，不能释放技能"));
        // A level-1 wolf has 65 + 42 = 107 HP; the refused skill costs no MP and does no damage.
        assertEquals(107, b.actorArray[0].health);
        h.press(OK);
        assertTrue(menuUp());

        wentian.mana = 38;
        h.press(DOWN, LEFT, OK, OK, OK);
        h.tickUntil(() -> b.actorArray[0].health < 107, 300);
        // Cost 5; damage 20 plus attack 25.
        assertEquals(33, wentian.getMana());
        // 107 - (20 + 25) = 62.
        assertEquals(107 - 45, b.actorArray[0].health);
        h.tickUntil(this::menuUp, 300);
    }

    @Test
    public void areaSkillHitsEachEnemyOnceAndHealingSkillsAddNoAttack() throws Exception {
        Hero wentian = new Hero(10); // attack 79
        wentian.baseDefense = 999;
        BattleState.combatants[0] = wentian;
        BattleState.formation[0][2] = 1;
        BattleState.formation[0][8] = 1;
        fixedRandom(3);
        walkIntoBattle();
        assertEquals(2, b.actorArray.length);
        for (Unit enemy : b.actorArray)
            enemy.health = 1000;
        // 天雷阵: 150 plus attack on every enemy, once.
        h.press(LEFT, OK, RIGHT, RIGHT, OK, OK);
        h.tickUntil(() -> b.skills.step == 2, 300);
        for (Unit enemy : b.actorArray)
            assertEquals(1000 - 229, enemy.health);

        // 回春术 restores its 120 alone.
        h.tickUntil(() -> b.controller.enemyStep > 0, 300);
        h.tickUntil(this::menuUp, 300);
        wentian.health = 10;
        h.press(LEFT, OK, RIGHT, OK, OK);
        h.tickUntil(() -> wentian.health > 10, 300);
        // 10 + 120 = 130, with no attack added.
        assertEquals(130, wentian.health);
    }

    @Test
    public void skillMarqueeRestartsOnceItsTextHasLeft() throws Exception {
        BattleState.formation[0][8] = 1;
        walkIntoBattle();
        h.press(LEFT, OK, RIGHT);
        String text = b.skills.descriptions[8];
        int least = 240;
        for (int i = 0; i < 200; i++) {
            h.tick();
            // Graphics is a mock, so each drawString call and its x can be read back.
            for (Invocation call : mockingDetails(h.g).getInvocations())
                if (call.getMethod().getName().equals("drawString") && text.equals(call.getArgument(0)))
                    least = Math.min(least, (Integer) call.getArgument(1));
        }
        // 3 px a step, so the last position drawn lies within 3 px of the text's width off the left.
        assertTrue("least x " + least, least <= 3 - b.font.stringWidth(text));
    }

    @Test
    public void itemHealsTheChosenAllyAndQuestItemsAreRefused() throws Exception {
        BattleState.dualMode = true;
        BattleState.effectQueue.addItemById(0, 1);
        BattleState.effectQueue.addItemById(84, 1);
        walkIntoBattle();
        Hero ruomei = BattleState.combatants[1];
        ruomei.health = 20;
        h.press(RIGHT, OK);
        assertTrue(h.screenText().contains("金疮药x1书信x1"));
        h.press(DOWN, OK);
        assertTrue(h.screenText().contains("任务物品无法使用"));
        h.press(OK, OK, OK);
        assertEquals(7, b.menuMode);
        h.press(DOWN, OK);
        h.tickUntil(() -> ruomei.health > 20, 300);
        // 20 + 50 = 70.
        assertEquals(70, ruomei.health);
        assertEquals(0, BattleState.effectQueue.getItemCount(0));
        assertEquals(1, BattleState.effectQueue.getItemCount(84));
        // 若眉 acts next.
        h.tickUntil(this::menuUp, 300);
        // allyIndex 1 is the second hero.
        assertEquals(1, b.controller.allyIndex);
    }

    @Test
    public void powerStrikeLeadsToThePurchasePrompt() throws Exception {
        walkIntoBattle();
        h.press(UP, OK);
        assertTrue(h.screenText().contains("含怒一击，天地变色。发送一条短信使用破击即可消灭当前所有敌人"));
        assertTrue(h.screenText().contains("发送短信"));
        h.press(GameHarness.RIGHT_SOFT);
        assertTrue(menuUp());
    }

    @Test
    public void enemyAnswersWithNormalAndSkillAttacksAndFreezeBites() throws Exception {
        BattleState.formation[0][1] = 1;
        walkIntoBattle();
        Hero wentian = BattleState.combatants[0];
        // 寒冰刺: 35 plus attack 25, then a freeze.
        h.press(LEFT, OK, RIGHT, OK, OK);
        h.tickUntil(() -> b.controller.enemyStep > 0, 300);
        // 107 - (35 + 25) = 47.
        assertEquals(47, b.actorArray[0].health);
        // Roll 9 of 0..10 is a normal attack: base 18 against defence 9.
        h.tickUntil(() -> b.turnPhase == 0 && b.menuMode == 0, 300);
        h.tick();
        // 62 - (18 - 9) = 53.
        assertEquals(53, wentian.health);
        assertEquals(7, b.actorArray[0].currentSequence);
        h.tickUntil(() -> !b.statusTick, 300);
        // The freeze takes 47 - 42 = 5 HP.
        assertEquals(42, b.actorArray[0].health);

        // Roll 0 is a skill attack: twice the hit, never evaded.
        fixedRandom(0);
        h.press(RIGHT, OK, OK);
        h.tickUntil(() -> b.controller.enemyStep > 0, 300);
        h.tickUntil(this::menuUp, 300);
        // 42 - (25 - 11) = 28.
        assertEquals(28, b.actorArray[0].health);
        // 53 - 2 × (18 - 9) = 35.
        assertEquals(35, wentian.health);
        assertEquals(0, b.actorArray[0].currentSequence);
    }

    @Test
    public void victoryPagesRewardsLevelsUpAndReturnsToTheSpot() throws Exception {
        MapSprite hero = walkIntoBattle();
        b.actorArray[0].health = 1;
        Hero wentian = BattleState.combatants[0];
        h.press(OK, OK);
        // The level-1 wolf is worth 2 exp and 1 * 1 / 8 + 5 money; roll 9 drops three 清心丸
        // (spawn pool entry 9, item 6); level 1 needs 1 exp.
        String pages = pageResults();
        assertEquals("战斗胜利|获得经验2|获得金钱5|获得物品清心丸|获得物品清心丸|获得物品清心丸|韩问天等级上升", pages);
        // 150 + 5 = 155.
        assertEquals(155, BattleState.score);
        assertEquals(2, wentian.level);
        // Level 1 needs 1 exp, so 1 of the 2 is left.
        assertEquals(2 - 1, wentian.experience);
        assertEquals(3, BattleState.effectQueue.getItemCount(6));
        assertEquals(3, MapScreen.mapId);
        assertEquals(hero.getX(), map().hero.getX());
        assertEquals(hero.getY(), map().hero.getY());
    }

    @Test
    public void fleeFailsOrReturnsToTheMapWithoutRewards() throws Exception {
        MapSprite hero = walkIntoBattle();
        // A draw of 1 out of 0..1 fails, 0 gets away.
        fixedRandom(1);
        h.press(DOWN, OK);
        assertTrue(h.screenText().contains(" 逃跑失败 "));
        h.press(KEY5);
        assertTrue(h.screenText().contains(" 逃跑失败 "));
        h.press(OK);
        h.tickUntil(this::menuUp, 300);
        // A failed flee gives the enemy its turn, so health drops below the full 62.
        assertTrue(BattleState.combatants[0].health < 62);

        fixedRandom(0);
        h.press(OK);
        h.until(SceneManager.class, 100);
        assertEquals(3, MapScreen.mapId);
        assertEquals(hero.getX(), map().hero.getX());
        assertEquals(hero.getY(), map().hero.getY());
        // Score stays at 150, so fleeing earns nothing.
        assertEquals(150, BattleState.score);
        assertEquals(0, BattleState.combatants[0].experience);
        assertEquals(0, BattleState.eventLog.size());
    }

    @Test
    public void defeatOpensTheRevivePromptButThePrologueBattleJustEnds() throws Exception {
        walkIntoBattle();
        BattleState.combatants[0].health = 1;
        h.press(OK, OK);
        h.tickUntil(() -> b.state == 2, 300);
        assertTrue(h.screenText().contains("战斗失败，发送1条短信立即复活。"));
        h.press(GameHarness.RIGHT_SOFT);
        h.until(StartMenuScene.class, 100);

        // The prologue's battle with 黑衣人, started as its step 16 starts it, here on its first map.
        h.toTitle();
        h.newGame();
        BattleState.combatants[0].health = 1;
        BattleSetup.setZdParams(0, 10);
        h.canvas.switchScreen(6);
        untilBattle();
        h.press(OK, OK);
        h.tickUntil(() -> MainCanvas2.currentScreen != b, 300);
        h.until(SceneManager.class, 100);
        // No revive prompt: the party is back on map 19 with health 62 again.
        assertEquals(19, MapScreen.mapId);
        assertEquals(62, BattleState.combatants[0].health);
    }
}
