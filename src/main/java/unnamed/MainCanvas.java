/*
 * Runs the scripted story scenes of a map game and, through its second constructor, a timed splash
 * that decrypts a bundled resource. loadScene reads a map's dialogue, anchor and NPC images;
 * checkTrigger then moves the static sceneId along a chain keyed on MapScreen.mapId and hero
 * position; startAction places actors and enters the scene's actionTable row, which update runs
 * per tick and advanceAction steps through to rewards and a state or screen change. The splash
 * decrypts the blob with RC4 keyed by SHA-1, checks a SHA-1 digest, repaints for a frame budget,
 * then raises runState, which gates currentTime, openResource and currentDisplayable.
 */
package unnamed;

import com.MyMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Owns the loading screen that nextTalkLine fills with each dialogue group's frames, lines and
     * indices.
     */
    public SceneManager sceneManager;
    /**
     * Map screen whose layers, hero, partner and moveController the scenes reposition, read and
     * restore.
     */
    public MapScreen stage;
    /**
     * Supplies scrollX and scrollY for trigger distances and switches screens when a scene ends or
     * a battle starts.
     */
    public MainCanvas2 viewport;

    /**
     * Current story scene, advanced only by checkTrigger. Negative values index actionTable from
     * the end, so -2 uses row 28 and -1 uses row 29.
     */
    public static int sceneId = -2;
    /**
     * Counts blocked moves in the move helpers; any successful move resets it, and a count above
     * five ends a walk in update.
     */
    private int blockCount = 0;
    /**
     * Pixels per walking step and also the arrival tolerance on each axis; scene 0's walking
     * sprite moves at twice this.
     */
    private int stepSize = 3;
    
    /**
     * Scene anchor in pixels, taken from the map's case entry times 16; startAction places actors
     * around it and checkTrigger measures the hero's distance to it.
     */
    public int[] anchor = new int[2];
    
    // Phase sequence per scene (1 = dialogue, 2 = battle, 3 = walk, 4 = pause); negative scene ids index from the end
    public static final int[][] actionTable = new int[][]{{3, 1, 1, 3, 1, 2}, {1}, {3, 1}, {1}, {1}, {3, 1, 2},
            {1}, {3, 1}, {3, 1}, {3, 1, 2}, {1}, {3, 1, 4, 1, 3, 1}, {1}, {3, 1, 2}, {1}, {1}, {1, 1}, {1},
            {3, 1, 2}, {1}, {1}, {1, 1}, {1}, {1, 1}, {1, 4, 1}, {1, 2}, {1, 1, 1, 1}, {3, 1, 2}, {1}, {1}};
    
    public static final String[] speakerNames = new String[]{"虎精", "李员外", "水蛇", "高灿", "村长", "年轻姑娘", " 族长", "老和尚", " ", "某人", "老头", "小和尚"};
    public static final String[] titleNames = new String[]{"问天", "小头领", "戴统领", "黑衣人", "田大人", "老头", "李老三", "若眉", "养父"};
    
    /**
     * Kind of the current step, copied from actionTable; 0 means no scene step, which update and
     * paintCaption both ignore.
     */
    public static int phase = 0;
    /**
     * A phase 1 step holds until this is true and update clears it before moving on; advanceAction
     * also sets it when a scene finishes, and startAction clears it again.
     */
    public static boolean advanceRequested = false;
    /**
     * True from startAction until the scene's row ends or clearBusy runs; checkTrigger starts
     * nothing while it is set.
     */
    public static boolean busy = false;
    
    /**
     * Set by loadScene when a map's scene data is ready, cleared by clearBusy; checkTrigger
     * returns false while it is false.
     */
    public boolean loaded = false;
    /**
     * Position within the current scene's actionTable row.
     */
    public int frameIndex = 0;
    /**
     * Index of the last dialogue group handed to the loading screen; -1 before the first.
     */
    public int talkIndex = 0;
    
    /**
     * Actors walked during phase 3; partner is null in solo scenes and only moves in dual mode.
     */
    private MapSprite hero;
    private MapSprite partner;
    /**
     * Scene NPC placed by setActors at layer index 0 and removed when the scene ends.
     */
    private MapSprite effectSprite;
    /**
     * Extra scene sprite placed by setTarget or advanceAction, removed when the scene ends.
     */
    private MapSprite tempSprite;
    
    /**
     * Ticks spent in the current phase 4 step.
     */
    private int waitCounter = 0;
    /**
     * Walk target for the hero in phase 3; in scene 0's later walk steps it is the x that
     * tempSprite walks to.
     */
    private int targetX;
    private int targetY;
    /**
     * Dialogue groups read by loadScene, one array of lines per group, parallel to talkFrames.
     */
    public static String[][] talkLines;
    /**
     * First value of each dialogue entry, parsed as an int, per group and line.
     */
    public static int[][] talkFrames;
    /**
     * Picks the walking frame in the move helpers; update resets it to 1 once it passes 100.
     */
    private int animCounter = 0;
    /**
     * Set by a move helper when a step collides during the current tick; update checks it to
     * decide whether to try another axis.
     */
    private boolean blocked = false;
    
    /**
     * NPC images chosen per map in loadScene; startAction wraps them in sprites and usually clears
     * the field.
     */
    public Image actorImage;
    public Image secondImage;
    public Image thirdImage;
    /**
     * Text drawn by paintCaption during a phase 4 step.
     */
    public String caption = "";
    
    /**
     * Twenty values from the decrypted blob, stored as decimal strings and later passed through
     * decodeString in paint.
     */
    private static String[] strings = new String[20];
  /**
   * Starts as the raw blob, is replaced by the decrypted payload in loadData, then set to null
   * once the splash image is built.
   */
  private static byte[] data = new byte[1925];

  // Read the encrypted splash blob bundled with the jar
  static {
    // A failure is swallowed and the array keeps its zeros, whose first byte then fails the header
    // check in decryptData.
    try {
      InputStream stream = "".getClass().getResourceAsStream("/_bb");
      stream.read(data);
      stream.close();
    } catch (Exception e) {
    }
  }

  
    /**
     * Game-side constructor: stores the collaborators only; the blob, splash fields and runState
     * belong to the splash constructor.
     */
    public MainCanvas(SceneManager sceneManager, MainCanvas2 viewport, MapScreen stage) {
        this.sceneManager = sceneManager;
        this.stage = stage;
        this.viewport = viewport;
    }

    /**
     * Records the two walkers and the phase 3 walk target; partner may be null for solo scenes. A
     * non-null effect becomes effectSprite and is inserted into the stage layers at index 0.
     */
    private void setActors(MapSprite hero, MapSprite partner, int targetX, int targetY, MapSprite effect) {
        this.hero = hero;
        this.partner = partner;
        this.targetX = targetX;
        this.targetY = targetY;
        if (effect != null) {
            this.effectSprite = effect;
            this.stage.layers.insert(this.effectSprite, 0);
        }
    }

    /**
     * Sets the walk target and makes the sprite tempSprite, inserting it at layer index 0
     * unconditionally, unlike setActors.
     */
    private void setTarget(int targetX, int targetY, MapSprite sprite) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.tempSprite = sprite;
        this.stage.layers.insert(this.tempSprite, 0);
    }

    /**
     * Shows the next dialogue group: advances talkIndex, then hands that group's frame numbers and
     * lines to the loading screen together with identity indices.
     */
    private void nextTalkLine() {
        this.talkIndex++;
        // Once talkIndex passes the last group or frameIndex passes the end of the scene's row, a
        // call only advances talkIndex and shows nothing.
        if (this.talkIndex > talkLines.length - 1 || this.frameIndex > actionTable[sceneId < 0 ? actionTable.length + sceneId : sceneId].length - 1) {
            return;
        }

        this.sceneManager.loadingScreen.altTypes = null;
        this.sceneManager.loadingScreen.altTexts = null;
        this.sceneManager.loadingScreen.altTypes = talkFrames[this.talkIndex];
        this.sceneManager.loadingScreen.altTexts = talkLines[this.talkIndex];
        // indices maps display slots to line positions one to one; a group of three lines gives
        // {0, 1, 2}.
        int[] indices = new int[this.sceneManager.loadingScreen.altTexts.length];
        int length = indices.length;
        int i = 0;

        while (true) {
            if (i >= length) {
                this.sceneManager.loadingScreen.setIndices(indices);
                return;
            }

            indices[i] = i;
            ++i;
        }
    }

    /**
     * Reads the MAP_<map> section of /res/flash.txt into talkLines and talkFrames, sets anchor and
     * the starting talkIndex for the current sceneId, and loads NPC images for the map. loaded
     * ends true even when parsing fails.
     */
    public final void loadScene(int map) {
        try {
            // Load script data based on map ID
            ConfigReader reader;
            
            // For map 3 the section runs from MAP_3 to MAP_3END. A talkNum of 0 sets loaded at
            // once and leaves talkLines, anchor, talkIndex and images as the previous load left
            // them.
            int talkCount;
            if ((talkCount = Integer.parseInt((reader = new ConfigReader("/res/flash.txt", 
                new StringBuffer().append("MAP_").append(map).toString(), 
                new StringBuffer().append("MAP_").append(map).append("END").toString()
            )).getValue("talkNum"))) == 0) {
                this.loaded = true;
                return;
            }

            talkLines = new String[talkCount][];
            talkFrames = new int[talkCount][];

            // Config keys count groups from 1 while the arrays count from 0, hence talk - 1 when
            // storing.
            for (int talk = 1; talk < talkCount + 1; ++talk) {
                int lineCount;
                int[] frames = new int[lineCount = Integer.parseInt(reader.getValue(new StringBuffer().append("Num").append(talk).toString()))];
                String[] lines = new String[lineCount];

                for (int line = 0; line < lineCount; ++line) {
                    String[] parts;
                    frames[line] = Integer.parseInt((parts = reader.getValues(new StringBuffer().append("talk").append(Integer.toString(talk)).append(Integer.toString(line)).toString()))[0]);
                    lines[line] = parts[1];
                }

                talkLines[talk - 1] = lines;
                talkFrames[talk - 1] = frames;
            }

            String[] position = reader.getValues(new StringBuffer().append("case").append(map).toString());
            // The shift multiplies each anchor value by 16, so a config value of 5 becomes 80.
            this.anchor[0] = Integer.parseInt(position[0]) << 4;
            this.anchor[1] = Integer.parseInt(position[1]) << 4;
            // -1 makes the first nextTalkLine show group 0; the checks below choose a later
            // starting group from sceneId at load time.
            this.talkIndex = -1;

            if (sceneId != 10 && sceneId != 17 && sceneId != 21 && sceneId != 25) {
                if (sceneId == 0 || sceneId == 5 || sceneId == 9 || sceneId == 13 || sceneId == 18) {
                    // Starting two before the end makes the first nextTalkLine show the last
                    // group; with four groups, talkIndex 2 makes group 3 appear first.
                    this.talkIndex = talkLines.length - 2;
                }
            } else {
                // Scenes 10, 17, 21 and 25 start at 0, so group 1 is shown first.
                this.talkIndex = 0;
            }

            // Scenes 23 and 27 start at 1, showing group 2 first, and scene 3 at 0; these run
            // after the checks above and override them.
            if (sceneId == 23) {
                this.talkIndex = 1;
            }

            if (sceneId == 27) {
                this.talkIndex = 1;
            }

              if (sceneId == 3) {
                this.talkIndex = 0;
              } 

            // Load the correct NPC graphics for this map
              switch (map) {
                case 3:
                  this.actorImage = GameUtil.loadImage("/res/tigger.png");
                  this.secondImage = GameUtil.loadImage("/res/bin.png");
                  break;
                case 9:
                case 15:
                  this.actorImage = GameUtil.loadImage("/res/bin.png");
                  this.secondImage = GameUtil.loadImage("/res/yuanwai.png");
                  break;
                case 11:
                  this.actorImage = GameUtil.loadImage("/res/she.png");
                  break;
                case 13:
                  this.actorImage = GameUtil.loadImage("/res/npc/npc_luren.png");
                  this.secondImage = GameUtil.loadImage("/res/bin.png");
                  break;
                case 18:
                  this.actorImage = GameUtil.loadImage("/res/npc/npc_laotou.png");
                  this.secondImage = GameUtil.loadImage("/res/heiyiren.png");
                  break;
                case 19:
                  this.actorImage = GameUtil.loadImage("/res/dai.png");
                  this.secondImage = GameUtil.loadImage("/res/tian.png");
                  break;
                case 20:
                  this.actorImage = GameUtil.loadImage("/res/dai.png");
                  break;
                case 21:
                case 22:
                  this.actorImage = GameUtil.loadImage("/res/zuzhang.png");
                  break;
                case 24:
                  this.actorImage = GameUtil.loadImage("/res/dai.png");
                  this.secondImage = GameUtil.loadImage("/res/heiyiren.png");
                  this.thirdImage = GameUtil.loadImage("/res/yangfu.png");
                  break;
                case 25:
                  this.actorImage = GameUtil.loadImage("/res/npc/hechang.png");
                  this.secondImage = GameUtil.loadImage("/res/laoheshang.png");
                  break;
                case 26:
                  this.actorImage = GameUtil.loadImage("/res/zuzhang.png");
                  this.secondImage = GameUtil.loadImage("/res/tian.png");
                  break;
                case 27:
                  this.secondImage = GameUtil.loadImage("/res/heiyiren.png");
                  this.actorImage = GameUtil.loadImage("/res/yangfu.png");
                  break;
                // Images are only assigned here, never cleared, so a map without a case keeps
                // whatever an earlier load set.
                default:
                  break;
              } 
        } catch (Exception e) {
            // A bad number or missing key stops parsing part-way; the trace is printed and loaded
            // is still set below, so later steps see whatever was filled in.
            e.printStackTrace();
        }

        this.loaded = true;
    }

    /**
     * Grants the scene's items through effectQueue and may raise score or set lastSelected; scenes
     * not listed grant nothing. It rewards the scene just ended because advanceAction calls it
     * before any trigger changes sceneId.
     */
    private static void applyRewards() {
        if (sceneId == -1) {
            BattleState.effectQueue.addItemById(56, 1);
            BattleState.score += 50;
          } else if (sceneId == 1) {
            BattleState.effectQueue.addItemById(57, 1);
            BattleState.effectQueue.addItemById(47, 1);
          } else if (sceneId == 3) {
            BattleState.effectQueue.addItemById(59, 1);
            BattleState.lastSelected = 4;
          } else if (sceneId == 4) {
            BattleState.effectQueue.addItemById(58, 1);
          } else if (sceneId == 6) {
            BattleState.effectQueue.addItemById(60, 1);
            BattleState.effectQueue.addItemById(50, 1);
          } else if (sceneId == 10) {
            BattleState.effectQueue.addItemById(49, 1);
          } else if (sceneId == 18) {
            BattleState.effectQueue.addItemById(61, 1);
          } else if (sceneId == 19) {
            BattleState.effectQueue.addItemById(62, 1);
            BattleState.effectQueue.addItemById(51, 1);
          } else if (sceneId == 20) {
            BattleState.effectQueue.addItemById(5, 1);
            BattleState.score += 200;
          } else if (sceneId == 21) {
            BattleState.effectQueue.addItemById(64, 1);
          } else if (sceneId == 24) {
            BattleState.effectQueue.addItemById(54, 1);
            BattleState.effectQueue.addItemById(55, 1);
            BattleState.lastSelected = 12;
          } 
    }

    /**
     * Only in dual mode with a partner: fills every slot of the move controller's frame, x and y
     * history with the partner's current values and moves the stage partner there, so nothing read
     * from the history afterwards holds a pre-scene position.
     */
    private void syncPartner() {
        if (BattleState.dualMode && this.partner != null) {
            for (int i = 0; i < this.stage.moveController.frameHistory.length; i++) {
                this.stage.moveController.frameHistory[i] = this.partner.getFrame();
            }
            
            for (int i = 0; i < this.stage.moveController.xHistory.length; i++) {
                this.stage.moveController.xHistory[i] = this.partner.getX();
            }
            
            for (int i = 0; i < this.stage.moveController.yHistory.length; i++) {
                this.stage.moveController.yHistory[i] = this.partner.getY();
            }
            
            this.stage.partner.setPosition(this.partner.getX(), this.partner.getY());
            this.stage.partner.setFrame(this.partner.getFrame());
        }
    }

    /**
     * Clears loaded and busy together, so checkTrigger starts nothing until loadScene runs again.
     */
    public final void clearBusy() {
        this.loaded = false;
        busy = false;
    }

    /**
     * False on maps 2, 4 to 8, 16, 17 and 23, true on every other map id; mapId 5 gives false, 9
     * gives true.
     */
    public static boolean isNormalMode() {
        if (MapScreen.mapId != 2 && (MapScreen.mapId < 4 || MapScreen.mapId > 8) && MapScreen.mapId != 16 && MapScreen.mapId != 17 && MapScreen.mapId != 23) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws only during phase 4: a black 240x320 rectangle with the caption centred in white;
     * every other phase leaves the screen untouched.
     */
    public final void paintCaption(Graphics g) {
        switch (phase) {
            case 3:
                break;
            case 4:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // Shift binds looser than subtraction, so x is (240 - width) / 2; a 64-pixel
                // caption starts at 88. The y is centred the same way within 320.
                g.drawString(this.caption, 240 - GameUtil.font.stringWidth(this.caption) >> 1, 320 - GameUtil.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            default:
        }

    }

    /**
     * Moves to the next step of the scene's actionTable row. Past the end it grants rewards,
     * removes the scene sprites and resets phase, frameIndex and busy; otherwise it loads the next
     * phase and applies per-scene sprite and facing changes for that step.
     */
    private void advanceAction() {
        ++this.frameIndex;
        // Row selection mirrors startAction: negative ids count from the end, so -1 uses row 29. A
        // scene with row {3, 1, 2} ends on the call that raises frameIndex to 3.
        if (this.frameIndex > actionTable[sceneId < 0 ? actionTable.length + sceneId : sceneId].length - 1) {
            applyRewards();
            if (this.effectSprite != null) {
                this.stage.layers.remove(this.effectSprite);
            }

            if (this.tempSprite != null) {
                this.stage.layers.remove(this.tempSprite);
            }

            advanceRequested = true;
            busy = false;
            phase = 0;
            this.frameIndex = 0;
            // These seven scenes end with a map change through screen 4; the others stay on the
            // current map.
            if (sceneId != 12 && sceneId != 15 && sceneId != 16 && sceneId != 17 && sceneId != 21 && sceneId != 2 && sceneId != 19) {
                if (sceneId == 26) {
                    // Scene 26 switches to screen 7 and returns, skipping syncPartner and the
                    // state resets below.
                    this.viewport.switchScreen(7);
                    return;
                }

                // Scene 21 takes the other branch, so only 22 to 25 hide the partner and leave
                // dual mode here.
                if (sceneId >= 21 && sceneId <= 25) {
                    this.stage.partner.setVisible(false);
                    BattleState.dualMode = false;
                }

                // syncPartner acts only while dualMode is still set, so after the lines above it
                // does nothing for scenes 22 to 25.
                this.syncPartner();
                SceneManager.setState(0);
                MapSprite.setSceneId(3);
            } else {
                // Each of these scenes names the map loaded next; scenes 21 and 19 both go to map
                // 22 and also reset entryMode.
                if (sceneId == 15) {
                    MapScreen.mapId = 18;
                } else if (sceneId == 12) {
                    MapScreen.mapId = 19;
                } else if (sceneId == 16) {
                    MapScreen.mapId = 21;
                } else if (sceneId == 17) {
                    MapScreen.mapId = 26;
                } else if (sceneId == 21 || sceneId == 19) {
                    MapScreen.mapId = 22;
                    MapScreen.entryMode = 0;
                } else if (sceneId == 2) {
                    MapScreen.mapId = 15;
                }

                if (sceneId == 21) {
                    this.stage.partner.setVisible(false);
                    BattleState.dualMode = false;
                }

                this.viewport.switchScreen(4);
                SceneManager.setState(0);
                MapSprite.setSceneId(3);
            }
        } else {
            // State 1 accompanies dialogue steps and state 4 every other kind of step.
            phase = actionTable[sceneId < 0 ? actionTable.length + sceneId : sceneId][this.frameIndex];
            if (phase == 1) {
                SceneManager.setState(1);
            } else {
                SceneManager.setState(4);
            }

            // Dialogue after the second step turns hero and partner toward each other; scene 3
            // instead does so on every dialogue step except index 2, and scenes 7, 8 and 11 on
            // every step.
            if (phase == 1 && this.frameIndex > 1 && sceneId != 3) {
                this.faceEachOther();
            }

            if (phase == 1 && this.frameIndex != 2 && sceneId == 3) {
                this.faceEachOther();
            }

            if (sceneId == 7 || sceneId == 8 || sceneId == 11) {
                this.faceEachOther();
            }

            if (sceneId == -2) {
                this.hero.setFrame(3);
                if (this.frameIndex == 2) {
                    MapSprite sprite;
                    (sprite = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(this.targetX + 30, this.targetY - 5);
                    this.setTarget(this.targetX + 30, this.targetY - 5, sprite);
                }
            }

            // Scenes 16 and 23 add secondImage as a sprite at (150, 100) on step 1; setTarget also
            // moves the walk target 30 right and 5 up.
            if ((sceneId == 16 || sceneId == 23) && this.frameIndex == 1) {
                MapSprite sprite;
                (sprite = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(150, 100);
                this.setTarget(this.targetX + 30, this.targetY - 5, sprite);
            }

            // Scene 0's walk steps after the first create a sprite at the viewport's right edge,
            // scrollX + 240, level with the bottom of effectSprite less 10; update then walks it
            // left.
            if (sceneId == 0 && phase == 3 && this.frameIndex > 0) {
                this.tempSprite = new MapSprite(this.secondImage, this.stage, 3, 1);
                this.tempSprite.setPosition(this.viewport.scrollX + 240, this.effectSprite.getY() + this.effectSprite.getHeight() - 10);
                this.setTarget(this.targetX, this.targetY, this.tempSprite);
            }

            if (sceneId == -1 && this.frameIndex > 0) {
                this.stage.layers.remove(this.effectSprite);
                this.stage.layers.remove(this.tempSprite);
            }

            if (sceneId == 12 && this.frameIndex > 1) {
                this.stage.layers.remove(this.effectSprite);
                this.effectSprite.setPosition(-1, -1);
            }

            // Scene 24 drops the partner and dual mode from step 1 on, while scene 23 restores
            // both.
            if (sceneId == 24 && this.frameIndex > 0) {
                this.stage.partner.setVisible(false);
                BattleState.dualMode = false;
            }

            if (sceneId == 23 && this.frameIndex > 0) {
                this.stage.partner.setVisible(true);
                BattleState.dualMode = true;
            }

            // Scene 21 removes its NPC after the first step and calls faceEachOther on every step.
            if (sceneId == 21) {
                if (this.frameIndex > 0) {
                    this.stage.layers.remove(this.effectSprite);
                }

                this.faceEachOther();
            }

            // Scene 26 plays its ending over steps 1 to 3: shows the hidden NPC, adds thirdImage
            // on step 2, then removes both sprites and turns hero and partner.
            if (sceneId == 26) {
                int item;
                if (this.frameIndex == 2) {
                    this.tempSprite = new MapSprite(this.thirdImage, this.stage, 1, 1);
                    this.tempSprite.setPosition(this.targetX - 15, this.targetY - 5);
                    this.stage.layers.insert(this.tempSprite, 0);
                    this.stage.hero.setFrame(3);
                    this.stage.partner.setFrame(3);

                    // Takes one each of items 57 through 65, nine ids in all.
                    for (item = 57; item < 66; ++item) {
                        BattleState.effectQueue.removeItem(item, 1);
                    }
                } else if (this.frameIndex == 1) {
                    this.effectSprite.setVisible(true);
                    this.stage.hero.setFrame(3);
                    this.stage.partner.setFrame(3);
                } else if (this.frameIndex == 3) {
                    this.stage.layers.remove(this.effectSprite);
                    this.stage.layers.remove(this.tempSprite);
                    this.stage.hero.setFrame(6);
                    this.stage.partner.setFrame(9);
                }
            }

        }
    }

    /**
     * Turns hero and partner to face each other, only in dual mode with a partner. Frames follow
     * the move helpers' bases: 0 down, 3 up, 6 left, 9 right.
     */
    private void faceEachOther() {
        if (BattleState.dualMode && this.partner != null) {
            // A vertical gap under the hero's height counts as side by side: hero at x 40 and
            // partner at x 70 give hero 9 and partner 6. Otherwise the upper one faces down and
            // the lower one faces up.
            if (Math.abs(this.hero.getY() - this.partner.getY()) < this.hero.getHeight()) {
                if (this.hero.getX() < this.partner.getX()) {
                    this.hero.setFrame(9);
                    this.partner.setFrame(6);
                } else {
                    this.partner.setFrame(9);
                    this.hero.setFrame(6);
                }
            } else if (this.hero.getY() < this.partner.getY()) {
                this.hero.setFrame(0);
                this.partner.setFrame(3);
            } else {
                this.partner.setFrame(0);
                this.hero.setFrame(3);
            }
        }
    }

    /**
     * Runs one tick of the current phase: dialogue waits for advanceRequested, battle sets
     * parameters and switches screen, walk moves sprites toward the target, wait counts ticks;
     * phase 0 does nothing.
     */
    public final void update() {
        // The move helpers use animCounter modulo 8, so this reset only jumps the walk cycle, e.g.
        // from 101 (cycle 5) to 1.
        if (this.animCounter > 100) {
            this.animCounter = 1;
        }

        switch (phase) {
            case 1:
                // Clearing the flag first makes one request move exactly one step and show one
                // further dialogue group.
                if (advanceRequested) {
                    advanceRequested = false;
                    this.nextTalkLine();
                    this.advanceAction();
                    return;
                }

                // Scenes 9 and 10 pin their actors to fixed map positions on every dialogue tick,
                // overriding any earlier movement.
                if (sceneId == 9 || sceneId == 10) {
                    if (this.effectSprite != null) {
                        this.effectSprite.setPosition(310, 520);
                    }

                    if (this.tempSprite != null) {
                        this.tempSprite.setPosition(280, 525);
                    }

                    this.hero.setPosition(290, 555);
                    this.partner.setPosition(310, 555);
                }

                SceneManager.setState(1);
                break;
            case 2:
                // Picks battle parameters per scene; other scenes switch screens with whatever
                // parameters were set before.
                switch (sceneId) {
                    case -2:
                        BattleSetup.setZdParams(0, 10);
                        break;
                    case 0:
                        BattleSetup.setZdParams(9, 10);
                        break;
                    case 5:
                        BattleSetup.setZdParams(102, 20);
                        break;
                    case 9:
                        BattleSetup.setZdParams(9, 28);
                        break;
                    case 13:
                        BattleSetup.setZdParams(100, 32);
                        break;
                    case 18:
                        BattleSetup.setZdParams(101, 40);
                        break;
                    case 25:
                        BattleSetup.setZdParams(100, 90);
                        break;
                    case 27:
                        BattleSetup.setZdParams(9, 20);
                        break;
                    default:
                        break;
                }

                this.stage.saveState();
                this.viewport.switchScreen(6);
                break;
            case 3:
                // Scene 0's later walk steps move tempSprite left by twice stepSize, 6 pixels per
                // tick, until within 3 pixels of targetX; a 6-pixel step always lands inside that
                // 7-pixel window, so it cannot skip past.
                if (sceneId == 0 && this.frameIndex > 0) {
                    if (Math.abs(this.tempSprite.getX() - this.targetX) <= this.stepSize) {
                        this.advanceAction();
                        break;
                    }

                    this.tempSprite.move(-2 * this.stepSize, 0);
                    this.tempSprite.nextFrame();
                    break;
                }

                // Scene 9 pins its NPCs on each walk tick; the effect x here is 320, not the 310
                // used during dialogue.
                if (sceneId == 9) {
                    if (this.effectSprite != null) {
                        this.effectSprite.setPosition(320, 520);
                    }

                    if (this.tempSprite != null) {
                        this.tempSprite.setPosition(280, 525);
                    }
                }

                int x = this.hero.getX();
                int y = this.hero.getY();
                this.blocked = false;
                // Arrival means both axes within stepSize, or more than five blocked moves with no
                // successful move between; the hero then takes frame 9 and the scene steps on.
                if (Math.abs(x - this.targetX) <= this.stepSize && Math.abs(y - this.targetY) <= this.stepSize || blockCount > 5) {
                    this.hero.setFrame(9);
                    this.advanceAction();
                    blockCount = 0;
                    break;
                }

                // Target more than 3 pixels right: hero, and partner in dual mode, step right. An
                // unblocked step ends the tick, so horizontal distance is closed before vertical;
                // a blocked one falls through to a vertical try.
                if (this.targetX - x > this.stepSize && Math.abs(this.targetX - x) > this.stepSize) {
                    if (Math.abs(this.targetX - x) > this.stepSize) {
                        this.moveRight(this.hero);
                        if (this.partner != null && BattleState.dualMode) {
                            this.moveRight(this.partner);
                        }
                    }

                    if (!this.blocked) {
                        break;
                    }
                } else if (this.targetX - x < this.stepSize && Math.abs(this.targetX - x) > this.stepSize) {
                    if (Math.abs(this.targetX - x) > this.stepSize) {
                        this.moveLeft(this.hero);
                        if (this.partner != null && BattleState.dualMode) {
                            this.moveLeft(this.partner);
                        }
                    }

                    if (!this.blocked && Math.abs(this.targetY - y) <= this.stepSize) {
                        break;
                    }
                }

                // Target more than 3 pixels above steps up and more than 3 below steps down; if
                // that step is blocked too, control falls to default and the tick ends.
                if (this.targetY - y < this.stepSize && Math.abs(this.targetY - y) > this.stepSize) {
                    if (Math.abs(this.targetY - y) > this.stepSize) {
                        this.moveUp(this.hero);
                        if (this.partner != null && BattleState.dualMode) {
                            this.moveUp(this.partner);
                        }
                    }

                    if (!this.blocked) {
                        break;
                    }
                } else if (this.targetY - y > this.stepSize && Math.abs(this.targetY - y) > this.stepSize) {
                    if (Math.abs(this.targetY - y) > this.stepSize) {
                        this.moveDown(this.hero);
                        if (this.partner != null && BattleState.dualMode) {
                            this.moveDown(this.partner);
                        }
                    }

                    if (!this.blocked) {
                        break;
                    }
                }
            // Reached by fall-through from the walk phase as well as for phase 0.
            default:
                break;
            case 4:
                ++this.waitCounter;
                // Advances on the sixteenth tick and restarts the count for the next wait step.
                if (this.waitCounter > 15) {
                    this.waitCounter = 0;
                    this.advanceAction();
                }
        }

    }

    /**
     * Sets an up-walking frame, base 3 plus the cycle value at animCounter mod 8, then tries one
     * step up. A step colliding with overlayLayer is undone and counted in blockCount; a clean
     * step scrolls the camera and clears blockCount.
     */
    private void moveUp(MapSprite sprite) {
        sprite.setFrame(MoveController.frameTable[this.animCounter++ % 8] + 3);
        // Sprites at or above the map layer's y get the frame change but neither move nor count as
        // blocked.
        if (sprite.getY() > this.stage.mapLayer.getY()) {
            sprite.move(0, -this.stepSize);
            if (sprite.collidesWith(this.stage.overlayLayer, false)) {
                sprite.move(0, this.stepSize);
                this.blocked = true;
                ++blockCount;
                return;
            }

            sprite.scrollCameraUp();
            blockCount = 0;
        }
    }

    /**
     * Same pattern as moveUp for a step right, with frame base 9 and the same y guard.
     */
    private void moveRight(MapSprite sprite) {
        sprite.setFrame(MoveController.frameTable[this.animCounter++ % 8] + 9);
        if (sprite.getY() > this.stage.mapLayer.getY()) {
            sprite.move(this.stepSize, 0);
            if (sprite.collidesWith(this.stage.overlayLayer, false)) {
                sprite.move(-this.stepSize, 0);
                this.blocked = true;
                ++blockCount;
                return;
            }

            sprite.scrollCameraRight();
            blockCount = 0;
        }
    }

    /**
     * Same pattern as moveUp for a step down, with frame base 0.
     */
    private void moveDown(MapSprite sprite) {
        sprite.setFrame(MoveController.frameTable[this.animCounter++ % 8]);
        if (sprite.getY() > this.stage.mapLayer.getY()) {
            sprite.move(0, this.stepSize);
            if (sprite.collidesWith(this.stage.overlayLayer, false)) {
                sprite.move(0, -this.stepSize);
                this.blocked = true;
                ++blockCount;
                return;
            }

            sprite.scrollCameraDown();
            blockCount = 0;
        }
    }

    /**
     * Same pattern as moveUp for a step left, with frame base 6.
     */
    private void moveLeft(MapSprite sprite) {
        sprite.setFrame(MoveController.frameTable[this.animCounter++ % 8] + 6);
        if (sprite.getY() > this.stage.mapLayer.getY()) {
            sprite.move(-this.stepSize, 0);
            if (sprite.collidesWith(this.stage.overlayLayer, false)) {
                sprite.move(this.stepSize, 0);
                this.blocked = true;
                ++blockCount;
                return;
            }

            sprite.scrollCameraLeft();
            blockCount = 0;
        }
    }

    /**
     * Decides whether a scene starts now. While SceneManager.currentState is above 0, busy is set
     * or loaded is false it returns false; otherwise it moves sceneId along a fixed chain keyed on
     * mapId and returns true when it did.
     */
    public final boolean checkTrigger() {
        if (SceneManager.currentState <= 0 && !busy) {
            if (!this.loaded) {
                return false;
            }

            boolean triggered = false;
            // sceneId -2 on map 1 becomes -1.
            if (sceneId == -2 && MapScreen.mapId == 1) {
                ++sceneId;
                triggered = true;
            } else if (MapScreen.mapId == 3) {
                // The allowed gap is 240 minus the hero's x relative to viewport.scrollX, likewise
                // 320 for y. With scrollX 0 and the hero at x 100, an anchor within 139 pixels
                // passes; at x 200 only within 39.
                if (Math.abs(this.stage.hero.getX() - this.anchor[0]) < 240 - this.stage.hero.getX() + this.viewport.scrollX && Math.abs(this.stage.hero.getY() - this.anchor[1]) < 320 - this.stage.hero.getY() + this.viewport.scrollY && sceneId == -1) {
                    sceneId = 0;
                    triggered = true;
                } else if (sceneId == 0) {
                    sceneId = 1;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 9 && sceneId == 1 && SceneManager.loaded) {
                sceneId = 2;
                triggered = true;
            } else if (MapScreen.mapId == 15 && sceneId == 2) {
                sceneId = 3;
                triggered = true;
            } else if (MapScreen.mapId == 15 && sceneId == 27) {
                sceneId = 4;
                triggered = true;
            } else if (MapScreen.mapId == 15 && sceneId == 3) {
                // Same test as on map 3 with each gap shrunk by 20 pixels.
                if (Math.abs(this.stage.hero.getX() - this.anchor[0]) < 240 - this.stage.hero.getX() + this.viewport.scrollX - 20 && Math.abs(this.stage.hero.getY() - this.anchor[1]) < 320 - this.stage.hero.getY() + this.viewport.scrollY - 20) {
                    sceneId = 27;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 11) {
                if (Math.abs(this.stage.hero.getX() - this.anchor[0]) < 240 - this.stage.hero.getX() + this.viewport.scrollX - 20 && Math.abs(this.stage.hero.getY() - this.anchor[1]) < 320 - this.stage.hero.getY() + this.viewport.scrollY - 20 && sceneId == 4) {
                    sceneId = 5;
                    triggered = true;
                } else if (sceneId == 5) {
                    sceneId = 6;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 10 && sceneId == 6) {
                sceneId = 7;
                triggered = true;
            } else if (MapScreen.mapId == 12) {
                // On map 12 scene 7 becomes 8 and 10 becomes 11, each once SceneManager.loaded is
                // set.
                if (SceneManager.loaded && (sceneId == 10 || sceneId == 7)) {
                    ++sceneId;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 13 && (sceneId == 8 || sceneId == 9)) {
                ++sceneId;
                triggered = true;
            } else if (MapScreen.mapId == 14 && sceneId == 11) {
                // Fixed trigger point: the hero must be within 29 pixels of x 454 and 14 pixels of
                // y 85.
                if (this.stage.hero != null && Math.abs(this.stage.hero.getX() - 454) < 30 && Math.abs(this.stage.hero.getY() - 85) < 15) {
                    sceneId = 12;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 19 && (sceneId == 12 || sceneId == 13)) {
                ++sceneId;
                triggered = true;
            } else if (MapScreen.mapId == 26) {
                // On map 26, scene 14 needs SceneManager.loaded, while 17 and 18 advance at once
                // to 18 and 19.
                if (sceneId == 14 && SceneManager.loaded || sceneId == 18 || sceneId == 17) {
                    ++sceneId;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 18 && sceneId == 15) {
                sceneId = 16;
                triggered = true;
            } else if (MapScreen.mapId == 21 && sceneId == 16) {
                sceneId = 17;
                triggered = true;
            } else if (MapScreen.mapId == 22 && SceneManager.loaded && sceneId == 19) {
                // Clearing SceneManager.loaded consumes the signal, so it must be set again before
                // a later check that needs it.
                sceneId = 20;
                SceneManager.loaded = false;
                triggered = true;
            } else if (Math.abs(this.stage.hero.getX() - this.anchor[0]) < 240 - this.stage.hero.getX() + this.viewport.scrollX && Math.abs(this.stage.hero.getY() - this.anchor[1]) < 320 - this.stage.hero.getY() + this.viewport.scrollY && MapScreen.mapId == 20 && sceneId == 20) {
                sceneId = 21;
                triggered = true;
            } else if (MapScreen.mapId == 22 && sceneId == 21) {
                sceneId = 22;
                SceneManager.loaded = false;
                triggered = true;
            } else if (MapScreen.mapId == 25) {
                if (sceneId == 22) {
                    sceneId = 23;
                    triggered = true;
                } else if (sceneId == 23 && SceneManager.loaded && BattleState.effectQueue.getItemCount(70) >= 3 && BattleState.effectQueue.getItemCount(71) >= 2 && BattleState.effectQueue.getItemCount(72) >= 1) {
                    BattleState.effectQueue.removeItem(70, 3);
                    BattleState.effectQueue.removeItem(71, 2);
                    BattleState.effectQueue.removeItem(72, 1);
                    sceneId = 24;
                    triggered = true;
                }
            } else if (MapScreen.mapId == 24 && SceneManager.loaded && sceneId == 24) {
                sceneId = 25;
                SceneManager.loaded = false;
                triggered = true;
            } else if (MapScreen.mapId == 24 && sceneId == 25) {
                sceneId = 26;
                triggered = true;
            }

            return triggered;
        } else {
            return false;
        }
    }

    /**
     * Starts the scene checkTrigger chose: marks busy, clears SceneManager.loaded and the step
     * state, places sprites for sceneId, then enters the first phase of its row and shows the
     * first dialogue group.
     */
    public final void startAction() {
        this.stage.fadeDirection = 2;
        this.stage.transitioning = true;
        busy = true;
        SceneManager.loaded = false;
        phase = 0;
        this.frameIndex = 0;
        // Cleared here so a flag left true by the previous scene's end cannot skip the new scene's
        // first dialogue.
        advanceRequested = false;
        switch (sceneId) {
            case -1:
                this.stage.hero.setFrame(0);
                SceneManager.setState(4);
                break;
            case 0: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 1, 1)).setPosition(this.anchor[0], this.anchor[1]);
                // Clearing the field leaves the image reachable only through the new sprite.
                this.actorImage = null;
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 1);
                    // In dual mode the partner is inserted at layer index 1 and walks too; the
                    // target is the anchor less the hero's width.
                    this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                } else {
                    this.setActors(this.stage.hero, null, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 1: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 1, 1)).setPosition(this.anchor[0], this.anchor[1]);
                // Scene 1 places the hero 20 pixels left of the anchor and, in dual mode, the
                // partner 40 left.
                this.stage.hero.setPosition(this.anchor[0] - 20, this.anchor[1]);
                this.actorImage = null;
                if (BattleState.dualMode) {
                    this.stage.partner.setPosition(this.anchor[0] - 40, this.anchor[1]);
                    this.stage.layers.insert(this.stage.partner, 1);
                    this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                } else {
                    this.setActors(this.stage.hero, null, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 2: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 3, 1)).setPosition(this.anchor[0], this.anchor[1]);
                this.actorImage = null;
                MapSprite extra;
                (extra = new MapSprite(this.secondImage, this.stage, 4, 1)).setPosition(this.anchor[0] - 40, this.anchor[1] - 30);
                this.stage.partner.setFrame(0);
                extra.setFrame(2);
                npc.setFrame(0);
                this.stage.partner.setPosition(this.anchor[0] + 10, this.anchor[1] - 25);
                // setTarget(0, 0, extra) only inserts extra; setActors below overwrites the
                // target.
                this.setTarget(0, 0, extra);
                this.stage.layers.insert(this.stage.partner, 0);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - npc.getWidth() - 5, this.anchor[1], npc);
                SceneManager.setState(4);
                break;
            }
            case 3: {
                MapSprite extra;
                (extra = new MapSprite(this.secondImage, this.stage, 4, 1)).setPosition(this.stage.hero.getX() + 20, this.stage.hero.getY() - 40);
                extra.setFrame(2);
                this.setTarget(0, 0, extra);
                this.stage.partner.setFrame(3);
                this.stage.partner.setPosition(this.stage.hero.getX() + 30, this.stage.hero.getY());
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 3, 1)).setPosition(this.anchor[0], this.anchor[1]);
                this.stage.hero.setFrame(3);
                npc.setFrame(0);
                this.stage.layers.insert(this.stage.partner, 1);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - npc.getWidth() - 5, this.anchor[1], npc);
                // Scene 3 turns dual mode on and shows the partner from here on.
                BattleState.dualMode = true;
                this.stage.partner.setVisible(true);
                SceneManager.setState(4);
                break;
            }
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
                // Caption drawn by paintCaption during wait steps; among these scenes only 11's
                // row contains a wait.
                this.caption = "过了一夜";
                this.stage.partner.setPosition(this.stage.hero.getX() - 30, this.stage.hero.getY());
                this.stage.partner.setFrame(9);
                this.stage.hero.setFrame(6);
                this.stage.layers.insert(this.stage.partner, 1);
                // No NPC: the walk target is the anchor itself.
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0], this.anchor[1], null);
                SceneManager.setState(4);
                break;
            case 5: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.actorImage.getWidth(), this.actorImage.getHeight(), this.stage)).setPosition(this.anchor[0], this.anchor[1]);
                this.actorImage = null;
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 1);
                    this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                } else {
                    this.setActors(this.stage.hero, null, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1], npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 9: {
                MapSprite npc;
                (npc = new MapSprite(this.secondImage, this.stage, 3, 1)).setPosition(this.anchor[0], this.anchor[1]);
                MapSprite extra;
                (extra = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(100, 200);
                extra.setFrame(3);
                // The NPC is created at the anchor but moved straight to (200, 200); the walk
                // target (300, 550) is fixed rather than anchor-based.
                npc.setPosition(200, 200);
                this.stage.hero.setPosition(this.stage.hero.getX() + 40, this.stage.hero.getY());
                this.stage.partner.setPosition(this.stage.hero.getX() - 20, this.stage.hero.getY() + 10);
                this.stage.partner.setFrame(3);
                this.setTarget(0, 0, extra);
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 0);
                    this.setActors(this.stage.hero, this.stage.partner, 300, 550, npc);
                } else {
                    this.setActors(this.stage.hero, null, 300, 550, npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 10: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(30, 200);
                npc.setFrame(0);
                this.stage.hero.setPosition(40, 240);
                this.stage.hero.setFrame(3);
                this.stage.partner.setPosition(this.stage.hero.getX() - 20, this.stage.hero.getY() + 10);
                this.stage.partner.setFrame(3);
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 0);
                    // Dual mode walks to (250, 550), solo to (300, 550).
                    this.setActors(this.stage.hero, this.stage.partner, 250, 550, npc);
                } else {
                    this.setActors(this.stage.hero, null, 300, 550, npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 13:
            case 14: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(this.anchor[0] + 30, this.anchor[1]);
                npc.setFrame(3);
                this.actorImage = null;
                MapSprite extra;
                (extra = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(this.anchor[0], this.anchor[1] - 10);
                this.setTarget(0, 0, extra);
                // Scene 13 also resets the viewport to 0, 0 and starts the pair 100 pixels below
                // the anchor; scene 14 starts them 40 below.
                if (sceneId == 13) {
                    this.viewport.scrollY = 0;
                    this.viewport.scrollX = 0;
                    this.stage.hero.setPosition(this.anchor[0], this.anchor[1] + 100);
                    this.stage.partner.setPosition(this.anchor[0] + 30, this.anchor[1] + 100);
                } else {
                    this.stage.hero.setPosition(this.anchor[0], this.anchor[1] + 40);
                    this.stage.partner.setPosition(this.anchor[0] + 30, this.anchor[1] + 40);
                }

                this.secondImage = null;
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 1);
                    this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1] + 20, npc);
                } else {
                    this.setActors(this.stage.hero, null, this.anchor[0] - this.stage.hero.getWidth(), this.anchor[1] + 20, npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 15:
            case 18: {
                MapSprite extra;
                (extra = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(this.anchor[0] + 50, this.anchor[1]);
                extra.setFrame(2);
                this.actorImage = null;
                MapSprite npc;
                (npc = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(this.anchor[0] - 20, this.anchor[1] - 15);
                this.secondImage = null;
                this.stage.hero.setPosition(this.anchor[0] + 10, this.anchor[1] - 2);
                this.stage.partner.setPosition(this.anchor[0] + 30, this.anchor[1] - 2);
                this.setTarget(0, 0, extra);
                // Scene 18 moves extra and both actors further down from the anchor.
                if (sceneId == 18) {
                    extra.setPosition(this.anchor[0] + 50, this.anchor[1] + 140);
                    this.stage.hero.setPosition(this.anchor[0] + 30, this.anchor[1] + 100);
                    this.stage.partner.setPosition(this.anchor[0] + 50, this.anchor[1] + 120);
                }

                // The dual target is 50 pixels left of the anchor less hero width, the solo target
                // 20 pixels left.
                if (BattleState.dualMode) {
                    this.stage.layers.insert(this.stage.partner, 1);
                    this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - 50 - this.stage.hero.getWidth(), this.anchor[1] + 20, npc);
                } else {
                    this.setActors(this.stage.hero, null, this.anchor[0] - 20 - this.stage.hero.getWidth(), this.anchor[1] + 20, npc);
                }

                SceneManager.setState(4);
                break;
            }
            case 16: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(130, 100);
                this.stage.hero.setPosition(130, 130);
                this.stage.partner.setPosition(170, 130);
                this.stage.partner.setFrame(3);
                this.stage.hero.setFrame(3);
                this.stage.layers.insert(this.stage.partner, 1);
                // Scene 16's row has no walk step, so the (0, 0) target goes unused.
                this.setActors(this.stage.hero, this.stage.partner, 0, 0, npc);
                SceneManager.setState(4);
                break;
            }
            case 17:
            case 19:
            case 22: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(this.anchor[0] + 30, this.anchor[1]);
                npc.setFrame(0);
                this.actorImage = null;
                this.stage.hero.setPosition(this.anchor[0], this.anchor[1] + 60);
                if (sceneId == 22) {
                    this.stage.partner.setFrame(6);
                } else {
                    this.stage.partner.setFrame(3);
                }

                this.stage.hero.setFrame(3);
                this.stage.partner.setPosition(this.anchor[0] + 30, this.anchor[1] + 60);
                this.stage.layers.insert(this.stage.partner, 1);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0], this.anchor[1] + 30, npc);
                // Scenes 17 and 19 turn dual mode on; 22 leaves it as it is.
                if (sceneId != 22) {
                    BattleState.dualMode = true;
                }

                SceneManager.setState(4);
                break;
            }
            case 20:
                this.stage.partner.setFrame(9);
                this.stage.hero.move(0, 10);
                this.stage.layers.insert(this.stage.partner, 1);
                this.stage.partner.setPosition(this.stage.hero.getX() - 20, this.stage.hero.getY());
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - 20, this.anchor[1] + 20, null);
                SceneManager.setState(4);
                break;
            case 21: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(this.anchor[0], this.anchor[1]);
                npc.setFrame(3);
                this.stage.partner.setPosition(this.stage.hero.getX() + 30, this.stage.hero.getY());
                this.stage.partner.setFrame(6);
                this.stage.hero.setFrame(6);
                this.stage.layers.insert(this.stage.partner, 1);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0], this.anchor[1], npc);
                SceneManager.setState(4);
                break;
            }
            case 23: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 1, 1)).setPosition(this.anchor[0] - 20, this.anchor[1] - 10);
                this.actorImage = null;
                this.stage.hero.setPosition(this.anchor[0] - 10, this.anchor[1] + 20);
                this.stage.hero.setFrame(3);
                this.stage.partner.setFrame(3);
                this.stage.layers.insert(this.stage.partner, 1);
                this.stage.partner.setPosition(this.anchor[0] + 20, this.anchor[1] + 20);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - 20, this.anchor[1] + 40, npc);
                SceneManager.setState(4);
                break;
            }
            case 24: {
                MapSprite npc;
                (npc = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(this.anchor[0] - 20, this.anchor[1] - 10);
                this.secondImage = null;
                this.stage.hero.setPosition(this.anchor[0] - 10, this.anchor[1] + 20);
                this.stage.hero.setFrame(3);
                this.stage.partner.setFrame(3);
                this.stage.layers.insert(this.stage.partner, 1);
                this.stage.partner.setPosition(this.anchor[0] + 20, this.anchor[1] + 20);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - 20, this.anchor[1] + 40, npc);
                SceneManager.setState(4);
                break;
            }
            case 25: {
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 4, 1)).setPosition(this.anchor[0], this.anchor[1]);
                this.actorImage = null;
                this.stage.hero.setPosition(this.anchor[0] + 20, this.anchor[1] + 30);
                this.stage.hero.setFrame(3);
                this.setActors(this.stage.hero, null, this.anchor[0], this.anchor[1], npc);
                SceneManager.setState(4);
                break;
            }
            case 26: {
                // Scene 26 forces dual mode and starts its NPC hidden; advanceAction shows it on
                // step 1.
                BattleState.dualMode = true;
                MapSprite npc;
                (npc = new MapSprite(this.secondImage, this.stage, 1, 1)).setPosition(this.anchor[0] + 3, this.anchor[1]);
                npc.setVisible(false);
                this.secondImage = null;
                this.stage.hero.setPosition(this.anchor[0] + 10, this.anchor[1] + 30);
                this.stage.hero.setFrame(6);
                this.stage.partner.setFrame(9);
                this.stage.layers.insert(this.stage.partner, 1);
                this.stage.partner.setPosition(this.anchor[0] - 20, this.anchor[1] + 30);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0], this.anchor[1], npc);
                SceneManager.setState(4);
                break;
            }
            case 27: {
                // Overrides the talkIndex from loadScene so scene 27 opens with group 1.
                this.talkIndex = 0;
                this.stage.partner.setFrame(9);
                MapSprite npc;
                (npc = new MapSprite(this.actorImage, this.stage, 3, 1)).setPosition(this.anchor[0], this.anchor[1]);
                this.actorImage = null;
                this.stage.hero.setFrame(9);
                npc.setFrame(0);
                this.stage.layers.insert(this.stage.partner, 1);
                this.setActors(this.stage.hero, this.stage.partner, this.anchor[0] - npc.getWidth() - 5, this.anchor[1], npc);
                SceneManager.setState(4);
                break;
            }
            default:
                break;
        }

        // Same row selection as advanceAction; scene 0 starts with a walk since its row begins
        // with 3, sceneId -2 uses row 28.
        if (sceneId >= 0) {
            phase = actionTable[sceneId][0];
        } else {
            phase = actionTable[actionTable.length + sceneId][0];
        }

        // Shows the first group now, so a row that opens with dialogue has text ready when update
        // first sees phase 1.
        this.nextTalkLine();
    }

// RC4 encryption internals
  private final byte[] rc4State = new byte[256];	// RC4 state array
  private int rc4I;	// Index variable i
  private int rc4J;	// Index variable j

// RC4 key scheduling algorithm (KSA) - initializes the state array with the key
  private void rc4Init(byte[] key) {
    // Must run before rc4Crypt; it refills the state as 0..255, mixes in the key, and rewinds both
    // indices.
    for (int i = 0; i < 256; i++) {
      rc4State[i] = (byte) i;
    }
    int j = 0;
    for (int i = 0; i < 256; i++) {
      // rc4State holds signed bytes, but masking with 255 still gives the sum modulo 256: j 250
      // plus state byte -6 (250 unsigned) plus key byte 10 yields 254. The key must be non-empty
      // because of i % key.length.
      j = j + rc4State[i] + key[i % key.length] & 255;
      byte temp = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = temp;
    }
    rc4I = 0;
    rc4J = 0;
  }

// Simple multiplicative string hash
  private static final int hashString(String s1) {
    // getBytes uses the platform default encoding, so the same text can hash differently where
    // encodings differ.
    byte[] bytes = s1.getBytes();
    int byteLength = bytes.length;
    int hash = 147;
    try {
      while (byteLength > 0) {
        // Bytes are taken last to first and may be negative since Java bytes are signed; the
        // product wraps on overflow. For "A" (65): 147 * 147 = 21609, XOR 65 gives 21544.
        hash = (hash * 147) ^ bytes[--byteLength];
      }
    }
    catch (Exception e) {
    }
    return hash;
  }

  private int digestA;	// Working variable a
  private int digestB;	// Working variable b
  private int digestC;	// Working variable c
  private int digestD;	// Working variable d
  private int digestE;	// Working variable e
  private long byteCount;	// Total processed bit count
  private int bufferLength;	// Length of block buffer
  private byte[] block;	// 64-byte block buffer
  private int[] schedule;	// 80-word message schedule array
  /**
   * 0 while the splash runs; markStarted raises it after the splash loop, after which every
   * runState < 1 check passes through.
   */
  private static int runState = 0;
  
  /**
   * Returns 0 until the splash loop has finished, then the real clock.
   */
  public static long currentTime() {
    return runState < 1 ? 0L : System.currentTimeMillis();
  }

// Resource loading, available only once the splash has finished
  public static InputStream openResource(Class cls, String resourceName) {
    // Returns null before the splash finishes. With a class the name is passed unchanged, so a
    // relative name resolves against that class's package.
    if (runState < 1) {
      return null;
    }
    if (cls != null) {
      return cls.getResourceAsStream(resourceName);
    }
    String actualPath;
    // Without a class the path is made absolute: "res/a.png" becomes "/res/a.png", while
    // "/res/a.png" is kept.
    if (!resourceName.startsWith("/")) {
      actualPath = new StringBuffer().append("/").append(resourceName).toString();
    } else {
      actualPath = resourceName;
    }
    return "".getClass().getResourceAsStream(actualPath);
  }

// String decoding routine (subtract one, then XOR with incrementing counter)
  private String decodeString(String input) {
    // Minus binds tighter than XOR, so each char becomes (c - 1) ^ position; 'b' at position 2
    // gives 97 ^ 2 = 99, 'c'.
    char[] chars = new char[input.length()];
    input.getChars(0, input.length(), chars, 0);

    int index = 0;
    int counter = 0;
    while (index < chars.length) {
      chars[index] = (char) (chars[index] - 1 ^ counter++);
      index++;
    }
    return new String(chars);
  }

// RC4 stream encryption/decryption (same operation for encrypt and decrypt)
  private void rc4Crypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
    // The indices are stored back in fields after each call, so successive calls continue one
    // keystream; only rc4Init resets them.
    int currentI = rc4I;
    int currentJ = rc4J;

    for (int i = 0; i < length; i++) {
      // PRGA (Pseudo-Random Generation Algorithm)
      currentI = currentI + 1 & 255;
      currentJ = currentJ + rc4State[currentI] & 255;
      
      // Swap state[i] and state[j]
      byte temp = rc4State[currentI];
      rc4State[currentI] = rc4State[currentJ];
      rc4State[currentJ] = temp;
      
      // XOR keystream with plaintext/ciphertext
      int keyIndex = rc4State[currentI] + rc4State[currentJ] & 255;
      // dest must have room for destOffset + length bytes and src for srcOffset + length.
      dest[destOffset + i] = (byte) (src[srcOffset + i] ^ rc4State[keyIndex]);
    }

    rc4I = currentI;
    rc4J = currentJ;
  }

  /**
   * Expected first byte of the blob; decryptData rejects any other value.
   */
  private byte headerMagic = 2;

// SHA-1 initialization - sets initial hash values and allocates the buffers
  private final void shaInit() {
    // Initial hash values
    digestA = 1732584193;      // 0x67452301
    digestB = -271733879;      // 0xefcdab89
    digestC = -1732584194;     // 0x98badcfe
    digestD = 271733878;       // 0x10325476
    digestE = 0;
    
    byteCount = 0L;
    bufferLength = 0;
    
    // Initial e value
    digestE = -1009589776;     // 0xc3d2e1f0
    
    // shaFinish nulls these buffers, so shaInit must run before each new hash, as decryptData does
    // twice.
    block = new byte[64];       // 64-byte buffer
    schedule = new int[80];     // 80-word message schedule
  }

// Helper: write 32-bit integer to byte array (big-endian)
  private static void writeInt(byte[] dest, int offset, int value) {
    // 0x01020304 is written as bytes 01 02 03 04; readInt reverses this.
    dest[offset] = (byte) (value >>> 24);      // MSB
    dest[offset + 1] = (byte) (value >>> 16);
    dest[offset + 2] = (byte) (value >>> 8);
    dest[offset + 3] = (byte) value;           // LSB
  }

// SHA-1 compression function - processes a 64-byte block
  private void shaTransform(byte[] block, int offset) {
    // Works on the shared schedule array, so it needs shaInit first and handles one hash at a
    // time; it reads block[offset] through block[offset + 63].
    int[] w = schedule;

    // Load message schedule w[0..15] from block
    int i = 0;
    while (i < 16) {
      // The first byte is not masked, but shifting left by 24 discards its sign-extension bits, so
      // the word equals the masked form.
      w[i] = (block[offset] << 24) | ((block[offset + 1] & 255) << 16) |
        ((block[offset + 2] & 255) << 8) | (block[offset + 3] & 255);
      offset += 4;
      i++;
    }
    
    // Expand message schedule w[16..79]
    i = 16;
    while (i < 80) {
      int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
      w[i] = (x << 1) | (x >>> 31);  // Left rotate by 1
      i++;
    }

    int a = digestA;
    int b = digestB;
    int c = digestC;
    int d = digestD;
    int e = digestE;

    // Round 1: t = 0..19, K = 0x5a827999
    i = 0;
    while (i < 20) {
      int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);  // Left rotate by 30
      b = a;
      a = temp;
      i++;
    }
    
    // Round 2: t = 20..39, K = 0x6ed9eba1
    while (i < 40) {
      int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 1859775393;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = temp;
      i++;
    }
    
    // Round 3: t = 40..59, K = 0x8f1bbcdc
    while (i < 60) {
      int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 1894007588;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = temp;
      i++;
    }
    
    // Round 4: t = 60..79, K = 0xca62c1d6
    while (i < 80) {
      int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 899497514;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = temp;
      i++;
    }

    // Add to current hash values
    digestA += a;
    digestB += b;
    digestC += c;
    digestD += d;
    digestE += e;
    // Counts bits of every transformed block, including padding blocks from shaFinish, which is
    // why shaFinish reads it before padding.
    byteCount += 512L;  // 64 bytes = 512 bits
  }

// SHA-1 finalization - appends padding and length, outputs hash
  private final void shaFinish(byte[] output, int outputOffset) {
    // Pads only while the block buffer exists; after the first call it is null and later calls
    // just write the same digest again.
    byte[] blockBuffer = block;

    if (blockBuffer != null) {
      int i = bufferLength;
      // With 70 bytes hashed, one block has been transformed (512 bits) and 6 bytes are buffered,
      // so totalBits is 512 + 48 = 560.
      long totalBits = byteCount + (i << 3);  // Add buffered bits
      
      // Append 1-padding (0x80)
      blockBuffer[i++] = (byte) -128;  // 0x80
      
      // Padding needs the 0x80 byte plus 8 length bytes. With 55 buffered bytes i becomes 56 and
      // one block suffices; with 56 buffered, i becomes 57 and an extra zero-filled block is
      // transformed first.
      if (i > 56) {
        // Not enough space for length, pad to end of current block
        while (i < 64) {
          blockBuffer[i++] = 0;
        }
        shaTransform(blockBuffer, 0);
        i = 0;
      }

      // Pad zeros to byte 56
      while (i < 56) {
        blockBuffer[i++] = 0;
      }

      // Append 64-bit message length (big-endian)
      writeInt(blockBuffer, 56, (int) (totalBits >> 32));  // High 32 bits
      writeInt(blockBuffer, 60, (int) totalBits);            // Low 32 bits
      
      shaTransform(blockBuffer, 0);

      // Drop the buffers
      block = null;
      schedule = null;
    }

    // Output 160-bit hash (20 bytes)
    writeInt(output, outputOffset, digestA);
    writeInt(output, outputOffset + 4, digestB);
    writeInt(output, outputOffset + 8, digestC);
    writeInt(output, outputOffset + 12, digestD);
    writeInt(output, outputOffset + 16, digestE);
  }

// SHA-1 finalize and return digest
  private final byte[] shaDigest() {
    // Allocates a fresh 20-byte array per digest, so the result survives the next shaInit.
    byte[] result = new byte[20];
    shaFinish(result, 0);
    return result;
  }

// SHA-1 update - processes input data in 64-byte chunks
  private final void shaUpdate(byte[] data, int offset, int length) {
    
    // With 10 bytes buffered and 60 new, 54 fill the block, it is transformed, and the last 6 are
    // buffered. If fewer than the needed 54 arrive, they are appended after the buffered bytes.
    if (bufferLength > 0) {
      int remaining = 64 - bufferLength;
      if (length >= remaining) {
        // Fill buffer and transform
        System.arraycopy(data, offset, block, bufferLength, remaining);
        shaTransform(block, 0);
        bufferLength = 0;
        offset += remaining;
        length -= remaining;
      }
    }
    
    // Process full 64-byte blocks
    while (length >= 64) {
      shaTransform(data, offset);
      offset += 64;
      length -= 64;
    }
    
    // Buffer remaining bytes
    System.arraycopy(data, offset, block, bufferLength, length);
    bufferLength += length;
  }

  private static MIDlet midlet;
  private Image splashImage;

// Get the currently displayed Displayable, once the splash has finished
  public static Displayable currentDisplayable() {
    // Returns null when nothing is current or the splash has not finished; otherwise the Display's
    // current screen.
    return Display.getDisplay(midlet).getCurrent() == null ? 
           null : 
           (runState < 1 ? null : Display.getDisplay(midlet).getCurrent());
  }

// Mark the splash phase complete
  private void markStarted() {
    // runState is static and only increases; run calls this once, after its loop.
    runState++;
  }

// Helper: read 32-bit integer from byte array (big-endian)
  private static int readInt(byte[] data, int offset) {
    // Each byte is masked to 0..255 before shifting, so bytes 00 00 01 02 read as 258 and FF FF FF
    // FF as -1.
    return ((data[offset] & 255) << 24) | 
           ((data[offset + 1] & 255) << 16) |
           ((data[offset + 2] & 255) << 8) | 
           (data[offset + 3] & 255);
  }

// Decrypt and verify embedded data blob
  private byte[] decryptData(byte[] key, byte[] encrypted) {
    // Blob layout: byte 0 is headerMagic, bytes 1 to 7 feed the key, the rest is encrypted as two
    // ints, the payload, then a 20-byte digest. Under 36 bytes cannot hold the headers and digest,
    // so it throws.
    int totalLength = encrypted.length;
    if (totalLength < 36 || encrypted[0] != headerMagic) {
      throw new IllegalArgumentException();
    }

    // Derive RC4 key: SHA1(header bytes 1..7 || key)
    shaInit();
    // The RC4 key is the 20-byte SHA-1 of header bytes 1 to 7 followed by the 16-byte key, so each
    // header yields its own keystream.
    shaUpdate(encrypted, 1, 7);
    shaUpdate(key, 0, key.length);
    rc4Init(shaDigest());

    // Decrypt everything after the 8-byte header
    byte[] buffer = new byte[totalLength - 8];
    // For the 1925-byte blob the buffer holds 1917 decrypted bytes.
    rc4Crypt(encrypted, 8, buffer, 0, totalLength - 8);

    // Verify checksum: SHA1(header || payload)
    shaInit();
    shaUpdate(encrypted, 0, 8);
    // The digest covers the 8 header bytes plus all decrypted bytes except the last 20, which hold
    // the expected value; any mismatch throws.
    shaUpdate(buffer, 0, totalLength - 28);
    
    byte[] expectedHash = shaDigest();
    
    // Check hash matches last 20 bytes of buffer
    int i = 0;
    while (i < expectedHash.length) {
      if (expectedHash[i] != buffer[totalLength - 28 + i]) {
        throw new IllegalArgumentException();
      }
      i++;
    }

    // Parse decrypted data
    int payloadLength = readInt(buffer, 0);
    int identifier = readInt(buffer, 4);

    // result is sized from the declared length but filled with totalLength - 36 bytes after the
    // two ints, 1889 for the 1925-byte blob. A smaller declared length makes arraycopy throw; a
    // larger one leaves the tail zero.
    byte[] result = new byte[payloadLength];

    // Only the marker -1 is accepted; anything else throws even after a matching digest.
    if (identifier == -1) {  // 0xFFFFFFFF marker
      System.arraycopy(buffer, 8, result, 0, totalLength - 36);
      return result;
    } else {
      throw new IllegalArgumentException();
    }
  }

// Build the key and decrypt the bundled data
  private byte[] loadKeyData() {
    // Each decoded 8-character string supplies 8 bytes through the default encoding; if getBytes
    // yields fewer, arraycopy throws. Any failure here or in decryptData returns null.
    try {
      byte[] keyBuffer = new byte[16];
      
      System.arraycopy(decodeString("e6h6f41c").getBytes(), 0, keyBuffer, 0, 8);
      System.arraycopy(decodeString("982123cb").getBytes(), 0, keyBuffer, 8, 8);
      
      return decryptData(keyBuffer, data);
    } catch (Exception ex) {
      return null;
    }
  }

// Parse decrypted data into string array and splash image
  private void loadData() {
    // A null from loadKeyData makes readInt throw, which lands in the catch and ends the MIDlet.
    try {
      data = loadKeyData();
      int offset = 0;
      
      // Read 20 big-endian ints, stored as decimal strings
      int stringIndex = 0;
      // The first 80 decrypted bytes are 20 big-endian ints, one per strings slot; bytes 00 00 01
      // 02 become the string "258".
      while (stringIndex < strings.length) {
        String hiddenStr = new StringBuffer().append("")
                          .append(readInt(data, offset)).toString();
        
        strings[stringIndex] = hiddenStr;
        offset += 4;
        stringIndex++;
      }
      
      // Data after the first 80 bytes is the splash screen image
      splashImage = Image.createImage(data, 80, data.length - 80);
      
      // The decrypted bytes are dropped once the image exists; only strings and splashImage
      // remain.
      data = null;
      
      if (splashImage == null) {
        midlet.notifyDestroyed();  // Exit if no splash image
      }
    } catch (Exception ex) {
      data = null;
      // Any failure while parsing or creating the image clears data and calls notifyDestroyed,
      // ending the application.
      midlet.notifyDestroyed();
    }
  }

// Draw text with shadow effect
  private static final void DrawEffect(Graphics g, String text, int x, int y) {
    // Draws the text four times in black, one pixel up, left, right and down, then once in white
    // at (x, y), giving a one-pixel outline.
    g.setColor(0);  // Black shadow
    g.drawString(text, x, y - 1, 20);  // TOP|LEFT
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(16777215);  // White text
    g.drawString(text, x, y, 20);
  }

// Starts the splash loop on a new thread
  public void start2() {
    // run executes on the new thread, so this call returns at once.
    new Thread(this).start();
  }

// Hands control back to the MIDlet once the splash has run
  public void finishGame() throws Exception {
    ((MyMidlet) midlet).endSplash();
    ((MyMidlet) midlet).startMain();
  }

// Splash constructor: decrypts the bundled data and shows this canvas
  public MainCanvas(MIDlet midlet, int soundId, int soundFile, int map) {
    // frameDelay 64 and runLimit 2048 allow 32 counted frames; elapsedTime is static and is reset
    // here before loadData decrypts the blob and the canvas is shown full screen.
    frameDelay = 64;
    runLimit = 2048L;
    elapsedTime = 0L;
    MainCanvas.midlet = midlet;
    loadData();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
  }

// Called once per frame by the splash loop; does nothing
  private void tick() {
  }

// Frame rate target milliseconds per frame
  private int frameDelay;
  
// Total splash time in milliseconds
  private long runLimit;
  
// Total elapsed time counter
  private static long elapsedTime;

// Splash loop: repaints until runLimit has passed, then hands over
  public void run() {
    // The loop ends once elapsedTime reaches runLimit; with the constructor's values that is
    // exactly 2048 after 32 frames.
    while (elapsedTime < runLimit) {
      // Frames count only while the canvas is shown; until then the loop spins without advancing
      // elapsedTime.
      if (isShown()) {
        long frameStart = System.currentTimeMillis();

        tick();

        repaint();
        serviceRepaints();

        int frameTime = (int) (System.currentTimeMillis() - frameStart);
        // Both branches add frameDelay, so elapsedTime counts frames times 64 rather than real
        // time: a 200 ms frame still adds 64, and a 10 ms frame first sleeps 54 ms.
        if (frameTime < frameDelay) {
          try {
            Thread.sleep(frameDelay - frameTime);
          } catch (Exception e) {
          }
          elapsedTime += frameDelay;
        } else {
          elapsedTime += frameDelay;
        }
      }
    }

    // Raising runState opens currentTime, openResource and currentDisplayable and stops paint
    // drawing the splash; finishGame then hands control to the MIDlet, and its exceptions are
    // discarded.
    markStarted();
    try {
      finishGame();
    } catch (Exception e) {
    }
  }

// Draws the splash screen
  public void paint(Graphics g) {
    // Once runState is at least 1 paint draws nothing, leaving the display to whatever the MIDlet
    // shows next.
    if (runState < 1) {
      // Decode one string per frame
      if (revealIndex < 20) {
        // Each repaint decodes the next slot in place; revealIndex only grows, so no slot is
        // decoded twice, and slots not reached while runState is 0 stay as decimal strings.
        strings[revealIndex] = decodeString(strings[revealIndex]);
        revealIndex++;
      }

      // Clear screen with black
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      
      // Draw splash image at center if available
      if (splashImage != null) {
        g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);  // HCENTER | VCENTER
      }
    }
  }

// Next string to decode on the splash screen
  private int revealIndex = 0;

// Integrity check method 0
  public static boolean checkIntegrity0() {
    // Hashes whatever strings[2] holds now and subtracts elapsedTime as a long, 2048 after a full
    // splash; returns true when checkKey2 differs from that value, false when they match.
    return checkKey2 != hashString(strings[2]) - elapsedTime;
  }
  
// Integrity check method 1
  public static boolean checkIntegrity1() {
    // Same comparison using strings[15] and checkKey15.
    return checkKey15 != hashString(strings[15]) - elapsedTime;
  }
  
// Integrity check method 2
  public static boolean checkIntegrity2() {
    // Same comparison using strings[7] and checkKey7.
    return checkKey7 != hashString(strings[7]) - elapsedTime;
  }

// Integrity check keys
  private static int checkKey0 = 831618647;
  private static long checkKey1 = 1031547196l;
  private static int checkKey2 = 1779230842;
  private static long checkKey3 = -719476307l;
  private static int checkKey4 = 19526;
  private static long checkKey5 = -108680866l;
  private static int checkKey6 = 1333439271;
  private static long checkKey7 = -667551207l;
  private static int checkKey8 = -1757983097;
  private static long checkKey9 = 1333439271l;
  private static int checkKey10 = 456141970;
  private static long checkKey11 = -1484669029l;
  private static int checkKey12 = 1068487066;
  private static long checkKey13 = 2101687892l;
  private static int checkKey14 = -1065091951;
  private static long checkKey15 = -1106240528l;
  private static int checkKey16 = -1882539868;
  private static long checkKey17 = -729271100l;
  private static int checkKey18 = -1738881721;
  private static long checkKey19 = 3172254l;

}
