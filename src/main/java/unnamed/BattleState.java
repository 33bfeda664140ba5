/*
 * Holds global state shared across the game: score, the two Hero combatants, the formation grid,
 * unlock flags and option toggles, plus an ItemManager bound to the eventLog Vector. The static
 * initializer sets the starting values, and reset() restores a new-game state. reset() also resets
 * MainCanvas.sceneId, SceneManager.loaded and TalkScreen.talkState.
 */
package unnamed;

import java.util.Vector;

public final class BattleState
{
	public static int score;
	public static Vector eventLog;
	public static ItemManager effectQueue;
	public static Hero[] combatants;
	public static int lastSelected;
	public static int[][] formation;
	public static boolean dualMode;
	public static boolean[] unlockedFlags;
	public static boolean musicOn;
	public static boolean trainingMapOpen;
	public static boolean expBoost;
	public static int levelCap;
	public static boolean avoidBought;
	static {
		BattleState.score = 150;
		BattleState.eventLog = new Vector();
		// The item manager is built around eventLog, so the two are always replaced together.
		BattleState.effectQueue = new ItemManager(BattleState.eventLog);
		BattleState.combatants = new Hero[] { new Hero(1), new Hero(13) };
		BattleState.lastSelected = -1;
		BattleState.formation = new int[2][10];
		BattleState.dualMode = false;
		BattleState.unlockedFlags = new boolean[24];
		BattleState.musicOn = false;
		BattleState.trainingMapOpen = false;
		BattleState.expBoost = false;
		BattleState.levelCap = 30;
		BattleState.avoidBought = false;
	}
	public static void reset() {
		MainCanvas.sceneId = -2;
		SceneManager.loaded = false;
		TalkScreen.talkState = 1;
		BattleState.dualMode = false;
		BattleState.score = 150;
		BattleState.formation = new int[2][10];
		BattleState.combatants = new Hero[] { new Hero(1), new Hero(11) };
		// reset marks three formation cells: row 0 column 0, and row 1 columns 0 and 2.
		BattleState.formation[0][0] = 1;
		BattleState.formation[1][0] = 1;
		BattleState.formation[1][2] = 1;
		BattleState.avoidBought = false;
		BattleState.levelCap = 30;
		BattleState.expBoost = false;
		BattleState.trainingMapOpen = false;
		// The old log is emptied before a new Vector and ItemManager replace it, so any holder of
		// the old Vector sees it empty.
		BattleState.eventLog.removeAllElements();
		BattleState.unlockedFlags = new boolean[26];
		BattleState.eventLog = new Vector();
		BattleState.effectQueue = new ItemManager(BattleState.eventLog);
		BattleState.lastSelected = -1;
	}
}
