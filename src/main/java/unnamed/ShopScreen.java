/*
 * Runs a shop screen that sells goods from a keyed table (mode 1) and buys back items from the
 * player's inventory vector (mode 2). step() must be called until it returns true so the images
 * exist before paint2() draws them. Each frame, update() reads keys through processKeys(), which
 * moves the cursor, opens the quantity popup and changes BattleState.score and
 * BattleState.effectQueue. paint2() then draws the background, the list for the mode and any
 * popup. The buy list is limited by the static rangeMin and rangeSize, so setRange() and setMode()
 * are set before the screen is shown.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends Scene {
	
	  /**
	   * Static and shared by every instance. Mode 1 draws and handles the buy list, mode 2 the
	   * sell list, and any other value only draws the background and ignores keys.
	   */
	  public static int mode = 0;
	    private int leftColumnX;
	    private int rightColumnX;
	    private int listTopY;
	    private int scrollOffset;
	    /**
	     * Buy mode lists goods keys rangeMin to rangeMin + rangeSize - 1. rangeSize also bounds
	     * how far the cursor and scroll may move down.
	     */
	    public static int rangeMin;
	    public static int rangeSize;
	   
	    public  MainCanvas2 canvas;
	    public boolean notEnoughGold;
	    public boolean buySuccess;
	    public boolean quantityMode;


	    /**
	     * Row of the highlight inside the visible window, from 0 to visibleRows - 1. The selected
	     * entry is cursor + scrollOffset, plus rangeMin in buy mode.
	     */
	    private int cursor;
	  
	    /**
	     * Counts calls to step() during loading. Only values 0, 1, 3 and 6 do anything.
	     */
	    public int loadStep;
	    /**
	     * Row selected in the quantity popup, 0 to 3. Row 0 lets the quantity keys change
	     * quantity, row 2 confirms and row 3 cancels.
	     */
	    public int actionIndex;
	    public int quantity;
	    /**
	     * Vertical offset of the scrolling item description in buy mode. update() changes it and
	     * every cursor or scroll move resets it to 0.
	     */
	    public int scrollPixel;
	    public boolean notSellable;
	    /**
	     * Rows that fit in 160 pixels at a pitch of font height + 1, less one. With a font height
	     * of 16: 160 / 17 = 9, minus 1 gives 8 rows.
	     */
	    public int visibleRows;
	    
	    public Image shopTextImage;
	    public Image tipImage;
	    public Image numberImages;
	    public Image pointerImage;
	    public Image arrowImage;
	    public Image coinImage;
	    
	    public Image panelEdgeImage;
	    public Image buttonImageA;
	    public Image buttonImageB;
	    public Image arrowImagesA[];
	    public Image arrowImagesB[];

	    public ShopScreen(MainCanvas2 canvas) {
	       
	        this.leftColumnX = 60;
	        this.rightColumnX = 160;
	        this.listTopY = 40;
	        this.scrollOffset = 0;
	        this.notEnoughGold = false;
	        this.actionIndex = 0;
	        this.quantity = 1;
	        this.scrollPixel = 0;
	        this.notSellable = false;
	        this.visibleRows = 160 / (GameUtil.font.getHeight() + 1) - 1;
	        this.canvas = canvas;
	    }

	    /**
	     * Drops the loaded images so they can be collected. It also closes and clears the canvas's
	     * sound player if one is running, then asks for a garbage collection.
	     */
	    public final void release() {
	        this.arrowImagesA = null;
	        this.arrowImagesB = null;
	        this.buttonImageA = null;
	        this.buttonImageB = null;
	        this.shopTextImage = null;
	        this.panelEdgeImage = null;
	        this.tipImage = null;
	        this.numberImages = null;
	        this.arrowImage = null;
	       
	        if (this.canvas.pauseHandler != null) {
	            this.canvas.pauseHandler.close();
	            this.canvas.pauseHandler = null;
	        }
	        System.gc();
	    }

	    /**
	     * Key range [first, end). setRange(5, 12) gives rangeMin 5 and rangeSize 7.
	     */
	    public static void setRange(int first, int end) {
	        ShopScreen.rangeMin = first;
	        ShopScreen.rangeSize = end - first;
	    }

	    public static void setMode(int mode) {
	    	ShopScreen.mode = mode;
	    }

	    /**
	     * Loads resources in stages, one stage per call. Stages 0 and 1 load the frame, pointer
	     * and popup images, and stage 3 starts the music and loads the coin image. Values 2, 4 and
	     * 5 only advance the counter. Calls one to six return false and the seventh resets
	     * loadStep to 0 and returns true, so a caller loops until true.
	     */
	    public final boolean step() {
	        switch (this.loadStep) {
	            case 0: {
	                this.arrowImagesA = new Image[]{GameUtil.loadImage("/res/UI/shang1.png"), GameUtil.loadImage("/res/UI/xia1.png"), GameUtil.loadImage("/res/UI/you1.png"), GameUtil.loadImage("/res/UI/zuo1.png")};
	                this.buttonImageA = GameUtil.loadImage("/res/UI/jiao1.png");
	                this.arrowImagesB = new Image[]{GameUtil.loadImage("/res/UI/shang2.png"), GameUtil.loadImage("/res/UI/xia2.png"), GameUtil.loadImage("/res/UI/zuo2.png"), GameUtil.loadImage("/res/UI/you2.png")};
	                this.buttonImageB = GameUtil.loadImage("/res/UI/jiao2.png");
	               
	                this.pointerImage = GameUtil.loadImage("/res/UI/zhizhen.png");
	                // The loaded image is not stored.
	                GameUtil.loadImage("/res/Shop/xuanze.png");
	                this.shopTextImage = GameUtil.loadImage("/res/Shop/shopzi.png");
	                this.panelEdgeImage = GameUtil.loadImage("/res/Shop/shopzi1.png");
	                break;
	            }
	            case 1: {
	                this.tipImage = GameUtil.loadImage("/res/Shop/tishizi.png");
	                this.numberImages = GameUtil.loadImage("/res/Shop/Num.png");
	                this.arrowImage = GameUtil.loadImage("/res/Shop/jiantou.png");
	                break;
	            }
	            case 3: {
	                if (BattleState.musicOn) {
	                	// Music plays only when BattleState.musicOn is set.
	                	this.canvas.pauseHandler = new SoundPlayer("/res/mid/1.mid", 0, -1);
	                	this.canvas.pauseHandler.play();
	                }
	            	
	            	this.coinImage = GameUtil.loadImage("/res/Shop/yuanbao.png");
	                break;
	            }
	            case 6: {
	                this.loadStep = 0;
	                return true;
	            }
	        }
	        // Reached by every stage except 6, which returns first.
	        ++this.loadStep;
	        return false;
	    }

	    /**
	     * Paints the full screen, the darker middle band and the two bordered panels. It then
	     * draws the mode's title frames, the row pointer and the player's score beside the coin
	     * icon.
	     */
	    private void drawBackground(Graphics graphics) {
	        graphics.setColor(0x713A11);
	        graphics.fillRect(0, 0, 240, 320);
	        graphics.setColor(0x592F11);
	        graphics.fillRect(0, 30, 240, 256);
	        // One more tile than the whole-tile count, so the strip reaches the right edge. For a
	        // 50-pixel tile: 240 / 50 + 1 = 5 tiles, covering x 0 to 250.
	        int n = 240 / this.arrowImagesB[0].getWidth() + 1;
	        for (int i = 0; i < n; ++i) {
	            graphics.drawImage(this.arrowImagesB[0], i * this.arrowImagesB[0].getWidth(), 213, 20);
	        }
	        ClipDraw.drawBorderPanel(graphics, this.arrowImagesA, this.buttonImageA, 0, 0, 240, 320);
	          ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, 0, 30, 240, 256);
	        switch (this.mode) {
	            case 1: {
	            	// shopTextImage is cut into four equal frames. Each title pairs two frames,
	            	// the second placed two frame widths further right. Buy mode uses frames 0 and
	            	// 3 and sell mode uses frames 2 and 1.
	            	ClipDraw.drawHorizontalFrame(graphics, this.shopTextImage, 0, this.shopTextImage.getWidth() >> 2, this.shopTextImage.getHeight(), 14, 8);
	            	 ClipDraw.drawHorizontalFrame(graphics, this.shopTextImage, 3, this.shopTextImage.getWidth() >> 2, this.shopTextImage.getHeight(), 14 + (this.shopTextImage.getWidth() >> 1), 8);
	                break;
	            }
	            case 2: {
	            	ClipDraw.drawHorizontalFrame(graphics, this.shopTextImage, 2, this.shopTextImage.getWidth() >> 2, this.shopTextImage.getHeight(), 14, 8);
	            	 ClipDraw.drawHorizontalFrame(graphics, this.shopTextImage, 1, this.shopTextImage.getWidth() >> 2, this.shopTextImage.getHeight(), 14 + (this.shopTextImage.getWidth() >> 1), 8);
	                break;
	            }
	            default: {
	                break;
	            }
	        }

	        // Pointer y follows the list's row pitch of font height + 1, starting at 60 (the
	        // leftColumnX value). With a font height of 16 and cursor 2, y = 60 + 17 * 2 = 94.
	        graphics.drawImage(this.pointerImage, 10, this.leftColumnX + (GameUtil.font.getHeight() + 1) * this.cursor, 20);
	        graphics.setColor(0xFFFFFF);
	       
	       
	        graphics.drawImage(this.coinImage, 120, 8, 20);
	        graphics.drawString("" + BattleState.score , 120 + this.coinImage.getWidth() , 5, 20);
	    }

	    /**
	     * Background first, then the list for the current mode on top of it.
	     */
	    public final void paint2(Graphics graphics) {
	    	this.drawBackground(graphics);
	        switch (this.mode) {
	            case 1: {
	                this.drawItemList(graphics, rangeMin, rangeSize);
	                return;
	            }
	            case 2: {
	                this.drawInventory(graphics);
	                return;
	            }
	            default: {
	            	return;
	            }
	            
	        }
	    }

	    /**
	     * Draws the buy list headers and rows, the selected good's description, and then any
	     * popup. Popups are drawn last so they cover the list. first and count come from rangeMin
	     * and rangeSize.
	     */
	    private void drawItemList(Graphics graphics, int first, int count) {
	        ClipDraw.drawHorizontalFrame(graphics, panelEdgeImage, 1, panelEdgeImage.getWidth() / 2 , panelEdgeImage.getHeight() , this.leftColumnX, this.listTopY - 3);
	        
	        ClipDraw.drawHorizontalFrame(graphics, panelEdgeImage, 0, panelEdgeImage.getWidth() / 2, panelEdgeImage.getHeight() , this.rightColumnX, this.listTopY - 3);
	        
	        // Row height passed as visibleRows * font height, so the table draws at most
	        // visibleRows rows, starting scrollOffset entries below first.
	        ShopScreen.drawItemsTable(graphics, SceneManager.itemTable.goods, GameUtil.font, this.leftColumnX + 10, this.rightColumnX, this.listTopY + panelEdgeImage.getHeight(), this.visibleRows * GameUtil.font.getHeight(), this.scrollOffset, 0xFFFFFF, first, count);
	        
	        
	        // scrolling description of the selected item
	        graphics.setClip(10, 225 , 220 ,  GameUtil.font.getHeight() * 3 );
	        // Key of the highlighted good. It uses the same first + cursor + scrollOffset sum as
	        // the purchase in processKeys, so the shown description and the bought item match.
	        StageConfig item = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(first + this.cursor + this.scrollOffset));
	        
	        // The clip limits the text to a three-line window from y 225. The text starts 10
	        // pixels lower, shifted by scrollPixel, so it scrolls inside that window.
	        GameUtil.drawWrappedText(graphics, item.description, 10,235 + this.scrollPixel , 220,  GameUtil.font, 0xFFFF00);
	       
	        // Clip is restored to the whole 240x320 screen before the popups draw.
	        graphics.setClip(0, 0, 240, 320);
	        // Quantity popup: four tipImage frames (the image holds seven) stacked at a pitch of
	        // tipImage height + 2. The pointer marks the row at actionIndex, and left and right
	        // arrows frame the quantity at 120.
	        if ( this.quantityMode ) {
	            graphics.setColor(0x713A11);
	            graphics.fillRect(60, 125, 120, 70);
	            ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, 60, 125, 120, 70);
	            ClipDraw.drawHorizontalFrame(graphics, tipImage, 1, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132);
	            ClipDraw.drawHorizontalFrame(graphics, tipImage, 5, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 + tipImage.getHeight() + 2);
	            ClipDraw.drawHorizontalFrame(graphics, tipImage, 4, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 +( tipImage.getHeight() + 2) * 2);
	            ClipDraw.drawHorizontalFrame(graphics, tipImage, 2, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 +  ( tipImage.getHeight() + 2) * 3);
	            
	            graphics.drawImage(pointerImage, 70, 131 + ( tipImage.getHeight() + 2) * actionIndex, 20);
	            ClipDraw.drawNumber(graphics, numberImages, this.quantity, 120, 134, 10);
	            ClipDraw.drawHorizontalFrame(graphics, arrowImage, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 130, 134);
	            ClipDraw.drawHorizontalFrame(graphics, arrowImage, 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() , 160, 134);
	            // price is the unit price in the buy list. A price of 30 with quantity 4
	            // shows 120.
	            ClipDraw.drawNumber(graphics, numberImages, item.price * this.quantity, 120, 134 + (tipImage.getHeight() + 1), 10);

	        }
	        // Centered box sized to the message plus 5 pixels of padding per side. The subtraction
	        // binds before the shift, so x = (240 - width) / 2. A 100-pixel-wide box gives x = 70.
	        if (this.notEnoughGold) {
	            int n7 = GameUtil.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3") + 10;
	            int n8 = GameUtil.font.getHeight() + 10;
	            int n9 = 240 - n7 >> 1;
	            int n10 = 320 - n8 >> 1;
	            graphics.setColor(0x713A11);
	            graphics.fillRect(n9, n10, n7, n8);
	            ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, n9, n10, n7, n8);
	            graphics.setFont(GameUtil.font);
	            graphics.setColor(0xFFFF00);
	            graphics.drawString("\u91d1\u94b1\u4e0d\u8db3", n9 + 5, n10 + 5, 20);
	        }
	        // Same centered box layout as above, shown after a purchase succeeds.
	        if (this.buySuccess) {
	            int n11 = GameUtil.font.stringWidth("\u8d2d\u4e70\u6210\u529f") + 10;
	            int n12 = GameUtil.font.getHeight() + 10;
	            int n13 = 240 - n11 >> 1;
	            int n14 = 320 - n12 >> 1;
	            graphics.setColor(0x713A11);
	            graphics.fillRect(n13, n14, n11, n12);
	            ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, n13, n14, n11, n12);
	            graphics.setFont(GameUtil.font);
	            graphics.setColor(0xFFFF00);
	            graphics.drawString("\u8d2d\u4e70\u6210\u529f", n13 + 5, n14 + 5, 20);
	        }
	    }

	    /**
	     * Draws the inventory rows from BattleState.eventLog, then the selected item's
	     * description, the sell popup and the refusal box.
	     */
	    private void drawInventory(Graphics graphics) {
	        ClipDraw.drawHorizontalFrame(graphics, panelEdgeImage, 1, panelEdgeImage.getWidth() / 2 , panelEdgeImage.getHeight() , this.leftColumnX, this.listTopY - 3);
	        ClipDraw.drawHorizontalFrame(graphics, panelEdgeImage, 0, panelEdgeImage.getWidth() / 2, panelEdgeImage.getHeight() , this.rightColumnX, this.listTopY - 3);
	        graphics.setFont(GameUtil.font);
	        ShopScreen.drawItemsVector(graphics, BattleState.eventLog, this.leftColumnX + 10, this.rightColumnX, this.listTopY + panelEdgeImage.getHeight(), this.visibleRows * GameUtil.font.getHeight(), this.scrollOffset);
	        // With an empty inventory nothing is selected, so the description and popups are
	        // skipped and elementAt is not called on an empty vector.
	        if (BattleState.eventLog.size() == 0) {
	            return;
	        }
	        StageConfig item = (StageConfig)BattleState.eventLog.elementAt(this.cursor + this.scrollOffset);
	        GameUtil.drawWrappedText(graphics, item.description, 10, 230, 220,  GameUtil.font, 0xFFFF00);
	       
	        if (this.quantityMode) {
	            graphics.setColor(0x713A11);
	            graphics.fillRect(60, 125, 120, 70);
	            ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, 60, 125, 120, 70);
	            
	            ClipDraw.drawHorizontalFrame(graphics, tipImage, 1, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132);
		            ClipDraw.drawHorizontalFrame(graphics, tipImage, 5, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 + tipImage.getHeight() + 2);
		            // Differs from the buy popup only in its third row, which uses frame 6 instead
		            // of 4.
		            ClipDraw.drawHorizontalFrame(graphics, tipImage, 6, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 +( tipImage.getHeight() + 2) * 2);
		            ClipDraw.drawHorizontalFrame(graphics, tipImage, 2, tipImage.getWidth() / 7, tipImage.getHeight(), 100, 132 +  ( tipImage.getHeight() + 2) * 3);
	            
		            graphics.drawImage(pointerImage, 70, 131 + ( tipImage.getHeight() + 2) * actionIndex, 20);
		            ClipDraw.drawNumber(graphics, numberImages, this.quantity, 120, 134, 10);
		            ClipDraw.drawHorizontalFrame(graphics, arrowImage, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 130, 134);
		            ClipDraw.drawHorizontalFrame(graphics, arrowImage, 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() , 160, 134);
		            // Sale total is half the unit price times quantity, with the product taken
		            // before the integer halving. Price 25 and quantity 3 gives 75 / 2 = 37,
		            // matching what processKeys adds to the score.
		            ClipDraw.drawNumber(graphics, numberImages, item.price * this.quantity / 2 , 120, 134 + (tipImage.getHeight() + 1), 10);
	            
	        }
	        // Shown when the selected item has price 0. Uses the same centered box layout as the
	        // buy popups.
	        if (this.notSellable) {
	            int n5 = GameUtil.font.stringWidth("\u7279\u6b8a\u7269\u54c1\u4e0d\u53ef\u5356\u51fa") + 10;
	            int n6 = GameUtil.font.getHeight() + 10;
	            int n7 = 240 - n5 >> 1;
	            int n8 = 320 - n6 >> 1;
	            graphics.setColor(0x713A11);
	            graphics.fillRect(n7, n8, n5, n6);
	            ClipDraw.drawBorderPanel(graphics, this.arrowImagesB, this.buttonImageB, n7, n8, n5, n6);
	            graphics.setFont(GameUtil.font);
	            graphics.setColor(0xFFFF00);
	            graphics.drawString("\u7279\u6b8a\u7269\u54c1\u4e0d\u53ef\u5356\u51fa", n7 + 5, n8 + 5, 20);
	        }
	    }
	

	    /**
	     * Input runs before the description scroll, so a cursor move that resets scrollPixel to 0
	     * is stepped to -1 within the same frame.
	     */
	    public final void update() {
	        this.handleInput();
	        switch (this.mode) {
	        
	        
	            case 1: {
	                // The description moves up one pixel per frame and wraps after three lines.
	                // With a font height of 16, scrollPixel runs from 0 down to -47. On reaching
	                // -48 it jumps to 48 and climbs down again.
	                --this.scrollPixel;
	                if (this.scrollPixel > -GameUtil.font.getHeight() * 3) return;
	                this.scrollPixel = GameUtil.font.getHeight() * 3;
	                return;
	            }
	            default: {
	                return;
	            }
	        }
	    }

	    /**
	     * Only modes 1 and 2 read keys. The key state is cleared every frame afterward, so each
	     * press acts once.
	     */
	    private void handleInput() {
	    
	        switch (this.mode) {
	            case 1: {
	              
	                this.processKeys();
	                break;
	            }
	            case 2: {
	                this.processKeys();
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	        MainCanvas2.resetKeys();
	    }

	    /**
	     * Reads the key masks in a fixed order: 262176 acts on the selection, 1073741840 and
	     * -2147483584 lower and raise quantity, 268435460 and 536871168 move up and down, and
	     * 131072 leaves the shop. Several masks can act in one call.
	     */
	    private void processKeys() {
	        // While a message box is showing, every key except 262176 is ignored, and 262176 only
	        // closes the box.
	        if (this.buySuccess || this.notEnoughGold || this.notSellable) {
	            if (MainCanvas2.isHeld(262176)) {

	                this.notSellable = false;
	                this.notEnoughGold = false;
	                this.buySuccess = false;
	            }
	            MainCanvas2.resetKeys();
	            return;
	        }
	        if ((MainCanvas2.isHeld(262176))) {
	            if (this.notSellable) {
	                this.notSellable = false;
	                MainCanvas2.resetKeys();
	                return;
	            }
	            switch (this.mode) 
	            {
	                case 1: {
	            	
	                    if (this.notEnoughGold) {
	                        this.notEnoughGold = false;
	                        this.quantityMode = false;
	                    }
	                    if (this.buySuccess) {
	                        this.quantityMode = false;
	                        this.buySuccess = false;
	                        this.actionIndex = 0;
	                        this.quantity = 1;
	                        MainCanvas2.resetKeys();
	                        return;
	                    }
	                    // The first press on a good opens the quantity popup. Later presses act on
	                    // the popup row at actionIndex.
	                    if (!this.quantityMode) {
                        
	                    	this.quantityMode = true;
	                        break;
	                    }
	            
	                    // actionIndex 2 confirms, 3 cancels
	                    switch (this.actionIndex) {
	                        case 2: {
	                        	// Same key sum as the list uses for the highlighted good.
	                        	StageConfig stageconfig = (StageConfig)SceneManager.itemTable.goods.get(Integer.toString(rangeMin + this.cursor + this.scrollOffset));
	                        	// Buys only if the score covers the full total. Price 30 with
	                        	// quantity 4 needs a score of at least 120, which is subtracted
	                        	// before the items are added.
	                        	if( BattleState.score >= this.quantity * stageconfig.price )
	                        	{ 
	                        		BattleState.score -= this.quantity * stageconfig.price;
	                        		BattleState.effectQueue.addItem(stageconfig , quantity );
	                        		this.quantityMode = false;
	                        		this.actionIndex = 0; // chu shi hua 
	                        		this.quantity = 1;	
			                        this.buySuccess = true;
	                        	}
	                        	else
	                        	{
	                        		// quantityMode stays true, so the popup stays open behind the
	                        		// message with the quantity reset to 1.
	                        		this.notEnoughGold = true;
	                        		this.actionIndex = 0; // chu shi hua 
	                        		this.quantity = 1;		                        		
	                        	}	                        		
	                           
	                            break;
	                        }
	                        case 3: {
	                        	this.quantityMode = false;
	                            this.actionIndex = 0;
	                            this.quantity = 1;
	                            break;
	                        }
	                        default: {
	                            break;
	                        }
	                    }
	                    break;
	                }
	                case 2: {
	                	// Nothing is selectable in an empty inventory.
	                	if( BattleState.eventLog.size() <= 0){
	                		return;
	                	}
		                    StageConfig stageconfig = (StageConfig)BattleState.eventLog.elementAt(this.cursor + this.scrollOffset);
		                    if (!this.quantityMode) {
		
		                    	// sell mode
		                    	if (stageconfig.price == 0) {
		                    		this.notSellable = true;
		                    		break;
		                    	}
		                    	this.quantityMode = true;
		                    	break;                   	
		                    }
	               
		                    switch (this.actionIndex) {
		                        case 2: {
		                        	// The sale can shrink the inventory, so the selection goes
		                        	// back to the top row to keep cursor + scrollOffset within the
		                        	// vector.
		                        	this.cursor = 0;
		                        	this.scrollOffset = 0;
		                            // Adds half the total, rounding down: price 25 and quantity 3
		                            // adds 37. The item is then removed by its index field,
		                            // quantity times.
		                            BattleState.score += this.quantity * stageconfig.price / 2 ;
		                            BattleState.effectQueue.removeItem(stageconfig.index , quantity );
		                            
		                            this.actionIndex = 0;
		                            this.quantityMode = false;
		                            this.quantity = 1;
		                           
		                            break;
		                        }
		                        case 3: {
		                            this.quantityMode = false;
		                            this.actionIndex = 0;
		                            this.quantity = 1;
		                            break;
		                        }
		                        default: {
		                            break;
		                        }
		                    }
		                    break;

	                }
	                default: {
	                    break;
	                }
	            }
	        }
	        // Lowers quantity only while the popup's quantity row (actionIndex 0) is selected,
	        // never below 1.
	        if ((MainCanvas2.isHeld(1073741840)) && this.quantityMode) {
	            switch (this.mode) {
	                case 1: {
	                    if (this.actionIndex == 0 && this.quantity > 1) {
	                        --this.quantity;
	                    }
	                    break;
	                }
	                case 2: {
	                    if (this.notSellable) break;
	                    BattleState.eventLog.elementAt(this.cursor + this.scrollOffset);
	                    if (this.actionIndex != 0 || this.quantity <= 1) break;
	                    --this.quantity;
	                }
	                default: {
	                    break;
	                }
	            }
	        }
	        // Raises quantity on the quantity row. The cap is 99 when buying and the item's slot
	        // value when selling.
	        if ((MainCanvas2.isHeld(-2147483584)) && this.quantityMode) {
	            switch (this.mode) {
	                case 1: {
	                    if (this.actionIndex == 0 && this.quantity < 99) {
	                        ++this.quantity;
	                    }
	                    break;
	                }
	                case 2: {
	                    if (this.notSellable) break;
	                    StageConfig item = (StageConfig)BattleState.eventLog.elementAt(this.cursor + this.scrollOffset);
	                    if (this.actionIndex != 0 || this.quantity >= item.slot) break;
	                    ++this.quantity;
	                }
	                default: {
	                    break;
	                }
	            }
	        }
	        // Outside the popup, this moves the highlight up one row, or scrolls the list back
	        // once the highlight is on the top row. Inside the popup, it moves up the popup rows.
	        if ((MainCanvas2.isHeld(268435460))&& !this.notSellable) {
	            if (!this.quantityMode) {
	                if (this.cursor > 0) {
	                    --this.cursor;
	                    this.scrollPixel = 0;
	                } else if (this.scrollOffset > 0) {
	                    --this.scrollOffset;
	                    this.scrollPixel = 0;
	                }
	            }
	            else if (this.actionIndex > 0) {
	                --this.actionIndex;
	            }
	        }
	        if ((MainCanvas2.isHeld(536871168))) {
	            switch (this.mode) {
	                case 1: {
	                    if (this.quantityMode) {
	                    	if (this.actionIndex < 3) {
	                    		++this.actionIndex;
	                    	}
	                    	break;
	                    }
	                    // Moves the highlight down until the last visible row, then scrolls while
	                    // entries remain below. With rangeSize 12 and visibleRows 8, cursor
	                    // reaches 7 and scrollOffset reaches 4. The last selectable key is
	                    // rangeMin + 11.
	                    if (this.cursor < ShopScreen.rangeSize - 1)
	                    {
		                    if (this.cursor < this.visibleRows - 1){
		                    	++this.cursor;
		                    	this.scrollPixel = 0;
		                    }else if( ShopScreen.rangeSize > this.visibleRows + this.scrollOffset){
		                    	++this.scrollOffset;
		                    	this.scrollPixel = 0;
		                    }
	                    }
	                    break;
	                }
	                case 2: {
	                    if (this.notSellable) break;
	                    if (this.quantityMode) {
	                        if (this.actionIndex >= 3) break;
	                        ++this.actionIndex;
	                        break;
	                    }
	                    // Same down movement for the inventory, bounded by the vector size. Unlike
	                    // buy mode, it leaves scrollPixel alone.
	                    if (this.cursor < BattleState.eventLog.size() - 1) {
	                        if (this.cursor < this.visibleRows - 1) {
	                            ++this.cursor;
	                            break;
	                        }
	                        if (BattleState.eventLog.size() > this.visibleRows + this.scrollOffset) {
	                            ++this.scrollOffset;
	                        }
	                        break;
	                    }
	                }
	                default: {
	                    break;
	                }
	            }
	        }
	        // Leaves the shop only when no quantity popup is open. It resets the scene state, sets
	        // scene id 2 and switches the canvas to screen 4.
	        if ((MainCanvas2.isHeld(131072)) && !this.quantityMode) {
	            SceneManager.setState(0);
	            MapSprite.setSceneId(2);
	            this.canvas.switchScreen(4);
	        }
	    }

	    /**
	     * Draws inventory rows from index first. It shows as many as fit in height, or all of them
	     * if fewer. first plus that count must not pass the vector size. The price column shows half
	     * the price.
	     */
	    private static void drawItemsVector(Graphics graphics, Vector vector, int labelX, int priceX, int top, int height, int first) { //draw inventory
	       
	    	// Clips to the list area so rows past the height are cut off. The clip is reset to the
	    	// full screen at the end.
	    	graphics.setClip(0, top, 240, height);
	        
	        // At most the rows that fit, and fewer when the vector is shorter.
	        int fit = height / GameUtil.font.getHeight();
	        int rows = vector.size() < fit ? vector.size() : fit;
	        
	        graphics.setColor(0xFFFF);
	        for (int i = first; i < rows + first; ++i) {
	            StageConfig item = (StageConfig)vector.elementAt(i);
	            // Labels are shifted left by half the width of a fixed sample string. Prices sit
	            // right of priceX by half the width of "111".
	            graphics.drawString(item.label, labelX - GameUtil.getFont().stringWidth("\u5f88\u597d\u5f88") / 2, top + (GameUtil.font.getHeight() + 1) * (i - first), 20);
	            graphics.drawString(Integer.toString(item.price / 2), priceX + GameUtil.getFont().stringWidth("111") / 2, top + (GameUtil.font.getHeight() + 1) * (i - first), 20);
	        }
	        graphics.setClip(0, 0, 240, 320);
	    }

	    /**
	     * Draws count rows, or as many as fit in height, from key scroll + firstKey. It draws nothing
	     * without a font. It stops at the table size, so keys must run "0" to size - 1 without
	     * gaps.
	     */
	    private static void drawItemsTable(Graphics graphics, Hashtable hashtable, Font font, int labelX, int priceX, int top, int height, int scroll, int color, int firstKey, int count) {
	    	if (font == null) {
	            return;
	        }
	        graphics.setColor(color);
	        graphics.setFont(font);
	        // Limits the rows to what fits in height. The loop then starts at firstKey + scroll,
	        // so scrolling moves the whole window through the table.
	        int fit = height / font.getHeight();
	        int rows = count < fit ? count : fit;
	        for (int i = scroll + firstKey; i < firstKey + rows + scroll; ++i) {
	            // Stops at the table size instead of fetching a missing key.
	            if (i >= hashtable.size()) {
	                return;
	            }
	            StageConfig item = (StageConfig)hashtable.get(Integer.toString(i));
	            graphics.drawString(item.label, labelX - font.stringWidth("\u5f88\u597d\u5f88") / 2, top + (font.getHeight() + 1) * (i - scroll - firstKey), 20);
	            graphics.drawString(Integer.toString(item.price), priceX + font.stringWidth("111") / 2, top + (font.getHeight() + 1) * (i - scroll - firstKey), 20);
	        }
	    }
	
}
