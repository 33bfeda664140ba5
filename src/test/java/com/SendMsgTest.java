package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.BattleSetup;
import unnamed.BattleState;
import unnamed.GameConfig;
import unnamed.GameHarness;
import unnamed.GameUtil;
import unnamed.Hero;
import unnamed.MainCanvas;
import unnamed.MainCanvas2;
import unnamed.StartMenuScene;

/** The billing SMS and the two battle prompts that use it: power strike and revive. */
public class SendMsgTest {

    private GameHarness h;
    private BattleScreen battle;

    @After
    public void close() {
        if (h != null)
            h.close();
    }

    /**
     * A battle entered from the forest (map 3), solo or with both heroes: scripted against a
     * level-90 boss, or a random one loaded with every roll 0, which brings two enemies.
     */
    private void startBattle(boolean scripted, boolean dual) throws Exception {
        h = GameHarness.start();
        enterBattle(scripted, dual);
    }

    /** From the title: a fresh party and the battle of startBattle. */
    private void enterBattle(boolean scripted, boolean dual) throws Exception {
        h.freshParty(-1, 1);
        BattleState.dualMode = dual;
        h.enterMap(3, 0);
        if (scripted)
            BattleSetup.setZdParams(100, 90);
        else {
            BattleSetup.scripted = false;
            GameHarness.fixedRandom(0);
        }
        h.canvas.switchScreen(6);
        h.until(BattleScreen.class, 200);
        // The fixed roll only shapes the encounter; from here the fight runs on a seeded Random,
        // so it stays repeatable.
        GameHarness.setStatic(GameUtil.class, "random", new Random(1));
        h.tick();
        battle = (BattleScreen) MainCanvas2.currentScreen;
    }

    /** With 1 HP and no MP the party attacks until the boss's answers defeat it. */
    private void loseBattle() throws Exception {
        for (Hero hero : BattleState.combatants) {
            hero.health = 1;
            hero.mana = 0;
        }
        h.waitFor(() -> {
            try {
                // Keys go in only while the action menu is up; two OKs pick attack and then its
                // target.
                if (battle.state == 0 && battle.turnPhase == 0 && battle.menuMode == 0) {
                    h.press(GameHarness.OK);
                    h.press(GameHarness.OK);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // State 2 is the defeat that opens the revive prompt.
            return battle.state == 2;
        });
    }

    /** sendMsg returns before the send ends; on this host no sms:// connection opens. */
    @Test
    public void sendMsgReturnsAtOnceAndAnswersUnpaid() throws Exception {
        h = GameHarness.start();
        MyMidlet.message = GameConfig.getConsumCode(2);
        // the send thread prints its failure under System.err's lock, so it cannot end meanwhile
        synchronized (System.err) {
            MyMidlet.sendMsg();
            assertTrue(MyMidlet.sending);
            assertFalse(MyMidlet.sendFinished);
        }
        h.waitFor(() -> MyMidlet.sendFinished);
        // sendFailed is read only after sendFinished, matching the order in which sendMsg writes
        // them.
        assertTrue(MyMidlet.sendFailed);
        h.waitFor(() -> !MyMidlet.sending);
    }

    /**
     * Job 34 on this host: not offered in the prologue; code 16, then 2 on the retry; right soft
     * back to the actions.
     */
    @Test
    public void powerStrikeUnpaidReturnsToTheActionMenu() throws Exception {
        startBattle(true, false);
        int enemyHealth = battle.actorArray[0].health;
        h.press(GameHarness.UP);
        // With sceneId -2 the OK is refused and the battle stays at state 0; with -1 the prompt
        // opens.
        MainCanvas.sceneId = -2;
        h.press(GameHarness.OK);
        assertEquals(0, battle.state);
        MainCanvas.sceneId = -1;
        h.press(GameHarness.OK);
        assertTrue(h.screenText().contains("含怒一击，天地变色"));
        h.pressSend();
        assertEquals(GameConfig.getConsumCode(16), MyMidlet.message);
        h.waitFor(() -> h.screenText().contains("发送失败，是否继续发送"));
        h.pressSend();
        assertEquals(GameConfig.getConsumCode(2), MyMidlet.message);
        h.waitFor(() -> h.screenText().contains("发送失败，是否继续发送"));
        h.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, battle.state);
        assertEquals(0, battle.menuMode);
        // Backing out of an unpaid strike leaves enemy HP untouched and clears all prompt text.
        assertEquals(enemyHealth, battle.actorArray[0].health);
        assertEquals("", h.screenText());
    }

    /** A paid power strike fells both enemies of a random battle; the victory box follows. */
    @Test
    public void powerStrikePaidFellsEveryEnemy() throws Exception {
        startBattle(false, false);
        assertTrue(battle.twoEnemies);
        h.press(GameHarness.UP);
        h.press(GameHarness.OK);
        h.sendPaid(battle, () -> BattleScreen.smsState != 1);
        h.waitFor(() -> h.screenText().contains("战斗胜利"));
        assertTrue(battle.actorArray[0].isDead() && battle.actorArray[1].isDead());
    }

    /** Job 36 on this host: the revive prompt fails, offers a retry, and right soft leaves; the next defeat offers it again. */
    @Test
    public void reviveUnpaidOffersRetryThenTitle() throws Exception {
        startBattle(true, false);
        loseBattle();
        h.tick();
        assertTrue(h.screenText().contains("战斗失败，发送1条短信立即复活"));
        h.pressSend();
        assertEquals(GameConfig.getConsumCode(2), MyMidlet.message);
        h.waitFor(() -> h.screenText().contains("继续发送") && h.screenText().contains("发送失败"));
        // While the retry prompt is up the hero stays dead; only a delivered send revives.
        assertTrue(BattleState.combatants[0].isDead());
        h.press(GameHarness.RIGHT_SOFT);
        h.until(StartMenuScene.class, 100);
        h.tick();
        assertTrue(h.screenText().contains("是否开启音乐"));
        enterBattle(true, false);
        loseBattle();
        h.tick();
        assertTrue(h.screenText().contains("战斗失败，发送1条短信立即复活"));
    }

    /** A paid revive brings both heroes back at full HP and MP, at the action menu. */
    @Test
    public void revivePaidRestoresTheParty() throws Exception {
        // Dual mode, so the revive has to restore both heroes, not just the first.
        startBattle(true, true);
        loseBattle();
        h.sendPaid(battle, () -> BattleScreen.smsState != 1);
        assertTrue(h.screenText().contains("发送成功，请按左键回到游戏"));
        h.press(GameHarness.LEFT_SOFT);
        assertEquals(0, battle.state);
        for (Hero hero : BattleState.combatants) {
            assertEquals(hero.getMaxHealth(), hero.getHealth());
            assertEquals(hero.getMaxMana(), hero.getMana());
        }
    }
}
