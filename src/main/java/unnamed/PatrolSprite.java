/*
 * Moves an MIDP Sprite along one of three patrol routes, at most one step per call every 100 ms as
 * measured by MainCanvas.currentTime(). A single stepCount tracks progress through the route's
 * legs. Each leg moves 4 pixels per step and cycles its own frame group through frameCounter.
 * Collision with the given sprite either halts the tick or steps the sprite back, depending on
 * talkIds.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PatrolSprite extends Sprite {
	public int[]talkIds;
	public int kind;
	public int pattern;
	private int stepCount = 0;
	private long lastMoveTime;
	private int frameCounter;

	public PatrolSprite(Image image,int[]talkIds, int kind) {
		super(image);
		this.talkIds=talkIds;
		this.kind = kind;
		
	}

	/**
	 * Collision is narrowed to the bottom 16 pixels of frames taller than 16. Images under 40
	 * pixels tall use the whole frame instead, because the second call overrides the first.
	 */
	public PatrolSprite(Image image, int[]talkIds,int frameWidth, int frameHeight, int kind) {
		super(image, frameWidth, frameHeight);
		this.talkIds=talkIds;
		this.kind = kind;
		if (frameHeight > 16)
			this.defineCollisionRectangle(0, frameHeight - 16, frameWidth, 16);
		if (image.getHeight() < 40)
			defineCollisionRectangle(0, 0, frameWidth, frameHeight);
	}

	/**
	 * Works like the second constructor but with a 12-pixel bottom band, and it stores the route
	 * number in pattern.
	 */
	public PatrolSprite(Image image,int frameWidth, int frameHeight, int pattern) {
		super(image, frameWidth, frameHeight);
		this.pattern = pattern;
		if (frameHeight > 12)
			this.defineCollisionRectangle(0, frameHeight - 12, frameWidth, 12);
		if (image.getHeight() < 40)
			defineCollisionRectangle(0, 0, frameWidth, frameHeight);
	}
	
	public final boolean isQuestNpc() {
		return talkIds == null;
	}
	 
	
	/**进行巡逻*/
	public final void dispatchPatrol(Sprite collideTest, int pattern) {
		switch (pattern) {
		case 1:
			patrolNarrow(collideTest);
			return;
		case 2:
			patrolWide(collideTest);
			return;
		case 3:
			patrolSquare(collideTest);
			return;
		default:
			break;
		}
	}

	/**左右巡逻*/
	private void patrolWide(Sprite collideTest) {
		// Wide route: the sprite walks left on frames 0-2 until stepCount passes 20, pauses on
		// frames 6-8 counting one per tick, then walks right on frames 3-5 until 50 resets the
		// count. The ranges share 20 and 30, so one tick can run two phases: at 20 it steps left
		// to 21 and the pause counts on to 22 in the same call.
		if (MainCanvas.currentTime() - lastMoveTime > 100L) {
			lastMoveTime = MainCanvas.currentTime();
			if (stepCount <= 20) {
				// On collision a sprite with no ids (the third constructor's quest NPCs) or a first
				// id other than -1 halts this tick. Otherwise the sprite steps back without
				// counting, so a blocked leg is retried.
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(4, 0);
				} else {
					move(-4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 3);
			}
			if (stepCount >= 20 & stepCount <= 30) {
				stepCount++;
				setFrame(frameCounter++ % 3 + 6);
			}
			if (stepCount >= 30) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(-4, 0);
				} else {
					move(4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 3 + 3);
			}
			if (stepCount >= 50)
				stepCount = 0;
		}
	}
	
	/**左右窄巡逻*/
	private void patrolNarrow(Sprite collideTest) {
		if (MainCanvas.currentTime() - lastMoveTime > 100L) {
			lastMoveTime = MainCanvas.currentTime();
			// Narrow route: 20 steps left on frames 0-3, then 20 right on frames 4-7, reset at 40.
			if (stepCount < 20) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(4, 0);
				} else {
					move(-4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 4);
			}
			// This check runs after the first block in the same tick, so the step that brings
			// stepCount to 20 is followed at once by a step right.
			if (stepCount >= 20) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(-4, 0);
				} else {
					move(4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 4 + 4);
			}
			if (stepCount >= 40)
				stepCount = 0;
		}
	}

	/**左右上下巡逻*/
	private void patrolSquare(Sprite collideTest) {
		// Square route in screen coordinates, where y grows downward: down on frames 0-2 to 15,
		// right on frames 9-11 to 30, up on frames 3-5 to 45 and left on frames 6-8 to 60, then
		// reset. Each later check runs in the same tick, so the tick that ends a leg also takes
		// the next leg's first step.
		if (MainCanvas.currentTime() - lastMoveTime > 100L) {
			lastMoveTime = MainCanvas.currentTime();
			if (stepCount < 15) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(0, -4);
				} else {
					move(0, 4);
					stepCount++;
				}
				setFrame(frameCounter++ % 3);
			}
			if (stepCount >= 15 & stepCount <= 30) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(-4, 0);
				} else {
					move(4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 3 + 9);
			}
			if (stepCount >= 30 & stepCount <= 45) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(0, 4);
				} else {
					move(0, -4);
					stepCount++;
				}
				setFrame(frameCounter++ % 3 + 3);
			}
			if (stepCount >= 45 & stepCount <= 60) {
				if (collidesWith(collideTest, false)) {
					if(isQuestNpc() || talkIds[0]!=-1)return;
					move(4, 0);
				} else {
					move(-4, 0);
					stepCount++;
				}
				setFrame(frameCounter++ % 3 + 6);
			}
			if (stepCount >= 60)
				stepCount = 0;
		}
	}
}
