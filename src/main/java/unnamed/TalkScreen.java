/*
 * Drives the dialogue screen: it draws the current line, speaker name and portrait from
 * game.loadingScreen, animates a continue button, and on the confirm key in mode 0 pages through
 * the line or advances the script. When the script ends, applyStoryEvent updates quest progress
 * from the last speaker, and the static stateCode then returns to the map or opens the inn or shop
 * option list that onSelect handles. onEnter loads the images and tables that releaseImages drops,
 * and tick counts animation frames and ends a rest after four seconds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TalkScreen extends MenuPanel {
    /**
     * Index 0 is a strip of three frames for the continue button, and index 1 is the pointer drawn
     * beside menu options.
     */
    public Image[] buttonImages = null;
    public String[] shopOptions;
    public String[] innOptions;
    /**
     * Indexed directly by the script's type value, so types 0 to 8 match the nine images loaded in
     * loadTalkImages.
     */
    public Image[] portraits;
    public Image nameFrame;

    public SceneManager game;

    /**
     * In this class it is set only while drawing or cleared by releaseImages, so applyStoryEvent
     * sees the speaker of the last line rendered before confirm.
     */
    public String currentSpeaker;

    // 剧情事件进度
    public static int talkState = 1;

    // 对话按钮动画的帧序列
    public int[] buttonFrames;

    // 按钮动画帧计数
    public int frameCounter;
    // 是否正在休息
    public boolean resting;

    // 文本区域起始Y
    public int baseY = 320 - (GameUtil.font.getHeight() << 2);
    /**
     * baseY leaves four font lines at the bottom of the 320-pixel screen, so a 16-pixel font gives
     * 256; option and dialogue text start lineOffset pixels below that.
     */
    private int lineOffset = 4;
    /**
     * Cursor into the visible option list, kept by onSelect to 0..2 for three options and 0..1 for
     * two.
     */
    public int optionIndex;
    // 对话结束后的后续动作：0 返回地图，1 住店菜单，2 商店菜单
    private static int stateCode = 0;
    /**
     * Holds MainCanvas.currentTime() from the moment a rest begins; tick measures the rest against
     * it.
     */
    public long startTime;

    public TalkScreen(MainCanvas2 canvas, SceneManager manager) {
        super(canvas);
        game = manager;
        font = GameUtil.font;
    }

    /**
     * Loads images and sets the option and frame tables on every entry, pairing with
     * releaseImages on exit.
     */
    public final void onEnter() {
        loadImages();
        loadTalkImages();
        shopOptions = new String[]{"买东西", "卖东西", "离开"};
        innOptions = new String[]{"住宿一晚", "下次要住店再来"};
        buttonFrames = new int[]{0, 0, 1, 1};
    }

    private void loadTalkImages() {
        buttonImages = new Image[]{
                GameUtil.loadImage("/res/Shop/talk_anniu.png"),
                GameUtil.loadImage("/res/UI/zhizhen.png")
        };

        portraits = new Image[]{
                GameUtil.loadImage("/res/touxiang/zhujue.png"),
                GameUtil.loadImage("/res/touxiang/changxin.png"),
                GameUtil.loadImage("/res/touxiang/dai.png"),
                GameUtil.loadImage("/res/touxiang/heiyiren.png"),
                GameUtil.loadImage("/res/touxiang/tiandaren.png"),
                GameUtil.loadImage("/res/touxiang/yangfu.png"),
                GameUtil.loadImage("/res/touxiang/luren.png"),
                GameUtil.loadImage("/res/touxiang/woman.png"),
                GameUtil.loadImage("/res/touxiang/laotou.png"),
        };

        nameFrame = GameUtil.loadImage("/res/touxiang/namekuang.png");
    }

    public final void render(Graphics graphics) {
        drawBottomBar(graphics);

        // mode selects what fills the text area: 0 the dialogue line, 1 the two innOptions and 2
        // the three shopOptions, each list with the pointer beside the row at optionIndex.
        switch (mode) {
            case 0:
                renderTalk(graphics);
                break;
            case 1:
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                for (int i = 0; i < 2; ++i) {
                    graphics.drawString(
                            innOptions[i],
                            50,
                            lineOffset + baseY + font.getHeight() * i,
                            Graphics.TOP | Graphics.LEFT
                    );
                }
                // The pointer moves down one font line per option; with a 16-pixel font and baseY
                // 256, row 1 puts it at y 278.
                graphics.drawImage(
                        buttonImages[1],
                        15,
                        baseY + 6 + GameUtil.font.getHeight() * optionIndex,
                        Graphics.TOP | Graphics.LEFT
                );
                break;
            case 2:
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                int i = 0;
                while (i < 3) {
                    graphics.drawString(
                            shopOptions[i],
                            50,
                            baseY + lineOffset + font.getHeight() * i,
                            Graphics.TOP | Graphics.LEFT
                    );
                    ++i;
                }
                graphics.drawImage(
                        buttonImages[1],
                        15,
                        6 + baseY + GameUtil.font.getHeight() * optionIndex,
                        Graphics.TOP | Graphics.LEFT
                );
            default:

        }

        // The rest overlay is drawn last, so its black 240x320 fill hides everything drawn before
        // it.
        if (resting) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // Shift binds looser than subtraction, so x is (240 - text width) / 2, which centers
            // the text.
            graphics.drawString(
                    "休息中。。。",
                    240
                            - font.stringWidth("休息中。。。") >> 1, 160,
                    Graphics.TOP | Graphics.LEFT
            );
        }

    }

    private void renderTalk(Graphics graphics) {
        // The line is wrapped into a box 215 pixels wide and three font lines tall, starting at x
        // 13.
        drawWrappedText(
                graphics,
                game.loadingScreen.currentLine(),
                13,
                baseY + lineOffset,
                215,
                GameUtil.font.getHeight() * 3,
                GameUtil.font,
                0xffffff
        );

        // Animated button. frameCounter steps through buttonFrames, so frames 0 and 1 each show
        // for two ticks.
        ClipDraw.drawHorizontalFrame(
                graphics,
                buttonImages[0],
                buttonFrames[frameCounter],
                buttonImages[0].getWidth() / 3,
                buttonImages[0].getHeight(),
                240 - (buttonImages[0].getWidth() / 2) - 4,
                320 - (buttonImages[0].getHeight() * 3 / 2));

        // Frame 2 of the strip sits one button height higher and shifts down by frameCounter, so
        // it bobs between 0 and 3 pixels.
        ClipDraw.drawHorizontalFrame(
                graphics,
                buttonImages[0],
                2,
                buttonImages[0].getWidth() / 3,
                buttonImages[0].getHeight(),
                240 - (buttonImages[0].getWidth() / 2) - 4,
                320 - (buttonImages[0].getHeight() * 3 / 2 + buttonImages[0].getHeight()) - 2 + frameCounter);

        renderPortrait(graphics);
    }

    /**
     * stateCode is static, so the choice is shared by every TalkScreen and holds until a later
     * path resets it to 0.
     */
    public static void setStateCode(int state) {
        stateCode = state;
    }


    // =====================================================================
    // 说话人姓名绘制
    // 类型为 -1 或 0：名字框靠右绘制
    // 其他类型：名字框靠左绘制
    // =====================================================================
    private void renderSpeakerName(Graphics g) {
        g.setColor(0xFFFF00);
        // The name is kept only when it is non-empty and not 问天, so lines spoken by 问天 leave the
        // previous currentSpeaker in place on this path.
        if (game.loadingScreen.currentSpeaker() != null && !game.loadingScreen.currentSpeaker().equals("")
                && !game.loadingScreen.currentSpeaker().equals("问天")) {
            currentSpeaker = game.loadingScreen.currentSpeaker();
        }
        switch (game.loadingScreen.currentType()) {
            case -1:
                g.drawImage(nameFrame, 240, baseY - nameFrame.getHeight(),
                        Graphics.TOP | Graphics.RIGHT);
                // With the right anchor, x is 240 minus half the frame's slack: an 80-pixel frame
                // and a 40-pixel name put the name's right edge at 220, centered in a frame
                // spanning 160 to 240.
                g.drawString(game.loadingScreen.currentSpeaker(),
                        240 - (nameFrame.getWidth() - font.stringWidth(game.loadingScreen.currentSpeaker())) / 2,
                        baseY - nameFrame.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
                break;
            case 0:
                g.drawImage(nameFrame, 240, baseY - nameFrame.getHeight(),
                        Graphics.TOP | Graphics.RIGHT);
                g.drawString(game.loadingScreen.currentSpeaker(),
                        240 - (nameFrame.getWidth() - font.stringWidth(game.loadingScreen.currentSpeaker())) / 2,
                        baseY - nameFrame.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
                break;

            default:
                // Anchor 0 acts as TOP|LEFT, so this frame sits at the left edge and the name
                // starts half the slack in from x 0.
                g.drawImage(nameFrame, 0, baseY - nameFrame.getHeight(),
                        0);
                g.drawString(game.loadingScreen.currentSpeaker(),
                        (nameFrame.getWidth() - font.stringWidth(game.loadingScreen.currentSpeaker())) / 2,
                        baseY - nameFrame.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    // =====================================================================
    // 说话人头像与名字框绘制
    // =====================================================================
    private void renderPortrait(Graphics g) {
        // While MainCanvas.busy with phase above 0, names come from MainCanvas tables instead of
        // the script: type 2 uses titleNames[2] with its portrait at the left, type -3 uses
        // speakerNames[2], and -100 draws no name frame.
        if (MainCanvas.busy && MainCanvas.phase > 0) {
            g.setColor(0xffff00);
            if (game.loadingScreen.currentType() >= 0) {
                g.drawImage(portraits[game.loadingScreen.currentType()],
                        0, baseY - portraits[game.loadingScreen.currentType()].getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                currentSpeaker = MainCanvas.titleNames[game.loadingScreen.currentType()];
            } else if (game.loadingScreen.currentType() != -100) {
                currentSpeaker = MainCanvas.speakerNames[Math.abs(game.loadingScreen.currentType()) - 1];
            }
            if (game.loadingScreen.currentType() != -100) {
                g.drawImage(nameFrame, 240, baseY - nameFrame.getHeight(),
                        Graphics.TOP | Graphics.RIGHT);
                // Here the name is also centered vertically by adding half of (frame height minus
                // font height) below the frame top.
                g.drawString(currentSpeaker,
                        240 - (nameFrame.getWidth() - g.getFont().stringWidth(currentSpeaker) >> 1),
                        baseY - nameFrame.getHeight() + (nameFrame.getHeight() - g.getFont().getHeight() >> 1),
                        Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }

        // On the normal path the name frame and portrait take opposite sides: type 0 has its
        // portrait left and name right, positive types the reverse, and type -1 shows only the
        // right-hand name.
        renderSpeakerName(g);

        // 类型为 -1 时不绘制头像
        if (game.loadingScreen.currentType() == -1) {
            return;
        }

        // 类型 0 的头像靠左，其余靠右
        switch (game.loadingScreen.currentType()) {
            case 0:
                g.drawImage(portraits[0],
                        0, baseY - portraits[0].getHeight(),
                        0);
                break;
            default:
                g.drawImage(portraits[game.loadingScreen.currentType()],
                        240, baseY - portraits[(game.loadingScreen.currentType())].getHeight(),
                        Graphics.TOP | Graphics.RIGHT);
                break;
        }
    }

    /**
     * Runs every frame. The counter wraps 0 to 3 to match the four entries of buttonFrames.
     */
    public final void tick() {
        ++frameCounter;
        if (frameCounter > 3)
            frameCounter = 0;

        if (resting) {
            // After more than 4000 ms of rest, the usual menu exit runs: scene 3, SceneManager
            // state 0, script index 0, and mode, cursor and stateCode back to 0.
            if (MainCanvas.currentTime() - startTime > 4000) {
                MapSprite.setSceneId(3);
                SceneManager.setState(0);
                game.loadingScreen.index = 0;
                mode = 0;
                optionIndex = 0;
                stateCode = 0;
                resting = false;
            }
        }
    }

    /**
     * render reads these arrays without null checks, so onEnter must run again before the screen
     * is drawn after this call.
     */
    public final void releaseImages() {
        try {
            buttonImages = null;
            buttonFrames = null;
            shopOptions = null;
            portraits = null;
            okImage = null;
            arrowImages = null;
            currentSpeaker = null;
            nameFrame = null;
            innOptions = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void update() {
        dispatchMode(this);
        // Confirm reaches runStateMachine only in mode 0; in the option modes it is left to the
        // menu handling.
        if (MainCanvas2.isHeld(0x40020) && mode == 0)
            runStateMachine();
        MainCanvas2.resetKeys();
    }


    // 根据当前说话人与剧情进度推进剧情事件
    private void applyStoryEvent() {
        // A null speaker, as after releaseImages, skips every event.
        if (currentSpeaker == null) return;

        // This check stands apart from the chain below and can fire along with one of its
        // branches; throughout this method lastSelected is only ever raised to a higher value.
        if (currentSpeaker.equals("村长") && BattleState.lastSelected < 1) {
            BattleState.lastSelected = 1;
        }

        // The first matching branch wins. The errand chain runs from 王樵夫 (talkState 1, gain item
        // 84) to 婢女 (2, give up 84 for +50 score) to 蔡婆婆 (3, item 85 for 20 score), after which
        // talkState returns to 0.
        if (currentSpeaker.equals("蔡婆婆") && TalkScreen.talkState == 3) {
            BattleState.effectQueue.addItemById(85, 1);
            BattleState.score -= 20;
            SceneManager.loaded = true;
            game.gameScreen.npcs[3].talkIds = new int[]{-1};
            TalkScreen.talkState = 0;
            if (BattleState.lastSelected < 3) BattleState.lastSelected = 3;
            return;
        }

        else if (currentSpeaker.equals("王樵夫") && TalkScreen.talkState == 1) {
            BattleState.effectQueue.addItemById(84, 1);
            game.gameScreen.npcs[0].talkIds = new int[]{0, 1, 2, 3};
            TalkScreen.talkState = 2;
            if (BattleState.lastSelected < 2) BattleState.lastSelected = 2;
            return;
        }

        else if (currentSpeaker.equals("婢女") && TalkScreen.talkState == 2) {
            BattleState.effectQueue.removeItem(84, 1);
            BattleState.score += 50;
            game.gameScreen.npcs[0].talkIds = new int[]{-1};
            TalkScreen.talkState = 3;
            if (BattleState.lastSelected < 3) BattleState.lastSelected = 3;

            return;
        }

        else if (currentSpeaker.equals("若眉") && MapScreen.mapId == 19) {
            game.gameScreen.npcs[0].talkIds = new int[]{-1};
            SceneManager.loaded = true;
            TalkScreen.talkState = 0;
            return;
        } else if (currentSpeaker.equals("问天") && MainCanvas.sceneId == 7) {
            TalkScreen.talkState = 4;
            return;
        } else if (currentSpeaker.equals("高灿") && MainCanvas.sceneId == 8) {
            if (BattleState.lastSelected < 5) BattleState.lastSelected = 5;
            return;
        } else if (currentSpeaker.equals("李老三") && TalkScreen.talkState == 4) {
            TalkScreen.talkState = 0;
            game.gameScreen.npcs[0].talkIds = new int[]{-1};
            SceneManager.loaded = true;
            return;
        } else if (currentSpeaker.equals("若眉") && MainCanvas.sceneId == 10) {
            TalkScreen.talkState = 5;
            game.gameScreen.npcs[1].talkIds = new int[]{17, 18, 19};

            if (BattleState.lastSelected < 6) BattleState.lastSelected = 6;
        } else if (currentSpeaker.equals("高灿") && TalkScreen.talkState == 5) {
            TalkScreen.talkState = 0;
            game.gameScreen.npcs[1].talkIds = new int[]{-1};
            SceneManager.loaded = true;
            if (BattleState.lastSelected == 6) BattleState.lastSelected = 7;
        }
        else if (currentSpeaker.equals("若眉") && MainCanvas.sceneId == 11) {
            TalkScreen.talkState = 6;
            game.gameScreen.npcs[0].talkIds = new int[]{0, 1, 2, 3};
        } else if (currentSpeaker.equals("小兵甲") && TalkScreen.talkState == 6) {
            TalkScreen.talkState = 0;
            // 移除该NPC
            game.gameScreen.npcs[0].talkIds = new int[]{-1};
            // The NPC is taken out in four steps (no talk lines, a zero collision box, hidden, and
            // removed from the layer list), so it can no longer be met or drawn.
            game.gameScreen.npcs[0].defineCollisionRectangle(0, 0, 0, 0);
            game.gameScreen.npcs[0].setVisible(false);
            game.gameScreen.layers.remove(game.gameScreen.npcs[0]);
        } else if (currentSpeaker.equals("问天") && MainCanvas.sceneId == 14) {
            TalkScreen.talkState = 7;
            if (BattleState.lastSelected < 8) BattleState.lastSelected = 8;
        } else if (currentSpeaker.equals("村长") && TalkScreen.talkState == 7) {
            // Sets SceneManager state 0 and map 26 before switching to screen 4. The
            // stateCode step in runStateMachine still runs afterwards.
            TalkScreen.talkState = 0;
            SceneManager.loaded = true;
            SceneManager.setState(0);
            MapScreen.entryMode = 0;
            MapScreen.mapId = 26;
            c.switchScreen(4);
            return;
        } else if (currentSpeaker.equals("问天") && MainCanvas.sceneId == 19) {
            TalkScreen.talkState = 8;
            if (BattleState.lastSelected < 9) BattleState.lastSelected = 9;
            return;
        } else if (currentSpeaker.equals("戴统领") && MainCanvas.sceneId == 21) {
            if (BattleState.lastSelected < 10) BattleState.lastSelected = 10;
            return;
        } else if (currentSpeaker.equals("马贼") && TalkScreen.talkState == 8) {
            // Map state is saved before switching to screen 6 with the BattleSetup
            // parameters.
            game.gameScreen.saveState();

            BattleSetup.setZdParams(7, 44);

            c.switchScreen(6);
            return;
        } else if (currentSpeaker.equals("老和尚") && MainCanvas.sceneId == 23) {
            if (BattleState.lastSelected < 11) BattleState.lastSelected = 11;
            return;
        } else if (currentSpeaker.equals("问天") && MainCanvas.sceneId == 24) {
            TalkScreen.talkState = 9;
            return;
        } else if (currentSpeaker.equals("守湖灵兽") && TalkScreen.talkState == 9 && MainCanvas.sceneId == 24) {
            // The same battle hand-off as the 马贼 branch, with different BattleSetup parameters.
            game.gameScreen.saveState();
            BattleSetup.setZdParams(102, 48);
            c.switchScreen(6);

            return;
        }
    }

    /**
     * Each confirm either turns a page of the current line or, once pageIndex reaches pageCount or
     * pageCount is 0, advances the script; with pageCount 2 the presses give pageIndex 1, then 2,
     * and the third press advances.
     */
    private void runStateMachine() {
        try {
            if (pageIndex == pageCount | pageCount == 0) {
                pageIndex = 0;
                // advance returns true only after the script passes its last entry, so the block
                // below runs once per finished conversation.
                if (game.loadingScreen.advance()) {
                    if (game.gameScreen.npcs != null) {
                        for (int i = 0; i < game.gameScreen.npcs.length; i++) {
                            // Every NPC goes back to frame 0 before the story events run.
                            game.gameScreen.npcs[i].setFrame(0);
                        }
                    }

                    // 对话结束后执行剧情事件
                    applyStoryEvent();

                    switch (stateCode) {
                        case 0:
                            stateCode = 0;
                            // During a StoryScene sequence the talk chains into the next story
                            // step instead of the map: in phase 0 each end raises step, and when
                            // it passes 3 (the fourth end) the game moves to map 27 in phase 1,
                            // while map 19 goes straight to map 9.
                            if (StoryScene.busy) {
                                if (StoryScene.phase == 0) {
                                    if (MapScreen.mapId == 19) {
                                        c.switchScreen(4);
                                        MapScreen.mapId = 9;
                                        SceneManager.setState(5);
                                        return;
                                    }
                                    ++StoryScene.step;
                                    if (StoryScene.step > 3) {
                                        c.switchScreen(4);
                                        MapScreen.mapId = 27;
                                        SceneManager.setState(5);
                                        StoryScene.phase = 1;
                                        StoryScene.step = 0;
                                        return;
                                    }
                                    SceneManager.setState(5);
                                    game.loadingScreen.index = 0;
                                    return;
                                }
                                ++StoryScene.step;
                                SceneManager.setState(5);
                                game.loadingScreen.index = 0;
                                return;
                            }
                            // Outside a story sequence the map resumes at scene 3 and state 0,
                            // unless MainCanvas.busy with phase above 0, which requests the next
                            // step with phase 1 and state 4.
                            stateCode = 0;
                            MapSprite.setSceneId(3);
                            SceneManager.setState(0);
                            if (MainCanvas.busy && MainCanvas.phase > 0) {
                                MainCanvas.advanceRequested = true;
                                MainCanvas.phase = 1;
                                SceneManager.setState(4);
                            }
                            break;
                        // stateCode 1 and 2 keep this screen open in the matching option mode, and
                        // the index reset below makes the next talk start at its first entry.
                        case 1:
                            mode = 1;
                            break;
                        case 2:
                            mode = 2;
                            break;

                    }
                    game.loadingScreen.index = 0;
                    return;
                }
                return;
            }
            if (pageCount >= 1) {
                ++pageIndex;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu 1 has three options: 0 and 1 save the map, set MapScreen.entryMode to 1 and open screen
     * 5 in ShopScreen mode 1 or 2, and 2 returns to the map. Menu 2 has two: 0 starts a rest and 1
     * leaves. Each exit resets the script index, mode, cursor and stateCode.
     */
    public final void onSelect(int menu) {
        switch (menu) {
            case 1:
                if (MainCanvas2.isHeld(0x40020)) {
                    switch (optionIndex) {
                        case 0:
                            MapScreen.entryMode = 1;
                            game.gameScreen.saveState();
                            c.switchScreen(5);
                            ShopScreen.setMode(1);
                            game.loadingScreen.index = 0;
                            mode = 0;
                            optionIndex = 0;
                            stateCode = 0;
                            break;
                        case 1:
                            MapScreen.entryMode = 1;
                            game.gameScreen.saveState();
                            c.switchScreen(5);
                            ShopScreen.setMode(2);
                            game.loadingScreen.index = 0;
                            mode = 0;
                            optionIndex = 0;
                            stateCode = 0;
                            break;
                        case 2:
                            MapSprite.setSceneId(3);
                            SceneManager.setState(0);
                            game.loadingScreen.index = 0;
                            mode = 0;
                            optionIndex = 0;
                            stateCode = 0;
                            break;
                    }
                }
                // Cursor moves stop at the list ends, 0..2 here and 0..1 in menu 2.
                if (MainCanvas2.isHeld(0x20000100) && optionIndex < 2) {
                    ++optionIndex;
                }
                if (MainCanvas2.isHeld(0x10000004) && optionIndex > 0) {
                    --optionIndex;
                    break;
                }
                break;
            case 2:
                if (MainCanvas2.isHeld(0x40020)) {
                    switch (optionIndex) {
                        case 0:
                            // The resting guard stops repeated confirms from restarting the timer
                            // or calling allocation again, so each combatant is processed once per
                            // rest.
                            if (!resting) {
                                resting = true;

                                startTime = MainCanvas.currentTime();
                                for (int i = 0; i < BattleState.combatants.length; i++) {
                                    BattleState.combatants[i].allocation();
                                }
                            }
                            break;
                        case 1:
                            MapSprite.setSceneId(3);
                            SceneManager.setState(0);
                            game.loadingScreen.index = 0;
                            mode = 0;
                            optionIndex = 0;
                            stateCode = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (MainCanvas2.isHeld(0x20000100) && optionIndex < 1) {
                    ++optionIndex;
                }
                if (MainCanvas2.isHeld(0x10000004) && optionIndex > 0) {
                    --optionIndex;
                    break;
                }
                break;
        }
    }
}
