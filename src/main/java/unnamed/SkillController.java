/*
 * Runs the battle skills for ten slots. The constructor reads each slot's data from item ids 46 to
 * 55 and loads a sprite for every slot that either side's formation enables. After that, runMode
 * is called once per tick with a mode from 0 to 9 and hands off to the step machine for that slot.
 * Each machine keeps its place in the shared step field and its timing in lastTick, moves the
 * caster and the slot's sprite, and applies damage or an HP change at a fixed point. It also
 * writes hero.menuMode, numberOffsetY and sometimes turnPhase. A finished machine calls reset and
 * runMode returns true; draw paints whichever sprites exist, and release drops every reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every per-skill array is indexed by slot 0..9, and that slot number is also the mode passed to
 * runMode and the digit in the skill's resource paths.
 */
public final class SkillController {
    /**
     * Display labels for slots 0..9, copied from each item's label in the constructor; null after
     * release.
     */
    public String[] labels = new String[10];

    /**
     * Row is the ally index (0 or 1) and column is the slot; every step machine reads it as
     * damages[hero.controller.allyIndex][slot].
     */
    public int[][] damages;

    /**
     * Item values[0] per slot; values 3 and 4 are the kinds whose damage entry is the base value
     * alone.
     */
    public int[] types;

    /**
     * Item values[1] per slot.
     */
    public int[] levels;

    /**
     * Item values[3], values[4] and values[5] per slot. Column 2 is the duration given to
     * setStunTimer, setSlowTimer or setFreezeTimer when slots 1, 3, 4, 6 and 8 finish.
     */
    public int[][] stats;

    /**
     * Descriptions for slots 0..9, copied from each item in the constructor.
     */
    public String[] descriptions;

    /**
     * Last mode passed to runMode; the dispatch switches on this field after it is overwritten.
     */
    public int mode;

    /**
     * Battle screen whose actors, allies, controller and display fields the skills read and write.
     * It is null after release, so runMode and reset can't run after that.
     */
    public BattleScreen hero;

    /**
     * updateBlocked sets this true while enemy 0 is alive in a two-enemy battle and false once it
     * is dead; reset clears it.
     */
    public boolean firstBlocked;

    /**
     * Same as firstBlocked, but for enemy 1.
     */
    public boolean secondBlocked;

    /**
     * Effect sprite for slot 0, used by runSlashSkill. loadSkills creates it only when either side
     * enables slot 0; otherwise it stays null. The step machines use their sprite without a null
     * check, so a mode should only run for a slot that was loaded.
     */
    public Sprite2 skillSprite0;

    /**
     * Slot 1 effect sprite, used by runThrustSkill (mode 1).
     */
    public Sprite2 skillSprite1;

    /**
     * Slot 2 effect sprite, used by runFieldSkill (mode 2).
     */
    public Sprite2 skillSprite2;

    /**
     * Slot 3 effect sprite, used by runMultiHitSkill (mode 3).
     */
    public Sprite2 skillSprite3;

    /**
     * Slot 4 effect sprite, used by runDashSkill (mode 4).
     */
    public Sprite2 skillSprite4;

    /**
     * Slot 5 effect sprite, used by runBurstSkill (mode 5).
     */
    public Sprite2 skillSprite5;

    /**
     * Slot 6 effect sprite, used by runMeleeSkill (mode 6).
     */
    public Sprite2 skillSprite6;

    /**
     * Slot 7 effect sprite, used by runTimedSkill (mode 7).
     */
    public Sprite2 skillSprite7;

    /**
     * Slot 8 effect sprite, used by runAreaSkill (mode 8).
     */
    public Sprite2 skillSprite8;

    /**
     * Slot 9 effect sprite, used by runJumpSkill (mode 9).
     */
    public Sprite2 skillSprite9;

    // Per side, the slot indices of the skills enabled in the formation.
    public static int[][] activeSkills;

    /**
     * Current step of whichever skill machine is running. All machines share it, so only one skill
     * can be in progress at a time; reset sets it back to 0.
     */
    public int step;

    /**
     * Time of the last timed frame advance, from MainCanvas.currentTime(). It starts at 0 and is
     * not cleared between skills, so a new skill's first interval check measures from the previous
     * skill's last tick.
     */
    public long lastTick;


    /**
     * Needs BattleState.formation with two rows, BattleState.combatants, and an item table entry
     * with at least six values for each id 46..55. buildActiveSkills and loadSkills both read the
     * formation, so it must be set before construction.
     */
    public SkillController(BattleScreen hero) {
        this.damages = new int[2][10];
        this.types = new int[10];
        this.levels = new int[10];
        this.stats = new int[10][3];
        this.descriptions = new String[10];
        this.skillSprite0 = null;
        this.skillSprite1 = null;
        this.skillSprite2 = null;
        this.skillSprite3 = null;
        this.skillSprite4 = null;
        this.skillSprite5 = null;
        this.skillSprite6 = null;
        this.skillSprite7 = null;
        this.skillSprite8 = null;
        this.skillSprite9 = null;
        this.hero = hero;
        // Rebuilds the static activeSkills table as a side effect, replacing whatever an earlier
        // controller left there.
        buildActiveSkills();
        // Sprites load before the item table is read; slots that neither side enables keep a null
        // sprite.
        this.loadSkills();

        // Skill entries are stored under item ids 46..55.
        for(int id = 46; id < 56; ++id) {
            // A missing id gives a null config, and the next line then fails.
            StageConfig config = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(id));
            this.descriptions[id - 46] = config.description;
            this.labels[id - 46] = config.label;
            // Attack skills (types 1 and 2) deal the item's base value plus that combatant's
            // attack: a base of 12 with an attack of 30 gives 42. Heals (types 3 and 4) restore
            // the base value alone. In single mode damages[1] stays 0, so damage lookups by
            // allyIndex expect allyIndex to be 0 there.
            if (config.values[0] != 3 & config.values[0] != 4) {
                this.damages[0][id - 46] = config.values[2] + BattleState.combatants[0].getAttack();
                if (BattleState.dualMode) {
                    this.damages[1][id - 46] = config.values[2] + BattleState.combatants[1].getAttack();
                }
            } else {
                this.damages[0][id - 46] = config.values[2];
                if (BattleState.dualMode) {
                    this.damages[1][id - 46] = config.values[2];
                }
            }

            this.types[id - 46] = config.values[0];
            this.levels[id - 46] = config.values[1];
            this.stats[id - 46][0] = config.values[3];
            this.stats[id - 46][1] = config.values[4];
            this.stats[id - 46][2] = config.values[5];
        }

        // Asks for a collection after the images and table data are loaded; the VM may ignore the
        // request.
        System.gc();
    }

    /**
     * Drops every array, sprite and the screen reference so their memory can be reclaimed, and
     * also clears the static activeSkills. Afterwards draw still works because all sprites are
     * null, but runMode would fail on the null hero.
     */
    public final void release() {
        this.labels = null;
        this.damages = (int[][])null;
        this.hero = null;
        this.skillSprite0 = null;
        this.skillSprite1 = null;
        this.skillSprite2 = null;
        this.skillSprite3 = null;
        this.skillSprite4 = null;
        this.skillSprite5 = null;
        this.skillSprite6 = null;
        this.skillSprite7 = null;
        this.skillSprite8 = null;
        this.skillSprite9 = null;
        activeSkills = (int[][])null;
        this.stats = (int[][])null;
        this.types = null;
        this.levels = null;
        this.descriptions = null;
        System.gc();
    }

    /**
     * Builds each side in two passes: the first counts formation entries equal to 1, and the
     * second copies their slot indices in ascending order into an array of exactly that size. For
     * a row starting {1,0,1,0} with no other 1s, the result is {0,2}; a row with no 1s gives an
     * empty array. Side 1 is built only in dual mode, so otherwise activeSkills[1] stays null.
     * Both sides are scanned over the length of formation[0], so formation[1] must be at least
     * that long.
     */
    public static void buildActiveSkills() {
        activeSkills = new int[2][];
        int count = 0;

        for(int slot = 0; slot < BattleState.formation[0].length; ++slot) {
            if (BattleState.formation[0][slot] == 1) {
                ++count;
            }
        }

        int[] slots = new int[count];
        int filled = 0;

        for(int slot = 0; slot < BattleState.formation[0].length; ++slot) {
            if (BattleState.formation[0][slot] == 1) {
                slots[filled] = slot;
                ++filled;
            }
        }

        activeSkills[0] = slots;
        if (BattleState.dualMode) {
            count = 0;

            for(int slot = 0; slot < BattleState.formation[0].length; ++slot) {
                if (BattleState.formation[1][slot] == 1) {
                    ++count;
                }
            }

            filled = 0;
            slots = new int[count];

            for(int slot = 0; slot < BattleState.formation[0].length; ++slot) {
                if (BattleState.formation[1][slot] == 1) {
                    slots[filled] = slot;
                    ++filled;
                }
            }

            activeSkills[1] = slots;
        }

    }

    /**
     * For each slot 0..9 enabled by either side, loads /res/Skill/<slot>.png and the matching
     * .frames file into that slot's sprite, then hides it with loaded = false until a step machine
     * shows it. formation[1] is read even in single mode, so it must exist with ten entries. The
     * non-short-circuit | evaluates both sides' entries.
     */
    private void loadSkills() {
        Image image;
        if (BattleState.formation[0][0] == 1 | BattleState.formation[1][0] == 1) {
            image = GameUtil.loadImage("/res/Skill/0.png");
            this.skillSprite0 = new Sprite2("/res/Skill/0.frames", image);
            this.skillSprite0.loaded = false;
        }

        if (BattleState.formation[0][1] == 1 | BattleState.formation[1][1] == 1) {
            image = GameUtil.loadImage("/res/Skill/1.png");
            this.skillSprite1 = new Sprite2("/res/Skill/1.frames", image);
            this.skillSprite1.loaded = false;
        }

        if (BattleState.formation[0][2] == 1 | BattleState.formation[1][2] == 1) {
            image = GameUtil.loadImage("/res/Skill/2.png");
            this.skillSprite2 = new Sprite2("/res/Skill/2.frames", image);
            this.skillSprite2.loaded = false;
        }

        if (BattleState.formation[0][3] == 1 | BattleState.formation[1][3] == 1) {
            image = GameUtil.loadImage("/res/Skill/3.png");
            this.skillSprite3 = new Sprite2("/res/Skill/3.frames", image);
            this.skillSprite3.loaded = false;
        }

        if (BattleState.formation[0][4] == 1 | BattleState.formation[1][4] == 1) {
            image = GameUtil.loadImage("/res/Skill/4.png");
            this.skillSprite4 = new Sprite2("/res/Skill/4.frames", image);
            this.skillSprite4.loaded = false;
        }

        if (BattleState.formation[0][5] == 1 | BattleState.formation[1][5] == 1) {
            image = GameUtil.loadImage("/res/Skill/5.png");
            this.skillSprite5 = new Sprite2("/res/Skill/5.frames", image);
            this.skillSprite5.loaded = false;
        }

        if (BattleState.formation[0][6] == 1 | BattleState.formation[1][6] == 1) {
            image = GameUtil.loadImage("/res/Skill/6.png");
            this.skillSprite6 = new Sprite2("/res/Skill/6.frames", image);
            this.skillSprite6.loaded = false;
        }

        if (BattleState.formation[0][7] == 1 | BattleState.formation[1][7] == 1) {
            image = GameUtil.loadImage("/res/Skill/7.png");
            this.skillSprite7 = new Sprite2("/res/Skill/7.frames", image);
            this.skillSprite7.loaded = false;
        }

        if (BattleState.formation[0][8] == 1 | BattleState.formation[1][8] == 1) {
            image = GameUtil.loadImage("/res/Skill/8.png");
            this.skillSprite8 = new Sprite2("/res/Skill/8.frames", image);
            this.skillSprite8.loaded = false;
        }

        if (BattleState.formation[0][9] == 1 | BattleState.formation[1][9] == 1) {
            image = GameUtil.loadImage("/res/Skill/9.png");
            this.skillSprite9 = new Sprite2("/res/Skill/9.frames", image);
            this.skillSprite9.loaded = false;
        }

        System.gc();
    }

    /**
     * Paints each existing sprite in slot order, so a higher slot draws over a lower one. Null
     * slots are skipped, and any sprite that exists is passed to paint whatever its loaded flag.
     */
    public final void draw(Graphics graphics) {
        if (this.skillSprite0 != null) {
            this.skillSprite0.paint(graphics);
        }

        if (this.skillSprite1 != null) {
            this.skillSprite1.paint(graphics);
        }

        if (this.skillSprite2 != null) {
            this.skillSprite2.paint(graphics);
        }

        if (this.skillSprite3 != null) {
            this.skillSprite3.paint(graphics);
        }

        if (this.skillSprite4 != null) {
            this.skillSprite4.paint(graphics);
        }

        if (this.skillSprite5 != null) {
            this.skillSprite5.paint(graphics);
        }

        if (this.skillSprite6 != null) {
            this.skillSprite6.paint(graphics);
        }

        if (this.skillSprite7 != null) {
            this.skillSprite7.paint(graphics);
        }

        if (this.skillSprite8 != null) {
            this.skillSprite8.paint(graphics);
        }

        if (this.skillSprite9 != null) {
            this.skillSprite9.paint(graphics);
        }

    }

    /**
     * Acts only in two-enemy battles; otherwise both flags keep their current values, which reset
     * leaves false. The burst and area skills call it at step 0.
     */
    private void updateBlocked() {
        if (hero.twoEnemies) {
            if (hero.actorArray[0].isDead()) {
                this.firstBlocked = false;
            } else {
                this.firstBlocked = true;
            }

            if (hero.actorArray[1].isDead()) {
                this.secondBlocked = false;
            } else {
                this.secondBlocked = true;
            }
        }

    }

    // Advances the given skill's animation by one tick; returns true once it has finished.
    public final boolean runMode(AllyUnit caster, Unit target, int mode) {
        this.mode = mode;
        // Each tick starts with menuMode set to -1; the current step may then set 5 during a hold,
        // or 0 or -1 at the end.
        hero.menuMode = -1;
        // Modes 0..9 pick the machine that uses the same slot's sprite, damage and stats. Any
        // other mode returns false and leaves step unchanged.
        switch(this.mode) {
        case 0:
            return this.runSlashSkill(caster, target);
        case 1:
            return this.runThrustSkill(caster, target);
        case 2:
            return this.runFieldSkill(caster);
        case 3:
            return this.runMultiHitSkill(caster, target);
        case 4:
            return this.runDashSkill(caster, target);
        case 5:
            return this.runBurstSkill(caster);
        case 6:
            return this.runMeleeSkill(caster, target);
        case 7:
            return this.runTimedSkill(caster);
        case 8:
            return this.runAreaSkill(caster);
        case 9:
            return this.runJumpSkill(caster, target);
        default:
            return false;
        }
    }

    /**
     * Steps run as follows. Step 0 readies the caster. Step 1 waits for that animation's last
     * frame, then moves the caster onto the target's offset. Step 2 swings and shows sprite 6 30
     * px left of the target. Step 3 waits for the swing to end. Step 4 advances the effect one
     * frame per tick with no timer. Step 5 returns the caster home, step 6 waits for that move,
     * and step 7 stuns the target and resets. This class never advances the caster's frames, so
     * the frame-wait steps depend on whatever does.
     */
    private boolean runMeleeSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.standReady();
            ++this.step;
            break;
        case 1:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
            }
            break;
        case 2:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.swing();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
                this.skillSprite6.loaded = true;
                this.skillSprite6.setPosition(target.offsetX - 30, target.offsetY);
            }
            break;
        case 3:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 4:
            // Holds the caster on frame 0 on every tick while the effect plays.
            caster.setFrame(0);
            this.skillSprite6.nextFrame();
            // Damage is applied once, on the tick the effect reaches frame 3. That is at or before
            // the last-frame check below, so isDead sees the new HP.
            if (this.skillSprite6.currentFrame == 3) {
                target.heal(-this.damages[hero.controller.allyIndex][6]);
            }

            if (this.skillSprite6.currentFrame == this.skillSprite6.getFrameCount() - 1) {
                ++this.step;
                caster.standReady();
                this.skillSprite6.loaded = false;
                if (target.isDead()) {
                    // spare becomes 4 if the hit left the target dead and 6 otherwise;
                    // updateAnimation then applies that choice.
                    target.spare = 4;
                } else {
                    target.spare = 6;
                }

                target.updateAnimation();
            }
            break;
        case 5:
            // Each call while waiting lowers hero.numberOffsetY by one. reset() puts it back to 10, so
            // the final value depends on how many calls the wait took.
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                if (BattleState.dualMode) {
                    // Only allyIndex 0 or 1 fires a return shot in dual mode; any other value
                    // skips it, but the step still advances.
                    switch(hero.controller.allyIndex) {
                    case 0:
                        BattleController.placeAt(caster, BattleScreen.HERO_POS[0], BattleScreen.HERO_POS[1]);
                        break;
                    case 1:
                        BattleController.placeAt(caster, BattleScreen.HEROINE_POS[0], BattleScreen.HEROINE_POS[1]);
                        break;
                    }
                } else {
                    // In single mode the caster always returns to the solo position, whatever
                    // allyIndex is.
                    BattleController.placeAt(caster, BattleScreen.SOLO_HERO_POS[0], BattleScreen.SOLO_HERO_POS[1]);
                }

                ++this.step;
                hero.menuMode = -1;
            }
            break;
        case 6:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 7:
            // Applied after the caster is home, using column 2 of slot 6's stats as the duration.
            target.setStunTimer(this.stats[6][2]);
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Plays sprite 7 at the solo hero position, one frame per 80 ms. At its last frame, it changes
     * the HP of combatants 0 and 1 by the caster's damages[allyIndex][7], then holds for a second.
     * When MainCanvas.checkIntegrity0() returns true, the call returns false at once and step does
     * not move, so the skill waits until that check returns false.
     */
    private boolean runTimedSkill(AllyUnit caster) {
        if (MainCanvas.checkIntegrity0()) {
            return false;
        } else {
            switch(this.step) {
            case 0:
                // spare 2 followed by updateAnimation switches the caster's animation before the
                // effect starts.
                caster.spare = 2;
                caster.updateAnimation();
                this.skillSprite7.loaded = true;
                this.skillSprite7.setPosition(BattleScreen.SOLO_HERO_POS[0], BattleScreen.SOLO_HERO_POS[1]);
                this.skillSprite7.setSequence(0);
                ++this.step;
                break;
            case 1:
                // A tick within 80 ms of the last advance does nothing, so playback speed depends
                // on time, not on how often runMode is called.
                if (MainCanvas.currentTime() - this.lastTick > 80L) {
                    this.lastTick = MainCanvas.currentTime();
                    this.skillSprite7.nextFrame();
                    if (this.skillSprite7.currentFrame == this.skillSprite7.getFrameCount() - 1) {
                        ++this.step;
                        // Both combatants are changed by the same amount, taken from the caster's
                        // row of damages.
                        BattleState.combatants[0].changeHp(this.damages[hero.controller.allyIndex][7]);
                        BattleState.combatants[1].changeHp(this.damages[hero.controller.allyIndex][7]);
                        this.skillSprite7.loaded = false;
                        // Restarts the clock so the one-second hold in step 2 counts from the end
                        // of the effect.
                        this.lastTick = MainCanvas.currentTime();
                    }
                }
                break;
            case 2:
                --hero.numberOffsetY;
                // turnPhase stays 0 for the whole hold and becomes 1 only in step 3.
                hero.turnPhase = 0;
                hero.menuMode = 5;
                // This step holds the result for just over one second after the last frame, then
                // hands control back with turnPhase 1 and menuMode 0.
                if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                    ++this.step;
                }
                break;
            case 3:
                this.step = 0;
                hero.turnPhase = 1;
                hero.menuMode = 0;
                this.reset();
                return true;
            }

            return false;
        }
    }

    /**
     * Sprite 4 starts 70 px left of the caster and advances one frame per 100 ms. At its last
     * frame, the target takes damages[allyIndex][4] in one hit. After a one-second hold, the
     * target gets setSlowTimer(stats[4][2]) and the skill resets.
     */
    private boolean runDashSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.spare = 2;
            caster.updateAnimation();
            this.skillSprite4.loaded = true;
            this.skillSprite4.setPosition(caster.offsetX - 70, caster.offsetY);
            this.skillSprite4.setSequence(0);
            ++this.step;
            break;
        case 1:
            if (MainCanvas.currentTime() - this.lastTick > 100L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite4.nextFrame();
                // Vertical drift per advance is 3 px up against two enemies, 3 px down for ally 0
                // against one, and 5 px up for any other ally against one. For example, five
                // advances against two enemies move the sprite 15 px up.
                if (hero.twoEnemies) {
                    this.skillSprite4.move(0, -3);
                } else if (hero.controller.allyIndex == 0) {
                    this.skillSprite4.move(0, 3);
                } else {
                    this.skillSprite4.move(0, -5);
                }

                if (this.skillSprite4.currentFrame == this.skillSprite4.getFrameCount() - 1) {
                    ++this.step;
                    this.skillSprite4.loaded = false;
                    target.heal(-this.damages[hero.controller.allyIndex][4]);
                    if (target.isDead()) {
                        target.spare = 4;
                    } else {
                        target.spare = 6;
                    }

                    // Restarts the clock so the hold in step 2 lasts a full second after the hit.
                    this.lastTick = MainCanvas.currentTime();
                }
            }
            break;
        case 2:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 3:
            // Uses column 2 of slot 4's stats as the slow duration.
            target.setSlowTimer(this.stats[4][2]);
            hero.menuMode = -1;
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * This skill uses no target; it aims at hero.allyTarget instead.
     */
    private boolean runFieldSkill(AllyUnit caster) {
        switch(this.step) {
        case 0:
            // spare 2 followed by updateAnimation switches the caster's animation before the
            // effect appears.
            caster.spare = 2;
            caster.updateAnimation();
            this.skillSprite2.loaded = true;
            // The effect is placed 10 px right of the sprite of hero.allyTarget, and the damage
            // goes to the combatant with that same index.
            this.skillSprite2.setPosition(hero.allyArray[hero.allyTarget].offsetX + 10, hero.allyArray[hero.allyTarget].offsetY);
            this.skillSprite2.setSequence(0);
            ++this.step;
            break;
        case 1:
            if (MainCanvas.currentTime() - this.lastTick > 100L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite2.nextFrame();
                // Each timed advance also moves the effect 3 px up, so it rises while it plays.
                this.skillSprite2.move(0, -3);
            }

            // This check sits outside the timer block, so it runs on every tick, not only on
            // advances.
            if (this.skillSprite2.currentFrame == this.skillSprite2.getFrameCount() - 1) {
                ++this.step;
                // The amount comes from the caster's row but goes to the combatant at allyTarget;
                // reset then sets allyTarget back to 0.
                BattleState.combatants[hero.allyTarget].changeHp(this.damages[hero.controller.allyIndex][2]);
                this.skillSprite2.loaded = false;
                this.lastTick = MainCanvas.currentTime();
            }
            break;
        case 2:
            --hero.numberOffsetY;
            // turnPhase stays 0 during the hold and becomes 1 in step 3 together with menuMode 0.
            hero.turnPhase = 0;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 3:
            hero.turnPhase = 1;
            hero.menuMode = 0;
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Follows the same walk-out, swing and return sequence as runMeleeSkill, with sprite 0 at the
     * target's own offset. The damage lands in step 2 on the swing rather than partway through the
     * effect, the effect advances one frame per tick in step 4, and no status timer follows.
     */
    private boolean runSlashSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.standReady();
            ++this.step;
            break;
        case 1:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
            }
            break;
        case 2:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.swing();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
                this.skillSprite0.loaded = true;
                this.skillSprite0.setPosition(target.offsetX, target.offsetY);
                // Dealt once when the swing starts, so the target's HP has already dropped before
                // the effect plays.
                target.heal(-this.damages[hero.controller.allyIndex][0]);
            }
            break;
        case 3:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 4:
            this.skillSprite0.nextFrame();
            if (this.skillSprite0.currentFrame == this.skillSprite0.getFrameCount() - 1) {
                ++this.step;
                caster.standReady();
                // Checked only once the effect's last frame is reached, long after the damage, so
                // the chosen animation reflects the HP after the hit.
                if (target.isDead()) {
                    target.spare = 4;
                } else {
                    target.spare = 6;
                }

                target.updateAnimation();
                this.skillSprite0.loaded = false;
            }
            break;
        case 5:
            // Lowered once per tick while the caster's move animation runs, as in the other return
            // steps.
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                if (BattleState.dualMode) {
                    switch(hero.controller.allyIndex) {
                    case 0:
                        BattleController.placeAt(caster, BattleScreen.HERO_POS[0], BattleScreen.HERO_POS[1]);
                        break;
                    case 1:
                        BattleController.placeAt(caster, BattleScreen.HEROINE_POS[0], BattleScreen.HEROINE_POS[1]);
                        break;
                    }
                } else {
                    BattleController.placeAt(caster, BattleScreen.SOLO_HERO_POS[0], BattleScreen.SOLO_HERO_POS[1]);
                }

                ++this.step;
                hero.menuMode = -1;
            }
            break;
        case 6:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 7:
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Same step layout as runSlashSkill but for slot 9: sprite 9 sits 30 px left of the target and
     * the damage comes from column 9.
     */
    private boolean runJumpSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.standReady();
            ++this.step;
            break;
        case 1:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
            }
            break;
        case 2:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.swing();
                caster.setPosition(target.offsetX, target.offsetY);
                ++this.step;
                this.skillSprite9.loaded = true;
                this.skillSprite9.setPosition(target.offsetX - 30, target.offsetY);
                // Dealt once as the swing starts, before the effect is shown.
                target.heal(-this.damages[hero.controller.allyIndex][9]);
            }
            break;
        case 3:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 4:
            this.skillSprite9.nextFrame();
            if (this.skillSprite9.currentFrame == this.skillSprite9.getFrameCount() - 1) {
                ++this.step;
                caster.standReady();
                if (target.isDead()) {
                    target.spare = 4;
                } else {
                    target.spare = 6;
                }

                target.updateAnimation();
                this.skillSprite9.loaded = false;
            }
            break;
        case 5:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                caster.movePose();
                if (BattleState.dualMode) {
                    switch(hero.controller.allyIndex) {
                    case 0:
                        BattleController.placeAt(caster, BattleScreen.HERO_POS[0], BattleScreen.HERO_POS[1]);
                        break;
                    case 1:
                        BattleController.placeAt(caster, BattleScreen.HEROINE_POS[0], BattleScreen.HEROINE_POS[1]);
                        break;
                    }
                } else {
                    BattleController.placeAt(caster, BattleScreen.SOLO_HERO_POS[0], BattleScreen.SOLO_HERO_POS[1]);
                }

                ++this.step;
                hero.menuMode = -1;
            }
            break;
        case 6:
            if (caster.currentFrame == caster.getFrameCount() - 1) {
                ++this.step;
            }
            break;
        case 7:
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Hits every enemy. The effect plays at the fixed screen point (120, 220), one frame per 120
     * ms. At the last frame each actor's animation is set, and after a one-second hold every
     * actor, loaded or not, gets setStunTimer(stats[8][2]).
     */
    private boolean runAreaSkill(AllyUnit caster) {
        switch(this.step) {
        case 0:
            // Refreshes firstBlocked and secondBlocked from the enemies' state before any damage
            // is dealt.
            this.updateBlocked();
            caster.swing();
            this.skillSprite8.loaded = true;
            this.skillSprite8.setFrame(0);
            this.skillSprite8.setPosition(120, 220);
            ++this.step;
            break;
        case 1:
            if (MainCanvas.currentTime() - this.lastTick > 120L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite8.nextFrame();

                // Only enemies still on the field take damage, once, as the effect turns to frame
                // 3. The hit and death animations afterwards run for every enemy.
                if (this.skillSprite8.currentFrame == 3) {
                    for(int index = 0; index < hero.actorArray.length; ++index) {
                        if (hero.actorArray[index].loaded) {
                            hero.actorArray[index].heal(-this.damages[hero.controller.allyIndex][8]);
                        }
                    }
                }
            }

            // Runs on every tick, outside the timer block; the step advance right after makes the
            // per-actor animation update happen once.
            if (this.skillSprite8.currentFrame == this.skillSprite8.getFrameCount() - 1) {
                for(int index = 0; index < hero.actorArray.length; ++index) {
                    if (hero.actorArray[index].isDead()) {
                        hero.actorArray[index].spare = 4;
                    } else {
                        hero.actorArray[index].spare = 6;
                    }

                    hero.actorArray[index].updateAnimation();
                }

                ++this.step;
                this.skillSprite8.loaded = false;
                this.lastTick = MainCanvas.currentTime();
            }
            break;
        case 2:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 3:
            // Stuns every actor in actorArray, including dead ones, for column 2 of slot 8's
            // stats.
            for(int index = 0; index < hero.actorArray.length; ++index) {
                hero.actorArray[index].setStunTimer(this.stats[8][2]);
            }

            // Ends with menuMode 0, whereas runDashSkill and the freezing skills end with -1.
            hero.menuMode = 0;
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * The effect starts at the caster and, per 60 ms advance, moves 31 px up and one frame on.
     * When it reaches frame 4, every loaded enemy takes damages[allyIndex][5]. Then it jumps to
     * the solo enemy position and plays on at one frame per 120 ms. After the last frame sets each
     * enemy's animation and a one-second hold, menuMode becomes 0 and the skill ends with no
     * status timer.
     */
    private boolean runBurstSkill(AllyUnit caster) {
        switch(this.step) {
        case 0:
            this.updateBlocked();
            caster.swing();
            this.skillSprite5.loaded = true;
            this.skillSprite5.setFrame(0);
            this.skillSprite5.setPosition(caster.offsetX, caster.offsetY);
            ++this.step;
            break;
        case 1:
            if (MainCanvas.currentTime() - this.lastTick > 60L) {
                this.lastTick = MainCanvas.currentTime();
                // Four advances from frame 0 reach frame 4 and lift the effect 31 × 4 = 124 px
                // above the caster.
                this.skillSprite5.move(0, -31);
                this.skillSprite5.nextFrame();
            }

            // Checked on every tick, but step moves on in the same tick, so damage is dealt once.
            if (this.skillSprite5.currentFrame == 4) {
                ++this.step;

                for(int index = 0; index < hero.actorArray.length; ++index) {
                    if (hero.actorArray[index].loaded) {
                        hero.actorArray[index].heal(-this.damages[hero.controller.allyIndex][5]);
                    }
                }
            }
            break;
        case 2:
            // Set again on every tick of this step, so the effect stays pinned at the solo enemy
            // position even in two-enemy battles.
            this.skillSprite5.setPosition(BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
            if (MainCanvas.currentTime() - this.lastTick > 120L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite5.nextFrame();
            }

            // Runs on every tick; once the last frame is reached, every enemy's animation is
            // chosen from its HP after the hit.
            if (this.skillSprite5.currentFrame == this.skillSprite5.getFrameCount() - 1) {
                for(int index = 0; index < hero.actorArray.length; ++index) {
                    if (hero.actorArray[index].isDead()) {
                        hero.actorArray[index].spare = 4;
                    } else {
                        hero.actorArray[index].spare = 6;
                    }

                    hero.actorArray[index].updateAnimation();
                }

                ++this.step;
                this.skillSprite5.loaded = false;
                this.lastTick = MainCanvas.currentTime();
            }
            break;
        case 3:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 4:
            hero.menuMode = 0;
            this.step = 0;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Steps 1 to 7 each wait over 40 ms and advance sprite 3 one frame; steps 1 to 5 also move it
     * 20 px left, 100 px in total from the caster's x, on the target's row. Damage lands in step
     * 7, and step 8 advances the effect one frame per tick to its last frame. Step 9 holds for a
     * second, and step 10 freezes the target for stats[3][2].
     */
    private boolean runMultiHitSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.swing();
            this.skillSprite3.loaded = true;
            this.skillSprite3.setFrame(0);
            this.skillSprite3.setPosition(caster.offsetX, target.offsetY);
            ++this.step;
            break;
        case 1:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                this.skillSprite3.move(-20, 0);
                // Each step advances at most once, so the seven timed steps take more than 7 × 40
                // = 280 ms in total.
                ++this.step;
            }
            break;
        case 2:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                this.skillSprite3.move(-20, 0);
                ++this.step;
            }
            break;
        case 3:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                this.skillSprite3.move(-20, 0);
                ++this.step;
            }
            break;
        case 4:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                this.skillSprite3.move(-20, 0);
                ++this.step;
            }
            break;
        case 5:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                this.skillSprite3.move(-20, 0);
                ++this.step;
            }
            break;
        case 6:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                ++this.step;
            }
            break;
        case 7:
            if (MainCanvas.currentTime() - this.lastTick > 40L) {
                this.lastTick = MainCanvas.currentTime();
                this.skillSprite3.nextFrame();
                ++this.step;
                // Dealt once, on the seventh timed advance, before the effect finishes.
                target.heal(-this.damages[hero.controller.allyIndex][3]);
            }
            break;
        case 8:
            this.skillSprite3.nextFrame();
            if (this.skillSprite3.currentFrame == this.skillSprite3.getFrameCount() - 1) {
                if (target.isDead()) {
                    target.spare = 4;
                } else {
                    target.spare = 6;
                }

                target.updateAnimation();
                ++this.step;
                this.skillSprite3.loaded = false;
                this.lastTick = MainCanvas.currentTime();
            }
            break;
        case 9:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 10:
            // Uses column 2 of slot 3's stats as the freeze duration; step returns to 0 through
            // reset.
            target.setFreezeTimer(this.stats[3][2]);
            hero.menuMode = -1;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Sprite 1 starts at the caster's x on the target's row and slides 16 px left per tick, first
     * on frame 1 and then frame 2, until its x is at or left of the target's. Damage lands in step
     * 3, the effect plays to its last frame, and after a one-second hold the target is frozen for
     * stats[1][2].
     */
    private boolean runThrustSkill(AllyUnit caster, Unit target) {
        switch(this.step) {
        case 0:
            caster.swing();
            this.skillSprite1.loaded = true;
            this.skillSprite1.setFrame(0);
            this.skillSprite1.setPosition(caster.offsetX, target.offsetY);
            ++this.step;
            break;
        case 1:
            this.skillSprite1.setFrame(1);
            this.skillSprite1.move(-16, 0);
            // With the caster at x 200 and the target at x 40, step 1 takes 10 ticks to reach
            // exactly 40. Step 2 then moves once more, to 24, and passes at once.
            if (this.skillSprite1.offsetX <= target.offsetX + 0) {
                ++this.step;
            }
            break;
        case 2:
            this.skillSprite1.setFrame(2);
            this.skillSprite1.move(-16, 0);
            if (this.skillSprite1.offsetX <= target.offsetX + 0) {
                ++this.step;
            }
            break;
        case 3:
            this.skillSprite1.setFrame(3);
            // Already true on arrival, because step 2 exits only once x is at or left of the
            // target, so damage comes on the first tick of this step.
            if (this.skillSprite1.offsetX <= target.offsetX) {
                ++this.step;
                target.heal(-this.damages[hero.controller.allyIndex][1]);
            }
            break;
        case 4:
            this.skillSprite1.nextFrame();
            if (this.skillSprite1.currentFrame == this.skillSprite1.getFrameCount() - 1) {
                if (target.isDead()) {
                    target.spare = 4;
                } else {
                    target.spare = 6;
                }

                target.updateAnimation();
                ++this.step;
                this.skillSprite1.loaded = false;
                this.lastTick = MainCanvas.currentTime();
            }
            break;
        case 5:
            --hero.numberOffsetY;
            hero.menuMode = 5;
            if (MainCanvas.currentTime() - this.lastTick > 1000L) {
                ++this.step;
            }
            break;
        case 6:
            // Uses column 2 of slot 1's stats as the freeze duration.
            target.setFreezeTimer(this.stats[1][2]);
            hero.menuMode = -1;
            this.reset();
            return true;
        }

        return false;
    }

    /**
     * Runs when every skill ends: it clears per-hero skill state and restores step, skillIndex,
     * numberOffsetY (back to 10) and allyTarget. The blocked flags are cleared only here.
     */
    private void reset() {
        for(int index = 0; index < hero.allyArray.length; ++index) {
            // recoverAlly is called for every index of hero.allyArray, with no check on the ally's
            // state.
            hero.controller.recoverAlly(index);
        }

        this.step = 0;
        hero.skillIndex = 0;
        hero.numberOffsetY = 10;
        hero.allyTarget = 0;
        this.secondBlocked = false;
        this.firstBlocked = false;
    }
}
