package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StoryScene
{
  public MainCanvas2 canvas;
  public SceneManager  scene;
  public int shakeX = 0, shakeY = 0;
  public boolean blackout = false;
  public Sprite yangfuSprite;
  public Image[] images;
  public Sprite2 blackRobe;
  public Image yangfuImage;
  /**
   * step, busy, phase and the visibility flags are static, so they outlive any one StoryScene;
   * setupYard rebuilds the sprites from them.
   */
  public static int  step = 0;
  public String caption = "";
  public Sprite[] actors;
  public String[] lines;
  public boolean showDialog;
  public int[] lineFrames;
  public static boolean busy = false;
  public long stepTime;
  public int counter;
  public static boolean figureVisible = false;

  public static boolean guardVisible = false;

  /**
   * Clears the statics and selects map 19, so the next phase-0 entry plays the first conversation
   * from step 0.
   */
  public static void resetState() {
    busy = false;
    figureVisible = false;
    guardVisible = false;
    step = 0;
    phase = 0;
    MapScreen.mapId = 19;
  }

  public StoryScene(MainCanvas2 canvas, SceneManager scene) {
    this.canvas = canvas;
    this.scene = scene;
  }

  public static int phase=0;

  public final void enter()
  {
    if (phase == 0) {
      setupScene();
    }
    else if (phase == 1) {
      setupYard();
    }
  }

  private void setupScene()
  {
    busy = true;
    step = 0;
    switch (MapScreen.mapId) {
      case 19:
        int index = 0;

        MainCanvas2.scrollX = 0;
        MainCanvas2.scrollY = 0;
        String[] storyLines = new String[4];

        storyLines[index]= "田兄，听说那九把神剑已重现江湖了。";
        storyLines[(++index)]= "我们暗中布置了这么多年，终于可以开始行动了。";
        storyLines[(++index)]= "现在各种江湖势力都在暗中活动，我们要下手为强啊！";
        storyLines[(++index)]= "放心，一切都在我的掌握中。";
        lines = storyLines;

        int[] storyFrames = new int[4];
        index = 0;

        storyFrames[index]=2;
        storyFrames[(++index)]=4;
        storyFrames[(++index)]=2;
        storyFrames[(++index)]=4;

        lineFrames = storyFrames;

        Sprite[] storySprites = new Sprite[2];
        index = 0;

        MapSprite actor = new MapSprite(GameUtil.loadImage("/res/dai.png"), scene.gameScreen, 4, 1);
        storySprites[index]= actor;
        actor = new MapSprite(GameUtil.loadImage("/res/tian.png"), scene.gameScreen, 1, 1);
        storySprites[(++index)]= actor;
        actors = storySprites;

        scene.gameScreen.layers.insert(actors[0], 0);
        scene.gameScreen.layers.insert(actors[1], 1);
        // The hero is taken off the layer list for the cutscene, leaving only the two actors.
        scene.gameScreen.layers.remove(scene.gameScreen.hero);

        actors[0].setFrame(1);
        actors[0].setPosition(190, 130);
        actors[1].setPosition(185, 100);

        MainCanvas.busy = true;
        MainCanvas.phase = 1;
        scene.loadingScreen.altTypes = lineFrames;
        scene.loadingScreen.altTexts = lines;

        int count =  scene.loadingScreen.altTexts.length;
        int[] eventIds = new int[count];
        // One event per line, numbered from 0, so the four lines give events 0 to 3.
        for (int j = 0; j < count; j++) {
          eventIds[j] = j;
        }

        scene.loadingScreen.setIndices(eventIds);
        SceneManager.setState(1);
        break;
      case 9:
        MainCanvas2.scrollX = 0;
        MainCanvas2.scrollY = 0;
        lines = new String[] { "最近总有身份不明的人在周围活动，只怕是来者不善啊！",
                               "爹，我们家可不是好欺负的，我自小习武，早就想一试身手了。",
                               "都怪我从小宠坏了你，像个男孩子一样,一天到晚舞刀弄枪的，看以后谁敢娶你。",
                               "爹，你又说人家。。。",
                               "好了，若眉，有件事情我跟你交代一下。万一家里有什么不测，你立刻带上墨阳剑去找你三叔，切记。",
                               "爹，会有这么严重吗？",
                               "山雨欲来风满楼啊。。。"
        };

        lineFrames = new int[] { -2, 7, -2, 7, -2, 7, -2};

        actors =  new Sprite[] { new MapSprite(GameUtil.loadImage("/res/yuanwai.png"),scene.gameScreen, 4, 1), new MapSprite( GameUtil.loadImage("/res/woman.png"), scene.gameScreen, 3, 4) };

        scene.gameScreen.layers.insert(actors[0], 2);
        scene.gameScreen.layers.insert(actors[1], 1);
        scene.gameScreen.layers.remove(scene.gameScreen.hero);

        actors[0].setFrame(3);
        actors[1].setFrame(6);

        actors[0].setPosition(100, 100);
        actors[1].setPosition(130, 100);

        MainCanvas.busy = true;
        MainCanvas.phase = 1;
        scene.loadingScreen.altTypes = lineFrames;
        scene.loadingScreen.altTexts = lines;

        step = 0;
        // Only lines 0 and 1 play here; handleIntroInput plays 2, then 3 to 5, then 6, taking step
        // 1 to 3 in turn, so all seven lines get used.
        scene.loadingScreen.setIndices(new int[] {0, 1});
        SceneManager.setState(1);
    }
  }

  private void setupYard()
  {
    // Scroll is reset only on entry mode 0; other modes keep the current scroll.
    if (MapScreen.entryMode == 0) {
      MainCanvas2.scrollX = 0;
      MainCanvas2.scrollY = 0;
    }
    yangfuImage = GameUtil.loadImage("/res/yangfu.png");
    images =new Image[] { GameUtil.loadImage("/res/1.png"), GameUtil.loadImage("/res/2.png"),GameUtil.loadImage("/res/man.png"), GameUtil.loadImage("/res/heiyiren1.png"), GameUtil.loadImage("/res/3.png"), GameUtil.loadImage("/res/11.png")};
    blackRobe =new Sprite2("/res/heiyi.jsmith", images[3]);
    yangfuSprite = new Sprite(yangfuImage);
    yangfuSprite.setVisible(figureVisible);
    blackRobe.setPosition(60, 80);
    yangfuSprite.setPosition(96, 96);
    scene.gameScreen.layers.insert(yangfuSprite, 2);

    SceneManager.setState(5);
    busy = true;
    // A re-entered scene shows the guard on its last frame, as case 10 left it, instead of
    // replaying the animation.
    if (guardVisible) {
      blackRobe.setFrame(blackRobe.getFrameCount() - 1);
    }
    // Re-entry rebuilds the sprites from the static flags: step 17 means case 13 already swapped
    // the figure's image, so the swap is repeated here.
    if (step == 17)
      yangfuSprite.setImage(images[4], images[4].getWidth(), images[4].getHeight());
  }

  public final void paint(Graphics g)
  {
    if (guardVisible) {
      blackRobe.paint(g);
    }
    int lineCount;
    if (showDialog) {
      int textWidth = GameUtil.font.stringWidth(caption);
      int boxWidth = GameUtil.font.stringWidth("你你你你你你你你") + 10;
      // A caption that fits the box gets 1 line; a width that is an exact multiple of the box
      // width also gets an extra line, e.g. 260 / 130 + 1 = 3.
      lineCount = textWidth / boxWidth + 1;

      int boxHeight = GameUtil.font.getHeight() * lineCount + 10;
      // Shift binds looser than minus, so this is (240 - boxWidth) / 2, centring the box on a
      // 240-wide screen; a 130-wide box starts at x 55.
      int boxX = 240 - boxWidth >> 1;
      // The box grows upward so that its bottom edge always sits at y 106, whatever the line
      // count.
      int boxY = 106 - boxHeight;
      g.setClip(boxX, boxY, boxWidth, boxHeight);
      g.setColor(6960400);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);

      ClipDraw.drawBorderPanel(g, scene.gameScreen.moveController.arrowImages, scene.gameScreen.moveController.borderImage, boxX, boxY, boxWidth, boxHeight);

      if (lineCount > 1) {
        GameUtil.drawWrappedText(g, caption, boxX + 5, boxY + 5, boxWidth, GameUtil.font, 16777215);
      }
      else {
        // A single line is centred horizontally in the box.
        int offset = (boxWidth - textWidth) / 2;
        GameUtil.drawWrappedText(g, caption, boxX + offset, boxY + 5, boxWidth, GameUtil.font, 16777215);
      }
    }

    // Painted last, so the blackout covers the guard and any dialog over the full 240 by 320
    // screen.
    if (blackout) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      GameUtil.drawWrappedText(g, caption, 5, 5, 240, GameUtil.font, 16777215);
    }
  }

  private void runScript()
  {
    switch (step)
    {
      case 0:
    	scene.gameScreen.hero.setImage(images[0], images[0].getWidth() / 3, images[0].getHeight());
    	scene.gameScreen.hero.setPosition(160, 96);
        step = (step + 1);

        this.stepTime = MainCanvas.currentTime();
        break;
      case 1:
        this.busy = true;
        // Cycles frames 0 to 2 each update; this case never changes step itself.
        scene.gameScreen.hero.setFrame(this.counter++ % 3);
        this.caption = "玩家练功";

        // The training animation plays for over 3000 ms before event 0 runs.
        if (MainCanvas.currentTime() - this.stepTime > 3000L) {
          scene.loadingScreen.setIndices(new int[]{0});
          SceneManager.setState(1);
        }
        break;
      case 2:
    	scene.gameScreen.hero.setImage(images[2], images[2].getWidth() / 3, images[2].getHeight() / 4);
    	scene.gameScreen.hero.setFrame(6);
        this.caption = "老头出现";
        this.figureVisible = true;
        this.yangfuSprite.setVisible(this.figureVisible);
        this.counter = 0;
        this.step = (this.step + 1);
        break;
      case 3:
        this.caption = "玩家走动";
        // stepTime dates from case 0, so the first follow fires at once; 11 follows end the walk.
        if (MainCanvas.currentTime() - this.stepTime > 10L) {
          stepTime = MainCanvas.currentTime();
          scene.gameScreen.moveController.moveLeft(scene.gameScreen.hero);
          counter += 1;
        }
        if (counter >= 11) {
          step = (step + 1);
        }

        break;
      case 4:
        scene.gameScreen.hero.setFrame(6);
        scene.loadingScreen.setIndices(new int[] {1, 2, 3, 4, 5, 6, 7 });
        SceneManager.setState(1);
        break;
      case 5:
        BattleState.effectQueue.addItemById(56, 1);
        step = (step + 1);
        break;
      case 6:
        scene.loadingScreen.setIndices(new int[] { 8 });
        SceneManager.setState(1);
        break;
      // Cases 7, 12 and 15 only show a dialog; handleGameInput advances step when the confirm key
      // closes it.
      case 7:
        this.caption = "提示：装备木剑";
        this.showDialog = true;
        break;
      case 8:
        scene.gameScreen.moveController.updatePlayer(scene.gameScreen.hero);
        // The hero is pushed 4 px along its facing on each update while it overlaps the figure,
        // and step 8 is only left through this contact.
        if (yangfuSprite.collidesWith(scene.gameScreen.hero, false)) {
            moveByFrame(scene.gameScreen.hero);
          if (BattleState.combatants[0].weaponEquipped) {
            this.step += 1;
          } else {
            this.scene.loadingScreen.setIndices(new int[] { 9 });
            SceneManager.setState(1);
          }
        }
        break;
      case 9:
        if (BattleState.combatants[0].weaponEquipped) {
          BattleState.lastSelected += 1;

          this.scene.loadingScreen.setIndices(new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 });

          SceneManager.setState(1);
        } else {
          // Drops back to step 8 so the collision check runs again while combatant 0 has no weapon equipped.
          this.step -= 1;
        }
        break;
      case 10:
        this.caption = "黑衣人出现";
        this.guardVisible = true;
        if (MainCanvas.currentTime() - this.stepTime > 50L) {
          this.stepTime = MainCanvas.currentTime();
          this.blackRobe.nextFrame();
        }
        // step advances only once the guard reaches its last frame, with at most one frame every
        // 50 ms.
        if (this.blackRobe.currentFrame == this.blackRobe.getFrameCount() - 1) {
          this.step += 1;
          BattleState.effectQueue.addItemById(16, 1);
          BattleState.effectQueue.addItemById(24, 1);
          BattleState.effectQueue.addItemById(36, 1);
          BattleState.effectQueue.addItemById(42, 1);
        }
        break;
      case 11:
        scene.loadingScreen.setIndices(new int[] { 20, 21, 22, 23 });
        SceneManager.setState(1);
        break;
      case 12:
        this.showDialog = true;
        this.caption = "养父和黑衣人缠斗到了一起，只听一声闷响！砰！";
        break;
      case 13:
        this.yangfuSprite.setImage(this.images[4], this.images[4].getWidth(), this.images[4].getHeight());
        this.counter = 0;
        this.step += 1;
        break;
      case 14:
        // For 15 updates the scroll alternates between +3 and -3 on both axes to shake the view;
        // the counter is reset for later cases.
        this.counter += 1;

        if (this.counter % 2 == 0) {
          MainCanvas2.scrollX = 3;
          MainCanvas2.scrollY = 3;

          this.blackRobe.move(this.shakeX, this.shakeY);
        } else {
          MainCanvas2.scrollX = -3;
          MainCanvas2.scrollY = -3;

          this.blackRobe.move(this.shakeX, this.shakeY);
        }
        if (this.counter >= 15) {
          this.step += 1;
          this.counter = 0;
        }
        break;
      case 15:
        this.showDialog = true;
        this.caption = "问天怒吼一声，山林震动！";
        break;
      case 16:
        BattleSetup.setZdParams(0, 10);
        canvas.switchScreen(6);
        this.step += 1;
        break;
      case 17:
        // Places the hero 5 px right of the figure and 5 px below its bottom edge.
        this.scene.gameScreen.hero.setPosition(this.yangfuSprite.getX() + 5, this.yangfuSprite.getY() + this.yangfuSprite.getHeight() + 5);
        this.scene.gameScreen.hero.setImage(this.images[5], this.images[5].getWidth() / 4, this.images[5].getHeight());
        this.scene.gameScreen.hero.setFrame(1);
        this.scene.loadingScreen.setIndices(new int[] { 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 });
        SceneManager.setState(1);
        break;
      case 18:
        this.yangfuSprite.setVisible(false);
        this.blackRobe.loaded = false;
        this.step += 1;
        this.stepTime = MainCanvas.currentTime();
        break;
      case 19:
        if (MainCanvas.currentTime() - this.stepTime > 100L) {
          // counter is still 0 from case 14, so frames run 0, 1, 2, 3 at 100 ms ticks and the
          // blackout starts on the fourth tick, about 400 ms in.
          this.scene.gameScreen.hero.setFrame(this.counter++ % 4);

          this.stepTime = MainCanvas.currentTime();
          if (this.scene.gameScreen.hero.getFrame() == 3) {
            this.caption = "问天两眼一黑，晕了过去….";
            this.blackout = true;
            this.step += 1;
            this.stepTime = MainCanvas.currentTime();
          }
        }
        break;
      case 20:
        if (MainCanvas.currentTime() - this.stepTime > 2000L) {
          this.step += 1;
          this.stepTime = MainCanvas.currentTime();
        }
        break;
      case 21:
        this.caption = "不知过了多久，问天悠悠醒来！";
        if (MainCanvas.currentTime() - this.stepTime > 2000L) {
          this.scene.gameScreen.hero.setImage(this.images[2], this.images[2].getWidth() / 3, this.images[2].getHeight() / 4);
          this.scene.gameScreen.hero.setFrame(0);
          this.step += 1;
          this.blackout = false;
        }
        break;
      case 22:
        this.scene.loadingScreen.setIndices(new int[] { 39, 40, 41, 42 });
        SceneManager.setState(1);
        break;
      case 23:
        this.counter += 1;

        if (this.counter % 2 == 0) {
          MainCanvas2.scrollX = 3;
          MainCanvas2.scrollY =3;

          this.blackRobe.move(this.shakeX, this.shakeY);
        } else {
          MainCanvas2.scrollX =  -3;
          MainCanvas2.scrollY =  -3;

          this.blackRobe.move(this.shakeX, this.shakeY);
        }
        if (this.counter >= 15) {
          this.step += 1;
          this.counter = 0;

          this.stepTime = MainCanvas.currentTime();
        }
        break;
      case 24:
        this.blackout = true;
        this.caption = "三日后";
        if (MainCanvas.currentTime() - this.stepTime > 2000L) {
          this.step += 1;
        }
        break;
      case 25:
        MapScreen.setMapId(1);
        canvas.switchScreen(4);

        // Clears the cutscene flags and step so the next entry starts from step 0; entryMode 2
        // marks how the map is entered next.
        this.figureVisible = false;
        this.guardVisible = false;
        this.busy = false;
        this.step = 0;
        SceneManager.setState(0);
        StartMenuScene.exitRequested = false;
        MapScreen.entryMode = 2;
    }
  }

  private void runIntro() {
    switch (this.step) {
      case 1:
        this.busy = true;
        this.caption = "李员外慈爱的看着若眉...";
        this.showDialog = true;
        break;
      case 2:
        this.busy = true;
        this.caption = "若眉嘻嘻一笑...";
        this.showDialog = true;
        break;
      case 3:
        this.busy = true;
        this.caption = "李员外抬头看着天边乌云...";
        this.showDialog = true;
        MapScreen.entryMode = 0;
    }
  }

  public final void update()
  {
    if (phase == 0) runIntro(); else {
      runScript();
    }
    processInput();
  }

  // Steps the sprite 4 pixels in the direction its current frame faces.
  private static void moveByFrame(MapSprite sprite)
    {
      // Frames 0-2 move up, 3-5 down, 6-8 right and 9-11 left; any other frame leaves the sprite
      // in place.
      if ((sprite.getFrame() >= 0) & (sprite.getFrame() < 3)) {
        sprite.move(0, -4);
      }
      if ((sprite.getFrame() >= 3) & (sprite.getFrame() < 6)) {
        sprite.move(0, 4);
      }
      if ((sprite.getFrame() >= 6) & (sprite.getFrame() < 9)) {
        sprite.move(4, 0);
      }
      if ((sprite.getFrame() >= 9) & (sprite.getFrame() < 12))
        sprite.move(-4, 0);
    }

  private void processInput()
  {
    if (phase == 0) handleIntroInput(); else {
      handleGameInput();
    }
  }

  private void handleIntroInput() {
    if (MainCanvas2.isHeld(262176)) {
      if (this.showDialog)
        this.showDialog = false;
      switch (this.step) {
        case 1:
          this.scene.loadingScreen.setIndices(new int[] { 2 });
          SceneManager.setState(1);
          break;
        case 2:
          this.scene.loadingScreen.setIndices(new int[] { 3, 4, 5 });
          SceneManager.setState(1);
          break;
        case 3:
          this.scene.loadingScreen.setIndices(new int[] { 6 });
          SceneManager.setState(1);
      }

      // Clears the keys so that one press triggers only one event batch.
      MainCanvas2.resetKeys();
    }
  }

  private void handleGameInput()
  {
    // While input is locked, neither the confirm key nor the exit key is handled.
    if (MainCanvas.checkIntegrity2()) {
      return;
    }
    if (MainCanvas2.isHeld(262176)) {
      if (this.showDialog) {
        this.showDialog = false;
        this.step += 1;
        MainCanvas2.resetKeys();
      }
    }
    if ((MainCanvas2.isHeld(65536)) &&
      (this.step == 8)) {
      MapScreen.entryMode = 1;
      saveState(scene.gameScreen.hero);
      MapSprite.setSceneId(2);
      GameScreen.setMode(1);
      this.canvas.switchScreen(2);
    }
  }

 private void saveState(MapSprite sprite)
 {
   // A fresh array on each save, laid out as x, y, frame, scrollX, scrollY and map id.
   MainCanvas2.timings = new int[6];
   MainCanvas2.timings[0] = sprite.getX();
   MainCanvas2.timings[1] = sprite.getY();
   MainCanvas2.timings[2] = sprite.getFrame();
   MainCanvas2.timings[3] = MainCanvas2.scrollX;
   MainCanvas2.timings[4] = MainCanvas2.scrollY ;
   MainCanvas2.timings[5] = MapScreen.mapId;
 }
}
