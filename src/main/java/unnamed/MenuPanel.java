/*
 * Base class for menu screens laid out on a 240 by 320 area. loadImages fetches the arrow and
 * confirm images that drawBottomBar passes to ClipDraw for the bottom frame, so it must run before
 * drawing. dispatchMode turns the shared static mode into an onSelect call on a subclass.
 * drawWrappedText splits text into fixed-width lines and records pageCount so callers can page
 * through it with pageIndex.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuPanel {

	/** 当前模式，由 dispatchMode 映射后传给 onSelect，默认为0 */
	public static int mode = 0;
	public MainCanvas2 c;
	//通用控件
	public Font font = null;//字体
	public Image[] arrowImages;//箭头
	public Image okImage;//确定

	//Text
	public int pageCount;
	/**
	 * Page to draw, set by callers: 0 starts at the first line, and n skips n*pageRow lines.
	 */
	public int pageIndex;

	//函数
	public MenuPanel(MainCanvas2 c) {
		this.c = c;
	}

	public final void loadImages(){
		arrowImages = new Image[]{//导入箭头图片
				GameUtil.loadImage("/res/UI/shang1.png"),
				GameUtil.loadImage("/res/UI/xia1.png"),
				GameUtil.loadImage("/res/UI/you1.png"),
				GameUtil.loadImage("/res/UI/zuo1.png")};
		okImage = GameUtil.loadImage("/res/UI/jiao1.png");//导入确定图片
	}

	/**
	 * 画最底下方的公用背景
	 * @param g
	 */
	public final void drawBottomBar(Graphics g){
		g.setColor(0x815530);//画上底色
		// The bar is four font lines tall at the bottom of a 320-pixel screen, so font height 16
		// gives y 256 and height 64; it uses GameUtil.font, not the font field.
		g.fillRect(0, 320-(GameUtil.font.getHeight()<<2), 240,
				GameUtil.font.getHeight()<<2);//坐标0,320-4*font.height,240,4*font.height
		//画上边框
		ClipDraw.drawBorderPanel(g, arrowImages, okImage, 0,320-(GameUtil.font.getHeight()<<2), 240,
				GameUtil.font.getHeight()<<2);
	}

	public abstract void onSelect(int mode);


	/**
	 * Swaps the two values: mode 2 calls onSelect(1), mode 1 calls onSelect(2), and any other mode
	 * calls nothing.
	 */
	public static void dispatchMode(MenuPanel panel){
		if(mode==2){
			panel.onSelect(1);
		}
		if(mode==1){
			panel.onSelect(2);
		}
	}
	/**
	 * 绘制自动换行的文本字符串
	 * @param g
	 * @param text 文本
	 * @param x 左边界坐标
	 * @param y 上边界坐标
	 * @param width 最大宽度
	 * @param height 最大高度
	 * @param font 字体
	 * @param color 文字颜色
	 */
	public final void drawWrappedText(Graphics g, String text, int x, int y,
			int width, int height, Font font,int color) {
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.setFont(font);

		// Every character is treated as this wide, so lines are split by character count rather
		// than by measured width.
		int charWidth = font.charWidth('你');
		int lineHeight = font.getHeight();

		int length = text.length();
		//分割 一行显示 '你' 的个数
		int charsPerLine = width / charWidth >= length ? length : width / charWidth;
		//完整的行数
		int fullLines = charsPerLine == 0 ? 0 : length / charsPerLine;
		//至少1行
		if (fullLines <= 0) {
			fullLines = 1;
		}
		//一页最多 显示 行数
		int pageRow = height/lineHeight;
		//总页数
		pageCount = fullLines/pageRow;
		//刚好整页
		if(fullLines%pageRow==0 && length == charsPerLine * fullLines){
			pageCount--;
		}
		// Page 0 draws every full line; lines below the given height are cut off by the clip set
		// above.
		if (pageIndex == 0) {
			for (int i = 0; i < fullLines; i++) {
				g.drawSubstring(text, charsPerLine * i, charsPerLine, x, y + lineHeight
						* i, Graphics.TOP | Graphics.LEFT);
			}
			int last = length - charsPerLine * fullLines;
			if (last > 0) {
				g.drawSubstring(text, charsPerLine * fullLines, last, x, y + lineHeight
						* fullLines, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Later pages begin at line pageRow*pageIndex and draw it at the top of the area.
		if(pageIndex>=1){
			for (int i = 0; i < fullLines-pageRow*pageIndex; i++) {
				g.drawSubstring(text, charsPerLine * i+charsPerLine*pageRow*pageIndex, charsPerLine, x, y + lineHeight
						* i, Graphics.TOP | Graphics.LEFT);
			}
			int last = length - charsPerLine * fullLines;
			if (last > 0) {
				g.drawSubstring(text, charsPerLine * fullLines, last, x, y + lineHeight
						* (fullLines-pageRow*pageIndex), Graphics.TOP | Graphics.LEFT);
			}
		}
		}


}
