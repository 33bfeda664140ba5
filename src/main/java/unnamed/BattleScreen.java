/*
 * Runs one turn-based battle on a 240x320 canvas. step loads images, sprites and helpers across
 * several calls, update handles input, timed animation and the controller, and paint2 draws the
 * field plus whichever menu or prompt the state fields select; finish, or a successful flee, hands
 * control back to screen 4. Three integers steer both drawing and input: state picks between the
 * battle, the reward box, the revive prompt and the power-strike prompt; turnPhase picks player or
 * enemy turn; menuMode picks the submenu within the player's turn. BattleController,
 * SkillController and the static BattleState hold the combat data these methods read and change.
 * The SMS prompts share the static smsState with a background waiter thread started by checkSms.
 */
package unnamed;

import com.MyMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the owning canvas so it can install the battle music player and switch screens when the
 * battle ends.
 */
public final class BattleScreen extends Scene
{

  /**
   * 0 is the battle itself, 1 the reward box drawn by paintResult, 2 the revive prompt and 3 the
   * power-strike prompt; paint2 and checkInput both branch on it first.
   */
  public int state;
  /**
   * Static so the waiter thread in checkSms can write it through the class: 0 shows the prompt, 1
   * is sending, 2 failed, 3 sent. allHeroesDead and several input paths set it back to 0.
   */
  public static int smsState = 0;
  /**
   * 0 is the player's turn, where menus are drawn and keys handled; 1 is the enemy's turn, where
   * paint2 only draws a damage number or miss over the active ally when enemyAction is 2.
   */
  public int turnPhase;
  /**
   * Submenu of the player's turn: 0 action cross, 1 enemy target, 2 skill list, 3 skill target, 4
   * attack number, 5 skill numbers, 6 item list, 7 item target, 8 item numbers. -1 matches no
   * case, so nothing is drawn or handled for it. Modes 2 and 6 also hide the party status panel.
   */
  public int menuMode = 0;
  /**
   * Set when a skill costs more mana than the active hero has; the next confirm press only clears
   * it and returns to the action cross.
   */
  public boolean noMpShown;
  public int enemyAction = 0;
  /**
   * Screen coordinates of the units: heroes stand at x 180 and enemies at x 60, with a single unit
   * at y 200 and a pair at y 160 and 220.
   */
  public static final int[] SOLO_HERO_POS = { 180, 200 };
  public static final int[] HERO_POS = { 180, 160 };
  public static final int[] HEROINE_POS = { 180, 220 };
  public static final int[] SOLO_ENEMY_POS = { 60, 200 };
  public static final int[] ENEMY_POS_1 = { 60, 160 };
  public static final int[] ENEMY_POS_2 = { 60, 220 };
  public MainCanvas2 canvas;
  public Image background;
  public Image borderCorner;
  public Image[] borderEdges;
  public Image actionFrame;
  public Image actionLabels;
  public Image actionCenterLabel;
  public Image actionCursor;
  /**
   * Enemy units. Index 0 is always painted and animated once loaded; index 1 only when twoEnemies
   * is set. enemyTarget indexes this array.
   */
  public Image[] enemyImages = null;
  /**
   * Hero sprites, created in step stage 1 with one entry per hero; their indexes line up with
   * BattleState.combatants.
   */
  public Unit[] actorArray = null;
  public Image[] heroImages = null;
  public AllyUnit[] allyArray = null;
  /**
   * Drawn in step stage 0 from GameUtil.randomInRange(0, 20) and mapped by ptn.
   */
  public int encounterRoll = 0;
  public BattleController controller;
  /**
   * When false, only actorArray[0] is painted, animated and counted by the death checks.
   */
  public boolean twoEnemies = false;
  public String[] labels;
  public Image targetPointer = null;
  public Image digits = null;
  public Image[] portraits = null;
  public Image missImage;
  public Font font;
  public BattleSetup setup;
  public Image numberFont;
  public Image mpBar;
  public Image hpBar;
  public SkillController skills;
  public Image listPointer;
  /**
   * Set when the reward sequence ends with hero 0 at or above BattleState.levelCap; the next
   * confirm closes the box and calls finish.
   */
  public boolean levelCapShown;
  /**
   * Shows this.message in a centred box and blocks all other key handling until the 262144 key
   * mask is held.
   */
  private boolean messageShown;
  /**
   * Next stage for step; it stays at 6 once reached, so later calls keep returning true.
   */
  private int loadStage = 0;
  /**
   * Cursor in the action cross: 0 top, 1 left, 2 bottom, 3 right, 4 centre, matching the cursor
   * offsets in paintActionMenu. Starts on 4, the attack entry.
   */
  public int selectedAction = 4;
  /**
   * Index into allyArray for item targets and type-3 skill targets; input keeps it at 0 or 1 in
   * dual mode and at 0 in solo mode.
   */
  public int allyTarget;
  /**
   * While true, enemies whose spare is 9, 10 or 11 show a rising number, and when the float ends
   * update removes that amount of health.
   */
  public boolean statusTick;
  public boolean questItemShown;
  /**
   * itemCursor is the visible row (0 or 1) and itemScroll the first listed item, so the chosen
   * entry is always GameScreen.itemIds[itemCursor + itemScroll].
   */
  public int itemCursor;
  public int itemScroll;
  /**
   * Offset of the scrolling description in the skill and item lists; set back to 0 whenever the
   * selection changes so the text restarts at the right edge.
   */
  private int scrollX = 0;
  /**
   * Counts confirm presses while the reward box is up and picks which reward line paintResult
   * shows.
   */
  private int rewardStep = 0;
  /**
   * Shared text for every pop-up. paint2 overwrites it for its fixed messages, so the messageShown
   * box draws whatever was set last.
   */
  public String message = null;
  /**
   * Width of the last reward message plus 10 pixels of padding, written by paintResult.
   */
  public static int messageWidth = 0;
  /**
   * Vertical offset for floating numbers; update lowers it by 2 per animation tick while
   * statusTick is set.
   */
  public int numberOffsetY = 10;
  /**
   * Bobbing offset for the pointer images; update cycles it 6, 4, 2 while state is 0.
   */
  public int pointerBob = 6;
  /**
   * Time of the last animation tick; animation work in update runs only after more than 60 ms.
   */
  public long lastTick;
  public boolean levelUpShown;
  /**
   * Index into actorArray of the targeted enemy; with two enemies it can only change while both
   * are alive.
   */
  public int enemyTarget;
  /**
   * Position within the active hero's SkillController.activeSkills row, not a skill id; the id is
   * activeSkills[allyIndex][skillIndex].
   */
  public int skillIndex;
  /**
   * Time the power strike was last applied after a successful send; checkSms waits until more than
   * 2000 ms have passed since it.
   */
  public long smsDoneTime;
  /**
   * Keeps checkSms to one waiter thread at a time; the thread clears it through setThreadStarted
   * when the send finishes.
   */
  private boolean threadStarted;

  public BattleScreen(MainCanvas2 canvas)
  {
    this.canvas = canvas;
  }


  /**
   * Drops every loaded image and helper so they can be collected and clears MainCanvas.phase and
   * busy; does nothing when MainCanvas.checkIntegrity2 returns true. The reset and release calls
   * on controller, setup and skills must stay before their fields are nulled, and they need step
   * to have passed stage 1, where those objects are created.
   */
  public final void release()
  {
    if (MainCanvas.checkIntegrity2()) {
      return;
    }
    this.background = null;
    MainCanvas.phase = 0;
    MainCanvas.busy = false;
    this.borderCorner = null;
    this.borderEdges = null;
    this.actorArray = null;
    this.allyArray = null;
    this.actionCursor = null;
    this.actionLabels = null;
    this.actionCenterLabel = null;
    this.enemyImages = null;
    this.heroImages = null;
    this.controller.reset();
    this.controller = null;
    this.targetPointer = null;
    this.portraits = null;
    this.digits = null;
    this.setup.reset();
    this.setup = null;
    this.font = null;
    this.skills.release();
    this.skills = null;
    this.message = null;
    this.numberFont = null;
    this.actionFrame = null;

    // Stops the music player started in step stage 5 before dropping it.
    if (this.canvas.pauseHandler != null) {
      this.canvas.pauseHandler.stop();
      this.canvas.pauseHandler = null;
    }

    // Requests a collection only after every reference above has been dropped.
    System.gc();
  }

  // Loads the battle step by step; returns true once everything is ready.
  public final boolean step()
  {
    // One stage runs per call and loadStage then advances, spreading loading over several frames:
    // stage 0 loads UI images, 1 builds sprites and helpers, 2 and 3 do nothing, 4 fixes hero
    // health, 5 starts music and 6 reports done. Stage 1 must come before 4, which indexes
    // allyArray.
    switch (this.loadStage)
    {
    case 0:
      // Drawn before anything else so ptn can read it as soon as this stage has run.
      this.encounterRoll = GameUtil.randomInRange(0, 20);
      this.borderEdges = new Image[]{ 

        GameUtil.loadImage("/res/UI/shang4.png"), 
        GameUtil.loadImage("/res/UI/xia4.png"), 
        GameUtil.loadImage("/res/UI/you4.png"), 
        GameUtil.loadImage("/res/UI/zuo4.png") };

      this.borderCorner = GameUtil.loadImage("/res/UI/jiao4.png");
      this.actionFrame = GameUtil.loadImage("/res/ActionUI/kuang1.png");
      this.actionLabels = GameUtil.loadImage("/res/ActionUI/zi1.png");
      this.actionCenterLabel = GameUtil.loadImage("/res/ActionUI/zi2.png");
      this.actionCursor = GameUtil.loadImage("/res/ActionUI/kuang3.png");
      GameUtil.loadImage("/res/ActionUI/kuang2.png");
      this.targetPointer = GameUtil.loadImage("/res/ActionUI/shouzhi.png");
      this.digits = GameUtil.loadImage("/res/ActionUI/shuzi.png");
      this.missImage = GameUtil.loadImage("/res/ActionUI/miss.png");
      // portraits gets one entry per hero; paintPartyStatus loops over its length to decide how
      // many combatants to read.
      if (BattleState.dualMode)
        this.portraits = new Image[]{ GameUtil.loadImage("/res/ActionUI/touxiang1.png"), 
          GameUtil.loadImage("/res/ActionUI/touxiang2.png") };
      else {
        this.portraits = new Image[] { GameUtil.loadImage("/res/ActionUI/touxiang1.png") };
      }
      GameUtil.loadImage("/res/UI/tiao.png");
      this.hpBar = GameUtil.loadImage("/res/UI/red.png");
      this.mpBar = GameUtil.loadImage("/res/UI/blue.png");
      this.numberFont = GameUtil.loadImage("/res/UI/num1.png");
      this.listPointer = GameUtil.loadImage("/res/UI/zhizhen.png");
      break;
    case 1:
      this.setup = new BattleSetup(this);
      // BattleSetup.scripted selects the scripted enemy. The same flag blocks fleeing and is cleared
      // in finish.
      if (BattleSetup.scripted)
        this.setup.loadSingleSprite();
      else {
        this.setup.loadBattleSprites();
      }
      this.setup.loadStageImage();
      // Dual mode creates two heroes at the paired positions; solo mode creates only hero 0 at the
      // single position.
      if (BattleState.dualMode)
      {
        this.heroImages = new Image[] { GameUtil.loadImage("/res/ZD/manhero.png"), 
          GameUtil.loadImage("/res/ZD/womanhero.png") };

        // allyArray indexes match BattleState.combatants indexes; paint and input use one index for both.
        this.allyArray = new AllyUnit[] { new AllyUnit("/res/ZD/manhero.actor", this.heroImages[0]), 
          new AllyUnit("/res/ZD/womanhero.actor", this.heroImages[1]) };

        this.allyArray[0].setPosition(HERO_POS[0], HERO_POS[1]);

        this.allyArray[1].setPosition(HEROINE_POS[0], HEROINE_POS[1]);
      }
      else {
        this.heroImages = new Image[] { GameUtil.loadImage("/res/ZD/manhero.png") };
        this.allyArray = new AllyUnit[] { new AllyUnit("/res/ZD/manhero.actor",
          this.heroImages[0]) };
        this.allyArray[0].setPosition(SOLO_HERO_POS[0], SOLO_HERO_POS[1]);
      }

      this.controller = new BattleController(this);

      this.font = GameUtil.getFont();

      // Fills GameScreen.itemIds with argument 1 before the item list can open; paintItemList and
      // checkInput index that array.
      GameScreen.buildItemList(1);
      this.skills = new SkillController(this);
      break;
    case 4:
      // Brings any hero at 0 or less health back to 1, then shows the low-health state at one
      // third of max health or below, with integer division: max 100 gives a threshold of 33, so
      // health 30 shows it and 34 does not.
      for (int i = 0; i < this.allyArray.length; i++)
      {
        if (BattleState.combatants[i].getHealth() <= 0) {
          BattleState.combatants[i].health = 1;
        }

        boolean lowHealth = BattleState.combatants[i].getHealth() <= BattleState.combatants[i].getMaxHealth() / 3;
        boolean alive = BattleState.combatants[i].getHealth() > 0;
        if (lowHealth & alive) {
          this.allyArray[i].showLowHealth();
        }
      }
      break;
    case 5:
      // Music plays only when BattleState.musicOn; the player is stored in canvas.pauseHandler so
      // release can stop it.
      if (BattleState.musicOn) {
        this.canvas.pauseHandler = new SoundPlayer("/res/mid/2.mid", 0, -1);
        this.canvas.pauseHandler.play();
      }
      break;
    case 6:
      // Logs free heap in KB and reports loading done; loadStage is not advanced, so later calls
      // return true again.
      System.out
        .println("AC====" + Runtime.getRuntime().freeMemory() / 1024L + "KB");

      return true;
    default:
      break;
    }
    this.loadStage += 1;
    return false;
  }

  /**
   * Picks a random value near base with bounds base - 2, clamped at 0, and base + 2 passed to
   * GameUtil.randomInRange. Example: base 1 gives bounds 0 and 3, base 5 gives 3 and 7.
   */
  public static int randomNear(int base)
  {
    int low = base - 2 < 0 ? 0 : base - 2;
    int high = base + 2;
    return GameUtil.randomInRange(low, high);
  }

  /**
   * Rolls 0 through 7 yield 2, every other roll yields 1. The non-short-circuit & evaluates both
   * tests, which changes nothing here.
   */
  public final int ptn()
  {
    if (this.encounterRoll >= 0 & this.encounterRoll < 8) {
      return 2;
    }
    return 1;
  }

  /**
   * Draws back to front: background, optional red flash, lower panel, enemies with health bars,
   * allies, skill animation, party status, then the state-specific menu or prompt, floating status
   * numbers and finally the pop-up boxes, so pop-ups cover everything. Draws nothing when
   * MainCanvas.checkIntegrity1 returns true.
   */
  public final void paint2(Graphics graphics)
  {
    if (MainCanvas.checkIntegrity1()) {
      return;
    }

    graphics.setFont(GameUtil.font);
    graphics.drawImage(this.background, 0, 0, 20);

    // The flash covers only the background area, 240 wide, while controller.blinkOn is set.
    if (this.controller.blinkOn)
    {
      graphics.setColor(16711680);

      graphics.fillRect(0, 0, 240, this.background.getHeight());
    }

    graphics.setColor(6960400);

    // The panel starts at the background's bottom edge; its height of 320 - h + 10 runs 10 pixels
    // past the 320 screen bottom.
    graphics.fillRect(0, this.background.getHeight(), 240, 320 - this.background.getHeight() + 10);

    ClipDraw.drawBorderPanel(graphics, 
      this.borderEdges, 
      this.borderCorner, 
      0, 
      this.background.getHeight(), 
      240, 
      320 - this.background.getHeight() + 10);

    this.actorArray[0].paint(graphics);

    // No bar is drawn until the sprite reports loaded, nor while its spare is 1 or 2. The 32x3 bar
    // sits 15 pixels right of offsetX minus the sprite width and 10 pixels above offsetY minus its
    // height.
    if ((this.actorArray[0].loaded) && 
      (this.actorArray[0].spare != 1) && (this.actorArray[0].spare != 2))
    {
      drawHealthBar(graphics, 
        this.actorArray[0].offsetX - this.actorArray[0].getWidth() + 15, 
        this.actorArray[0].offsetY - this.actorArray[0].getHeight() - 10, 32, 

        3, 16711680, 0, this.actorArray[0].maxHealth, this.actorArray[0].health);
    }

    if (this.twoEnemies)
    {
      this.actorArray[1].paint(graphics);
      if ((this.actorArray[1].loaded) && 
        (this.actorArray[1].spare != 1) && (this.actorArray[1].spare != 2))
      {
        drawHealthBar(graphics, 
          this.actorArray[1].offsetX - this.actorArray[1].getWidth() + 15, 
          this.actorArray[1].offsetY - this.actorArray[1].getHeight() - 10, 32, 

          3, 16711680, 0, this.actorArray[1].maxHealth, this.actorArray[1].health);
      }
    }

    paintAllies(graphics);

    this.skills.draw(graphics);

    // The skill and item lists draw over the lower panel, so the party status is skipped in
    // menuMode 2 and 6.
    if ((this.menuMode != 2) && (this.menuMode != 6)) paintPartyStatus(graphics, 0, 320);
    switch (this.state)
    {
    case 0:
      switch (this.turnPhase)
      {
      case 0:
        switch (this.menuMode)
        {
        case 0:
          paintActionMenu(graphics);
          // Pointer over the hero whose turn it is, lifted by pointerBob so it bobs as update
          // cycles that value.
          graphics.drawImage(this.targetPointer, this.allyArray[this.controller.allyIndex].offsetX + 9, this.pointerBob + this.allyArray[this.controller.allyIndex].offsetY - 80, 20);

          break;
        case 1:
          // Enemy pointers and numbers in this class use half of offsetX as their base x, while
          // ally ones use offsetX directly.
          graphics.drawImage(this.targetPointer, (this.actorArray[this.enemyTarget].offsetX >> 1) + 5, this.pointerBob + this.actorArray[this.enemyTarget].offsetY - 75, 20);

          break;
        case 2:
          paintSkillList(graphics);
          break;
        case 3:
          paintSkillTargets(graphics);
          break;
        case 4:
          // attackDamage is evaluated twice with the same arguments; a positive result is drawn as
          // a number, zero or less shows the miss image instead.
          if (BattleState.combatants[this.controller.allyIndex].attackDamage(this.actorArray[this.enemyTarget]) > 0)
          {
            ClipDraw.drawNumber(graphics, this.digits, BattleState.combatants[this.controller.allyIndex].attackDamage(this.actorArray[this.enemyTarget]), (this.actorArray[this.enemyTarget].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[this.enemyTarget].offsetY - 75, 12);
            break;
          }
          graphics.drawImage(this.missImage, (this.actorArray[this.enemyTarget].offsetX >> 1) - 20, this.numberOffsetY + this.actorArray[this.enemyTarget].offsetY - 75, 20);
          break;
        case 5:
          paintSkillEffect(graphics);
          break;
        case 6:
          paintItemList(graphics);
          break;
        case 7:
          paintItemTargets(graphics);
          break;
        case 8:
          paintItemEffect(graphics);
          break;
        default:
          break;
        }

        break;
      case 1:
        switch (this.enemyAction)
        {
        case 2:
          // The number comes from the targeted enemy's damage field and is drawn over the active
          // hero; 0 or less shows the miss image.
          if (this.actorArray[this.enemyTarget].damage > 0)
          {
            ClipDraw.drawNumber(graphics, this.digits, this.actorArray[this.enemyTarget].damage, this.allyArray[this.controller.allyIndex].offsetX - 8, this.numberOffsetY + this.allyArray[this.controller.allyIndex].offsetY - 75, 12);
            break;
          }
          graphics.drawImage(this.missImage, this.allyArray[this.controller.allyIndex].offsetX, this.numberOffsetY + this.allyArray[this.controller.allyIndex].offsetY - 75, 20);
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }

      break;
    case 1:
      paintResult(graphics);
      break;
    case 2:
      // Revive prompt: a black screen, soft-key labels in the bottom corners (anchor 20 left, 24
      // right) and the message wrapped from the top. The labels depend on smsState, and state 1
      // shows only text.
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16711680);
      graphics.setFont(this.font);
      switch (smsState)
      {
      case 0:
        this.message = ("战斗失败，发送1条短信立即复活。" + GameConfig.smsMsg);
        graphics.drawString("发送短信", 0, 320 - this.font.getHeight(), 20);
        graphics.drawString("回到菜单", 240, 320 - this.font.getHeight(), 24);
        break;
      case 1:
        this.message = "正在发送中，请稍后。。。";
        break;
      case 2:
        this.message = "发送失败，是否继续发送，按右键可以退回菜单";
        graphics.drawString("继续发送", 0, 320 - this.font.getHeight(), 20);
        graphics.drawString("回到菜单", 240, 320 - this.font.getHeight(), 24);
        break;
      case 3:
        this.message = "发送成功，请按左键回到游戏";
        graphics.drawString("继续游戏", 0, 320 - this.font.getHeight(), 20);
        break;
      default:
        break;
      }

      GameUtil.drawWrappedText(graphics, this.message, 0, 5, 240, this.font, 65535);

      break;
    case 3:
      // Power-strike prompt with the same layout; at smsState 3 it shows only the saving text
      // while checkSms waits to apply the strike.
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16711680);
      graphics.setFont(this.font);
      switch (smsState)
      {
      case 0:
        this.message = ("含怒一击，天地变色。发送一条短信使用破击即可消灭当前所有敌人，建议对大怪使用。" + GameConfig.smsMsg);
        graphics.setColor(65280);

        graphics.drawString("发送短信", 0, 320 - this.font.getHeight(), 20);
        graphics.drawString("回到菜单", 240, 320 - this.font.getHeight(), 24);
        break;
      case 1:
        this.message = "正在发送中，请稍后。。。";
        break;
      case 2:
        this.message = "发送失败，是否继续发送，按右键可以退回游戏";
        graphics.drawString("继续发送", 0, 320 - this.font.getHeight(), 20);
        graphics.drawString("回到菜单", 240, 320 - this.font.getHeight(), 24);
        break;
      case 3:
        this.message = "已发送成功，正在保存数据，请稍后。。。";
        break;
      default:
        break;
      }

      GameUtil.drawWrappedText(graphics, this.message, 0, 5, 240, this.font, 65535);
      break;
    default:
      break;
    }

    // spare 9, 10 and 11 show 8, 5 and 10, the same amounts update later removes with heal(-8),
    // heal(-5) and heal(-10), so the shown number matches the loss.
    if (this.statusTick)
    {
      for (int i = 0; i < this.actorArray.length; i++)
      {
        switch (this.actorArray[i].spare)
        {
        case 9:
          ClipDraw.drawNumber(graphics, this.digits, 8, (this.actorArray[i].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[i].offsetY - 75, 12);
          break;
        case 10:
          ClipDraw.drawNumber(graphics, this.digits, 5, (this.actorArray[i].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[i].offsetY - 75, 12);
          break;
        case 11:
          ClipDraw.drawNumber(graphics, this.digits, 10, (this.actorArray[i].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[i].offsetY - 75, 12);
          break;
        default:
          break;
        }

      }

    }

    // Each fixed pop-up sets message and centres a box: its width is text width plus 10, and since
    // minus binds tighter than >>, the shift halves the leftover space. Example: text 120 wide
    // gives box 130 at x (240 - 130) >> 1 = 55.
    if (this.noMpShown)
    {
      graphics.setFont(this.font);

      this.message = "内力不足，不能释放技能";

      int boxWidth = this.font.stringWidth(this.message) + 10;
      int boxHeight = this.font.getHeight() + 10;
      int boxY = 320 - boxHeight >> 1;
      int boxX = 240 - boxWidth >> 1;
      graphics.setColor(6960400);

      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(16711680);

      ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, boxX, boxY, boxWidth, boxHeight);

      graphics.drawString(this.message, boxX + 5, boxY + 5, 20);
    }
    if (this.questItemShown)
    {
      graphics.setFont(this.font);

      this.message = "任务物品无法使用";

      int boxWidth = this.font.stringWidth(this.message) + 10;
      int boxHeight = this.font.getHeight() + 10;
      int boxY = 320 - boxHeight >> 1;
      int boxX = 240 - boxWidth >> 1;
      graphics.setColor(6960400);

      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(16711680);

      ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, boxX, boxY, boxWidth, boxHeight);

      graphics.drawString(this.message, boxX + 5, boxY + 5, 20);
    }
    if (this.levelCapShown)
    {
      graphics.setFont(this.font);

      this.message = "等级到达上限，请在商店开通等级上限";

      int boxWidth = this.font.stringWidth(this.message) + 10;
      int boxHeight = this.font.getHeight() + 10;
      int boxY = 320 - boxHeight >> 1;
      int boxX = 240 - boxWidth >> 1;
      graphics.setColor(6960400);

      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(16711680);

      ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, boxX, boxY, boxWidth, boxHeight);

      graphics.drawString(this.message, boxX + 5, boxY + 5, 20);
    }
    // Uses the text already in message, such as a flee result; if a fixed pop-up above was also
    // shown this frame, its text is the one drawn here.
    if (this.messageShown)
    {
      graphics.setFont(this.font);
      int boxWidth = this.font.stringWidth(this.message) + 10;
      int boxHeight = this.font.getHeight() + 10;
      int boxY = 320 - boxHeight >> 1;

      int boxX = 240 - boxWidth >> 1;
      graphics.setColor(6960400);

      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(16711680);

      ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, boxX, boxY, boxWidth, boxHeight);

      graphics.drawString(this.message, boxX + 5, boxY + 5, 20);
    }
  }

  /**
   * Finds the chosen item in SceneManager.itemTable by its id as a string. values[0] is drawn 75
   * pixels above the hero and values[1] 55 above, the latter only when values[0] is not positive.
   * Variant 1 uses allyTarget; variant 2 runs the same tests per hero, and the return when both
   * values are positive leaves the whole method.
   */
  private void paintItemEffect(Graphics graphics)
  {
    StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(GameScreen.itemIds[(this.itemCursor + this.itemScroll)]));

    if (item.variant == 1)
    {
      if (item.values[0] > 0) {
        ClipDraw.drawNumber(graphics, this.digits, item.values[0], this.allyArray[this.allyTarget].offsetX - 8, this.numberOffsetY + this.allyArray[this.allyTarget].offsetY - 75, 12);
      }

      if (item.values[0] > 0 && item.values[1] > 0)
        return;
      if (item.values[1] > 0) {
        ClipDraw.drawNumber(graphics, this.digits, item.values[1], this.allyArray[this.allyTarget].offsetX - 8, this.numberOffsetY + this.allyArray[this.allyTarget].offsetY - 55, 12);
      }

    }

    if (item.variant == 2) {
      for (int i = 0; i < this.allyArray.length; i++)
      {
        if (item.values[0] > 0) {
          ClipDraw.drawNumber(graphics, this.digits, item.values[0], this.allyArray[i].offsetX - 8, this.numberOffsetY + this.allyArray[i].offsetY - 75, 12);
        }

        if (item.values[0] > 0 && item.values[1] > 0)
          return;
        if (item.values[1] > 0)
          ClipDraw.drawNumber(graphics, this.digits, item.values[1], this.allyArray[i].offsetX - 8, this.numberOffsetY + this.allyArray[i].offsetY - 55, 12);
      }
    }
  }

  /**
   * Variant 1 points at allyTarget only, variant 2 at every hero; nothing is drawn when
   * MainCanvas.checkIntegrity1 returns true.
   */
  private void paintItemTargets(Graphics graphics)
  {
    if (MainCanvas.checkIntegrity1()) {
      return;
    }
    StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(GameScreen.itemIds[(this.itemCursor + this.itemScroll)]));

    if (item.variant == 1)
      graphics.drawImage(this.targetPointer, this.allyArray[this.allyTarget].offsetX + 9, this.pointerBob + this.allyArray[this.allyTarget].offsetY - 80, 20);

    if (item.variant == 2)
      for (int i = 0; i < this.allyArray.length; i++)
        graphics.drawImage(this.targetPointer, this.allyArray[i].offsetX + 9, this.pointerBob + this.allyArray[i].offsetY - 80, 20);
  }

  /**
   * The description strip spans two font heights on a panel from x -5, 250 wide, so its side edges
   * fall outside the 240 screen. The cancel label anchors bottom-right (40) at the lower screen
   * corner. GameScreen.paintItemNames draws names from itemScroll on, and the pointer marks row
   * itemCursor.
   */
  private void paintItemList(Graphics graphics)
  {
    int listHeight = 320 - this.background.getHeight();
    int pointerWidth = this.listPointer.getWidth();
    int top = this.background.getHeight();
    graphics.setFont(GameUtil.font);
    graphics.setColor(16776960);
    graphics.drawString("取消", 240, top + listHeight, 40);
    graphics.setColor(6960400);
    graphics.fillRect(0, 0, 240, this.font.getHeight() * 2);
    graphics.setColor(16777215);

    ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, -5, 0, 250, this.font.getHeight() * 2);

    try
    {
      // Exceptions are printed and drawing carries on, so the description and pointer still paint
      // if the names fail.
      GameScreen.paintItemNames(graphics, GameScreen.itemIds, this.font, pointerWidth + 10, pointerWidth + 100, top + 3, 240, 2 * this.font.getHeight() + 10, this.itemScroll);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // With an empty list there is no entry at index 0, so the description is skipped.
    if (GameScreen.itemIds.length > 0)
      graphics.drawString(((StageConfig)SceneManager.itemTable.goods.get(Integer.toString(GameScreen.itemIds[(this.itemCursor + this.itemScroll)]))).description, 240 + this.scrollX, 5, 20);
    graphics.drawImage(this.listPointer, 5, top + 5 + this.font.getHeight() * this.itemCursor, 20);
  }

  /**
   * The pointer depends on the type of the active skill, read from skills.types by the skill id: 1
   * marks enemyTarget, 2 every living enemy or the single one, 3 allyTarget, and 4 every living
   * hero in dual mode or hero 0 in solo mode.
   */
  private void paintSkillTargets(Graphics graphics)
  {
    if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 1)
    {
      graphics.drawImage(this.targetPointer, (this.actorArray[this.enemyTarget].offsetX >> 1) + 5, this.pointerBob + this.actorArray[this.enemyTarget].offsetY - 75, 20);

      return;
    }
    if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 2)
    {
      if (!this.twoEnemies)
      {
        graphics.drawImage(this.targetPointer, (this.actorArray[0].offsetX >> 1) + 5, this.pointerBob + this.actorArray[0].offsetY - 75, 20);

        return;
      }
      if (!this.actorArray[0].isDead()) {
        graphics.drawImage(this.targetPointer, (this.actorArray[0].offsetX >> 1) + 5, this.pointerBob + this.actorArray[0].offsetY - 75, 20);

      }

      if (!this.actorArray[1].isDead()) {
        graphics.drawImage(this.targetPointer, (this.actorArray[1].offsetX >> 1) + 5, this.pointerBob + this.actorArray[1].offsetY - 75, 20);

      }

    }
    else
    {
      if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 3)
      {
        graphics.drawImage(this.targetPointer, this.allyArray[this.allyTarget].offsetX + 9, this.pointerBob + this.allyArray[this.allyTarget].offsetY - 80, 20);

        return;
      }
      if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 4)
      {
        if (BattleState.dualMode)
        {
          if (!BattleState.combatants[0].isDead()) {
            graphics.drawImage(this.targetPointer, this.allyArray[0].offsetX + 9, this.pointerBob + this.allyArray[0].offsetY - 80, 20);

          }

          if (!BattleState.combatants[1].isDead()) {
            graphics.drawImage(this.targetPointer, this.allyArray[1].offsetX + 9, this.pointerBob + this.allyArray[1].offsetY - 80, 20);

          }

        }
        else
        {
          graphics.drawImage(this.targetPointer, this.allyArray[0].offsetX + 9, this.pointerBob + this.allyArray[0].offsetY - 80, 20);
        }
      }
    }
  }

  /**
   * Same split by skill type as paintSkillTargets, but drawing skills.damages[allyIndex][skill
   * id]. For type 2 with two enemies, each enemy gets the number only when its firstBlocked or
   * secondBlocked flag is set.
   */
  private void paintSkillEffect(Graphics graphics)
  {
    if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 1)
    {
      ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], (this.actorArray[this.enemyTarget].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[this.enemyTarget].offsetY - 75, 12);

      return;
    }
    if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 2)
    {
      if (!this.twoEnemies)
      {
        ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], (this.actorArray[0].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[0].offsetY - 75, 12);

        return;
      }
      if (this.skills.firstBlocked) {
        ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], (this.actorArray[0].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[0].offsetY - 75, 12);

      }

      if (this.skills.secondBlocked) {
        ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], (this.actorArray[1].offsetX >> 1) - 36, this.numberOffsetY + this.actorArray[1].offsetY - 75, 12);

      }

    }
    else
    {
      if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 3)
      {
        ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], this.allyArray[this.allyTarget].offsetX - 8, this.numberOffsetY + this.allyArray[this.allyTarget].offsetY - 75, 12);

        return;
      }
      if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 4) {
        if (BattleState.dualMode)
        {
          if (!BattleState.combatants[0].isDead()) {
            ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], this.allyArray[0].offsetX - 8, this.numberOffsetY + this.allyArray[0].offsetY - 75, 12);

          }

          if (!BattleState.combatants[1].isDead())
            ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], this.allyArray[1].offsetX - 8, this.numberOffsetY + this.allyArray[1].offsetY - 75, 12); 
        }
        else
        {
          ClipDraw.drawNumber(graphics, this.digits, this.skills.damages[this.controller.allyIndex][SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], this.allyArray[0].offsetX - 8, this.numberOffsetY + this.allyArray[0].offsetY - 75, 12);
        }
      }
    }
  }

  /**
   * Skills sit three per row at x 10, 85 and 165, in row i / 3 spaced by font height; example i =
   * 4 lands in column 1 (x 85) of row 1. All names draw in white, then the selected one is drawn
   * again in red on top. The description strip scrolls with scrollX.
   */
  private void paintSkillList(Graphics graphics)
  {
    int listHeight = 320 - this.background.getHeight();

    int top = this.background.getHeight();

    graphics.setFont(this.font);

    graphics.setColor(16776960);

    graphics.drawString("取消", 240, top + listHeight, 40);

    graphics.setColor(6960400);

    graphics.fillRect(0, 0, 240, this.font.getHeight() * 2);

    graphics.setColor(16777215);

    ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, -5, 0, 250, this.font.getHeight() * 2);

    graphics.drawString(this.skills.descriptions[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], 240 + this.scrollX, 5, 20);

    for (int i = 0; i < SkillController.activeSkills[this.controller.allyIndex].length; i++)
    {
      if (i % 3 == 0) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][i]], 10, top + this.font.getHeight() * (i / 3), 20);

      if (i % 3 == 1) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][i]], 85, top + this.font.getHeight() * (i / 3), 20);

      if (i % 3 == 2) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][i]], 165, top + this.font.getHeight() * (i / 3), 20);

    }

    graphics.setColor(16711680);
    if (this.skillIndex % 3 == 0) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], 10, top + this.font.getHeight() * (this.skillIndex / 3), 20);

    if (this.skillIndex % 3 == 1) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], 85, top + this.font.getHeight() * (this.skillIndex / 3), 20);

    if (this.skillIndex % 3 == 2) graphics.drawString(this.skills.labels[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]], 165, top + this.font.getHeight() * (this.skillIndex / 3), 20);
  }

  private void paintActionMenu(Graphics graphics)
  {
    // The frame is centred on screen, then every later position is taken from x shifted 4 pixels
    // left.
    int x = 240 - this.actionFrame.getWidth() >> 1;

    int y = 320 - this.actionFrame.getHeight() >> 1;

    graphics.drawImage(this.actionFrame, x, y, 20);

    x -= 4;
    // Cursor offsets put action 0 at the top, 1 on the left, 2 at the bottom, 3 on the right and 4
    // in the centre, the layout the direction keys in checkInput move through.
    switch (this.selectedAction)
    {
    case 0:
      graphics.drawImage(this.actionCursor, x + 32, y, 20);
      break;
    case 1:
      graphics.drawImage(this.actionCursor, x + 2, y + 28, 20);
      break;
    case 2:
      graphics.drawImage(this.actionCursor, x + 31, y + 53, 20);
      break;
    case 3:
      graphics.drawImage(this.actionCursor, x + 60, y + 27, 20);
      break;
    case 4:
      graphics.drawImage(this.actionCursor, x + 30, y + 27, 20);
      break;
    default:
      break;
    }

    // actionLabels is a strip of four equal frames (width >> 2); frames 0 to 3 are placed at top,
    // left, right and bottom in that order, and actionCenterLabel goes in the middle.
    ClipDraw.drawHorizontalFrame(graphics, 
      this.actionLabels, 
      0, 
      this.actionLabels.getWidth() >> 2, 
      this.actionLabels.getHeight(), 
      x + 37, 
      y + 4);

    ClipDraw.drawHorizontalFrame(graphics, 
      this.actionLabels, 
      1, 
      this.actionLabels.getWidth() >> 2, 
      this.actionLabels.getHeight(), 
      x + 8, 
      y + 31);

    ClipDraw.drawHorizontalFrame(graphics, 
      this.actionLabels, 
      2, 
      this.actionLabels.getWidth() >> 2, 
      this.actionLabels.getHeight(), 
      x + 66, 
      y + 31);

    ClipDraw.drawHorizontalFrame(graphics, 
      this.actionLabels, 
      3, 
      this.actionLabels.getWidth() >> 2, 
      this.actionLabels.getHeight(), 
      x + 36, 
      y + 57);

    graphics.drawImage(this.actionCenterLabel, x + 35, y + 31, 20);
  }

  private void paintResult(Graphics graphics)
  {
    // Later checks overwrite earlier ones, so with both flags set the combined text wins; with
    // neither set, message keeps its last value.
    if (this.levelUpShown)
    {
      if (this.controller.levelUpFlags[0] == 1)
        this.message = "韩问天等级上升";
      if (this.controller.levelUpFlags[1] == 1)
        this.message = "李若眉等级上升";
      if (this.controller.levelUpFlags[1] == 1 && this.controller.levelUpFlags[0] == 1)
        this.message = "李若眉,韩问天等级上升";
    }
    else {
      // Steps 3 to 5 show droppedItems 0 to 2. Only steps below controller.turn are drawn, since
      // checkInput closes the box when rewardStep reaches turn.
      switch (this.rewardStep)
      {
      case 0:
        this.message = "战斗胜利";
        break;
      case 1:
        this.message = ("获得经验" + Integer.toString(this.controller.expReward)); break;
      case 2:
        // The money amount is read from controller.moneyGain.
        this.message = ("获得金钱" + Integer.toString(this.controller.moneyGain)); break;
      case 3:
      {
        StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(this.controller.droppedItems[0]));

        this.message = ("获得物品" + item.label);

        break;
      }
      case 4:
      {
        StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(this.controller.droppedItems[1]));

        this.message = ("获得物品" + item.label);

        break;
      }
      case 5:
      {
        StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(this.controller.droppedItems[2]));

        this.message = ("获得物品" + item.label);
        break;
      }
      default:
        break;
      }

    }

    // boxWidth is fixed by a sample string; lines = messageWidth / boxWidth + 1, less one on an
    // exact multiple. Example: boxWidth 100 with messageWidth 250 gives 3 lines, with 200 gives 2.
    // boxY puts the box bottom at y 106.
    messageWidth = GameUtil.font.stringWidth(this.message) + 10;
    int boxWidth = GameUtil.font.stringWidth("李若眉李若眉李李") + 10;
    int lines = messageWidth / boxWidth + 1;
    if (messageWidth % boxWidth == 0) lines--;
    int boxHeight = GameUtil.font.getHeight() * lines + 10;
    int boxX = 240 - boxWidth >> 1;

    int boxY = 106 - boxHeight;
    // The border panel's corner frames set the full-screen clip again, so the pop-ups paint
    // draws afterwards are not confined to this box.
    graphics.setClip(boxX, boxY, boxWidth, boxHeight);

    graphics.setColor(6960400);

    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

    ClipDraw.drawBorderPanel(graphics, this.borderEdges, this.borderCorner, boxX, boxY, boxWidth, boxHeight);
    // Text wider than one line is wrapped; a single line is centred horizontally inside the box.
    if (lines > 1) {
      GameUtil.drawWrappedText(graphics, this.message, boxX + 5, boxY + 5, boxWidth, GameUtil.font, 16777215);
      return;
    }
    graphics.setFont(GameUtil.font);

    graphics.setColor(16777215);
    graphics.drawString(this.message, boxX + (boxWidth - messageWidth) / 2, boxY + 5, 0);
  }

  /**
   * One column per hero, 110 pixels apart: the portrait anchored bottom-left (36) at y, HP and MP
   * bars from drawImageBar at background height + 20 and + 40, and current and max values at + 10
   * and + 30. Every column uses portraits[0]'s width, and portraits.length (1 or 2) decides how
   * many combatants are read.
   */
  private void paintPartyStatus(Graphics graphics, int x, int y)
  {
    for (int i = 0; i < this.portraits.length; i++)
    {
      graphics.drawImage(this.portraits[i], x + 110 * i, y, 36);
    }

    int top = this.background.getHeight();
    for (int i = 0; i < this.portraits.length; i++)
    {
      drawImageBar(graphics, x - 8 + this.portraits[0].getWidth() + 110 * i, 
        top + 20, 
        this.hpBar, 

        0, BattleState.combatants[i].getMaxHealth(), BattleState.combatants[i].getHealth());

      drawImageBar(graphics, x - 8 + this.portraits[0].getWidth() + 110 * i, 
        top + 40, 
        this.mpBar, 

        0, BattleState.combatants[i].getMaxMana(), BattleState.combatants[i].getMana());
    }

    int numberX = x + this.portraits[0].getWidth() - 10;
    for (int i = 0; i < this.portraits.length; i++)
    {
      ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[i].getHealth(), numberX - 15 + 110 * i, 
        top + 10, 11);

      // Frame 10 of numberFont, a strip of 11 equal frames (width / 11), drawn between the current
      // and max values.
      ClipDraw.drawHorizontalFrame(graphics, this.numberFont, 10, this.numberFont.getWidth() / 11, this.numberFont.getHeight(), numberX + 26 + 110 * i, 
        top + 10);

      // The max value's x moves right by the GameUtil.countDigits result for that value.
      ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[i].getMaxHealth(), numberX + 17 + 110 * i + 
        GameUtil.countDigits(BattleState.combatants[i].getMaxHealth()), top + 10, 11);

      ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[i].getMana(), numberX - 15 + 110 * i, 
        top + 30, 11);

      ClipDraw.drawHorizontalFrame(graphics, this.numberFont, 10, this.numberFont.getWidth() / 11, this.numberFont.getHeight(), numberX + 26 + 110 * i, 
        top + 30);

      ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[i].getMaxMana(), numberX + 17 + 110 * i + 
        GameUtil.countDigits(BattleState.combatants[i].getMaxMana()), top + 30, 11);
    }
  }

  /**
   * Paints both heroes in dual mode and only allyArray[0] otherwise, the same split step uses to
   * build the array.
   */
  private void paintAllies(Graphics graphics)
  {
    if (BattleState.dualMode)
    {
      this.allyArray[0].paint(graphics);

      this.allyArray[1].paint(graphics);
      return;
    }
    this.allyArray[0].paint(graphics);
  }

  /**
   * Runs once per frame: keys and SMS state first, then animation only when more than 60 ms have
   * passed, then the controller updates on every call. Any exception is printed and the frame goes
   * on.
   */
  public final void update()
  {
    // In dual mode, if hero 0 is down while holding the turn and hero 1 lives, the turn passes to
    // hero 1 before keys are read.
    if (BattleState.dualMode && BattleState.combatants[0].health <= 0 && this.controller.allyIndex == 0 && BattleState.combatants[1].health > 0)
    {
      this.controller.allyIndex = 1;
    }
    try
    {
      checkInput();

      checkSms();

      if (MainCanvas.currentTime() - this.lastTick > 60L)
      {
        this.lastTick = MainCanvas.currentTime();
        this.allyArray[0].nextFrame();

        if (this.actorArray[0].loaded)
          this.actorArray[0].nextFrame();

        if (BattleState.dualMode)
        {
          this.allyArray[1].nextFrame();
        }

        if ((this.twoEnemies) && 
          (this.actorArray[1].loaded))
        {
          this.actorArray[1].nextFrame();
        }

        // The == test needs an even start to hit -10 with steps of 2: from the initial 10 it takes
        // 10 ticks, and after the reset to 0 the next float takes 5.
        if (this.statusTick)
        {
          this.numberOffsetY -= 2;

          if (this.numberOffsetY == -10)
          {
            this.statusTick = false;
            this.numberOffsetY = 0;

            for (int i = 0; i < this.actorArray.length; i++)
            {
              switch (this.actorArray[i].spare)
              {
              case 9:
                this.actorArray[i].heal(-8);
                break;
              case 10:
                this.actorArray[i].heal(-5);
                break;
              case 11:
                this.actorArray[i].heal(-10);
                break;
              default:
                break;
              }
            }

          }

        }

        if (this.state == 0)
        {
          // 6, 4, 2, then reaching 0 snaps it back to 6, so the pointer is never drawn at offset
          // 0.
          this.pointerBob -= 2;
          if (this.pointerBob <= 0) {
            this.pointerBob = 6;
          }

        }

        if ((this.menuMode == 2) || (this.menuMode == 6))
        {
          // Marquee text starts at the right edge (240 + scrollX) and restarts once it has moved
          // fully past the left edge. Its width is that of the text the list draws.
          this.scrollX -= 3;
          String shown = this.menuMode == 2 ? this.skills.descriptions[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]]
            : GameScreen.itemIds.length > 0 ? ((StageConfig)SceneManager.itemTable.goods.get(Integer.toString(GameScreen.itemIds[(this.itemCursor + this.itemScroll)]))).description : "";

          if (this.scrollX <= -(240 + this.font.stringWidth(shown)))
          {
            this.scrollX = 0;
          }

        }

      }

      // These run on every call, not only on the 60 ms animation tick.
      this.controller.updateUnits();
      this.controller.updateEnemies();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void finish()
  {
    // These scene and battle pairs set SceneManager.loaded and reset talkState. The second pair also
    // adds item 65 to the bag.
    if ((MainCanvas.sceneId == 19) && (TalkScreen.talkState == 8) && (BattleSetup.scripted) && 
      (BattleSetup.zdId == 7))
    {
      SceneManager.loaded = true;
      TalkScreen.talkState = 0;
    }
    else if ((MainCanvas.sceneId == 24) && (BattleSetup.scripted) && (BattleSetup.zdId == 102))
    {
      SceneManager.loaded = true;
      BattleState.effectQueue.addItemById(65, 1);
      TalkScreen.talkState = 0;
    }

    // The scripted-battle flag is cleared so the next battle is unscripted unless it is set
    // again.
    BattleSetup.scripted = false;

    // Returns to the map: entry mode 1, map sprite scene 2 and scene state 0, then screen 4 below.
    MapScreen.entryMode = 1;

    MapSprite.setSceneId(2);

    SceneManager.setState(0);

    // StoryScene.phase becomes 1 only for a negative sceneId while MainCanvas.busy is set; busy is
    // cleared either way.
    if ((MainCanvas.sceneId < 0) && (MainCanvas.busy))
    {
      StoryScene.phase = 1;
    }
    if (MainCanvas.busy) MainCanvas.busy = false;
    // StoryScene.busy overrides the state 0 set above.
    if (StoryScene.busy) SceneManager.setState(5);

    this.canvas.switchScreen(4);
  }

  /**
   * Reads held keys as bit masks and clears them at the end, so each press acts once. While
   * messageShown is up only the 262144 mask is checked and the method returns early. Otherwise the
   * blocks run in order: 65536 for the SMS prompts, 131072 to back out, 262176 to confirm, then
   * four direction masks.
   */
  private void checkInput()
  {
    if (this.messageShown)
    {
      if (MainCanvas2.isHeld(262144))
      {
        this.messageShown = false;

        // After dismissal in dual mode, hero 0 hands the turn to hero 1 with the cursor on the
        // centre if hero 1 lives; otherwise the player turn ends with menuMode -1 and
        // controller.nextTurn.
        if (BattleState.dualMode && this.controller.allyIndex <= 0)
        {
          if ((BattleState.dualMode) && (BattleState.combatants[1].getHealth() <= 0))
          {
            this.menuMode = -1;
            this.controller.nextTurn();
          }
          else {
            this.controller.allyIndex += 1;
            this.selectedAction = 4;
          }
        }
        else
        {
          this.menuMode = -1;
          this.controller.nextTurn();
        }

      }

      MainCanvas2.resetKeys();
      return;
    }

    if (MainCanvas2.isHeld(65536))
    {
      switch (this.state)
      {
      case 2:
        System.out.println("State" + this.state);
        switch (smsState)
        {
        // Each send stores a consumption code in MyMidlet.message, calls sendMsg and moves to
        // smsState 1, which makes checkSms start its waiter.
        case 0:
          MyMidlet.message = 
            GameConfig.getConsumCode(2);
          MyMidlet.sendMsg();
          smsState = 1;
          break;
        case 2:
          MyMidlet.message = 
            GameConfig.getConsumCode(2);
          MyMidlet.sendMsg();
          smsState = 1;
          break;
        // After a successful revive send, this press restores the player turn with the cursor on
        // action 0, clears each hero's spare, refreshes animations, calls allocation on each hero
        // in play and rebuilds the item list.
        case 3:
          this.state = 0;
          this.turnPhase = 0;
          this.menuMode = 0;
          this.selectedAction = 0;

          for (int i = 0; i < this.allyArray.length; i++)
          {
            this.allyArray[i].spare = 0;
            this.allyArray[i].updateAnimation();
          }
          BattleState.combatants[0].allocation();

          if (BattleState.dualMode)
            BattleState.combatants[1].allocation();
          smsState = 0;
          GameScreen.buildItemList(1);
          break;
        default:
          break;
        }

        break;
      case 3:
        switch (smsState)
        {
        case 0:
          MyMidlet.message = 
            GameConfig.getConsumCode(16);
          MyMidlet.sendMsg();
          smsState = 1;
          break;
        case 2:
          MyMidlet.message = 
            GameConfig.getConsumCode(2);
          MyMidlet.sendMsg();
          smsState = 1;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }

    }

    if (MainCanvas2.isHeld(131072))
    {
      // Target and list modes return to the action cross; leaving mode 7 also resets the item
      // cursor and scroll, and leaving mode 3 resets skillIndex.
      switch (this.menuMode)
      {
      case 1:
      case 2:
        this.selectedAction = 0;
        this.scrollX = 0;
        this.menuMode = 0;
        break;
      case 3:
        this.menuMode = 0;
        this.selectedAction = 0;
        this.skillIndex = 0;
        break;
      case 6:
        this.selectedAction = 0;
        this.scrollX = 0;
        this.menuMode = 0;
        this.questItemShown = false;
        break;
      case 7:
        this.itemScroll = 0;
        this.itemCursor = 0;
        this.scrollX = 0;
        this.menuMode = 0;
        this.questItemShown = false;
        break;
      default:
        break;
      }

      switch (this.state)
      {
      case 2:
        switch (smsState)
        {
        case 0:
        case 2:
          // Leaving the revive prompt before a send or after a failed one goes to screen 7.
          this.canvas.switchScreen(7);
          break;
        default:
          break;
        }
        break;
      case 3:
        switch (smsState)
        {
        case 0:
          // Leaving the strike prompt before a send or after a failed one returns to the player
          // turn without a strike.
          this.state = 0;
          this.turnPhase = 0;
          this.menuMode = 0;
          this.selectedAction = 0;
          smsState = 0;
          break;
        case 2:
          this.state = 0;
          this.turnPhase = 0;
          this.menuMode = 0;
          this.selectedAction = 0;
          smsState = 0;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }

    }

    if (MainCanvas2.isHeld(262176))
    {
      // The no-mana box takes this confirm on its own and nothing else is handled this call.
      if (this.noMpShown)
      {
        this.noMpShown = false;
        this.selectedAction = 0;
        this.menuMode = 0;
        MainCanvas2.resetKeys();
        return;
      }
      switch (this.state)
      {
      case 0:
        switch (this.turnPhase)
        {
        case 0:
          switch (this.menuMode)
          {
          case 0:
            switch (this.selectedAction)
            {
            case 0:
              // The strike option does nothing for sceneId below -1; this return also skips the
              // final resetKeys.
              if (MainCanvas.sceneId < -1) return; 
              this.state = 3;
              smsState = 0;
              break;
            case 1:
              // The skill list opens on the first skill with its description at the right edge.
              this.menuMode = 2;
              this.scrollX = 0;
              this.skillIndex = 0;
              break;
            case 2:
              // Fleeing is refused while BattleSetup.scripted is set; step uses that flag to choose
              // the scripted enemy. Otherwise fleeing succeeds when nextRandom(2) returns 0. A
              // successful flee switches screens directly and skips finish, so no rewards and no
              // story flags are applied.
              if (!BattleSetup.scripted)
              {
                // The flee roll uses GameUtil.nextRandom(2); a failed roll shows the message box,
                // and dismissing it ends the turn like any other action.
                if (GameUtil.nextRandom(2) == 0)
                {
                  SceneManager.setState(0);
                  MapSprite.setSceneId(2);
                  this.canvas.switchScreen(4);
                  break;
                }
                this.messageShown = true;
                this.message = " 逃跑失败 ";
                break;
              }
              this.messageShown = true;
              this.message = " 不能逃跑 ";
              break;
            case 3:
              // The item list opens on the top row; itemScroll is not reset here.
              this.menuMode = 6;
              this.scrollX = 0;
              this.itemCursor = 0;
              System.out.println("MenuScreen.datapop.length===" + GameScreen.itemIds.length);
              break;
            case 4:
              this.menuMode = 1;
              break;
            default:
              break;
            }

            break;
          case 1:
            // Confirms an attack on enemyTarget by setting the hero's spare to 1 and the ready
            // pose.
            this.allyArray[this.controller.allyIndex].spare = 1;
            this.allyArray[this.controller.allyIndex].standReady();
            this.allyArray[this.controller.allyIndex].updateAnimation();
            break;
          case 2:
            this.menuMode = 3;
            break;
          case 3:
            // Cost is skills.levels for the chosen skill, and mana minus cost must stay at 0 or
            // above: mana 10 with cost 10 passes and leaves 0, mana 9 fails. A failure opens the
            // no-mana box, sets menuMode -1 and resets the cursors.
            if (BattleState.combatants[this.controller.allyIndex].getMana() - this.skills.levels[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] >= 0)
            {
              BattleState.combatants[this.controller.allyIndex].changeMp(-this.skills.levels[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]]);

              this.allyArray[this.controller.allyIndex].spare = 2;
              break;
            }
            this.noMpShown = true;
            this.menuMode = -1;

            this.selectedAction = 0;
            this.skillIndex = 0;
            break;
          case 6:
            if (!this.questItemShown)
            {
              if (GameScreen.itemIds.length == 0) {
                return;
              }
              StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(GameScreen.itemIds[(this.itemCursor + this.itemScroll)]));

              // Items with price 0 or variant 7 count as quest items and cannot be used. A
              // second confirm closes the warning and resets the list to its top.
              if (item.price == 0 || item.variant == 7)
              {
                this.questItemShown = true;
                break;
              }
              if (GameScreen.itemIds.length > 0)
              {
                this.menuMode = 7;
              }
              break;
            }
            this.questItemShown = false;
            this.menuMode = 0;
            this.itemCursor = 0;
            this.itemScroll = 0;
            break;
          case 7:
            // Confirms item use on the chosen target by setting the hero's spare to 14.
            this.allyArray[this.controller.allyIndex].spare = 14;

            this.allyArray[this.controller.allyIndex].updateAnimation();

            MainCanvas2.resetKeys();
            break;
          default:
            break;
          }

          break;
        default:
          break;
        }

        break;
      case 1:
        // Reward box confirm: a shown level-cap box closes and ends the battle, otherwise the
        // press advances rewardStep or closes a level-up box.
        if (this.levelCapShown)
        {
          this.levelCapShown = false;
          finish();
          this.state = 0;
          MainCanvas2.resetKeys();
          return;
        }
        if (!this.levelUpShown)
        {
          this.rewardStep += 1;
          // rewardStep counts confirm presses. With turn 3, the player sees steps 0, 1 and 2
          // (victory, experience, money), and the third press closes the box. The level cap check
          // comes before level-up, and the cap box calls finish on its own next press.
          if (this.rewardStep == this.controller.turn)
          {
            if (BattleState.combatants[0].level >= BattleState.levelCap)
            {
              this.levelCapShown = true;
              this.rewardStep = 0;
              break;
            }
            if (this.controller.anyHit)
            {
              this.levelUpShown = true;
              break;
            }
            this.state = 0;
            this.rewardStep = 0;
            finish();
          }
          break;
        }
        // A confirm while the level-up box is shown ends the battle and clears the box flag.
        this.state = 0;
        this.rewardStep = 0;
        finish();
        this.levelUpShown = false;
        break;
      default:
        break;
      }
    }

    if (MainCanvas2.isHeld(1073741840))
    {
      switch (this.state)
      {
      case 0:
        switch (this.turnPhase)
        {
        case 0:
          switch (this.menuMode)
          {
          case 0:
            // Moves the cross cursor from centre to left and from right to centre; in the skill
            // grid it steps one entry back, stopping at 0.
            if (this.selectedAction == 4)
            {
              this.selectedAction = 1;
              break;
            }
            if (this.selectedAction == 3)
            {
              this.selectedAction = 4;
            }
            break;
          case 2:
            if (this.skillIndex > 0) {
              this.skillIndex -= 1;
            }
            this.scrollX = 0;
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }

    if (MainCanvas2.isHeld(-2147483584))
    {
      switch (this.state)
      {
      case 0:
        switch (this.turnPhase)
        {
        case 0:
          switch (this.menuMode)
          {
          case 0:
            // Moves the cross cursor from centre to right and from left to centre; in the skill
            // grid it steps one entry on, stopping at the last skill.
            if (this.selectedAction == 4)
            {
              this.selectedAction = 3;
              break;
            }
            if (this.selectedAction == 1)
            {
              this.selectedAction = 4;
            }
            break;
          case 2:
            if (this.skillIndex < SkillController.activeSkills[this.controller.allyIndex].length - 1) {
              this.skillIndex += 1;
            }
            this.scrollX = 0;
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }

    if (MainCanvas2.isHeld(268435460))
    {
      switch (this.state)
      {
      case 0:
        switch (this.turnPhase)
        {
        case 0:
          switch (this.menuMode)
          {
          case 0:
            // Moves the cross cursor from centre to top and from bottom to centre; in targeting
            // modes it moves to the lower enemy or hero index.
            if (this.selectedAction == 4)
            {
              this.selectedAction = 0;
              break;
            }
            if (this.selectedAction == 2)
            {
              this.selectedAction = 4;
            }
            break;
          case 1:
            // With two enemies and one dead, anyEnemyDead freezes enemy target changes, so the
            // pointer stays where it is.
            if (!anyEnemyDead() && this.enemyTarget > 0) {
              this.enemyTarget -= 1;
            }
            break;
          case 2:
            // skillIndex - 2 > 0 means skillIndex is 3 or more, so 4 moves up to 1 while 2 stays
            // put.
            if (this.skillIndex - 2 > 0) {
              this.skillIndex -= 3;
            }
            this.scrollX = 0;
            break;
          case 3:
            if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 1)
            {
              if (!anyEnemyDead() && this.enemyTarget > 0) {
                this.enemyTarget -= 1;
              }
              break;
            }
            if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 3)
            {
              if (BattleState.dualMode) {
                if (this.allyTarget > 0) this.allyTarget -= 1; 
              }
              else
              {
                this.allyTarget = 0;
              }
            }
            break;
          case 6:
            // The pointer moves up within the two visible rows first, and only at row 0 does the
            // list scroll back.
            if (this.itemCursor > 0) {
              this.itemCursor -= 1;
            }
            else if (this.itemScroll > 0) {
              this.itemScroll -= 1;
            }
            this.scrollX = 0;
            break;
          case 7:
            if (BattleState.dualMode) {
              if (this.allyTarget > 0) this.allyTarget -= 1; 
              break;
            }
            this.allyTarget = 0;
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }

    if (MainCanvas2.isHeld(536871168))
    {
      switch (this.state)
      {
      case 0:
        switch (this.turnPhase)
        {
        case 0:
          switch (this.menuMode)
          {
          case 0:
            // Moves the cross cursor from top to centre and from centre to bottom; in targeting
            // modes it moves to the higher enemy or hero index.
            if (this.selectedAction == 0)
            {
              this.selectedAction = 4;
              break;
            }
            if (this.selectedAction == 4)
            {
              this.selectedAction = 2;
            }
            break;
          case 1:
            if (!anyEnemyDead() && this.enemyTarget < this.actorArray.length - 1) {
              this.enemyTarget += 1;
            }
            break;
          case 2:
            // A row down needs skillIndex < length - 3: with 7 skills, index 3 moves to 6 while
            // index 4 stays, since 4 < 4 fails.
            if (this.skillIndex < SkillController.activeSkills[this.controller.allyIndex].length - 3) {
              this.skillIndex += 3;
            }
            this.scrollX = 0;
            break;
          case 3:
            if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 1)
            {
              if (!anyEnemyDead() && this.enemyTarget < this.actorArray.length - 1) {
                this.enemyTarget += 1;
              }
              break;
            }
            if (this.skills.types[SkillController.activeSkills[this.controller.allyIndex][this.skillIndex]] == 3)
            {
              if (BattleState.dualMode) {
                if (this.allyTarget < 1) this.allyTarget += 1; 
              }
              else
              {
                this.allyTarget = 0;
              }

            }
            break;
          case 6:
            // The cursor steps from row 0 to 1, then the list scrolls while itemIds.length - 1 > 1
            // + itemScroll. With 5 items the scroll stops at 3, so row 1 holds index 4, the last
            // item.
            if (this.itemCursor < GameScreen.itemIds.length - 1) {
              if (this.itemCursor < 1) {
                this.itemCursor += 1;
              }
              else if (GameScreen.itemIds.length - 1 > 1 + this.itemScroll) {
                this.itemScroll += 1;
              }

              this.scrollX = 0;
            }
            break;
          case 7:
            if (BattleState.dualMode) {
              if (this.allyTarget < 1) this.allyTarget += 1; 
              break;
            }
            this.allyTarget = 0;
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }

    // Clears all key state after handling so no mask is acted on twice.
    MainCanvas2.resetKeys();
  }

  /**
   * With two enemies both must be dead; with one, only actorArray[0] counts.
   */
  public final boolean allEnemiesDead()
  {
    if (this.twoEnemies)
    {
      if (this.actorArray[0].isDead() & this.actorArray[1].isDead())
      {
        return true;
      }
      return false;
    }

    if (this.actorArray[0].isDead())
    {
      return true;
    }
    return false;
  }

  /**
   * True only with two enemies and at least one of them dead; a single enemy never counts.
   * checkInput uses it to freeze enemy target changes.
   */
  public final boolean anyEnemyDead()
  {
    if (this.twoEnemies)
    {
      if (this.actorArray[0].isDead() | this.actorArray[1].isDead())
      {
        return true;
      }
      return false;
    }

    return false;
  }

  public static boolean anyHeroDead()
  {
    // Reads combatants[1] even in solo mode, so combatants must hold two entries.
    if ((BattleState.combatants[0].isDead()) | (BattleState.combatants[1].isDead())) {
      return true;
    }
    return false;
  }

  /**
   * Dual mode needs both heroes dead, solo mode only hero 0; a true result also puts smsState back
   * to 0.
   */
  public static boolean allHeroesDead()
  {
    if (BattleState.dualMode)
    {
      if ((BattleState.combatants[0].isDead()) & (BattleState.combatants[1].isDead()))
      {
        // A total defeat resets smsState to 0 so the revive prompt opens at its first step.
        smsState = 0;

        return true;
      }
      return false;
    }

    if (BattleState.combatants[0].isDead())
    {
      smsState = 0;
      return true;
    }
    return false;
  }

  // Waits in the background for the SMS result, then applies the power strike after a short delay.
  private void checkSms()
  {
    // The waiter polls MyMidlet.sendFinished every 50 ms, then writes the outcome into smsState
    // for paint2 and checkInput to read.
    if ((smsState == 1) && (!this.threadStarted)) {
      this.threadStarted = true;

      new Thread()
      {
        public final void run()
        {
          while (!MyMidlet.sendFinished)
          {
            try
            {
              Thread.sleep(50L);
            }
            catch (InterruptedException e) 
            {
              e.printStackTrace();
            }
          }
          // In this code, sendFailed false means the SMS was sent (smsState 3) and true means it
          // failed (smsState 2). threadStarted is cleared so checkSms may start a new waiter, and
          // both flags are reset so the next send starts fresh.
          if (!MyMidlet.sendFailed)
            BattleScreen.smsState = 3;
          else {
            BattleScreen.smsState = 2;
          }
          BattleScreen.setThreadStarted(BattleScreen.this, false);

          MyMidlet.sendFailed = false;
          MyMidlet.sendFinished = false;
        }
      }
      .start();
    }

    // After a successful strike send, once more than 2000 ms have passed since smsDoneTime, this
    // returns to the player turn with menuMode -1, sets controller.sequenceActive and puts
    // smsState back to 0.
    if ((this.state == 3) && (smsState == 3))
    {
      if (MainCanvas.currentTime() - this.smsDoneTime > 2000L)
      {
        this.smsDoneTime = MainCanvas.currentTime();
        this.state = 0;
        this.turnPhase = 0;

        this.menuMode = -1;

        this.controller.sequenceActive = true;

        smsState = 0;
      }
    }
  }

  /**
   * Draws a frame width + 1 wide, then fills it: full at value >= max, nine tenths when value is
   * within 1 of max, otherwise width * value / max, and at least 2 pixels while value is positive.
   * Example with width 32: 50 of 100 gives 16, 99 of 100 gives 28, 1 of 100 gives 0, raised to 2.
   * Nothing is drawn when max is 0 or less or value is negative.
   */
  private static void drawHealthBar(Graphics graphics, int x, int y, int width, int height, int fillColor, int frameColor, int max, int value)
  {
    if ((max <= 0) || (value < 0)) return;
    graphics.setColor(frameColor);
    graphics.drawRect(x, y, width + 1, height);

    int fill;
    if (value >= max)
    {
      fill = width;
    }
    else if (max - value < 2)
    {
      fill = width * 9 / 10;
    }
    else
    {
      fill = width * value / max;
    }
    if ((value > 0) && (fill <= 1)) fill = 2;

    graphics.setColor(fillColor);
    graphics.fillRect(x + 1, y + 1, fill, height - 1);
  }

  /**
   * Same fill rule as drawHealthBar, but the fill comes from clipping the bar image to the filled
   * width; the clip is then set back to the full 240x320 screen.
   */
  private static void drawImageBar(Graphics graphics, int x, int y, Image image, int frameColor, int max, int value)
  {
    if ((max <= 0) || (value < 0)) return;
    int width = image.getWidth();
    int height = image.getHeight();
    graphics.setColor(frameColor);
    graphics.drawRect(x, y, width + 1, height);

    int fill;
    if (value >= max)
    {
      fill = width;
    }
    else if (max - value < 2)
    {
      fill = width * 9 / 10;
    }
    else
    {
      fill = width * value / max;
    }
    if ((value > 0) && (fill <= 1)) fill = 2;

    graphics.setClip(x + 1, y + 1, fill, height - 1);

    graphics.drawImage(image, x + 1, y + 1, 0);

    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Lets the anonymous waiter thread clear the private threadStarted flag; it returns the value it
   * stored.
   */
  public static boolean setThreadStarted(BattleScreen screen, boolean started)
  {
    screen.threadStarted = started;return started;
  }
}
