/*
 * Runs the title flow on a 240×320 canvas: a music prompt, a fading story intro, then a menu with
 * falling petals, a paged help viewer and entries that start play, restore a save, open a link or
 * exit. step() loads everything over successive calls and reports when it is ready. After that,
 * update() handles input and advances animation, and paint2() draws according to the static
 * screenState (0 prompt, 1 intro, 2 menu) and, inside the menu, subState (0 list, 1 help). The
 * intro hides and reveals text with a black ARGB mask whose alpha is stepped down and up.
 * Restoring a save copies stored records into static fields of other game classes through
 * loadSave() and loadConfig(), and release() drops the loaded resources and closes the music
 * player.
 */
package unnamed;

import com.MyMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StartMenuScene extends Scene {

    /**
     * Counts calls to step(). Index 0 does all the loading and indices 1 to 6 only advance the
     * count. At 7, step() returns true without advancing further, so the scene reports ready on
     * the eighth call.
     */
    private int stepIndex;
    /**
     * selectedItem indexes the menu entry. visibleLines grows by one per menu update up to 4 and
     * sets how many rows the menu box has. lineHeight is the height of frameImage2, the row image
     * tiled down the box.
     */
    public int selectedItem, visibleLines, lineHeight;
    /**
     * Help sections, each holding a title at index 0 followed by body strings that are wrapped
     * when drawn.
     */
    private String[][] menuTexts;
    /**
     * Pages each help section needs; they sum to totalPages, and the help view walks them to turn
     * a global page number into a section.
     */
    private int[] pageCounts;
    /**
     * currentPage is a global page index from 0 to totalPages - 1 across all sections;
     * linesPerPage and fontHeight fix the height of the clipped text area.
     */
    private int currentPage, totalPages, linesPerPage, fontHeight;
    /**
     * Advanced on each menu update, with frameTick cycling from 0 to 5 and scrollOffset from 0 to
     * 320.
     */
    private int frameTick, scrollOffset;
    /**
     * Set when the player leaves the menu for a new game; it is static, so it can be read without
     * this instance.
     */
    public static boolean exitRequested = false;
    public Image coverImage, frameImage1, frameImage2, flowerImage;
    public Image[] menuItemImages;
    /**
     * Six falling petal sprites, built in step() and moved on each menu update.
     */
    public Sprite[] sprites = null;
    public MainCanvas2 canvas;
    /**
     * 0 shows the menu list and 1 shows the paged help text; only input on the menu screen changes
     * it.
     */
    public int subState = 0;
    public long lastTime;
    public Image[] menuImages;
    /**
     * Opaque black ARGB mask, 240 pixels wide and five font lines tall, drawn over the story text.
     * Lowering its alpha reveals the text and raising it hides the text again.
     */
    public int[] pixelBuffer;
    public String[] storyTexts = {
            "乱世，群雄并起，战火蔓延。",
            "传说每逢乱世，神兵必现。",
            "无数枭雄都在不断寻找散落民间的九柄神剑，以期望九剑合一，成就帝王霸业",
            "一位少年，在家门惨案、被父亲出卖的痛苦中挣扎，在寻找神兵途中义无反顾",
            "一位少女，遭遇家门惨案，复仇路上爱上英雄少年，甘愿为他牺牲一切",
            "九天玄剑，何时才能再现江湖？。。。。"
    };
    /**
     * Which story line the intro shows; animState sets it as the sequence advances.
     */
    public int storyIndex;
    public int menuImageIndex;
    /**
     * Static top-level screen: 0 music prompt, 1 intro, 2 menu. release() resets it to 0 so the
     * next instance starts at the prompt.
     */
    public static int screenState;
    /**
     * Intro sequence step. 0 and -1 do nothing, 1 to 17 run the fades and holds, and 18 hands over
     * to the menu.
     */
    public int animState;
    private static int menuEntryCount;

    /**
     * Only stores the canvas; nothing is loaded until step() runs.
     */
    public StartMenuScene(MainCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final boolean step() {
        switch (stepIndex) {
            case 0:
                // an extra menu entry is shown when a link text is configured
                menuEntryCount = 4;
                // menuEntryCount is the number of menu entries. selectedItem is kept between 0 and
                // menuEntryCount - 1.
                if (GameConfig.addMenu != null
                        && !GameConfig.addMenu.equals("")) {
                    menuEntryCount = 5;
                }
                // All images are loaded in this one step, and lineHeight below needs frameImage2
                // to be loaded first.
                coverImage = GameUtil.loadImage("/res/cover/cover.png");
                frameImage1 = GameUtil.loadImage("/res/cover/zhuan1.png");
                frameImage2 = GameUtil.loadImage("/res/cover/zhuan2.png");
                // There are only four item images; the entry at index 4 reuses image 3 when drawn.
                menuItemImages = new Image[4];
                menuItemImages[0] = GameUtil.loadImage("/res/cover/menuzi1.png");
                menuItemImages[1] = GameUtil.loadImage("/res/cover/menuzi2.png");
                menuItemImages[2] = GameUtil.loadImage("/res/cover/menuzi3.png");
                menuItemImages[3] = GameUtil.loadImage("/res/cover/menuzi5.png");
                flowerImage = GameUtil.loadImage("/res/cover/huaban.png");
                lineHeight = frameImage2.getHeight();

                // Music starts here only if musicOn is already set. Otherwise handleInput starts
                // it when the prompt is answered with key mask 65536.
                if (BattleState.musicOn) {
                    canvas.pauseHandler = new SoundPlayer("/res/mid/1.mid", 0, -1);
                    canvas.pauseHandler.play();
                }

                sprites = new Sprite[6];
                for (int i = 0; i < sprites.length; i++) {
                    // The petal image is a strip of six equal frames side by side, so each frame
                    // is a sixth of its width.
                    sprites[i] = new Sprite(flowerImage, flowerImage.getWidth() / 6, flowerImage.getHeight());
                    int randomY = GameUtil.randomInRange(0, 300);
                    int randomX = GameUtil.randomInRange(0, 240);
                    // Start positions lie to the right of one frame width and up to 300 pixels
                    // above the screen, so petals enter over time. sprites[0] gives the frame
                    // width, which is the same for all six.
                    sprites[i].setPosition(sprites[0].getWidth() + randomX, -randomY);
                    // Each of the six frames is held for two nextFrame() calls, a 12-step cycle.
                    sprites[i].setFrameSequence(new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5});
                }

                // One ARGB int per pixel, 240 columns by five font heights, matching the drawRGB
                // call in paint2().
                pixelBuffer = new int[240
                        * (GameUtil.font.getHeight() * 5)];
                for (int i = 0; i < pixelBuffer.length; i++) {
                    // Alpha 255 with black colour fully covers the text until the intro fades the
                    // mask.
                    pixelBuffer[i] = 0xFF000000;
                }
                menuImages = new Image[]{
                        GameUtil.loadImage("/res/menu1.png"),
                        GameUtil.loadImage("/res/menu2.png")
                };
                menuTexts = new String[][]{
                        {
                                "游戏关于", ""
                        },
                        {
                                "-基本操作-", "上:数字键2/十字方向键上",
                                "下:数字键8/十字方向键下",
                                "左:数字键4/十字方向键左",
                                "右:数字键6/十字方向键右"
                        },
                        {
                                "-游戏主菜单-",
                                "在主菜单画面下，可以选择“初入江湖”开始新的游戏，或者选择“继续旅程”来恢复上次存档记录进度。",
                                "点击“江湖传说”可以查看帮助。如果选择“归隐山林”则会退出游戏程序。"
                        },
                        {
                                "-菜单操作-",
                                "在游戏中（非战斗时间），按左软键可以弹出人物菜单",
                                "选择“属性”，可以选择查看各人物当前属性。选择“物品”，可以查看背包内物品，并可以对物品进行操作（对角色使用物品，丢弃物品等）选择“装备”，可以对角色当前装备进行更换。选择“技能”，可以查看当前各角色所拥有的技能。选择“任务”，可以查看当前需要完成的任务内容。选择“系统”，可以进行保存/读取游戏进度，声音开关，以及返回菜单页面的操作。",
                                "在游戏中（非战斗时间），按右软键可以弹出“商城”，可以开启享受计费的功能。（例如套装，避怪等）。"}
                };
                // The about section's body comes from GameConfig.aboutus split on CRLF, with its
                // title kept at index 0. This replaces the placeholder body above.
                String[] parts = ConfigReader.split(GameConfig.aboutus, "\r\n");
                String[] entries = new String[parts.length + 1];

                entries[0] = "游戏关于";
                for (int i = 1; i < entries.length; i++) {
                    entries[i] = parts[i - 1];
                }
                menuTexts[0] = entries;

                // Width of one CJK character, used as the width of every character when estimating
                // lines.
                int charWidth = GameUtil.font.stringWidth("啊");

                fontHeight = GameUtil.font.getHeight();
                // charsPerLine is the ceiling of 220 / charWidth. Example: charWidth 12 gives 220
                // / 12 + 1 = 19, and since 220 % 12 = 4 it stays 19.
                int charsPerLine = 220 / charWidth + 1;
                if (220 % charWidth == 0) {
                    charsPerLine--;
                }
                // linesPerPage is the ceiling of 250 / fontHeight. Example: fontHeight 16 gives 15
                // + 1 = 16, kept because 250 % 16 = 10; fontHeight 25 gives 11 - 1 = 10.
                linesPerPage = 250 / fontHeight + 1;
                if (250 % fontHeight == 0) {
                    linesPerPage--;
                }
                // count how many pages each help section needs
                pageCounts = new int[menuTexts.length];
                for (int i = 0; i < menuTexts.length; i++) {
                    int lineCount = 0;
                    // Each section starts at one page and adds lineCount / linesPerPage, less one
                    // when lineCount divides evenly, so it ends at the ceiling. Example: 20 lines
                    // at 16 per page gives 2 pages, 16 lines gives 1, and a section with no body
                    // lines gives 0.
                    totalPages++;
                    pageCounts[i] = 1;
                    for (int j = 1; j < menuTexts[i].length; j++) {
                        // Each body string takes length / charsPerLine + 1 lines. Example: 40
                        // characters at 19 per line count 3 lines; an empty string still counts 1.
                        lineCount += menuTexts[i][j].length() / charsPerLine + 1;
                    }
                    totalPages += lineCount / linesPerPage;
                    pageCounts[i] += lineCount / linesPerPage;
                    if (lineCount % linesPerPage == 0) {
                        totalPages--;
                        pageCounts[i]--;
                    }
                }
                break;
            // Indices 1 to 6 fall through to the increment without doing any work. Index 7 returns
            // before the increment, so stepIndex stays at 7.
            case 7:
                return true;
        }
        stepIndex++;
        return false;
    }

    /**
     * Draws according to screenState; any other value leaves only the black fill.
     */
    public final void paint2(Graphics graphics) {
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 240,
                320);
        switch (screenState) {
            case 0:
                graphics.setFont(GameUtil.font);
                graphics.setColor(0xFFFFFF);
                // The >> 1 applies to the difference, which centres the string. Anchor 0 is
                // treated as top-left.
                graphics.drawString("是否开启音乐", (240
                        - GameUtil.font.stringWidth("是否开启音乐") >> 1),
                        (320 - GameUtil.font.getHeight() >> 1),
                        0);

                // Anchors 36 and 40 are Graphics.BOTTOM|LEFT and BOTTOM|RIGHT, which place the two
                // labels in the lower corners.
                graphics.drawString("开启", 0, 320, 36);
                graphics.drawString("关闭", 240, 320, 40);
                break;
            case 1:
                // Background image centred on the screen, chosen by menuImageIndex.
                graphics.drawImage(menuImages[menuImageIndex],
                        240 - menuImages[menuImageIndex].getWidth() >> 1,
                        320 - menuImages[menuImageIndex].getHeight() >> 1, 0);
                String text = storyTexts[storyIndex];

                // The story text is drawn first and the mask over it, so the mask's alpha decides
                // how much of the text shows.
                GameUtil.drawWrappedText(graphics, text, 8, 40, 224, GameUtil.font, 0xffffff);
                graphics.drawRGB(pixelBuffer, 0, 240, 0, 40, 240,
                        GameUtil.font.getHeight() * 5, true);
                graphics.drawString("跳过", 240, 320, 40);
                break;
            case 2:
                drawState(graphics);
                break;
        }
    }

    /**
     * Draws the menu screen. subState 0 shows the cover with the selection box and petals;
     * subState 1 shows a help page with its title, a clipped text area and a page counter.
     */
    private void drawState(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.drawImage(coverImage, 0, 0, 20);
                // Centres the box vertically for its current row count. Example: lineHeight 20, 4
                // rows and a 30-pixel frame image give (320 - 80 - 30) >> 1 = 105.
                int yOffset = 320 - lineHeight * visibleLines
                        - frameImage1.getHeight() >> 1;

                // With five entries, index 3 is the link entry, and its text comes from
                // GameConfig.addMenu rather than from an image.
                if (selectedItem == 3 && menuEntryCount > 4) {
                    // the extra entry's text is drawn vertically, one character per row
                    int charCount = GameConfig.addMenu.length();
                    // The box is positioned as if five rows were shown, while its height follows
                    // the text. Example: 4 characters at font height 16 give (64 + 5) / 19 + 1 = 4
                    // rows.
                    int yOff = 320 - lineHeight * 5
                            - frameImage1.getHeight() >> 1;
                    drawTextBox(graphics, 5, yOff,
                            (charCount * graphics.getFont().getHeight() + 5)
                                    / 19 + 1);
                    int drawY = yOff + (frameImage1.getHeight() / 2 - 3);
                    for (int charIndex = 0; charIndex < charCount; charIndex++) {
                        // Each character is centred across the frame width, using the width of one
                        // CJK character.
                        graphics.drawSubstring(GameConfig.addMenu, charIndex, 1,
                                5
                                        + (frameImage1.getWidth() - graphics.getFont().stringWidth(
                                        "啊")) / 2,
                                drawY, 0);
                        drawY += graphics.getFont().getHeight();
                    }
                } else {
                    drawTextBox(graphics, 5, yOffset, visibleLines);
                    // The clip matches the box, so the item image is cut off while visibleLines is
                    // still growing.
                    graphics.setClip(
                            5,
                            yOffset,
                            frameImage1.getWidth(),
                            visibleLines * lineHeight
                                    + frameImage1.getHeight());
                    // Index 4 is clamped to image 3, so the last entry uses the same image whether
                    // the menu has four or five entries. All images are centred using the width of
                    // image 1.
                    graphics.drawImage(menuItemImages[(selectedItem > 3 ? 3 : selectedItem)],
                            5
                                    + (frameImage1.getWidth() - menuItemImages[1].getWidth() >> 1)
                                    + 1, yOffset + frameImage1.getHeight() / 2,
                            20);
                    // The clip is restored to the full screen before the petals are drawn over
                    // everything.
                    graphics.setClip(0, 0, 240,
                            320);
                }

                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].paint(graphics);
                }
                break;
            case 1:
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0x00FFFFFF);
                graphics.setFont(GameUtil.font);
                int pageOffset = 0;
                int menuIndex;

                // find the section that holds the current page
                for (menuIndex = 0; menuIndex < menuTexts.length; menuIndex++) {
                    pageOffset += pageCounts[menuIndex];
                    // Stops at the first section whose running page total passes currentPage, then
                    // steps back so pageOffset is that section's first global page. Example:
                    // counts {1, 1, 2, 3} and currentPage 3 stop at section 2 with pageOffset 2.
                    if (pageOffset >= currentPage + 1) {
                        pageOffset -= pageCounts[menuIndex];

                        break;
                    }
                }

                graphics.drawString(
                        menuTexts[menuIndex][0],
                        240 - GameUtil.font.stringWidth(menuTexts[menuIndex][0]) >> 1,
                        5, 0);

                // The text area starts at y 25 and is exactly one page tall, so rows belonging to
                // other pages fall outside it.
                graphics.setClip(0, 25, 240,
                        linesPerPage * fontHeight);
                // The section's text is drawn from its first line, shifted up by whole pages.
                // Example: page 1 of a section with 16 lines per page and font height 16 starts at
                // 25 - 256 = -231.
                int pageStartY = 25 - (currentPage - pageOffset) * linesPerPage
                        * fontHeight;

                String line = null;
                // Characters per drawn row, floor(220 / character width).
                int k = 220
                        / graphics.getFont().stringWidth("上");
                for (int textLineIndex = 1; textLineIndex < menuTexts[menuIndex].length; textLineIndex++) {
                    line = menuTexts[menuIndex][textLineIndex];
                    // Rows for this string are the ceiling of length / k. Example: 40 characters
                    // with k = 18 give 2 + 1 = 3 rows, covering 0-18, 18-36 and 36-40; an empty
                    // string gives 0 rows.
                    int actualLines = line.length() / k;
                    if (line.length() % k == 0) {
                        actualLines--;
                    }
                    for (int wrapIndex = 0; wrapIndex < actualLines + 1; wrapIndex++) {
                        // The end index is capped at the string length for the last row.
                        graphics.drawString(line.substring(
                                wrapIndex * k,
                                line.length() < wrapIndex * k + k ? line.length()
                                        : wrapIndex * k + k), 5, pageStartY, 0);
                        pageStartY += fontHeight;
                    }
                }
                graphics.setClip(0, 0, 240,
                        320);
                // The page counter shows the 1-based page over the total.
                graphics.drawString((currentPage + 1) + "/" + totalPages, 30,
                        320 - fontHeight - 5, 0);

                graphics.drawString("返回", 240, 320, 40);
                break;
        }
    }

    public final void update() {
        // Input is handled first, so a key that changes screenState takes effect in the same
        // update.
        handleInput();
        switch (screenState) {
            case 2:
                scrollOffset++;
                frameTick++;
                if (frameTick > 5) {
                    frameTick = 0;
                }
                if (scrollOffset > 320) {
                    scrollOffset = 0;
                }
                // The menu box grows by one row per update until it shows four.
                if (visibleLines < 4) {
                    visibleLines++;
                }
                moveSprites();
                break;
        }
        // intro sequence: fade each story text in, hold it, then fade it out
        int alpha;
        switch (animState) {
            case 0:
                return;
            case 1:
                storyIndex = 0;
                animState = 2;
                menuImageIndex = 0;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    // Reveal step: every pixel with alpha above 20 loses 10. animState was set to
                    // 2 just before and is put back to 1 while any pixel changed, so this state
                    // repeats until none does. From 255 that takes 24 updates, ending at 15, plus
                    // one update that changes nothing.
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 1;
                    }
                }
                break;
            case 2:
                // Holds the revealed line for over a second, measured from lastTime, which each
                // hold resets as it ends.
                if (MainCanvas.currentTime() - lastTime > 1000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 3:
                animState = 4;
                // Hiding step, the reverse of the reveal: alpha below 240 gains 10, so from 15 the
                // mask reaches 245 after 23 updates and the state moves on.
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha < 240) {
                        pixelBuffer[pixelIndex] = (alpha + 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 3;
                    }
                }
                break;
            case 4:
                storyIndex = 1;
                animState = 5;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 4;
                    }
                }
                break;
            case 5:
                // From here on, each hold shows menuImages[1] and each hiding step switches back
                // to menuImages[0].
                menuImageIndex = 1;
                if (MainCanvas.currentTime() - lastTime > 1000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 6:
                menuImageIndex = 0;
                animState = 7;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha < 240) {
                        pixelBuffer[pixelIndex] = (alpha + 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 6;
                    }
                }
                break;
            case 7:
                storyIndex = 2;
                animState = 8;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 7;
                    }
                }
                break;
            case 8:
                menuImageIndex = 1;
                if (MainCanvas.currentTime() - lastTime > 1000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 9:
                menuImageIndex = 0;
                animState = 10;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha < 240) {
                        pixelBuffer[pixelIndex] = (alpha + 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 9;
                    }
                }
                break;
            case 10:
                storyIndex = 3;
                animState = 11;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 10;
                    }
                }
                break;
            case 11:
                menuImageIndex = 1;
                if (MainCanvas.currentTime() - lastTime > 1000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 12:
                menuImageIndex = 0;
                animState = 13;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha < 240) {
                        pixelBuffer[pixelIndex] = (alpha + 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 12;
                    }
                }
                break;
            case 13:
                storyIndex = 4;
                animState = 14;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 13;
                    }
                }
                break;
            case 14:
                menuImageIndex = 1;
                if (MainCanvas.currentTime() - lastTime > 1000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 15:
                menuImageIndex = 0;
                animState = 16;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha < 240) {
                        pixelBuffer[pixelIndex] = (alpha + 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 15;
                    }
                }
                break;
            case 16:
                storyIndex = 5;
                animState = 17;
                for (int pixelIndex = 0; pixelIndex < pixelBuffer.length; pixelIndex++) {
                    alpha = (pixelBuffer[pixelIndex] & 0xFF000000) >>> 24;
                    if (alpha > 20) {
                        pixelBuffer[pixelIndex] = (alpha - 10) << 24
                                | pixelBuffer[pixelIndex] & 0x00FFFFFF;
                        animState = 16;
                    }
                }
                break;
            case 17:
                // The last line is held for over four seconds and is not hidden before the menu
                // appears.
                if (MainCanvas.currentTime() - lastTime > 4000L) {
                    lastTime = MainCanvas.currentTime();
                    animState++;
                }
                break;
            case 18:
                // animState 0 stops the sequence, and screenState 2 starts the menu animation on
                // the next update.
                animState = 0;
                screenState = 2;
                break;
        }
    }

    /**
     * Advances every petal by one animation frame and one move per menu update.
     */
    private void moveSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].nextFrame();
            moveSprite(sprites[i]);
        }
    }
    /**
     * Set by the first moveSprite call and never cleared in this class, so a random direction is
     * drawn only once per instance.
     */
    public boolean randomDirChosen = false;

    private void moveSprite(Sprite sprite) {
        // dir stays 0 on every later call, so after the first call each petal moves 1 left and 3
        // down per update. Only the first call may move 3 left and 1 down.
        int dir = 0;

        if (!randomDirChosen) {
            randomDirChosen = true;
            dir = GameUtil.randomInRange(0, 1);
        }

        switch (dir) {
            case 0:
                sprite.move(-1, 3);
                break;

            case 1:
                sprite.move(-3, 1);
                break;
        }

        // respawn above the screen once the petal leaves it
        boolean fallen = sprite.getX() < 0 | sprite.getY() > 320;
        if (fallen) {
            int randomY = GameUtil.randomInRange(0, 100);
            int randomX = GameUtil.randomInRange(0, 240);
            sprite.setPosition(sprites[0].getWidth() + randomX, -randomY);
        }
    }

    /**
     * Drops every loaded image and array and closes any music player. stepIndex stays at 7, so
     * step() does not reload them for this instance.
     */
    public final void release() {
        menuImages = null;
        menuItemImages = null;
        coverImage = null;
        frameImage1 = null;
        frameImage2 = null;
        flowerImage = null;
        visibleLines = 0;
        sprites = null;
        menuTexts = null;
        pageCounts = null;
        storyTexts = null;
        pixelBuffer = null;
        // screenState is static, so resetting it lets the next StartMenuScene begin at the music
        // prompt.
        screenState = 0;
        if (canvas.pauseHandler != null) {
            canvas.pauseHandler.close();
            canvas.pauseHandler = null;
        }
    }

    /**
     * Key masks are tested in a fixed order within one call: prompt with music, selection back,
     * mask 131072, confirm, selection forward. resetKeys() is called only after all of them.
     */
    private void handleInput() {
        // Answers the prompt with music on: it sets musicOn, starts the intro at animState 1 and
        // screenState 1, and restarts the title track.
        if (MainCanvas2.isHeld(65536) && screenState == 0) {
            BattleState.musicOn = true;
            animState = 1;
            screenState = 1;
            // A title built with music on has already started a player; it is closed first.
            if (canvas.pauseHandler != null) {
                canvas.pauseHandler.close();
            }
            canvas.pauseHandler = new SoundPlayer("/res/mid/1.mid", 0, -1);
            canvas.pauseHandler.play();
        }

        // On the menu list, this mask moves the selection back, stopping at 0. In help it goes to
        // the previous page, wrapping from the first page to the last.
        if (MainCanvas2.isHeld(268435456 | 4) && screenState == 2) {
            switch (subState) {
                case 0:
                    if (selectedItem > 0) {
                        selectedItem--;
                    }
                    break;

                case 1:
                    currentPage--;
                    if (currentPage < 0) {
                        currentPage = totalPages - 1;
                    }
                    break;
            }
        }

        // Mask 131072 means something different on each screen. On the prompt it turns music off
        // and starts the intro without touching the player. During the intro it skips to the menu
        // with animState -1, which no update case handles. In help it returns to the list and
        // resets the page to 0.
        if (MainCanvas2.isHeld(131072)) {
            switch (screenState) {
                case 0:
                    BattleState.musicOn = false;
                    animState = 1;
                    screenState = 1;
                    break;

                case 1:
                    screenState = 2;
                    animState = -1;
                    break;

                case 2:
                    if (subState == 1) {
                        subState = 0;
                        currentPage = 0;
                    }
                    break;
            }
        }

        // Confirms the selected entry on the menu list; this mask does nothing in help.
        if (MainCanvas2.isHeld(32 | 262144) && screenState == 2) {
            switch (subState) {
                case 0:
                    // Entry 0 resets the story and battle state, sets exitRequested, and switches
                    // the canvas to screen 4 with SceneManager state 5.
                    if (selectedItem == 0) {
                        StoryScene.resetState();
                        exitRequested = true;
                        canvas.switchScreen(4);
                        SceneManager.setState(5);
                        BattleState.reset();
                    } else if (selectedItem == 1) {
                        // continue from the saved game if one exists, else start a new one
                        if (RecordStoreHelper.hasRecords(RecordStoreHelper.configStoreName)) {
                            // Restoring a save sets these globals first, then reads the stored
                            // records, and only then switches the screen.
                            MainCanvas.phase = 0;
                            MainCanvas.busy = false;
                            MapSprite.setSceneId(3);
                            BattleSetup.scripted = false;
                            SceneManager.setState(0);
                            MapSprite.setSceneId(3);
                            loadSave();
                            loadConfig();
                            canvas.switchScreen(4);
                        } else {
                            StoryScene.resetState();
                            exitRequested = true;
                            canvas.switchScreen(4);
                            SceneManager.setState(5);
                            BattleState.reset();
                        }
                    } else if (selectedItem == 2) {
                        subState = 1;
                        currentPage = 0;
                    } else if (selectedItem == 3 && menuEntryCount > 4) {
                        try {
                            MyMidlet.instance.platformRequest(GameConfig.addMenuLink);
                            System.out.println(" MyMidlet.instance.platformRequest(SmsConfig.addMenuLink);");
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (selectedItem == 3 && menuEntryCount == 4) {
                        MyMidlet.exit();
                    } else if (selectedItem == 4) {
                        MyMidlet.exit();
                    }
                    break;
            }
        }

        // Moves the selection forward, capped at menuEntryCount - 1. In help it goes to the next
        // page, wrapping from the last page to the first.
        if (MainCanvas2.isHeld(536870912 | 256) && screenState == 2) {
            if (subState == 0) {
                if (selectedItem < menuEntryCount - 1) {
                    selectedItem++;
                }
            } else if (subState == 1) {
                currentPage++;
                if (currentPage > totalPages - 1) {
                    currentPage = 0;
                }
            }
        }
        MainCanvas2.resetKeys();
    }

    /**
     * Draws a box of rows + 1 tiles of frameImage2 spaced lineHeight apart, with the two halves of
     * frameImage1 as its top and bottom edges. Nothing is drawn when MainCanvas.checkIntegrity1()
     * returns true.
     */
    private void drawTextBox(Graphics graphics, int x, int y, int rows) {
        ClipDraw clip = null;

        if (MainCanvas.checkIntegrity1()) {
            return;
        }

        // Because lineHeight is frameImage2's own height, the tiles meet without gaps. The loop is
        // inclusive, so 4 rows draw 5 tiles.
        for (int row = 0; row <= rows; row++) {
            graphics.drawImage(frameImage2, x + 7, y + lineHeight * row, 20);
        }

        // top and bottom halves of the frame image
        ClipDraw.drawVerticalFrame(graphics, frameImage1, 0,
                frameImage1.getWidth(), frameImage1.getHeight() >> 1, x, y);

        // The bottom edge sits half a frame image below the top plus rows × lineHeight. Example: y
        // 105, frame height 30 and 4 rows of 20 give 105 + 15 + 80 = 200.
        int bottomY = frameImage1.getHeight() / 2 + (y + rows * lineHeight);
        ClipDraw.drawVerticalFrame(graphics, frameImage1, 1,
                frameImage1.getWidth(), frameImage1.getHeight() >> 1, x,
                bottomY);
    }

    /**
     * Reads records 1 to 4 of the config store into static game state. Record 1 needs at least
     * three ints: the scene id, the talk state, and a flag where only 1 counts as loaded.
     */
    public static void loadSave() {
        int[] scene = RecordStoreHelper.loadIntArray(1, RecordStoreHelper.configStoreName);
        MainCanvas.sceneId = scene[0];
        TalkScreen.talkState = scene[1];

        if (scene[2] == 1) {
            SceneManager.loaded = true;
        } else {
            SceneManager.loaded = false;
        }

        int cursor = 0;
        // Record 2 must hold timings.length values followed by the dual-mode flag and the score,
        // so at least timings.length + 2 ints.
        int[] flag = RecordStoreHelper.loadIntArray(2, RecordStoreHelper.configStoreName);
        for (cursor = 0; cursor < MainCanvas2.timings.length; cursor++) {
            MainCanvas2.timings[cursor] = flag[cursor];
        }

        // After the copy loop, cursor equals timings.length and points just past the copied
        // timings.
        if (flag[cursor] == 1) {
            BattleState.dualMode = true;
        } else {
            BattleState.dualMode = false;
        }

        BattleState.score = flag[cursor + 1];

        // The map id comes from timings slot 5, so timings needs at least six entries.
        MapScreen.entryMode = 1;
        MapScreen.mapId = MainCanvas2.timings[5];
        System.out.println("SceneScreen.MapState" + MapScreen.mapId);

        // Record 3 needs two rows of at least 19 columns. Columns 0 to 13 are stats in the order
        // read here, and 14 to 18 are the five equipped item ids.
        int[][] actorBlock = RecordStoreHelper.loadMatrix(3, RecordStoreHelper.configStoreName);
        for (int actor = 0; actor < 2; actor++) {
            BattleState.combatants[actor].baseAttack = actorBlock[actor][8];
            BattleState.combatants[actor].agilityStat = actorBlock[actor][9];
            BattleState.combatants[actor].baseDefense = actorBlock[actor][10];
            BattleState.combatants[actor].requiredExperience = actorBlock[actor][0];
            BattleState.combatants[actor].maxHealth = actorBlock[actor][1];
            BattleState.combatants[actor].maxMana = actorBlock[actor][2];
            BattleState.combatants[actor].intelligenceStat = actorBlock[actor][3];
            BattleState.combatants[actor].experience = actorBlock[actor][4];
            BattleState.combatants[actor].level = actorBlock[actor][5];
            BattleState.combatants[actor].health = actorBlock[actor][6];
            BattleState.combatants[actor].strengthStat = actorBlock[actor][7];
            BattleState.combatants[actor].mana = actorBlock[actor][11];
            BattleState.combatants[actor].baseAccuracy = actorBlock[actor][12];
            BattleState.combatants[actor].luckStat = actorBlock[actor][13];

            for (int slot = 0; slot < 5; slot++) {
                BattleState.combatants[actor].equipmentBonuses[slot] = actorBlock[actor][14 + slot];
            }
            // The saved stats already hold the equipment, so only the slot marks are restored.
            BattleState.combatants[actor].weaponEquipped = actorBlock[actor][14] != 0;
            BattleState.combatants[actor].shoesEquipped = actorBlock[actor][15] != 0;
            BattleState.combatants[actor].armorEquipped = actorBlock[actor][16] != 0;
            BattleState.combatants[actor].helmetEquipped = actorBlock[actor][17] != 0;
            BattleState.combatants[actor].accessoryEquipped = actorBlock[actor][18] != 0;
        }

        // Record 4 holds one mission state per index. Every index from 0 to length - 1 must have a
        // mission stored under its decimal string key in missions.
        int[] eventFlags = RecordStoreHelper.loadIntArray(4, RecordStoreHelper.configStoreName);
        int eventCount = eventFlags.length;
        for (int i = 0; i < eventCount; i++) {
            MissionData mission = (MissionData) SceneManager.dataLoader.missions.get(Integer.toString(i));
            mission.state = eventFlags[i];
        }
    }

    /**
     * Reads records 1 to 8 of the save store, in order, into BattleState, then record 2 of a third
     * store into GameScreen.sentCounts. Records 4, 5 and 7 are single booleans, and 6 and 8 are
     * single ints.
     */
    public static void loadConfig() {
        BattleState.formation = RecordStoreHelper.loadMatrix(1, RecordStoreHelper.saveStoreName);
        BattleState.unlockedFlags = RecordStoreHelper.loadBooleanArray(2, RecordStoreHelper.saveStoreName);

        int[][] eventEntries = RecordStoreHelper.loadMatrix(3, RecordStoreHelper.saveStoreName);
        // The event log is cleared, then refilled from record 3 (null for a bag saved empty).
        // Each entry passes its first two values to addItemById.
        BattleState.eventLog.removeAllElements();
        if (eventEntries != null) {
            for (int i = 0; i < eventEntries.length; i++) {
                BattleState.effectQueue.addItemById(eventEntries[i][0], eventEntries[i][1]);
            }
        }

        BattleState.expBoost = RecordStoreHelper.loadBoolean(4, RecordStoreHelper.saveStoreName);
        BattleState.trainingMapOpen = RecordStoreHelper.loadBoolean(5, RecordStoreHelper.saveStoreName);
        BattleState.levelCap = RecordStoreHelper.loadInt(6, RecordStoreHelper.saveStoreName);
        BattleState.avoidBought = RecordStoreHelper.loadBoolean(7, RecordStoreHelper.saveStoreName);
        BattleState.lastSelected = RecordStoreHelper.loadInt(8, RecordStoreHelper.saveStoreName);

        GameScreen.sentCounts = RecordStoreHelper.loadIntArray(2, RecordStoreHelper.storeName);
    }
}
