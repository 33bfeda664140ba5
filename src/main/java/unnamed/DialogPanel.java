/*
 * Shows a bottom-of-screen NPC dialog for the mission picked by the static currentDialogId and
 * moves that mission's state on key presses. handleInput reads the mission's state field, steps it
 * through a small state machine on confirm, and moves a two-entry choice pointer while in state 2.
 * paintDialog draws the bottom bar, then the name frame, the title and the text or choices for
 * that same state. Images must be loaded with loadDialogImages before painting, and finishing a
 * dialog step rewinds NPC frames through stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends MenuPanel {
    /**
     * Static, so every DialogPanel reads the same mission. Set it before input or painting,
     * because handleInput uses the looked-up mission without a null check.
     */
    private static int currentDialogId = 0;
    /**
     * Chosen answer in state 2, kept between 0 and 1 by the up and down checks. 0 leads to state 3
     * and 1 leads to state 4.
     */
    private int optionIndex = 0;
    /**
     * Top of the text area, four font lines above y 320. For example, a 16-pixel font gives 320 -
     * 64 = 256. The name frame sits just above it.
     */
    private int baseY = 320 - (GameUtil.font.getHeight() << 2);
    private int textOffset = 4;
    public SceneManager stage;
    public Image pointerImage;
    public Image nameFrameImage;

    public DialogPanel(MainCanvas2 canvas, SceneManager stage) {
        super(canvas);
        this.stage = stage;
    }

    // 加载对话框 UI 图像
    public final void loadDialogImages() {
        this.loadImages();
        this.pointerImage = GameUtil.loadImage("/res/UI/zhizhen.png");
        this.nameFrameImage = GameUtil.loadImage("/res/touxiang/namekuang.png");
    }

    public static void setCurrentDialogId(int id) {
        currentDialogId = id;
    }

    // 处理按键输入：确认键推进对话，上下键切换选项
    public final void handleInput() {
        MissionData dialogData = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(currentDialogId));
        if (MainCanvas2.isHeld(262176)) {
            // Confirm only changes state when there is no paging or the last page is reached.
            // Paging is cleared first, so the page increment below is skipped on that same press.
            if (this.pageCount == 0 | this.pageIndex == this.pageCount) {
                this.pageIndex = 0;
                this.pageCount = 0;
                // State 1 goes to the choice state 2, and state 2 goes to 3 or 4 by optionIndex.
                // State 4 returns to 1, and state 5 sets the reward flag and goes to 6. States 3
                // and 6 keep their state and only reset the scene.
                switch (dialogData.state) {
                    case 1:
                        dialogData.state = 2;
                        break;
                    case 2:
                        switch (this.optionIndex) {
                            case 0:
                                this.resetFrames();
                                this.optionIndex = 0;
                                dialogData.state = 3;
                                break;
                            case 1:
                                dialogData.state = 4;
                        }
                        break;
                    case 3:
                        this.resetFrames();
                        this.optionIndex = 0;
                        break;
                    case 4:
                        this.resetFrames();
                        dialogData.state = 1;
                        this.optionIndex = 0;
                        break;
                    case 5:
                        this.resetFrames();
                        MoveController.rewardShown = true;
                        dialogData.state = 6;
                        break;
                    case 6:
                        this.resetFrames();
                }
            }

            // Otherwise confirm turns to the next page.
            if (this.pageCount >= 1) {
                this.pageIndex++;
            }

            System.out.println(new StringBuffer().append("yemian1======").append(this.pageIndex).toString());
        }

        // The pointer only moves while the choices are shown.
        if (MainCanvas2.isHeld(536871168) && dialogData.state == 2 && this.optionIndex < 1) {
            this.optionIndex++;
        }

        if (MainCanvas2.isHeld(268435460) && dialogData.state == 2 && this.optionIndex > 0) {
            this.optionIndex--;
        }

        // Runs on every call, after all three key checks.
        MainCanvas2.resetKeys();
    }

    // 重置所有精灵帧并切换场景状态
    private void resetFrames() {
        // Rewinds every NPC in the stage's game screen to frame 0 before switching scene state, so
        // stage must still be set here.
        for (int i = 0; i < this.stage.gameScreen.npcs.length; i++) {
            this.stage.gameScreen.npcs[i].setFrame(0);
        }

        SceneManager.setState(0);
        MapSprite.setSceneId(3);
    }

    public final void onSelect(int i) {
    }

    // 绘制对话框底部面板背景、文字和选项
    private void drawDialog(Graphics g) {
        try {
            g.setFont(GameUtil.font);
            MissionData dialogData = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(currentDialogId));
            g.drawImage(this.nameFrameImage, 0, this.baseY - this.nameFrameImage.getHeight(), 0);
            g.setColor(16776960); // yellow
            // The title is centred in the name frame by halving the leftover width. State 2 draws
            // a fixed label there instead.
            if (dialogData.state != 2) {
                g.drawString(dialogData.title, (this.nameFrameImage.getWidth() - GameUtil.font.stringWidth(dialogData.title)) / 2,
                        this.baseY - this.nameFrameImage.getHeight() + 2, 20);
            }
            switch (dialogData.state) {
                case 1:
                    // The text box is 215 wide and three lines high. lines[0] to lines[4] belong
                    // to states 1, 3, 4, 5 and 6, so each entry needs five texts.
                    this.drawWrappedText(g, dialogData.lines[0], 13, this.baseY + this.textOffset, 215,
                            GameUtil.font.getHeight() * 3, GameUtil.font, 16777215); // white
                    break;
                case 2:
                    g.setColor(16777215); // white
                    // Two fixed choices are drawn one font line apart at x 50. Anchor 0 is treated
                    // as top-left.
                    g.drawString("\u6ca1\u95ee\u9898\uff0c\u90a3\u6211\u53bb\u4e86", 50, this.textOffset + this.baseY, 0);
                    g.drawString("\u6211\u5f88\u5fd9\uff0c\u6ca1\u7a7a\uff0c\u4e0b\u6b21\u5427", 50,
                            this.textOffset + this.baseY + GameUtil.font.getHeight(), 0);
                    g.drawString("\u95ee\u5929", (this.nameFrameImage.getWidth() - GameUtil.font.stringWidth("\u95ee\u5929")) / 2,
                            this.baseY - this.nameFrameImage.getHeight() + 2, 20);
                    // The pointer moves one font line per option. With a 16-pixel font and baseY
                    // 256 it sits at y 262 for option 0 and y 278 for option 1.
                    g.drawImage(this.pointerImage, 15, 6 + this.baseY + GameUtil.font.getHeight() * this.optionIndex, 20);
                    break;
                case 3:
                    this.drawWrappedText(g, dialogData.lines[1], 13, this.baseY + this.textOffset, 215,
                            GameUtil.font.getHeight() * 3, GameUtil.font, 16777215);
                    break;
                case 4:
                    this.drawWrappedText(g, dialogData.lines[2], 13, this.baseY + this.textOffset, 215,
                            GameUtil.font.getHeight() * 3, GameUtil.font, 16777215);
                    break;
                case 5:
                    this.drawWrappedText(g, dialogData.lines[3], 13, this.baseY + this.textOffset, 215,
                            GameUtil.font.getHeight() * 3, GameUtil.font, 16777215);
                    break;
                case 6:
                    this.drawWrappedText(g, dialogData.lines[4], 13, this.baseY + this.textOffset, 215,
                            GameUtil.font.getHeight() * 3, GameUtil.font, 16777215);
            }
        } catch (Exception ex) {
            // Any failure here, such as a missing mission or an unloaded image, is printed and the
            // rest of this frame's dialog is skipped.
            ex.printStackTrace();
        }
    }

    // 绘制对话框主体，包含底部面板和对话文本
    public final void paintDialog(Graphics g) {
        // The bar is drawn first so the dialog is painted over it.
        this.drawBottomBar(g);
        this.drawDialog(g);
    }

    /**
     * Drops the images and stage. After this, handleInput must not reach resetFrames.
     */
    public final void release() {
        this.pointerImage = null;
        this.arrowImages = null;
        this.okImage = null;
        this.stage = null;
        System.gc();
    }

}
