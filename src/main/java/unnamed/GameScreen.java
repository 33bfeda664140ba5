/*
 * Drives the in-game pause UI, a Scene with two modes: mode 1 is a hub of six tabs (status, items,
 * equipment, skills, quests, and a hand-off to mode 2), plus a shop page at screenStage 6; mode 2
 * is a five-row system menu. step() is called repeatedly during loading and fills the images,
 * layouts, quest list and skill ids one stage per call. Each frame, update() reads keys, advances
 * the SMS purchase flow and runs the blink and scroll timers, and paint2() draws the current mode
 * and popups. State is shared through static fields (mode, screenStage, itemIds, skillIds,
 * sentCounts) and the BattleState globals. saveAll and saveSettings write progress to the
 * RecordStoreHelper stores.
 */
package unnamed;

import com.MyMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {

    /**
     * Selects the UI branch in step, paint2, handleInput and update: 1 is the hub and its pages, 2
     * is the system menu. It is static, so the value outlives an instance. Hub tab 5 sets it to 2,
     * and the back key on the menu sets it back to 1.
     */
    public static int mode = 1;
    public MainCanvas2 canvas;
    /**
     * Each arrow set holds four edge images, which ClipDraw.drawBorderPanel pairs with the
     * matching center image. Set A frames the whole screen, set B inner panels and popups, and set
     * C the blinking highlight. Set A lists its files in a different order from B and C.
     */
    public Image[] arrowSetA;
    public Image[] arrowSetB;
    public Image[] arrowSetC;
    public Image centerA;
    public Image centerB;
    public Image centerC;
    /**
     * Indices are fixed by loadResources case 1. Paint code uses 0 as a two-frame end cap, 1 and 6
     * as tiles, 2 and 3 as six-frame label strips, 4 as two-frame soft-key buttons, 5 as a title
     * frame, 7 and 8 as two-frame row label and bar, 9 as an 11-frame digit strip whose frame 10
     * is a separator, 10 and 11 as the exp bar and its label, and 12 as the scroll pointer.
     */
    public Image[] hudImages;
    public Image[] avatars;
    public Image frameBox;
    public Image attrLabels;
    public Image moneyIcon;
    public Image numberFont;
    public Image kangIcon;
    public Image huajiaoIcon;
    public Image huatiaoIcon;
    public Image armIcon;
    public Image cursorIcon;
    /**
     * Height of the inner border panel on the item, equipment and sub-menu pages. It is fixed at
     * 256 during loading.
     */
    public int panelHeight;
    /**
     * Missions whose state is 3, gathered once by collectQuests during loading. The quest page
     * (stage 5) lists them below the current mission, and release empties and drops the list.
     */
    public Vector tasks;
    public Image hintBox;
    public Image equipIcon;
    public Image djIcon;
    public Image[] menuImages;
    /**
     * Ids of the eventLog entries of one kind, rebuilt by buildItemList. The item page uses kind
     * 1, and the equipment candidate list uses the slot's kind. The field is static and shared, so
     * any rebuild replaces what the other page was showing.
     */
    public static int[] itemIds;
    /**
     * Shop table whose parallel arrays (names, descriptions, amounts, costs, limits) are indexed
     * by the absolute shop row cursor + pageOffset.
     */
    public MoneyTable shop;
    public Font font;
    public boolean savedShown;
    /**
     * Loading stage counter for step(). It runs 0..6 and goes back to 0 once loading completes.
     */
    private int initStep;
    /**
     * Hub sub-page: 0 hub, 1 status, 2 items, 3 equipment, 4 skills, 5 quests, 6 shop. Hub tabs
     * 0..4 lead to stages 1..5, and no hub tab leads to 6. release() puts it back to 0, and it is
     * static like mode.
     */
    public static int screenStage = 0;
    /**
     * Selected hub tab, 0..5. The horizontal keys wrap it at both ends.
     */
    public int homeCursor;
    /**
     * Selected party member, 0 or 1, used to index combatants, avatars and skillIds. handleInput
     * forces it to 0 every tick outside dual mode.
     */
    public int portraitIndex;
    /**
     * Toggled by updateBlink, on the hub and equipment pages only. While true, the set C highlight
     * frame is drawn around the selected avatar or slot.
     */
    public boolean blink;
    /**
     * Avatar placement: [x, y of member 0, y of member 1]. The hub reads portraitPos[1 +
     * portraitIndex] for the highlight.
     */
    public int[] portraitPos = new int[]{20, 45, 170};
    /**
     * Top y of the two member rows on the hub. Each row is 106 px tall.
     */
    public int[] rowY = new int[]{36, 160};
    public String tipText = "";
    /**
     * Raised when an equip is refused because the member's level is below the item's
     * requiredLevel. While it is set, handleHomeInput accepts only the confirm key, which clears
     * it.
     */
    public boolean levelLowShown;
    /**
     * Number of SMS messages delivered so far for each of the 8 shop entries, indexed like the
     * shop arrays. It is stored as record 2 of RecordStoreHelper.storeName. Entries with limit 100
     * go back to 0 after each completed purchase.
     */
    public static int[] sentCounts = new int[8];
    /**
     * System menu layout built at loading stage 5: [outer panel y, outer panel height, inner x,
     * inner y, inner width, inner height].
     */
    public int[] layout = null;
    public int menuIndex;
    /**
     * Member panel anchor [x, y, rowGap], where rowGap is twice the height of hudImages[7]. x
     * centers half that image's width on the 240 px screen; for example, a width of 80 gives (240
     * - 40) >> 1 = 100.
     */
    public int[] panel1Rect = null;
    public int[] panel2Rect = null;
    /**
     * Added to the scroll pointer's y on the item and sub-menu pages. Nothing in this class
     * changes it from 0.
     */
    public int pointerBob = 0;
    public boolean itemPanelOpen = false;
    /**
     * Row in the popup action menu: 0..2 on the item page and 0..1 in the equip popup. It goes
     * back to 0 whenever a popup closes.
     */
    public int actionIndex = 0;
    /**
     * Raised when a price-0 item is used. It blocks input like levelLowShown until confirm clears
     * it.
     */
    public boolean errorShown;
    /**
     * Index of the first item row drawn on the item page. The selected item is itemIds[cursor +
     * scrollOffset].
     */
    public int scrollOffset = 0;
    /**
     * Leftward scroll of the equipment description text, drawn at x = 240 - scrollX. It grows by 2
     * per frame and wraps at 690.
     */
    public int scrollX;
    public boolean equipPanelOpen;
    public boolean equippedShown;
    /**
     * True while the full-screen SMS purchase view is open. It replaces all normal painting in
     * paint2 and diverts the send and back keys.
     */
    public boolean messaging;
    /**
     * Purchase flow state. 0 is the first prompt. 1 means a send is pending, set by the send key.
     * 2 means more messages are needed, 3 that the send failed, and 4 that all needed messages
     * went out; the polling thread sets these three. updateSending returns 4 to 0 after the
     * reward.
     */
    public int sendState;
    /**
     * True while the equipment page shows the candidate list for the highlighted slot instead of
     * the slot list.
     */
    private boolean candidateListOpen = false;
    /**
     * Highlighted equipment slot, 0..4, wrapping. Confirm maps it to the item kinds 4, 6, 2, 5 and
     * 3 when rebuilding itemIds.
     */
    private int slotCursor = 0;
    /**
     * Member chosen as heal target in the skill page picker: 0, or 1 only in dual mode.
     */
    public int targetIndex;
    /**
     * Skill page popup state. 0 is none, 1 means the skill isn't usable here, 2 is the target
     * picker, 3 means not enough MP, 4 means everyone healed, and 5 means one member healed.
     */
    public int subState;
    public boolean ownedShown = false;
    /**
     * Vertical offset of the shop description. updateBlink lowers it by 1 per frame from 200 to
     * -200, and cursor moves reset it to 0.
     */
    public int textScroll = 0;
    /**
     * First shop entry shown. The shop cursor is a row within the page, so the chosen entry is
     * cursor + pageOffset.
     */
    public int pageOffset;
    /**
     * Number of shop rows per page. It also bounds the shop cursor to 0..pageSize-1.
     */
    public int pageSize = 6;
    /**
     * Last cursor row on the item page before it scrolls instead. With a font height of 15, 106 /
     * 16 = 6, minus 1 gives 5.
     */
    public int maxRows = (106 / (GameUtil.font.getHeight() + 1)) - 1;
    /**
     * Per-member skill ids built by buildSkillIds. Row 1 is filled only in dual mode.
     */
    public static int[][] skillIds = new int[2][];
    /**
     * Row cursor shared by the item, equipment list, skill, quest and shop pages. Leaving a page
     * with the back key resets it to 0.
     */
    private int cursor;
    /**
     * Time of the last blink toggle, compared against MainCanvas.currentTime().
     */
    public long lastToggleTime;
    /**
     * Time at which sendState reached 4. updateSending waits 2000 ms from it before granting the
     * reward.
     */
    public long sendFinishTime;
    /**
     * Keeps to one the polling thread started per send. The thread clears it once a result has
     * been read.
     */
    private boolean threadStarted;

    public GameScreen(MainCanvas2 canvas) {
        this.canvas = canvas;
    }

    public static void setMode(int value) {
        mode = value;
    }

    /**
     * Runs one loading stage per call and returns true on the seventh call, when initStep has
     * reached 6. Callers must keep calling until it returns true.
     */
    public final boolean step() {
        // Modes 1 and 2 load the same resources. SkillController.buildActiveSkills runs on every
        // call, not only once.
        switch (mode) {
            case 1:
                this.loadResources();
                SkillController.buildActiveSkills();
                break;
            case 2:
                this.loadResources();
                SkillController.buildActiveSkills();
        }
        // Stage 6 has no case in loadResources, so the seventh call only rebuilds skills before
        // the counter resets. For any other mode nothing loads, but the counter still advances and
        // completes.
        if (initStep == 6) {
            initStep = 0;
            return true;
        } else {
            initStep++;
            return false;
        }
    }

    /**
     * Later stages read earlier results: stage 2 sizes panels from hudImages (stage 1), and stage
     * 5 reads centerA (stage 0). The stages must therefore run in order 0..5.
     */
    private void loadResources() {
        switch (initStep) {
            case 0:
                // Stage 0 loads the three border sets with their corner images.
                this.arrowSetA = new Image[]{GameUtil.loadImage("/res/UI/shang1.png"), GameUtil.loadImage("/res/UI/xia1.png"), GameUtil.loadImage("/res/UI/you1.png"), GameUtil.loadImage("/res/UI/zuo1.png")};
                this.centerA = GameUtil.loadImage("/res/UI/jiao1.png");
                this.arrowSetB = new Image[]{GameUtil.loadImage("/res/UI/shang2.png"), GameUtil.loadImage("/res/UI/xia2.png"), GameUtil.loadImage("/res/UI/zuo2.png"), GameUtil.loadImage("/res/UI/you2.png")};
                this.centerB = GameUtil.loadImage("/res/UI/jiao2.png");
                this.arrowSetC = new Image[]{GameUtil.loadImage("/res/UI/shang3.png"), GameUtil.loadImage("/res/UI/xia3.png"), GameUtil.loadImage("/res/UI/zuo3.png"), GameUtil.loadImage("/res/UI/you3.png")};
                this.centerC = GameUtil.loadImage("/res/UI/jiao3.png");
                // These five images are loaded but no reference is kept.
                GameUtil.loadImage("/res/UI/shang4.png");
                GameUtil.loadImage("/res/UI/xia4.png");
                GameUtil.loadImage("/res/UI/zuo4.png");
                GameUtil.loadImage("/res/UI/you4.png");
                GameUtil.loadImage("/res/UI/jiao4.png");
                break;
            case 1:
                // Stage 1 loads the HUD strips, avatars and icons. The array order fixes the
                // hudImages indices used by all paint code.
                this.hudImages = new Image[]{GameUtil.loadImage("/res/UI/biandian.png"), GameUtil.loadImage("/res/UI/bianxian.png"), GameUtil.loadImage("/res/UI/zi1.png"), GameUtil.loadImage("/res/UI/zi2.png"), GameUtil.loadImage("/res/UI/anniu.png"), GameUtil.loadImage("/res/UI/kuang1.png"), GameUtil.loadImage("/res/UI/bianxian11.png"), GameUtil.loadImage("/res/UI/zi3.png"), GameUtil.loadImage("/res/UI/tiao.png"), GameUtil.loadImage("/res/UI/num1.png"), GameUtil.loadImage("/res/UI/Exptiao.png"), GameUtil.loadImage("/res/UI/EXP.png"), GameUtil.loadImage("/res/UI/huadonganniu.png")};
                this.avatars = new Image[]{GameUtil.loadImage("/res/UI/touxiang1.png"), GameUtil.loadImage("/res/UI/touxiang.png")};
                this.frameBox = GameUtil.loadImage("/res/UI/kuang2.png");
                this.attrLabels = GameUtil.loadImage("/res/UI/shuxingzi.png");
                this.moneyIcon = GameUtil.loadImage("/res/UI/money.png");
                this.numberFont = GameUtil.loadImage("/res/UI/Num2.png");
                this.kangIcon = GameUtil.loadImage("/res/icon/kang.png");
                this.huajiaoIcon = GameUtil.loadImage("/res/icon/huajiao.png");
                this.huatiaoIcon = GameUtil.loadImage("/res/icon/huatiao.png");
                this.armIcon = GameUtil.loadImage("/res/icon/armicon.png");
                this.cursorIcon = GameUtil.loadImage("/res/UI/zhizhen.png");
                this.hintBox = GameUtil.loadImage("/res/Shop/tishizi.png");
                this.equipIcon = GameUtil.loadImage("/res/Shop/zhuangbei.png");
                this.djIcon = GameUtil.loadImage("/res/UI/dj.png");
                break;
            case 2:
                // Both member panels share an x and a rowGap and differ only in y (72 and 195).
                // hudImages[7] has two frames, so half its width is one label.
                this.panel1Rect = new int[]{((240 - (this.hudImages[7].getWidth() >> 1)) >> 1), 72, this.hudImages[7].getHeight() << 1};
                this.panel2Rect = new int[]{((240 - (this.hudImages[7].getWidth() >> 1)) >> 1), 195, this.hudImages[7].getHeight() << 1};
                this.panelHeight = 256;
                // The quest list and skill ids are built once here and not refreshed later by this
                // class, except for skills rebuilt through step().
                this.tasks = new Vector();
                collectQuests(this.tasks);
                // Member 1's skills are built only in dual mode, so skillIds[1] stays null
                // otherwise.
                buildSkillIds(0);
                if (BattleState.dualMode) {
                    buildSkillIds(1);
                }
                break;
            case 3:
                // Starts the looping music only when the musicOn flag is on. Menu row 2 toggles
                // the same flag and player later.
                if (BattleState.musicOn) {
                    this.canvas.pauseHandler = new SoundPlayer("/res/mid/1.mid", 0, -1);
                    this.canvas.pauseHandler.play();
                }

                // Font used to measure the shop and SMS text.
                this.font = GameUtil.font;
                break;
            case 4:
                // The shop table is built and filled here, so stages 0..4 must have run before the
                // shop or messaging view paints.
                this.shop = new MoneyTable();
                this.shop.loadTable();
                break;
            case 5:
                // menuImages: 0 row box, 1 and 2 five-frame normal and highlighted row text, 3
                // two-frame soft keys, 4 and 5 the alternate row-2 images.
                this.menuImages = new Image[]{GameUtil.loadImage("/res/UI/caidankuang.png"), GameUtil.loadImage("/res/UI/caidanzi1.png"), GameUtil.loadImage("/res/UI/caidanzi2.png"), GameUtil.loadImage("/res/UI/anniu.png"), GameUtil.loadImage("/res/UI/close1.png"), GameUtil.loadImage("/res/UI/close2.png")};
                // With a centerA height of 12, this gives [12, 256, 30, 24, 180, 213].
                this.layout = new int[]{this.centerA.getHeight(), 256, 30, this.centerA.getHeight() << 1, 180, 213};
        }

    }

    /**
     * Builds itemIds in two passes over eventLog: it counts the entries of the given kind,
     * allocates an exact array, then copies their index values in log order. When none match, it
     * yields an empty array rather than null.
     */
    public static final void buildItemList(int kind) {
        int count = 0;
        itemIds = null;
        System.gc();

        for (int i = 0; i < BattleState.eventLog.size(); ++i) {
            StageConfig entry = (StageConfig) BattleState.eventLog.elementAt(i);
            if (entry.kind == kind) {
                ++count;
            }
        }

        // The second pass must see the same eventLog as the first, or next would overrun or
        // underfill the array.
        itemIds = new int[count];
        int next = 0;

        for (int i = 0; i < BattleState.eventLog.size(); ++i) {
            StageConfig entry = (StageConfig) BattleState.eventLog.elementAt(i);
            if (entry.kind == kind) {
                itemIds[next] = entry.index;
                ++next;
            }
        }

    }

    /**
     * Returns the count of eventLog entries of a kind, minus 1: the last valid index of the list
     * buildItemList would make, or -1 when there are none.
     */
    private static int lastItemIndex(int kind) {
        int count = 0;

        for (int i = 0; i < BattleState.eventLog.size(); ++i) {
            StageConfig entry = (StageConfig) BattleState.eventLog.elementAt(i);
            if (entry.kind == kind) {
                ++count;
            }
        }

        return count - 1;
    }

    /**
     * Drops the loaded images and panel data, closes and clears the music player, and empties the
     * quest list. rowY and portraitPos are also nulled, so this instance needs step() or new
     * fields before painting the hub again.
     */
    public final void release() {
        // screenStage is static, so it is reset here so that the next GameScreen opens on the hub.
        screenStage = 0;
        this.arrowSetA = null;
        this.arrowSetB = null;
        this.arrowSetC = null;
        this.centerA = null;
        this.centerB = null;
        this.centerC = null;
        this.hudImages = null;
        this.avatars = null;
        this.panel1Rect = null;
        // The player is closed and cleared so a later loadResources or music toggle creates a
        // fresh one.
        if (this.canvas.pauseHandler != null) {
            this.canvas.pauseHandler.close();
            this.canvas.pauseHandler = null;
        }

        this.panel2Rect = null;
        this.rowY = null;
        this.portraitPos = null;
        this.frameBox = null;
        this.attrLabels = null;
        this.kangIcon = null;
        this.moneyIcon = null;
        this.numberFont = null;
        this.armIcon = null;
        this.cursorIcon = null;
        this.huatiaoIcon = null;
        this.huajiaoIcon = null;
        this.djIcon = null;
        if (this.tasks != null) {
            this.tasks.removeAllElements();
            this.tasks = null;
        }

        this.hintBox = null;
        System.gc();
    }

    /**
     * Draws one frame. Outside messaging it draws the page for the current mode and then any
     * raised notice popups on top; while messaging it draws only the purchase text and soft-key
     * labels for the current sendState.
     */
    public final void paint2(Graphics graphics) {
        // When MainCanvas.checkIntegrity1() is true, the frame is left undrawn.
        if (MainCanvas.checkIntegrity1()) {
            return;
        }

        int boxWidth;
        int boxHeight;
        int boxX;
        int boxY;
        graphics.setFont(GameUtil.font);
        // The three notices are drawn after the page so they sit on top. Each is a box centered on
        // the 240x320 screen, sized to its text plus a 5 px margin on each side.
        if (!this.messaging) {

            switch (mode) {
                case 1:
                    this.paintMainScreen(graphics);
                    break;
                case 2:
                    this.paintMenuPage(graphics);
            }

            if (this.levelLowShown) {
                boxWidth = GameUtil.font.stringWidth("保存成功") + 10;
                boxHeight = GameUtil.font.getHeight() + 10;
                // Centering example: a box 90 px wide and 25 px high sits at x = (240 - 90) >> 1 =
                // 75 and y = (320 - 25) >> 1 = 147.
                boxX = (240 - boxWidth) >> 1;
                boxY = (320 - boxHeight) >> 1;
                graphics.setColor(7420433);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(16711680);
                graphics.drawString("等级不足", boxX + 5, boxY + 5, 20);
            }

            if (this.savedShown) {
                boxWidth = GameUtil.font.stringWidth("保存成功") + 10;
                boxHeight = GameUtil.font.getHeight() + 10;
                boxX = (240 - boxWidth) >> 1;
                boxY = (320 - boxHeight) >> 1;
                graphics.setColor(7420433);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(16711680);
                graphics.drawString("保存成功", boxX + 5, boxY + 5, 20);
            }

            if (this.ownedShown) {
                boxWidth = GameUtil.font.stringWidth("已开通的功能") + 10;
                boxHeight = GameUtil.font.getHeight() + 10;
                boxX = (240 - boxWidth) >> 1;
                boxY = (320 - boxHeight) >> 1;
                graphics.setColor(7420433);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(16711680);
                graphics.drawString("已开通的功能", boxX + 5, boxY + 5, 20);
            }
        } else {

            // The purchase view clears the whole screen first, because the hub painting is skipped
            // while messaging.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16711680);
            // The selected entry is cursor + pageOffset, the same index the shop page was on when
            // purchase started.
            switch (this.sendState) {
                case 0:
                    // An entry needing one message gets the short prompt. Otherwise the prompt
                    // adds how many were sent and how many remain (amounts - sentCounts); for
                    // example, amounts 3 with 1 sent leaves 2.
                    if (this.shop.amounts[this.cursor + this.pageOffset] == 1) {
                        this.tipText = "发送短信" + this.shop.names[this.cursor + this.pageOffset] + ",只需要发送" + this.shop.amounts[this.cursor + this.pageOffset] + "条短信" + GameConfig.smsMsg;
                    } else {
                        this.tipText = "发送短信" + this.shop.names[this.cursor + this.pageOffset] + ",只需要发送" + this.shop.amounts[this.cursor + this.pageOffset] + "条短信,已发送" + sentCounts[this.cursor + this.pageOffset] + "条短信，还需要发送" + (this.shop.amounts[this.cursor + this.pageOffset] - sentCounts[this.cursor + this.pageOffset]) + "条。" + GameConfig.smsMsg;
                    }

                    graphics.setColor(65280);
                    // Soft-key labels are drawn only in the states where the keys act (0, 2 and
                    // 3): the left label sends, the right label returns to the shop. State 1
                    // (sending) and state 4 (done) show text only.
                    graphics.drawString("发送短信", 0, 320 - this.font.getHeight(), 0);
                    graphics.drawString("回到商城", 240 - graphics.getFont().stringWidth("回到菜单") - 2, 320 - this.font.getHeight(), 0);
                    break;
                case 1:
                    this.tipText = "正在发送中，请稍后。。。";
                    break;
                case 2:
                    this.tipText = "你已经发送了" + sentCounts[this.cursor + this.pageOffset] + "条短信,还需要发送" + (this.shop.amounts[this.cursor + this.pageOffset] - sentCounts[this.cursor + this.pageOffset]) + "条，按左键继续发送";
                    graphics.drawString("发送短信", 0, 320 - this.font.getHeight(), 0);
                    graphics.drawString("回到商城", 240 - graphics.getFont().stringWidth("回到菜单") - 2, 320 - this.font.getHeight(), 0);
                    break;
                case 3:
                    this.tipText = "发送失败，是否继续发送，按右键可以退回游戏";
                    graphics.drawString("发送短信", 0, 320 - this.font.getHeight(), 0);
                    graphics.drawString("回到商城", 240 - graphics.getFont().stringWidth("回到菜单") - 2, 320 - this.font.getHeight(), 0);
                    break;
                case 4:
                    this.tipText = "已发送成功，正在保存数据，请稍后。。。";
            }

            // tipText is wrapped across the full 240 px width from y = 5.
            GameUtil.drawWrappedText(graphics, this.tipText, 0, 5, 240, this.font, 65535);
        }
    }

    /**
     * Draws the system menu: the outer frame, then at screenStage 0 the inner panels, the soft
     * keys and five rows with the highlighted row drawn over the normal one.
     */
    private void paintMenuPage(Graphics graphics) {
        graphics.setColor(129, 85, 48);
        graphics.fillRect(0, 0, 240, 320);
        // The frame is drawn after the fill, so its images sit on the solid background.
        ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
        switch (screenStage) {
            case 0:
                // The outer and inner panel rectangles come from layout, built in loading stage 5.
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, this.layout[0], 240, this.layout[1]);
                graphics.setColor(5910545);
                graphics.fillRect(this.layout[2], this.layout[3], this.layout[4], this.layout[5]);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, this.layout[2], this.layout[3], this.layout[4], this.layout[5]);
                // Frames 0 and 1 of menuImages[3] are the left and right soft keys, pinned to the
                // bottom corners.
                ClipDraw.drawHorizontalFrame(graphics, this.menuImages[3], 0, this.menuImages[3].getWidth() >> 1, this.menuImages[3].getHeight(), 0, 320 - this.menuImages[3].getHeight());
                ClipDraw.drawHorizontalFrame(graphics, this.menuImages[3], 1, this.menuImages[3].getWidth() >> 1, this.menuImages[3].getHeight(), 240 - (this.menuImages[3].getWidth() >> 1), 320 - this.menuImages[3].getHeight());
                // Row pitch is the row box height plus 5 px. With a 30 px box, row 3 text sits at
                // layout[3] + 26 + 105.
                int rowStep = this.menuImages[0].getHeight() + 5;

                // Five menu rows. menuImages[1] and [2] are 5-frame strips, one frame per row, for
                // normal and highlighted text. When musicOn is on, row 2 uses the images
                // menuImages[4] and [5] instead.
                for (int row = 0; row < 5; ++row) {
                    graphics.drawImage(this.menuImages[0], (240 - this.menuImages[0].getWidth() >> 1), this.layout[3] + 20 + rowStep * row, 20);
                    if (row == 2 && BattleState.musicOn) {
                        graphics.drawImage(this.menuImages[4], (240 - this.menuImages[4].getWidth() >> 1), this.layout[3] + 26 + rowStep * 2, 20);
                    } else {
                        ClipDraw.drawHorizontalFrame(graphics, this.menuImages[1], row, this.menuImages[1].getWidth() / 5, this.menuImages[1].getHeight(), (240 - this.menuImages[1].getWidth() / 5 >> 1), this.layout[3] + 26 + rowStep * row);
                    }
                }

                // The highlight repeats the row rule: row 2 uses the alternate image when music is
                // on, and the highlighted frame of menuImages[2] otherwise.
                if (this.menuIndex == 2 && BattleState.musicOn) {
                    graphics.drawImage(this.menuImages[5], (240 - this.menuImages[5].getWidth() >> 1), this.layout[3] + 26 + rowStep * this.menuIndex, 20);
                } else {
                    ClipDraw.drawHorizontalFrame(graphics, this.menuImages[2], this.menuIndex, this.menuImages[2].getWidth() / 5, this.menuImages[2].getHeight(), (240 - this.menuImages[2].getWidth() / 5 >> 1), this.layout[3] + 26 + rowStep * this.menuIndex);
                }
        }

    }

    /**
     * Draws the hub page for screenStage. Stage 0 shows the tab bar and member rows; stages 1..3
     * draw their page and then the selected member's panel or avatar; stages 4..6 share
     * paintSubMenu.
     */
    private void paintMainScreen(Graphics graphics) {
        graphics.setColor(7420433);
        graphics.fillRect(0, 0, 240, 320);
        int tileCount;
        int labelStep;
        int buttonY;
        int index;
        switch (screenStage) {
            case 0:
                // The number of tiles to fill the bar is one less than would fit in 240 px,
                // leaving room for the end caps. A 20 px tile gives 11.
                tileCount = 240 / this.hudImages[1].getWidth() - 1;
                // Tab pitch is a quarter of the six-frame label strip's width, minus 1. A 240 px
                // strip gives 40 px frames at a pitch of 59.
                labelStep = (this.hudImages[2].getWidth() >> 2) - 1;
                buttonY = 320 - this.hudImages[4].getHeight();
                // Both member rows get the base fill first. The selected row (or row 0 outside
                // dual mode) is then refilled in the highlight color.
                graphics.fillRect(0, this.rowY[0], 240, 106);
                graphics.fillRect(0, this.rowY[1], 240, 106);
                graphics.setColor(11043144);
                if (BattleState.dualMode) {
                    graphics.fillRect(0, this.rowY[this.portraitIndex], 240, 106);
                } else {
                    graphics.fillRect(0, this.rowY[0], 240, 106);
                }

                // The normal tab labels are drawn first; the highlighted frame of hudImages[3] for
                // homeCursor is drawn 1 px higher on top of its tab.
                for (index = 0; index < 6; ++index) {
                    ClipDraw.drawHorizontalFrame(graphics, this.hudImages[2], index, this.hudImages[2].getWidth() / 6, this.hudImages[2].getHeight(), (this.centerA.getWidth() >> 2) + labelStep * index, 10);
                }

                ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], this.homeCursor, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), (this.centerA.getWidth() >> 2) + labelStep * this.homeCursor, 9);

                // The bar tiles start at x = 5 and are centered vertically in the end cap's height
                // below the top frame.
                for (index = 0; index < tileCount; ++index) {
                    graphics.drawImage(this.hudImages[1], 5 + this.hudImages[1].getWidth() * index, this.centerA.getHeight() + 2 + (this.hudImages[0].getHeight() - this.hudImages[1].getHeight() >> 1), 20);
                }

                // End cap frame 0 goes at the left edge and frame 1 at the right edge, after the
                // tiles so they overlap the tile ends.
                ClipDraw.drawHorizontalFrame(graphics, this.hudImages[0], 0, this.hudImages[0].getWidth() >> 1, this.hudImages[0].getHeight(), 0, this.centerA.getHeight() + 2);
                ClipDraw.drawHorizontalFrame(graphics, this.hudImages[0], 1, this.hudImages[0].getWidth() >> 1, this.hudImages[0].getHeight(), 240 - (this.hudImages[0].getWidth() >> 1), this.centerA.getHeight() + 2);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, this.rowY[0], 240, 106);
                ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, this.rowY[1], 240, 106);
                ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 0, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 0, buttonY);
                ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), buttonY);
                // Member 0's panel is always drawn, through paintPlayerPanel. Member 1 uses
                // paintPlayerPanelAt and only in dual mode.
                this.paintPlayerPanel(graphics, this.panel1Rect[0], this.panel1Rect[1], this.panel1Rect[2]);
                // The name is centered under the avatar: its x is the avatar x plus half the
                // difference between avatar width and text width.
                graphics.drawImage(this.avatars[0], this.portraitPos[0], this.portraitPos[1], 20);
                //添加文字
                graphics.setColor(255, 255, 255);
                graphics.drawString("韩问天", this.portraitPos[0] + ((this.avatars[0].getWidth() - graphics.getFont().stringWidth("韩问天")) / 2), this.portraitPos[1] + this.avatars[0].getHeight() + 2, 0);

                // The second avatar sits at portraitPos[2], and its name is centered using the
                // measured width of member 0's name.
                if (BattleState.dualMode) {
                    this.paintPlayerPanelAt(graphics, this.panel2Rect[0], this.panel2Rect[1], this.panel2Rect[2], 1);
                    graphics.drawImage(this.avatars[1], this.portraitPos[0], this.portraitPos[2], 20);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("李若眉", this.portraitPos[0] + ((this.avatars[1].getWidth() - graphics.getFont().stringWidth("韩问天")) / 2), this.portraitPos[2] + this.avatars[1].getHeight() + 2, 0);
                }

                // The highlight frame outlines the selected avatar using the avatar 0 size for
                // both members.
                if (this.blink) {
                    if (BattleState.dualMode) {
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetC, this.centerC, this.portraitPos[0], this.portraitPos[1 + this.portraitIndex], this.avatars[0].getWidth(), this.avatars[0].getHeight());
                    } else {
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetC, this.centerC, this.portraitPos[0], this.portraitPos[1], this.avatars[0].getWidth(), this.avatars[0].getHeight());
                    }
                }
                break;
            // The status page draws its content first and then the panel 20 px higher than on the
            // hub. Both switch branches are the same; other portraitIndex values draw nothing.
            case 1:
                this.paintStatus(graphics);
                switch (this.portraitIndex) {
                    case 0:
                        this.paintPlayerPanelAt(graphics, this.panel1Rect[0], this.panel1Rect[1] - 20, this.panel1Rect[2], this.portraitIndex);
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], this.portraitPos[1], 20);
                        break;
                    case 1:
                        this.paintPlayerPanelAt(graphics, this.panel1Rect[0], this.panel1Rect[1] - 20, this.panel1Rect[2], this.portraitIndex);
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], this.portraitPos[1], 20);
                    default:
                        break;
                }
                break;
            // The item page moves the panel 30 px up and draws the avatar under the title frame (8
            // + its height).
            case 2:
                this.paintItemList(graphics);
                switch (this.portraitIndex) {
                    case 0:
                        this.paintPlayerPanelAt(graphics, this.panel1Rect[0], this.panel1Rect[1] - 30, this.panel1Rect[2], this.portraitIndex);
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], 8 + this.hudImages[5].getHeight(), 20);
                        break;
                    case 1:
                        this.paintPlayerPanelAt(graphics, this.panel1Rect[0], this.panel1Rect[1] - 30, this.panel1Rect[2], this.portraitIndex);
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], 8 + this.hudImages[5].getHeight(), 20);
                    default:
                        break;
                }
                break;
            // The equipment page draws only the avatar; the member's stats are drawn inside
            // paintEquipment.
            case 3:
                this.paintEquipment(graphics);
                switch (this.portraitIndex) {
                    case 0:
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], 8 + this.hudImages[5].getHeight(), 20);
                        break;
                    case 1:
                        graphics.drawImage(this.avatars[this.portraitIndex], this.portraitPos[0], 8 + this.hudImages[5].getHeight(), 20);
                    default:
                        break;
                }
                break;
            // Stages 4, 5 and 6 all go through paintSubMenu, which switches on screenStage itself.
            case 4:
                this.paintSubMenu(graphics);
                break;
            case 5:
                this.paintSubMenu(graphics);
                break;
            case 6:
                this.paintSubMenu(graphics);
        }

    }

    /**
     * Draws member 0's HUD block: level badge, HP and MP rows with current/max values, and the exp
     * bar with current and required exp. rowGap sets both the vertical spacing of the rows and the
     * horizontal offset of the numbers.
     */
    private void paintPlayerPanel(Graphics graphics, int x, int y, int rowGap) {
        // The level badge sits two badge heights above the panel, with the level digits inset 6 px
        // right and 5 px down.
        graphics.drawImage(this.djIcon, x, y - this.djIcon.getHeight() * 2, 20);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[0].level, x + 6, y - this.djIcon.getHeight() * 2 + 5, 11);

        int row;
        // Row 0 (y) and row 1 (y + rowGap) each get one frame of the label strip and one frame of
        // the vertical bar strip, placed right after the label.
        for (row = 0; row < 2; ++row) {
            ClipDraw.drawHorizontalFrame(graphics, this.hudImages[7], row, this.hudImages[7].getWidth() >> 1, this.hudImages[7].getHeight(), x, y + rowGap * row);
            ClipDraw.drawVerticalFrame(graphics, this.hudImages[8], row, this.hudImages[8].getWidth(), this.hudImages[8].getHeight() >> 1, x + (this.hudImages[7].getWidth() >> 1) + 4, y + 6 + rowGap * row);
        }

        // The last argument, 11, matches the frame count used for hudImages[9] elsewhere (width /
        // 11).
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[0].getHealth(), x + rowGap, y - 2, 11);
        // Frame 10 of the digit strip is drawn between the current and max values as a separator.
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + rowGap + 39, y - 2);
        // The max value is shifted right by 5 px per digit: x + rowGap + 26 + 5 * digits, so a
        // 3-digit max lands 41 px after x + rowGap.
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[0].getMaxHealth(), x + rowGap + 26 + 5 * GameUtil.countDigits(BattleState.combatants[0].getMaxHealth()), y - 2, 11);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[0].getMana(), x + rowGap, y - 2 + rowGap, 11);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + (this.hudImages[7].getWidth() >> 1) + 39, y + rowGap - 2);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[0].getMaxMana(), x + rowGap + 26 + 5 * GameUtil.countDigits(BattleState.combatants[0].getMaxMana()), y + rowGap - 2, 11);
        // `rowGap + 2 << 1` groups as (rowGap + 2) << 1, so a rowGap of 20 puts the exp bar 44 px
        // below y at the fixed x of 118.
        graphics.drawImage(this.hudImages[10], 118, y + (rowGap + 2 << 1), 20);
        graphics.drawImage(this.hudImages[11], 118 - this.hudImages[11].getWidth() - 2, y + (rowGap + 1 << 1), 20);
        // drawCenteredFrame places the separator frame between the experience and
        // requiredExperience digits.
        ClipDraw.drawCenteredFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + rowGap + 39, y + (rowGap + 1 << 1));
        // The required value is shifted right by one digit width per digit of its own length.
        ClipDraw.drawDigits(graphics, this.hudImages[9], this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + rowGap + 34, y + (rowGap + 1 << 1), BattleState.combatants[0].experience);
        ClipDraw.drawDigits(graphics, this.hudImages[9], this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + rowGap + 54 + this.hudImages[9].getWidth() / 11 * GameUtil.countDigits(BattleState.combatants[0].requiredExperience), y + (rowGap + 1 << 1), BattleState.combatants[0].requiredExperience);
    }

    /**
     * Same layout as paintPlayerPanel, for any member index. It is used for member 1 on the hub
     * and for the selected member on the status and item pages.
     */
    private void paintPlayerPanelAt(Graphics graphics, int x, int y, int rowGap, int member) {
        // The level badge is drawn only on the hub, where this method is called only for member 1,
        // so it reads combatants[1] directly.
        if (screenStage == 0) {
            graphics.drawImage(this.djIcon, x, y - this.djIcon.getHeight() * 2, 20);
            ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[1].level, x + 6, y - this.djIcon.getHeight() * 2 + 5, 11);
        }

        int row;
        for (row = 0; row < 2; ++row) {
            ClipDraw.drawHorizontalFrame(graphics, this.hudImages[7], row, this.hudImages[7].getWidth() >> 1, this.hudImages[7].getHeight(), x, y + rowGap * row);
            ClipDraw.drawVerticalFrame(graphics, this.hudImages[8], row, this.hudImages[8].getWidth(), this.hudImages[8].getHeight() >> 1, x + (this.hudImages[7].getWidth() >> 1) + 4, y + 6 + rowGap * row);
        }

        // Every value below comes from the member argument, so the same panel serves either
        // member.
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[member].getHealth(), x + rowGap, y - 2, 11);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + rowGap + 39, y - 2);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[member].getMaxHealth(), x + rowGap + 26 + 5 * GameUtil.countDigits(BattleState.combatants[member].getMaxHealth()), y - 2, 11);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[member].getMana(), x + rowGap, y - 2 + rowGap, 11);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + (this.hudImages[7].getWidth() >> 1) + 39, y + rowGap - 2);
        ClipDraw.drawNumber(graphics, this.hudImages[9], BattleState.combatants[member].getMaxMana(), x + rowGap + 26 + 5 * GameUtil.countDigits(BattleState.combatants[member].getMaxMana()), y + rowGap - 2, 11);
        graphics.drawImage(this.hudImages[10], 118, y + (rowGap + 2 << 1), 20);
        graphics.drawImage(this.hudImages[11], 118 - this.hudImages[11].getWidth() - 2, y + (rowGap + 1 << 1), 20);
        ClipDraw.drawCenteredFrame(graphics, this.hudImages[9], 10, this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + 5 + rowGap + 39, y + (rowGap + 1 << 1));
        ClipDraw.drawDigits(graphics, this.hudImages[9], this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + rowGap + 34, y + (rowGap + 1 << 1), BattleState.combatants[member].experience);
        ClipDraw.drawDigits(graphics, this.hudImages[9], this.hudImages[9].getWidth() / 11, this.hudImages[9].getHeight(), x + rowGap + 54 + this.hudImages[9].getWidth() / 11 * GameUtil.countDigits(BattleState.combatants[member].requiredExperience), y + (rowGap + 1 << 1), BattleState.combatants[member].requiredExperience);
    }

    /**
     * Draws the status page for the selected member: the background band and tiles, the frame and
     * title, three stat boxes on two rows, the money line and the stat values.
     */
    private void paintStatus(Graphics graphics) {
        int tileCount;
        int index;
        int spacing;
        int left;
        int top;
        int labelWidth;
        int moneyX;
        int digitWidth;
        int iconX;
        // The number of tiles is how many whole hudImages[6] tiles fit in 240 px.
        tileCount = 240 / this.hudImages[6].getWidth();
        graphics.setColor(11043144);
        // The band runs from y 148 to 236 + the title height, so its height is 236 + h - 148.
        graphics.fillRect(0, 148, 240, 236 + this.hudImages[5].getHeight() - 148);

        for (index = 0; index < tileCount; ++index) {
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 148, 20);
        }

        ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
        // The title (frame 0 of the highlighted label strip) is drawn at y 5 and again at y 9.
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], 0, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), (240 - this.hudImages[3].getWidth() / 6 >> 1), 5);
        graphics.drawImage(this.hudImages[5], (240 - this.hudImages[5].getWidth() >> 1), 3, 20);
        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, 3 + this.hudImages[5].getHeight(), 240, 233);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), 320 - this.hudImages[4].getHeight());
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], 0, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), (240 - this.hudImages[3].getWidth() / 6 >> 1), 9);
        // Column pitch is the box width plus 17. Columns start at x 22, and the rows sit at y 164
        // and 194.
        spacing = 17 + this.frameBox.getWidth();
        left = 22;
        top = 164;
        labelWidth = this.attrLabels.getWidth() / 6;

        // The top row uses label frames 0..2 and the bottom row 3..5. The stat values are drawn in
        // the same order below.
        for (index = 0; index < 3; ++index) {
            graphics.drawImage(this.frameBox, 22 + spacing * index, 164, 20);
            ClipDraw.drawHorizontalFrame(graphics, this.attrLabels, index, labelWidth, this.attrLabels.getHeight(), 22 + spacing * index, 164);
            graphics.drawImage(this.frameBox, 22 + spacing * index, 194, 20);
            ClipDraw.drawHorizontalFrame(graphics, this.attrLabels, 3 + index, labelWidth, this.attrLabels.getHeight(), 22 + spacing * index, 194);
        }

        // The money icon ends at the screen's middle (x 120). The score digits then start 10 px +
        // 6 px per digit after the icon's left edge.
        moneyX = 120 - this.moneyIcon.getWidth();
        graphics.drawImage(this.moneyIcon, moneyX, 244, 20);
        // The last argument, 12, matches the frame count used for numberFont (width / 12).
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.score, moneyX + 6 * GameUtil.countDigits(BattleState.score) + 10, 246, 12);

        // Each value is placed at half a label width in from its column plus 4 px per digit, so
        // longer numbers shift right.
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getAttack(), (labelWidth >> 1) + left + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getAttack()), top + 4, 12);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getDefense(), (labelWidth >> 1) + left + spacing + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getDefense()), top + 4, 12);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getAccuracy(), (labelWidth >> 1) + left + spacing * 2 + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getAccuracy()), top + 4, 12);
        // One numberFont frame. Frame 10 is drawn as a separator after each bottom-row value.
        digitWidth = this.numberFont.getWidth() / 12;
        // The three-frame icon sits just left of the column start, one frame width plus 2 px to
        // the left.
        iconX = left - this.kangIcon.getWidth() / 3 - 2;
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].strengthStat, (labelWidth >> 1) + left - digitWidth, top + 4 + 30, 12);
        // The icon frames go to columns in the order 0, 2, 1 (strength, agility, intelligence).
        ClipDraw.drawHorizontalFrame(graphics, this.kangIcon, 0, this.kangIcon.getWidth() / 3, this.kangIcon.getHeight(), iconX, top + 4 + 5 + 21);
        ClipDraw.drawHorizontalFrame(graphics, this.numberFont, 10, digitWidth, this.numberFont.getHeight(), labelWidth + left + digitWidth * 3, top + 4 + 30);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].agilityStat, (labelWidth >> 1) + left + spacing - digitWidth, top + 4 + 30, 12);
        ClipDraw.drawHorizontalFrame(graphics, this.numberFont, 10, digitWidth, this.numberFont.getHeight(), spacing + labelWidth + left + digitWidth * 3, top + 4 + 30);
        ClipDraw.drawHorizontalFrame(graphics, this.kangIcon, 2, this.kangIcon.getWidth() / 3, this.kangIcon.getHeight(), iconX + spacing, top + 4 + 5 + 21);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].intelligenceStat, (labelWidth >> 1) + left + spacing * 2 - digitWidth, top + 4 + 30, 12);
        ClipDraw.drawHorizontalFrame(graphics, this.numberFont, 10, digitWidth, this.numberFont.getHeight(), (spacing << 1) + labelWidth + left + digitWidth * 3, top + 4 + 30);
        ClipDraw.drawHorizontalFrame(graphics, this.kangIcon, 1, this.kangIcon.getWidth() / 3, this.kangIcon.getHeight(), iconX + spacing * 2, top + 4 + 5 + 21);

    }

    /**
     * Draws the item page: background strips, title frame 1, the scroll bar, the kind-1 item list
     * with its cursor, the description, and the action popup and error notice when raised.
     */
    private void paintItemList(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(5844753);
        // The band starts at y 106 and is 150 + title height tall; tiles line its top (106) and y
        // 220.
        graphics.fillRect(0, 106, 240, 150 + this.hudImages[5].getHeight());
        int tileCount = 240 / this.hudImages[6].getWidth();

        for (int index = 0; index < tileCount; ++index) {
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 106, 20);
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 220, 20);
        }

        ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
        graphics.drawImage(this.hudImages[5], (240 - this.hudImages[5].getWidth() >> 1), 0, 20);
        // Frame 1 of the six-frame title strip is centered on the screen.
        int titleX = (240 - this.hudImages[3].getWidth() / 6 >> 1);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], 1, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), titleX, 5);
        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, this.hudImages[5].getHeight(), 240, this.panelHeight);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), 320 - this.hudImages[4].getHeight());
        // The scroll bar sits at the right edge from y 108, 120 px tall.
        paintScrollBar(graphics, this.huajiaoIcon, this.huatiaoIcon, 240 - this.huajiaoIcon.getWidth(), 108, 120);
        graphics.drawImage(this.hudImages[12], 240 - this.huajiaoIcon.getWidth() + 3, 120 + this.pointerBob, 20);
        graphics.setColor(65535);
        // itemIds is read with no null check, so buildItemList must have run; the hub does this on
        // entering stage 2.
        if (itemIds.length > 0) {
            paintItemNames(graphics, itemIds, GameUtil.font, 50, 150, 110, 240, 106, this.scrollOffset);
            // Anchor 24 is TOP|RIGHT, so the cursor's right edge sits at x 47, just left of the
            // names at 50. Its row is the screen row cursor, not the absolute index.
            graphics.drawImage(this.cursorIcon, 47, 110 + GameUtil.font.getHeight() * this.cursor, 24);
        }

        if (itemIds.length > 0) {
            // The description is of the absolute selection itemIds[cursor + scrollOffset], wrapped
            // in a 220 px box at y 260.
            GameUtil.drawWrappedText(graphics, ((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(itemIds[this.cursor + this.scrollOffset]))).description, 10, 260, 220, GameUtil.font, 65535);
        }

        // The action popup is a 70x70 box at (85, 125) with three frames of the seven-frame
        // hintBox strip: 0, 3 and 2 for actions 0, 1 and 2.
        if (this.itemPanelOpen) {
            graphics.setColor(7420433);
            graphics.fillRect(85, 125, 70, 70);
            ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 85, 125, 70, 70);
            // The text frames sit right of the cursor icon's width, with a pitch of the frame
            // height plus 2.
            ClipDraw.drawHorizontalFrame(graphics, this.hintBox, 0, this.hintBox.getWidth() / 7, this.hintBox.getHeight(), 90 + this.cursorIcon.getWidth(), 130);
            ClipDraw.drawHorizontalFrame(graphics, this.hintBox, 3, this.hintBox.getWidth() / 7, this.hintBox.getHeight(), 90 + this.cursorIcon.getWidth(), 130 + this.hintBox.getHeight() + 2);
            ClipDraw.drawHorizontalFrame(graphics, this.hintBox, 2, this.hintBox.getWidth() / 7, this.hintBox.getHeight(), 90 + this.cursorIcon.getWidth(), 130 + (this.hintBox.getHeight() + 2) * 2);
            graphics.drawImage(this.cursorIcon, 88, 131 + (this.hintBox.getHeight() + 2) * this.actionIndex, 20);
        }

        // The error notice is drawn last so it covers the action popup.
        if (this.errorShown) {
            int boxWidth = GameUtil.font.stringWidth("任务物品无法操作") + 10;
            int boxHeight = GameUtil.font.getHeight() + 10;
            int boxX = (240 - boxWidth) >> 1;
            int boxY = (320 - boxHeight) >> 1;
            graphics.setColor(7420433);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16711680);
            graphics.drawString("任务物品无法操作", boxX + 5, boxY + 5, 20);
        }
    }

    /**
     * Draws up to one screenful of item names and their counts from ids, starting at offset,
     * inside a clip of the given box, then restores the full-screen clip.
     */
    public static void paintItemNames(Graphics graphics, int[] ids, Font listFont, int nameX, int countX, int top, int width, int height, int offset) {
        graphics.setClip(nameX, top, width, height);
        // The number of rows that fit is height / font height; with 106 px and a 15 px font, that
        // is 7.
        int visibleRows = height / listFont.getHeight();
        int rows = ids.length < visibleRows ? ids.length : visibleRows;

        // The loop stops early at the end of ids, so an offset near the end draws fewer rows.
        for (int index = offset; index < rows + offset; ++index) {
            if (index >= ids.length) {
                return;
            }

            StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(ids[index]));
            // Only kind-1 entries are drawn; others leave a blank row at their position.
            if (item.kind == 1) {
                graphics.drawString(item.label, nameX, top + GameUtil.font.getHeight() * (index - offset), 20);
                // The count column shows "x" followed by the entry's slot value.
                graphics.drawString("x" + Integer.toString(item.slot), countX, top + GameUtil.font.getHeight() * (index - offset), 20);
            }
        }

        // The clip is reset to the full 240x320 screen so later drawing isn't clipped to the list.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Equipment page. armIcon has 5 frames, one per slot, and slotCursor 0..4 selects the
     * highlighted slot.
     */
    private void paintEquipment(Graphics graphics) {
        // Background band and tiles as on the item page, with the lower tile row at 242 instead of
        // 220.
        graphics.setColor(5844753);
        graphics.fillRect(0, 106, 240, 150 + this.hudImages[5].getHeight());
        int tileCount = 240 / this.hudImages[6].getWidth();

        for (int index = 0; index < tileCount; ++index) {
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 106, 20);
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 242, 20);
        }

        ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
        graphics.drawImage(this.hudImages[5], (240 - this.hudImages[5].getWidth() >> 1), 0, 20);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], 2, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), (240 - this.hudImages[3].getWidth() / 6 >> 1), 5);
        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, this.hudImages[5].getHeight(), 240, this.panelHeight);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), 320 - this.hudImages[4].getHeight());

        // The five slot icons are frames 0..4 of armIcon, stacked from y 113 with a pitch of icon
        // height plus 4.
        for (int slot = 0; slot < 5; ++slot) {
            ClipDraw.drawHorizontalFrame(graphics, this.armIcon, slot, this.armIcon.getWidth() / 5, this.armIcon.getHeight(), 10, 113 + (4 + this.armIcon.getHeight()) * slot);
        }

        // The highlight frame is 3 px up and to the left of the slot icon and 5 px larger, so it
        // surrounds the icon.
        if (this.blink) {
            //玩家选中的物品加浮动框效果
            ClipDraw.drawBorderPanel(graphics, this.arrowSetC, this.centerC, 7, 110 + (4 + this.armIcon.getHeight()) * slotCursor, this.armIcon.getWidth() / 5 + 5, this.armIcon.getHeight() + 5);
        }

        // The attack, defense and accuracy labels use label frames 0..2 at fixed positions in the
        // header. Each value is 4 px in, plus 4 px per digit.
        ClipDraw.drawHorizontalFrame(graphics, this.attrLabels, 0, this.attrLabels.getWidth() / 6, this.attrLabels.getHeight(), 87, 51);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getAttack(), 91 + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getAttack()), 53, 12);
        ClipDraw.drawHorizontalFrame(graphics, this.attrLabels, 1, this.attrLabels.getWidth() / 6, this.attrLabels.getHeight(), 152, 51);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getDefense(), 156 + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getDefense()), 53, 12);
        ClipDraw.drawHorizontalFrame(graphics, this.attrLabels, 2, this.attrLabels.getWidth() / 6, this.attrLabels.getHeight(), 87, 81);
        ClipDraw.drawNumber(graphics, this.numberFont, BattleState.combatants[this.portraitIndex].getAccuracy(), 91 + 4 * GameUtil.countDigits(BattleState.combatants[this.portraitIndex].getAccuracy()), 83, 12);
        // Each slot's name is drawn only when that slot's flag is set and its equipmentBonuses
        // entry is non-zero; 0 means an empty slot.
        if (BattleState.combatants[this.portraitIndex].weaponEquipped) {
            graphics.setColor(16711680);
            if (BattleState.combatants[this.portraitIndex].equipmentBonuses[0] != 0) {
                graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[0]))).label, 80, 112, 20);
            }
        }

        if (BattleState.combatants[this.portraitIndex].shoesEquipped) {
            graphics.setColor(16711680);
            if (BattleState.combatants[this.portraitIndex].equipmentBonuses[1] != 0) {
                graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[1]))).label, 80, 112 + (4 + this.armIcon.getHeight()) * 1, 20);
            }
        }

        if (BattleState.combatants[this.portraitIndex].armorEquipped) {
            graphics.setColor(16711680);
            if (BattleState.combatants[this.portraitIndex].equipmentBonuses[2] != 0) {
                graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[2]))).label, 80, 112 + (4 + this.armIcon.getHeight()) * 2, 20);
            }
        }

        if (BattleState.combatants[this.portraitIndex].helmetEquipped) {
            graphics.setColor(16711680);
            if (BattleState.combatants[this.portraitIndex].equipmentBonuses[3] != 0) {
                graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[3]))).label, 80, 112 + (4 + this.armIcon.getHeight()) * 3, 20);
            }
        }

        if (BattleState.combatants[this.portraitIndex].accessoryEquipped) {
            graphics.setColor(16711680);
            if (BattleState.combatants[this.portraitIndex].equipmentBonuses[4] != 0) {
                graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[4]))).label, 80, 112 + (4 + this.armIcon.getHeight()) * 4, 20);
            }
        }

        // A non-zero id in equipmentBonuses means the slot is filled. Its description is drawn at
        // y 245 starting at 240 - scrollX, so it slides in from the right edge.
        if (BattleState.combatants[this.portraitIndex].equipmentBonuses[slotCursor] != 0) {
            graphics.setColor(16777215);
            graphics.drawString(((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(BattleState.combatants[this.portraitIndex].equipmentBonuses[slotCursor]))).description, 240 - scrollX, 245, 0);
        }

        // The candidate list is painted last, covering the slot list from y 106 down.
        if (candidateListOpen) {
            this.paintEquipPanel(graphics);
        }

    }

    /**
     * Draws the candidate list for the highlighted slot: every itemIds entry with its slot value,
     * the cursor, the equip and cancel popup, and the already-equipped notice.
     */
    private void paintEquipPanel(Graphics graphics) {
        graphics.setColor(5844753);
        // The panel covers the lower screen from y 106 to the bottom edge (106 + 214 = 320).
        graphics.fillRect(0, 106, 240, 214);
        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, 106, 240, 214);
        graphics.setColor(16777215);
        graphics.setFont(GameUtil.getFont());
        // An empty list shows a centered notice two rows down, and no cursor.
        if (itemIds.length == 0) {
            graphics.drawString("没有任何物品", (240 - GameUtil.font.stringWidth("没有任何物品")) >> 1, 106 + GameUtil.font.getHeight() * 2, 20);
        } else {
            // All entries are drawn with no scrolling at a pitch of font height + 2. The count
            // follows the label with a 10 px gap.
            for (int index = 0; index < itemIds.length; ++index) {
                StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(itemIds[index]));
                graphics.drawString(item.label, 50, 109 + (GameUtil.font.getHeight() + 2) * index, 20);
                graphics.drawString(Integer.toString(item.slot), 50 + GameUtil.font.stringWidth(item.label) + 10, 109 + (GameUtil.font.getHeight() + 2) * index, 20);
            }

            // Here cursor is the absolute list index, the same index the equip action reads.
            graphics.drawImage(this.cursorIcon, 47, 110 + (GameUtil.font.getHeight() + 2) * this.cursor, 24);
        }

        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), 320 - this.hudImages[4].getHeight());
        // The popup has two rows: the equip icon (action 0) and hintBox frame 2 (action 1). The
        // cursor moves by actionIndex at a pitch of frame height + 2.
        if (this.equipPanelOpen) {
            graphics.setColor(7420433);
            graphics.fillRect(85, 135, 70, 50);
            ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 85, 135, 70, 50);
            graphics.drawImage(this.equipIcon, 95 + this.cursorIcon.getWidth(), 150, 0);
            ClipDraw.drawHorizontalFrame(graphics, this.hintBox, 2, this.hintBox.getWidth() / 7, this.hintBox.getHeight(), 95 + this.cursorIcon.getWidth(), 150 + this.hintBox.getHeight() + 2);
            graphics.drawImage(this.cursorIcon, 93, 151 + (this.hintBox.getHeight() + 2) * this.actionIndex, 20);
        }

        // The notice box is sized and centered the same way as the paint2 popups.
        if (this.equippedShown) {
            int boxWidth = GameUtil.font.stringWidth("已经被装备") + 10;
            int boxHeight = GameUtil.font.getHeight() + 10;
            int boxX = (240 - boxWidth) >> 1;
            int boxY = (320 - boxHeight) >> 1;
            ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(7420433);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.drawString("已经被装备", boxX + 5, boxY + 5, 20);
        }

    }

    /**
     * Shared chrome for stages 4..6 (background, frame, title, panel, soft key, scroll bar),
     * followed by the skill grid, quest list or shop list chosen by screenStage.
     */
    private void paintSubMenu(Graphics graphics) {
        graphics.setColor(5844753);
        // The band runs from y 175 to panelHeight + title height.
        graphics.fillRect(0, 175, 240, this.panelHeight - 175 + this.hudImages[5].getHeight());
        int tileCount = 240 / this.hudImages[6].getWidth();

        for (int index = 0; index < tileCount; ++index) {
            graphics.drawImage(this.hudImages[6], this.hudImages[6].getWidth() * index, 175, 20);
        }

        ClipDraw.drawBorderPanel(graphics, this.arrowSetA, this.centerA, 0, 0, 240, 320);
        // Stage 6 (shop) has no title frame or title label.
        if (screenStage != 6) {
            graphics.drawImage(this.hudImages[5], (240 - this.hudImages[5].getWidth() >> 1), 3, 20);
        }

        if (screenStage != 6) {
            // The title frame index is screenStage - 1, so skills (4) use frame 3 and quests (5)
            // use frame 4.
            ClipDraw.drawHorizontalFrame(graphics, this.hudImages[3], screenStage - 1, this.hudImages[3].getWidth() / 6, this.hudImages[3].getHeight(), (240 - this.hudImages[3].getWidth() / 6 >> 1), 9);
        }

        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, 0, 3 + this.hudImages[5].getHeight(), 240, this.panelHeight);
        ClipDraw.drawHorizontalFrame(graphics, this.hudImages[4], 1, this.hudImages[4].getWidth() >> 1, this.hudImages[4].getHeight(), 240 - (this.hudImages[4].getWidth() >> 1), 320 - this.hudImages[4].getHeight());
        // The scroll bar runs from just under the title frame down to y 175.
        paintScrollBar(graphics, this.huajiaoIcon, this.huatiaoIcon, 240 - this.huajiaoIcon.getWidth(), this.hudImages[5].getHeight() + 4, 175 - this.hudImages[5].getHeight());
        graphics.drawImage(this.hudImages[12], 240 - this.huajiaoIcon.getWidth() + 3, this.hudImages[5].getHeight() + 16 + this.pointerBob, 20);
        graphics.setFont(GameUtil.getFont());
        int index;
        switch (screenStage) {
            case 4:
                graphics.setColor(16777215);
                // Skills are laid out two per row: even cursor values are in the left column (x
                // 40), odd ones in the right (x 140). The row is cursor / 2 at a pitch of font
                // height + 2.
                if (this.cursor % 2 == 0) {
                    graphics.drawImage(this.cursorIcon, 37, 40 + (GameUtil.font.getHeight() + 2) * (this.cursor / 2), 24);
                }

                if (this.cursor % 2 == 1) {
                    graphics.drawImage(this.cursorIcon, 137, 40 + (GameUtil.font.getHeight() + 2) * (this.cursor / 2), 24);
                }

                // The labels follow the same rule: skill 5 goes on row 2 in the right column.
                for (index = 0; index < skillIds[this.portraitIndex].length; ++index) {
                    StageConfig skill = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(skillIds[this.portraitIndex][index]));
                    if (index % 2 == 0) {
                        graphics.drawString(skill.label, 40, 40 + (GameUtil.font.getHeight() + 2) * (index / 2), 20);
                    }

                    if (index % 2 == 1) {
                        graphics.drawString(skill.label, 140, 40 + (GameUtil.font.getHeight() + 2) * (index / 2), 20);
                    }
                }

                // The description is shown only when the member has skills, since cursor indexes
                // into skillIds.
                if (skillIds[this.portraitIndex].length > 0) {
                    GameUtil.drawWrappedText(graphics, ((StageConfig) SceneManager.itemTable.goods.get(Integer.toString(skillIds[this.portraitIndex][this.cursor]))).description, 10, 185, 210, GameUtil.font, 16776960);
                }
                // Popups for subState. Case 2 lists member 0, and member 1 only in dual mode, with
                // the cursor on targetIndex.
                switch (this.subState) {
                    case 1: {
                        int boxWidth = GameUtil.font.stringWidth("非战斗中，不可使用") + 10;
                        int boxHeight = GameUtil.font.getHeight() + 10;
                        int boxX = (240 - boxWidth) >> 1;
                        int boxY = (320 - boxHeight) >> 1;
                        graphics.setColor(7420433);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(16711680);
                        graphics.drawString("非战斗中，不可使用", boxX + 5, boxY + 5, 20);
                        break;
                    }
                    case 2: {
                        // The picker's width comes from a padded name string plus the cursor
                        // icon's width, leaving room for the cursor beside the names.
                        int boxWidth = GameUtil.font.stringWidth("111韩问天111") + this.cursorIcon.getWidth();
                        int boxHeight = GameUtil.font.getHeight() * 2 + 10;
                        int boxX = (240 - boxWidth) >> 1;
                        int boxY = (320 - boxHeight) >> 1;
                        graphics.setColor(7420433);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(16711680);
                        graphics.drawString("韩问天", this.cursorIcon.getWidth() + boxX + 6, boxY + 4, 20);
                        if (BattleState.dualMode) {
                            graphics.drawString("李若眉", this.cursorIcon.getWidth() + boxX + 6, boxY + 4 + GameUtil.font.getHeight(), 20);
                        }

                        graphics.drawImage(this.cursorIcon, boxX + this.cursorIcon.getWidth() + 6 - 3, boxY + 4 + GameUtil.font.getHeight() * this.targetIndex, 24);
                        break;
                    }
                    case 3: {
                        int boxWidth = GameUtil.font.stringWidth("魔法值不足，不可使用") + 10;
                        int boxHeight = GameUtil.font.getHeight() + 10;
                        int boxX = (240 - boxWidth) >> 1;
                        int boxY = (320 - boxHeight) >> 1;
                        graphics.setColor(7420433);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(16711680);
                        graphics.drawString("魔法值不足，不可使用", boxX + 5, boxY + 5, 20);
                        break;
                    }
                    case 4: {
                        int boxWidth = GameUtil.font.stringWidth("全体成员生命得到恢复") + 10;
                        int boxHeight = GameUtil.font.getHeight() + 10;
                        int boxX = (240 - boxWidth) >> 1;
                        int boxY = (320 - boxHeight) >> 1;
                        graphics.setColor(7420433);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(16711680);
                        graphics.drawString("全体成员生命得到恢复", boxX + 5, boxY + 5, 20);
                        break;
                    }
                    case 5: {
                        int boxWidth = GameUtil.font.stringWidth("韩问天生命得到恢复") + 10;
                        int boxHeight = GameUtil.font.getHeight() + 10;
                        int boxX = (240 - boxWidth) >> 1;
                        int boxY = (320 - boxHeight) >> 1;
                        graphics.setColor(7420433);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        ClipDraw.drawBorderPanel(graphics, this.arrowSetB, this.centerB, boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(16711680);
                        // The heal message names the member chosen as target.
                        switch (this.targetIndex) {
                            case 0:
                                graphics.drawString("韩问天生命得到恢复", boxX + 5, boxY + 5, 20);
                                break;
                            case 1:
                                graphics.drawString("李若眉生命得到恢复", boxX + 5, boxY + 5, 20);
                        }
                    }
                }
                break;
            case 5:
                // The quest list is shown when member 0 has no weapon equipped, or when both
                // lastSelected >= 0 and sceneId >= -1. Otherwise only the empty notice is shown.
                if ((BattleState.lastSelected >= 0 || !BattleState.combatants[0].weaponEquipped) && (MainCanvas.sceneId >= -1 || !BattleState.combatants[0].weaponEquipped)) {
                    graphics.drawImage(this.cursorIcon, 47, 40 + (GameUtil.font.getHeight() + 2) * this.cursor, 24);
                    graphics.setColor(16777215);
                    // The heading is the mission title at lastSelected, or the last title when
                    // lastSelected is negative.
                    graphics.drawString(MapScreen.missionLoader.titles[BattleState.lastSelected < 0 ? MapScreen.missionLoader.titles.length - 1 : BattleState.lastSelected], 50, 40, 20);
                    // Tasks are listed from row 1 down, so cursor 0 is the heading and cursor k is
                    // tasks[k - 1].
                    if (this.tasks.size() > 0) {
                        for (index = 0; index < this.tasks.size(); ++index) {
                            graphics.drawString(((MissionData) this.tasks.elementAt(index)).name, 50, 40 + (GameUtil.font.getHeight() + 2) * (index + 1), 20);
                        }
                    }

                    // The description follows the cursor: row 0 shows the heading mission's
                    // description, other rows the chosen task's intro.
                    if (this.cursor == 0) {
                        GameUtil.drawWrappedText(graphics, MapScreen.missionLoader.descriptions[BattleState.lastSelected < 0 ? MapScreen.missionLoader.descriptions.length - 1 : BattleState.lastSelected], 10, 185, 210, GameUtil.font, 16776960);
                    } else if (this.tasks.size() > 0) {
                        GameUtil.drawWrappedText(graphics, ((MissionData) this.tasks.elementAt(this.cursor - 1)).intro, 10, 185, 210, GameUtil.font, 16776960);
                    }
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("暂无任务", 50, 40, 20);
                }
                break;
            case 6:
                graphics.setColor(16777215);
                // The list box is pageSize rows at a pitch of font height + 1; with pageSize 6 and
                // a 15 px font, it is 96 px tall.
                int listHeight = (GameUtil.font.getHeight() + 1) * this.pageSize;
                graphics.drawImage(this.cursorIcon, 50, 35 + (GameUtil.font.getHeight() + 1) * this.cursor, 24);
                // Rows pageOffset onwards are drawn, and the cursor row stays within
                // 0..pageSize-1.
                paintStringList(graphics, this.shop.names, 50, 35, 240, listHeight, this.pageOffset);
                graphics.setColor(16711680);
                // The description is clipped to the 210x100 box at (10, 185); this clip is still
                // set when the method returns.
                graphics.setClip(10, 185, 210, 100);
                // Starting at y 215 + textScroll, the text creeps upward as updateBlink lowers
                // textScroll, then starts again from 200 below.
                GameUtil.drawWrappedText(graphics, this.shop.descriptions[this.cursor + this.pageOffset], 10, this.textScroll + 175 + 40, 210, GameUtil.font, 16776960);
        }

    }

    /**
     * Draws as many lines from offset as fit in the box at a pitch of font height + 1, inside a
     * clip, then restores the full clip. offset + visible rows must not pass the array's end,
     * since there is no bounds check.
     */
    private static void paintStringList(Graphics graphics, String[] lines, int x, int y, int width, int height, int offset) {
        graphics.setClip(x, y, width, height);
        // Rows that fit is height / font height, at most the array length. With a height of 96 and
        // a 15 px font, that is 6.
        int visibleRows = height / GameUtil.font.getHeight();
        int rows = lines.length < visibleRows ? lines.length : visibleRows;

        // The shop's down key raises pageOffset only while names.length > pageSize + pageOffset,
        // which keeps this loop inside the array.
        for (int index = offset; index < rows + offset; ++index) {
            graphics.drawString(lines[index], x, y + (GameUtil.font.getHeight() + 1) * (index - offset), 20);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Walks missions by the keys "0" to "size-1" and appends each mission whose state is 3, in key
     * order.
     */
    private static void collectQuests(Vector target) {
        for (int index = 0; index < SceneManager.dataLoader.missions.size(); ++index) {
            MissionData mission = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(index));
            // A missing key would return null and fail on .state, so the keys must be dense from
            // 0.
            if (mission.state == 3) {
                target.addElement(mission);
            }
        }

    }

    /**
     * Turns member's 10 formation flags into skill ids: each flag equal to 1 at index i yields id
     * i + 46, in index order. For example, flags at 0 and 3 give {46, 49}.
     */
    public static void buildSkillIds(int member) {
        int count = 0;

        for (int index = 0; index < 10; ++index) {
            if (BattleState.formation[member][index] == 1) {
                ++count;
            }
        }

        int[] ids = new int[count];
        int next = 0;

        for (int index = 0; index < 10; ++index) {
            if (BattleState.formation[member][index] == 1) {
                // 46 is the first skill id in itemTable; the description and label lookups use
                // these ids.
                ids[next] = index + 46;
                ++next;
            }
        }

        // The result replaces the member's row outright; an all-zero row gives an empty array.
        skillIds[member] = ids;
    }

    /**
     * One frame of logic: input first, then the purchase flow, then the blink and scroll timers,
     * which run only in mode 1.
     */
    public final void update() {
        this.handleInput();
        this.updateSending();
        switch (mode) {
            case 1:
                this.updateBlink();
        }

    }

    /**
     * Drives the time-based effects for the current screenStage: the blink on the hub and
     * equipment pages, the equipment marquee and the shop text scroll.
     */
    private void updateBlink() {
        // The hub blinks when more than 100 ms have passed since the last toggle; the equipment
        // page uses 300 ms.
        if (screenStage == 0 && MainCanvas.currentTime() - this.lastToggleTime > 100L) {
            this.lastToggleTime = MainCanvas.currentTime();
            this.blink = !this.blink;
        }

        if (screenStage == 3 && MainCanvas.currentTime() - this.lastToggleTime > 300L) {
            this.lastToggleTime = MainCanvas.currentTime();
            this.blink = !this.blink;
        }

        // The marquee moves 2 px per frame and restarts at 690, which is 345 frames later.
        if (screenStage == 3) {
            this.scrollX += 2;
            if (this.scrollX >= 690) {
                this.scrollX = 0;
            }
        }

        // The shop text moves up 1 px per frame and jumps from -200 back to 200.
        if (screenStage == 6) {
            --this.textScroll;
            if (this.textScroll <= -200) {
                this.textScroll = 200;
            }
        }

    }

    /**
     * Routes keys to the hub or system menu handler, then clears key state so each press acts only
     * in this tick.
     */
    private void handleInput() {
        if (MainCanvas.checkIntegrity1()) {
            return;
        }
        switch (mode) {
            case 1:
                // Outside dual mode only member 0 exists, so portraitIndex is forced to 0 before
                // any page reads it.
                if(!BattleState.dualMode){
                    portraitIndex = 0;
                }
                this.handleHomeInput();
                break;
            case 2:
                this.handleMenuInput();
        }

        // Some paths below also reset and return early; this reset covers the rest.
        MainCanvas2.resetKeys();
    }

    /**
     * System menu keys: back returns to the hub, confirm acts on menuIndex, and up and down move
     * it with wrap-around. While the saved notice shows, only confirm (which closes it) is taken.
     */
    private void handleMenuInput() {
        // Every other key is swallowed while the notice is up, so no action fires behind it.
        if (this.savedShown) {
            if (MainCanvas2.isHeld(262176)) {
                this.savedShown = false;
            }

            MainCanvas2.resetKeys();
            return;
        }

        // Back on the menu clears the notice and returns to mode 1.
        if (MainCanvas2.isHeld(131072)) {
            this.savedShown = false;
            switch (screenStage) {
                case 0:
                    mode = 1;
                    MainCanvas2.resetKeys();
            }
        }

        // Key mask 262176 is the confirm key throughout this class.
        if (MainCanvas2.isHeld(262176)) {
            if (this.savedShown) {
                this.savedShown = false;
                MainCanvas2.resetKeys();
                return;
            }

            switch (screenStage) {
                case 0:
                    // Rows: 0 leaves to screen 4, 1 saves, 2 toggles music, 3 loads, and 4
                    // switches to screen 7.
                    switch (this.menuIndex) {
                        case 0:
                            // SceneManager is put into state 0 before the screen switch, as at
                            // every exit to screen 4 in this class.
                            SceneManager.setState(0);
                            this.canvas.switchScreen(4);
                            break;
                        case 1:
                            // Saving is allowed only when sceneId > -2. It writes the config
                            // records (saveSettings) and then the save records (saveAll).
                            if (MainCanvas.sceneId > -2) {
                                this.savedShown = true;
                                saveSettings();
                                saveAll();
                            }
                            break;
                        case 2:
                            // Turning music off stops the player but keeps it. Turning it on
                            // resumes the kept player, or makes a new looping one after release()
                            // has cleared it.
                            BattleState.musicOn = !BattleState.musicOn;
                            if (!BattleState.musicOn) {
                                if (this.canvas.pauseHandler != null) {
                                    this.canvas.pauseHandler.stop();
                                }

                                System.gc();
                            } else if (this.canvas.pauseHandler != null) {
                                this.canvas.pauseHandler.play();
                            } else {
                                this.canvas.pauseHandler = new SoundPlayer("/res/mid/1.mid", 0, -1);
                                this.canvas.pauseHandler.play();
                            }
                            break;
                        case 3:
                            // Loading, like exiting through row 4, is refused when sceneId <= -2,
                            // and the menu stays as it is.
                            if (MainCanvas.sceneId <= -2) {
                                return;
                            }

                            // Loads only when the config store has records. Phase and scripted flags
                            // are reset before loading so the reloaded scene starts fresh.
                            if (RecordStoreHelper.hasRecords(RecordStoreHelper.configStoreName)) {
                                MainCanvas.phase = 0;
                                MainCanvas.busy = false;
                                BattleSetup.scripted = false;
                                SceneManager.setState(0);
                                MapSprite.setSceneId(3);
                                StartMenuScene.loadSave();
                                StartMenuScene.loadConfig();
                                SceneManager.setState(0);
                                this.canvas.switchScreen(4);
                            }
                            break;
                        case 4:
                            // screenStage of the start menu is set to 2 after the switch.
                            if (MainCanvas.sceneId <= -2) {
                                return;
                            }

                            this.canvas.switchScreen(7);
                            StartMenuScene.screenState = 2;
                    }
            }
        }

        // 268435460 moves the selection up and 536871168 down. On the menu both wrap over rows
        // 0..4.
        if (MainCanvas2.isHeld(268435460)) {
            switch (screenStage) {
                case 0:
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                default:
                    break;
            }
        }

        if (MainCanvas2.isHeld(536871168)) {
            switch (screenStage) {
                case 0:
                    ++this.menuIndex;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Advances an open purchase. The first time sendState is 1, it starts a thread that waits for
     * MyMidlet's send result and sets the next state. Two seconds after state 4, it closes the
     * view, grants the entry's reward and saves.
     */
    private void updateSending() {
        if (this.messaging) {
            // threadStarted stops a new thread from starting on every frame while state 1 lasts.
            if (this.sendState == 1 && !this.threadStarted) {
                this.threadStarted = true;
                (new Thread() {
                    // Runs apart from the game loop and writes sendState, sentCounts and
                    // sendFinishTime on this GameScreen.
                    public final void run() {
                        // Polls MyMidlet.sendFinished every 50 ms until a send result arrives. The loop
                        // has no other exit, so the thread lives until the result comes.
                        while (true) {
                            if (MyMidlet.sendFinished) {
                                // When sendFailed is false the send counts as delivered; when it is
                                // true the send failed (state 3). Both flags are cleared below so
                                // the next result is not read twice.
                                if (!MyMidlet.sendFailed) {
                                    // A successful send adds one to the count for the entry at
                                    // cursor + pageOffset. The cursor can't move meanwhile,
                                    // because the hub's arrow keys don't act on the messaging
                                    // view.
                                    ++GameScreen.sentCounts[GameScreen.this.cursor + GameScreen.this.pageOffset];
                                    // When enough messages have gone out, the counts are saved at
                                    // once, before the reward is granted two seconds later.
                                    if (GameScreen.sentCounts[GameScreen.this.cursor + GameScreen.this.pageOffset] >= GameScreen.this.shop.amounts[GameScreen.this.cursor + GameScreen.this.pageOffset]) {
                                        // Uses the same record, 2 of storeName, that saveAll
                                        // writes.
                                        RecordStoreHelper.saveIntArray(2, RecordStoreHelper.storeName, GameScreen.sentCounts);
                                        GameScreen.this.sendState = 4;
                                        GameScreen.this.sendFinishTime = MainCanvas.currentTime();
                                        // Entries with limit 100 can be bought again: their count
                                        // goes back to 0, and updateSending grants the reward on
                                        // that 0.
                                        if (GameScreen.this.shop.limits[GameScreen.this.cursor + GameScreen.this.pageOffset] == 100) {
                                            GameScreen.sentCounts[GameScreen.this.cursor + GameScreen.this.pageOffset] = 0;
                                        }
                                    } else {
                                        // State 2 prompts for the next message. The send key
                                        // returns the flow to 1 and a new thread.
                                        GameScreen.this.sendState = 2;
                                    }
                                } else {
                                    GameScreen.this.sendState = 3;
                                }

                                // threadStarted is cleared before the MyMidlet flags, so a later
                                // send can start its own thread once this one has read the result.
                                GameScreen.this.threadStarted = false;
                                MyMidlet.sendFailed = false;
                                MyMidlet.sendFinished = false;
                                break;
                            }

                            // Checks the flag every 50 ms.
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }

            // Only after 2000 ms in state 4 does the flow close. sendFinishTime is reset so this
            // block runs once per completion.
            if (this.sendState == 4 && MainCanvas.currentTime() - this.sendFinishTime > 2000L) {
                this.sendFinishTime = MainCanvas.currentTime();
                this.messaging = false;
                this.sendState = 0;
                // The reward condition holds for repeatable entries (limit 100) whose count was
                // reset to 0, or for any entry whose count has reached its amount. For example,
                // amounts 2 with limit 1 pays out once the second send succeeds.
                if (this.shop.limits[this.cursor + this.pageOffset] == 100 && sentCounts[this.cursor + this.pageOffset] == 0 || sentCounts[this.cursor + this.pageOffset] >= this.shop.amounts[this.cursor + this.pageOffset]) {
                    // The reward is chosen by the absolute shop index 0..7, so the order of the
                    // shop table must match these cases.
                    switch (this.cursor + this.pageOffset) {
                        case 0:
                            // Entry 0 adds 3000 to the score.
                            BattleState.score += 3000;
                            break;
                        case 1:
                            // Entry 1 adds 4 levels to each member, re-running allocation, only
                            // while member 0's level is at most levelCap.
                            if (BattleState.combatants[0].level <= BattleState.levelCap) {
                                BattleState.combatants[0].addLevel(4);
                                BattleState.combatants[0].allocation();
                                if (BattleState.dualMode) {
                                    BattleState.combatants[1].addLevel(4);
                                    BattleState.combatants[1].allocation();
                                }
                            }
                            break;
                        case 2:
                            BattleState.expBoost = true;
                            break;
                        case 3:
                            // Entry 3 adds one of each of the items with ids 74..83 through the
                            // effect queue.
                            int[] rewardItems = new int[]{74, 75, 76, 77, 78, 79, 80, 81, 82, 83};

                            for (int index = 0; index < rewardItems.length; ++index) {
                                BattleState.effectQueue.addItemById(rewardItems[index], 1);
                            }
                            break;
                        case 4:
                            BattleState.levelCap = 99;
                            break;
                        case 5:
                            BattleState.avoidBought = true;
                            break;
                        // Entry 6 combines the flags of entries 2, 5 and 7, the score of entry 0
                        // and the items of entry 3.
                        case 6:
                            BattleState.avoidBought = true;
                            BattleState.trainingMapOpen = true;
                            BattleState.expBoost = true;
                            BattleState.score += 3000;
                            int[] bundleItems = new int[]{74, 75, 76, 77, 78, 79, 80, 81, 82, 83};

                            for (int index = 0; index < bundleItems.length; ++index) {
                                BattleState.effectQueue.addItemById(bundleItems[index], 1);
                            }
                            break;
                        case 7:
                            BattleState.trainingMapOpen = true;
                    }
                }

                // Both stores are saved after every completed purchase, whether or not a reward
                // case matched.
                saveSettings();
                saveAll();
            }
        }

    }

    /**
     * Hub keys: the send and back keys while messaging, back to leave a page or panel, horizontal
     * keys for tabs and skill columns, confirm for the page action, and vertical keys for members
     * and list cursors. While the level or error notice is up, only confirm (which clears it) is
     * taken.
     */
    private void handleHomeInput() {
        if (!this.levelLowShown && !this.errorShown) {
            // Key 65536 sends from the prompt (0), partial (2) or failed (3) state and moves to 1.
            // In states 1 and 4 it does nothing, so a second send can't start.
            if (MainCanvas2.isHeld(65536)) {
                if (this.messaging) {
                    switch (this.sendState) {
                        case 0:
                            MyMidlet.sendMsg();
                            this.sendState = 1;
                            break;
                        case 2:
                            MyMidlet.sendMsg();
                            this.sendState = 1;
                            break;
                        case 3:
                            MyMidlet.sendMsg();
                            this.sendState = 1;
                    }
                }
            }

            // Key 131072 is back. While messaging, it cancels from states 0, 2 and 3 and always
            // returns here, so a send in progress can't be left.
            if (MainCanvas2.isHeld(131072)) {
                if (this.messaging) {
                    switch (this.sendState) {
                        case 0:
                            this.messaging = false;
                            this.sendState = 0;
                            break;
                        case 2:
                            this.messaging = false;
                            this.sendState = 0;
                            break;
                        case 3:
                            this.messaging = false;
                            this.sendState = 0;
                    }

                    MainCanvas2.resetKeys();
                    return;
                }

                // Leaving a page closes the item popup and resets the shared cursor before the
                // screenStage switch.
                this.itemPanelOpen = false;
                this.cursor = 0;
                // Back from a page returns to the hub with member 0 selected. Back from the hub
                // leaves to screen 4 with scene id 2.
                switch (screenStage) {
                    case 0:
                        SceneManager.setState(0);
                        MapSprite.setSceneId(2);
                        this.canvas.switchScreen(4);
                        break;
                    case 1:
                        screenStage = 0;
                        this.portraitIndex = 0;
                        break;
                    case 2:
                        screenStage = 0;
                        this.portraitIndex = 0;
                        break;
                    case 3:
                        // On the equipment page, back first closes the candidate list and its
                        // popups; only a second back returns to the hub.
                        if (!this.candidateListOpen) {
                            screenStage = 0;
                            this.portraitIndex = 0;
                        } else {
                            this.candidateListOpen = false;
                            this.slotCursor = 0;
                            this.equipPanelOpen = false;
                            this.equippedShown = false;
                        }
                        break;
                    case 4:
                        screenStage = 0;
                        this.portraitIndex = 0;
                        this.subState = 0;
                        this.levelLowShown = false;
                        break;
                    case 5:
                        screenStage = 0;
                        this.portraitIndex = 0;
                        break;
                    // Back from the shop leaves for screen 4 directly, not the hub; screenStage is
                    // left at 6.
                    case 6:
                        if (!this.messaging) {
                            screenStage = 6;
                            this.portraitIndex = 0;
                            this.ownedShown = false;
                            SceneManager.setState(0);
                            MapSprite.setSceneId(2);
                            this.canvas.switchScreen(4);
                        }
                }
            }

            // Key 1073741840 moves left: on the hub it wraps the tab 0..5, and on the skill grid
            // it moves one skill back without wrapping.
            if (MainCanvas2.isHeld(1073741840)) {
                switch (screenStage) {
                    case 0:
                        --this.homeCursor;
                        if (this.homeCursor < 0) {
                            this.homeCursor = 5;
                        }
                        break;
                    case 4:
                        // Horizontal moves on the skill grid work only with no popup open
                        // (subState 0).
                        switch (this.subState) {
                            case 0:
                                if (this.cursor > 0) {
                                    --this.cursor;
                                }
                        }
                }
            }

            // Key -2147483584 moves right, the mirror of the left key, stopping at the last skill.
            if (MainCanvas2.isHeld(-2147483584)) {
                switch (screenStage) {
                    case 0:
                        ++this.homeCursor;
                        if (this.homeCursor > 5) {
                            this.homeCursor = 0;
                        }
                        break;
                    case 4:
                        switch (this.subState) {
                            case 0:
                                if (this.cursor < skillIds[this.portraitIndex].length - 1) {
                                    ++this.cursor;
                                }
                        }
                }
            }

            // Confirm. The notice check below clears a notice raised earlier in this same tick.
            if (MainCanvas2.isHeld(262176)) {
                if (this.levelLowShown || this.errorShown) {
                    this.levelLowShown = false;
                    this.errorShown = false;
                    MainCanvas2.resetKeys();
                    return;
                }

                switch (screenStage) {
                    case 0:
                        // Tabs 0..4 open stages 1..5, and tab 5 switches to the system menu. The
                        // item tab rebuilds the kind-1 list first, so paintItemList has a fresh
                        // itemIds.
                        switch (this.homeCursor) {
                            case 0:
                                screenStage = 1;
                                break;
                            case 1:
                                buildItemList(1);
                                screenStage = 2;
                                break;
                            case 2:
                                screenStage = 3;
                                break;
                            case 3:
                                screenStage = 4;
                                break;
                            case 4:
                                screenStage = 5;
                                break;
                            case 5:
                                mode = 2;
                        }
                        break;
                    default:
                        break;
                    // The item page does nothing on an empty list. The first confirm opens the
                    // action popup, and the next one runs actionIndex.
                    case 2:
                        if (itemIds.length == 0) {
                            return;
                        }

                        if (!this.itemPanelOpen) {
                            this.itemPanelOpen = true;
                        } else {
                            // The item is itemIds[cursor + scrollOffset], the same entry the list
                            // highlights.
                            StageConfig item = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(itemIds[this.cursor + this.scrollOffset]));
                            switch (this.actionIndex) {
                                case 0:
                                    if (!this.errorShown) {
                                        // Items with price 0 can't be used and raise the error
                                        // popup instead.
                                        if (item.price != 0) {
                                            // When applyItemAt returns true, the view steps back
                                            // one row, first by scrolling and then by cursor, and
                                            // itemIds is left as built.
                                            if (BattleState.effectQueue.applyItemAt(BattleState.combatants[this.portraitIndex], item, this.portraitIndex)) {
                                                // For example, with scrollOffset 2 the view scrolls
                                                // to 1 and the cursor row stays.
                                                if (this.scrollOffset > 0) {
                                                    --this.scrollOffset;
                                                } else if (this.cursor > 0) {
                                                    --this.cursor;
                                                }
                                            }

                                            this.itemPanelOpen = false;
                                            this.actionIndex = 0;
                                        } else {
                                            this.errorShown = true;
                                        }
                                    } else {
                                        this.errorShown = false;
                                    }
                                    break;
                                case 1:
                                    // Rebuilds the list after consumeItem and resets cursor and
                                    // scroll, since the list may have changed length.
                                    BattleState.effectQueue.consumeItem(item);
                                    buildItemList(1);
                                    this.itemPanelOpen = false;
                                    this.actionIndex = 0;
                                    this.cursor = 0;
                                    this.scrollOffset = 0;
                                    break;
                                case 2:
                                    this.itemPanelOpen = false;
                                    this.actionIndex = 0;
                            }
                        }
                        break;
                    // Every confirm on the equipment page first rebuilds itemIds for the slot's
                    // item kind (slot 0 → 4, 1 → 6, 2 → 2, 3 → 5, 4 → 3).
                    case 3:
                        switch (this.slotCursor) {
                            case 0:
                                buildItemList(4);
                                break;
                            case 1:
                                buildItemList(6);
                                break;
                            case 2:
                                buildItemList(2);
                                break;
                            case 3:
                                buildItemList(5);
                                break;
                            case 4:
                                buildItemList(3);
                        }

                        // The first confirm opens the list. With items, the next opens the popup,
                        // and the one after runs action 0 (equip) or 1 (cancel).
                        if (!this.candidateListOpen) {
                            this.candidateListOpen = true;
                        } else if (itemIds.length > 0) {
                            if (!this.equipPanelOpen) {
                                this.equipPanelOpen = true;
                            } else {
                                switch (this.actionIndex) {
                                    case 0:
                                        // The candidate list has no scrolling, so cursor is the
                                        // absolute index into itemIds.
                                        StageConfig equipment = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(itemIds[this.cursor]));
                                        // Equipping needs the member's level to be at least the
                                        // item's requiredLevel; otherwise the level popup is shown.
                                        if (BattleState.combatants[this.portraitIndex].level >= equipment.requiredLevel) {
                                            switch (this.slotCursor) {
                                                case 0:
                                                    BattleState.effectQueue.equipSlot0(BattleState.combatants[this.portraitIndex], equipment);
                                                    break;
                                                case 1:
                                                    BattleState.effectQueue.equipSlot1(BattleState.combatants[this.portraitIndex], equipment);
                                                    break;
                                                case 2:
                                                    BattleState.effectQueue.equipSlot2(BattleState.combatants[this.portraitIndex], equipment);
                                                    break;
                                                case 3:
                                                    BattleState.effectQueue.equipSlot3(BattleState.combatants[this.portraitIndex], equipment);
                                                    break;
                                                case 4:
                                                    BattleState.effectQueue.equipSlot4(BattleState.combatants[this.portraitIndex], equipment);
                                            }

                                            // After equipping, the popup closes and the cursor
                                            // returns to the top. The list stays open for another
                                            // pick.
                                            this.equipPanelOpen = false;
                                            this.actionIndex = 0;
                                            this.cursor = 0;
                                        } else {
                                            this.levelLowShown = true;
                                        }
                                        break;
                                    case 1:
                                        this.equipPanelOpen = false;
                                        this.actionIndex = 0;
                                        this.cursor = 0;
                                }
                            }
                        }

                        break;
                    case 4:
                        // Confirm does nothing for a member with no skills.
                        if (skillIds[this.portraitIndex].length == 0) {
                            break;
                        }

                        // The skill under the cursor. values[0] is its type, values[1] its MP cost
                        // and values[2] its heal amount.
                        StageConfig skill = (StageConfig) SceneManager.itemTable.goods.get(Integer.toString(skillIds[this.portraitIndex][this.cursor]));
                        switch (this.subState) {
                            case 0:
                                // Type 3 heals one target and opens the picker. Type 4 heals both
                                // members at once, and any other type can't be used here.
                                if (skill.values[0] == 3) {
                                    // The mana left after the cost must be above 0: with 10 MP and
                                    // a cost of 10, the cast is refused with notice 3.
                                    if (BattleState.combatants[this.portraitIndex].getMana() - skill.values[1] > 0) {
                                        this.subState = 2;
                                    } else {
                                        this.subState = 3;
                                    }
                                } else if (skill.values[0] == 4) {
                                    if (BattleState.combatants[this.portraitIndex].getMana() - skill.values[1] > 0) {
                                        // The caster pays; both members heal, as in battle.
                                        BattleState.combatants[this.portraitIndex].changeMp(-skill.values[1]);
                                        BattleState.combatants[0].changeHp(skill.values[2]);
                                        BattleState.combatants[1].changeHp(skill.values[2]);
                                        this.subState = 4;
                                    } else {
                                        this.subState = 3;
                                    }
                                } else {
                                    this.subState = 1;
                                }
                                break;
                            case 1:
                                this.subState = 0;
                                break;
                            // The picker confirms the cast: the cost is charged now, not when the
                            // picker opened, and the heal message follows.
                            case 2:
                                // The caster pays the MP cost; the chosen target member heals.
                                BattleState.combatants[this.portraitIndex].changeMp(-skill.values[1]);
                                BattleState.combatants[this.targetIndex].changeHp(skill.values[2]);
                                this.subState = 5;
                                break;
                            case 3:
                                this.subState = 0;
                                break;
                            case 4:
                                this.subState = 0;
                                break;
                            case 5:
                                this.subState = 0;
                        }
                        break;
                    // The first confirm on an entry starts a purchase, or shows the already-owned
                    // notice; a confirm while the notice is up closes it.
                    case 6:
                        if (!this.ownedShown) {
                            if (!this.messaging) {
                                // Limit-100 entries can always be bought. Limit-1 entries only
                                // until their sent count reaches the amount needed.
                                if (this.shop.limits[this.cursor + this.pageOffset] == 100) {
                                    this.messaging = true;
                                    this.sendState = 0;
                                    this.textScroll = 0;
                                    MyMidlet.message = GameConfig.getConsumCode(this.shop.costs[this.cursor + this.pageOffset]);
                                } else if (this.shop.limits[this.cursor + this.pageOffset] == 1 && this.shop.amounts[this.cursor + this.pageOffset] > sentCounts[this.cursor + this.pageOffset]) {
                                    this.messaging = true;
                                    this.sendState = 0;
                                    this.textScroll = 0;
                                    MyMidlet.message = GameConfig.getConsumCode(this.shop.costs[this.cursor + this.pageOffset]);
                                } else {
                                    // Reached for limit-1 entries already paid, or for entries
                                    // with any other limit value.
                                    this.ownedShown = true;
                                }
                            }
                        } else {
                            this.ownedShown = false;
                        }
                        break;
                }
            }

            // Up key on each page; on the hub, it moves to the other member in dual mode,
            // wrapping.
            if (MainCanvas2.isHeld(268435460)) {
                switch (screenStage) {
                    case 0:
                        if (BattleState.dualMode) {
                            --this.portraitIndex;
                            if (this.portraitIndex < 0) {
                                this.portraitIndex = 1;
                            }
                        }
                        break;
                    // With no popup, the item list moves the cursor up first and scrolls only once
                    // the cursor is at row 0. With the popup open, it moves the action row.
                    case 2:
                        if (!this.itemPanelOpen) {
                            if (this.cursor > 0) {
                                --this.cursor;
                            } else if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                        } else if (this.actionIndex > 0) {
                            --this.actionIndex;
                        }
                        break;
                    // On the equipment page the up key moves the slot (wrapping), the list cursor
                    // or the popup row, depending on which layer is open.
                    case 3:
                        if (!this.candidateListOpen) {
                            --this.slotCursor;
                            if (this.slotCursor < 0) {
                                this.slotCursor = 4;
                            }
                        } else if (!this.equipPanelOpen) {
                            if (this.cursor > 0) {
                                --this.cursor;
                                this.textScroll = 0;
                            }
                        } else if (this.actionIndex > 0) {
                            --this.actionIndex;
                            this.textScroll = 0;
                        }
                        break;
                    // On the skill grid, up moves one row, which is two skills back; in the picker
                    // it moves the target up.
                    case 4:
                        switch (this.subState) {
                            case 0:
                                // With cursor 1 (the right column of row 0), the move is refused
                                // rather than going to -1.
                                if (this.cursor > 1) {
                                    this.cursor -= 2;
                                }
                            case 1:
                            default:
                                break;
                            case 2:
                                if (this.targetIndex > 0) {
                                    --this.targetIndex;
                                }
                        }
                        break;
                    // On the quest page the cursor runs 0..tasks.size(), row 0 being the heading.
                    case 5:
                        if (this.cursor > 0) {
                            --this.cursor;
                        }
                        break;
                    // The shop moves the cursor up within the page, then scrolls the page once the
                    // cursor is at row 0.
                    case 6:
                        if (!this.ownedShown) {
                            if (this.cursor > 0) {
                                --this.cursor;
                                this.textScroll = 0;
                            } else if (this.pageOffset > 0) {
                                --this.pageOffset;
                            }

                            this.textScroll = 0;
                        }
                    default:
                }
            }

            // Down key, the mirror of the up key; its bounds keep each cursor inside its list.
            if (MainCanvas2.isHeld(536871168)) {
                switch (screenStage) {
                    case 0:
                        if (BattleState.dualMode) {
                            ++this.portraitIndex;
                            if (this.portraitIndex > 1) {
                                this.portraitIndex = 0;
                            }
                        }
                        break;
                    case 2:
                        if (!this.itemPanelOpen) {
                            // lastItemIndex(1) is the last index of the kind-1 list. The cursor
                            // grows up to maxRows, then scrollOffset grows while items remain
                            // below. With 10 items and maxRows 5, the cursor stops at 5 and the
                            // offset at 4, ending on item 9.
                            if (this.cursor < lastItemIndex(1)) {
                                if (this.cursor < this.maxRows) {
                                    ++this.cursor;
                                } else if (lastItemIndex(1) > this.maxRows + this.scrollOffset) {
                                    ++this.scrollOffset;
                                }
                            }
                        } else if (this.actionIndex < 2) {
                            ++this.actionIndex;
                        }
                        break;
                    // The slot cursor wraps 4 to 0. The list cursor stops at the last candidate,
                    // and the popup row stops at 1.
                    case 3:
                        if (!this.candidateListOpen) {
                            ++this.slotCursor;
                            if (this.slotCursor > 4) {
                                this.slotCursor = 0;
                            }
                        } else if (!this.equipPanelOpen) {
                            if (this.cursor < itemIds.length - 1) {
                                ++this.cursor;
                                this.textScroll = 0;
                            }
                        } else if (this.actionIndex < 1) {
                            ++this.actionIndex;
                            this.textScroll = 0;
                        }
                        break;
                    case 4:
                        switch (this.subState) {
                            case 0:
                                // Moving down a row adds 2 and is allowed only if that skill
                                // exists: with 5 skills, cursor 2 may go to 4, but cursor 3 may
                                // not.
                                if (this.cursor < skillIds[this.portraitIndex].length - 2) {
                                    this.cursor += 2;
                                }
                                break;
                            case 2:
                                // The second target can be chosen only in dual mode.
                                if (BattleState.dualMode && this.targetIndex < 1) {
                                    ++this.targetIndex;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // The cursor may reach tasks.size(), the last task, since row 0 is the
                        // heading.
                        if (this.cursor < this.tasks.size()) {
                            ++this.cursor;
                        }
                        break;
                    case 6:
                        if (!this.ownedShown) {
                            // The cursor grows to pageSize - 1, then pageOffset grows while
                            // names.length > pageSize + pageOffset. With 8 names and pageSize 6,
                            // it ends at cursor 5, offset 2, entry 7.
                            if (this.cursor < this.shop.names.length - 1) {
                                if (this.cursor < this.pageSize - 1) {
                                    ++this.cursor;
                                } else if (this.shop.names.length > this.pageSize + this.pageOffset) {
                                    ++this.pageOffset;
                                }
                            }

                            this.textScroll = 0;
                        }
                        break;
                    default:
                        break;
                }
            }

        } else {
            // While a notice is up, confirm clears both notices, and every key is consumed.
            if (MainCanvas2.isHeld(262176)) {
                this.levelLowShown = false;
                this.errorShown = false;
            }

            MainCanvas2.resetKeys();
        }
    }

    /**
     * Draws a vertical bar at x: cap frame 0 at the top, cap frame 1 at the bottom, and whole
     * tiles in between starting 12 px down.
     */
    private static void paintScrollBar(Graphics graphics, Image cap, Image tile, int x, int y, int height) {
        // The cap strip holds two frames stacked, so the caps together take one cap height. For
        // example, a height of 120, a cap of 24 and a tile of 8 give (120 - 24) / 8 = 12 tiles.
        int tileCount = (height - cap.getHeight()) / tile.getHeight();
        ClipDraw.drawVerticalFrame(graphics, cap, 0, cap.getWidth(), cap.getHeight() >> 1, x, y);
        ClipDraw.drawVerticalFrame(graphics, cap, 1, cap.getWidth(), cap.getHeight() >> 1, x, y + height - (cap.getHeight() >> 1));

        for (int index = 0; index < tileCount; ++index) {
            graphics.drawImage(tile, x, 12 + index * tile.getHeight() + y, 20);
        }

    }

    /**
     * Writes the save store: formation, unlock flags, an [index, slot] pair per eventLog entry,
     * the purchase flags, the level cap and the last mission. It also saves the purchase counts in
     * the other store.
     */
    private static void saveAll() {
        int size = BattleState.eventLog.size();
        // Each inventory row is [entry index, entry slot], in eventLog order.
        int[][] inventory = new int[size][2];

        for (int index = 0; index < size; ++index) {
            StageConfig entry = (StageConfig) BattleState.eventLog.elementAt(index);
            inventory[index][0] = entry.index;
            inventory[index][1] = entry.slot;
        }

        // The record numbers 1..8 fix the save layout that loading reads back, so their numbering
        // must not change.
        RecordStoreHelper.saveMatrix(1, RecordStoreHelper.saveStoreName, BattleState.formation);
        RecordStoreHelper.saveBooleanArray(2, RecordStoreHelper.saveStoreName, BattleState.unlockedFlags);
        RecordStoreHelper.saveMatrix(3, RecordStoreHelper.saveStoreName, inventory);
        RecordStoreHelper.saveBoolean(4, RecordStoreHelper.saveStoreName, BattleState.expBoost);
        RecordStoreHelper.saveBoolean(5, RecordStoreHelper.saveStoreName, BattleState.trainingMapOpen);
        RecordStoreHelper.saveInt(6, RecordStoreHelper.saveStoreName, BattleState.levelCap);
        RecordStoreHelper.saveBoolean(7, RecordStoreHelper.saveStoreName, BattleState.avoidBought);
        RecordStoreHelper.saveInt(8, RecordStoreHelper.saveStoreName, BattleState.lastSelected);
        // The purchase counts go to record 2 of storeName, separate from the save store, like the
        // thread's write on completion.
        RecordStoreHelper.saveIntArray(2, RecordStoreHelper.storeName, sentCounts);
    }

    /**
     * Writes the config store: scene progress, settings, both members' stats and the mission
     * states, as records 1..4.
     */
    private static void saveSettings() {
        // Record 1 holds [sceneId, talkState, loaded as 1 or 0].
        int[] progress = new int[3];
        progress[0] = MainCanvas.sceneId;
        progress[1] = TalkScreen.talkState;
        progress[2] = SceneManager.loaded ? 1 : 0;
        RecordStoreHelper.saveIntArray(1, RecordStoreHelper.configStoreName, progress);
        // Record 2 holds the timings followed by the dual mode flag and the score. Three timings
        // give [t0, t1, t2, dual, score].
        int[] settings = new int[MainCanvas2.timings.length + 2];

        int index;
        for (index = 0; index < MainCanvas2.timings.length; ++index) {
            settings[index] = MainCanvas2.timings[index];
        }

        // After the copy loop, index equals timings.length, so the two extra values land in the
        // last two cells.
        settings[index] = BattleState.dualMode ? 1 : 0;
        settings[index + 1] = BattleState.score;
        RecordStoreHelper.saveIntArray(2, RecordStoreHelper.configStoreName, settings);
        // Both members are always written, even outside dual mode. Columns: 0 required exp,
        // 1 max HP, 2 max MP, 3 intelligence, 4 exp, 5 level, 6 HP, 7 strength, 8 attack,
        // 9 agility, 10 defense, 11 MP, 12 speed, 13 luck, 14..18 slot ids.
        int[][] stats = new int[2][19];

        for (int member = 0; member < 2; ++member) {
            stats[member][0] = BattleState.combatants[member].requiredExperience;
            stats[member][1] = BattleState.combatants[member].getMaxHealth();
            stats[member][2] = BattleState.combatants[member].getMaxMana();
            stats[member][8] = BattleState.combatants[member].getAttack();
            stats[member][9] = BattleState.combatants[member].agilityStat;
            stats[member][10] = BattleState.combatants[member].getDefense();
            stats[member][3] = BattleState.combatants[member].intelligenceStat;
            stats[member][4] = BattleState.combatants[member].experience;
            stats[member][5] = BattleState.combatants[member].level;
            stats[member][6] = BattleState.combatants[member].getHealth();
            stats[member][7] = BattleState.combatants[member].strengthStat;
            stats[member][11] = BattleState.combatants[member].getMana();
            stats[member][12] = BattleState.combatants[member].getAccuracy();
            stats[member][13] = BattleState.combatants[member].luckStat;

            for (int slot = 0; slot < 5; ++slot) {
                stats[member][14 + slot] = BattleState.combatants[member].equipmentBonuses[slot];
            }
        }

        // Record 3 is the 2x19 stats matrix described above.
        RecordStoreHelper.saveMatrix(3, RecordStoreHelper.configStoreName, stats);
        // Record 4 holds the mission states in mission key order.
        RecordStoreHelper.saveIntArray(4, RecordStoreHelper.configStoreName, getTaskStates());
    }

    /**
     * Returns every mission's state by key "0".."size-1", so index i of the result is mission i.
     */
    private static int[] getTaskStates() {
        int size = SceneManager.dataLoader.missions.size();
        int[] states = new int[size];

        for (int index = 0; index < size; ++index) {
            states[index] = ((MissionData) SceneManager.dataLoader.missions.get(Integer.toString(index))).state;
        }

        return states;
    }
}
