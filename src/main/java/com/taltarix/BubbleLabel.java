/*
 * Draws a text label as a filled rectangle and slides it toward a target point from its own
 * background thread, which runs from construction and wakes every 200 ms. Callers set a target
 * through pullTo, moveTo or release, and the thread moves the position a fraction of the way on
 * each tick. The thread and callers share position, target and move mode, guarded by synchronized.
 * init must run before setSize, setState, setHighlighted or draw, because it creates both paints.
 * finish lets the thread end when the current move reaches its target, while stop ends the loop
 * directly.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

class BubbleLabel implements Runnable {

	/**
	 * Each state maps to a background color in setState.
	 */
	enum BubbleState {
		eNone,
		eState1,
		eState2,
		eState3,
	}

	private BubbleState    state = BubbleState.eNone;
	
	/**
	 * running keeps the thread loop alive; stopped asks the thread to call stop once the current
	 * move arrives.
	 */
	private volatile boolean running = true;  // 运行
	private volatile boolean stopped = false;  // 停止

	private String text;  // 泡泡内容
	
	private int width;  // 宽度
	private int height;
	/**
	 * Inset 2 px on each side of the drawn area; used by hits, overlaps and containsX.
	 */
	private RectF bounds;  // 外接矩形，用于碰撞检测

	private int posX;  // 位置
	private int posY;

	private int homeX; // 原始位置
	private int homeY;
	
	private int moveMode = 0;  // 移动模式：0-不动，1-缓慢，2-快速
	private int targetX;  // 目的点
	private int targetY;

	private int textOffsetX = 0;
	private int textOffsetY = 0;

	private int slot = -1;  // 序号
	private boolean selected = false;
	/**
	 * Counts as busy in isBusy even when not moving; cleared whenever a move ends or a jump resets
	 * it.
	 */
	private boolean held = false;
	private boolean unused = false;

	private Paint textPaint;  // 文字的属性
	private Paint bgPaint = null;  // 气泡的属性

	/**
	 * Width and height are still 0 here, so the random spot spans the whole screen size read from
	 * bubble_pop_draw_word.
	 */
	BubbleLabel() {
		this.bounds = new RectF();
		this.randomizePosition();

		Thread thread = new Thread(this);
		thread.start();
	}

	private void updateBounds() {
		this.bounds.set(this.posX+2, this.posY+2, this.posX+this.width-2, this.posY+this.height-2);
	}

	/**
	 * Runs on the animation thread under the object lock. It snaps to the target once the summed x
	 * and y distance drops below 5, because integer steps shrink toward zero and might never land
	 * exactly.
	 */
	private void updatePosition() {
		// 接近终点了吗？
		if (Math.abs(this.targetX - this.posX) + Math.abs(this.targetY - this.posY) < 5) {
			this.resetMove();

			if (this.stopped) {
				this.stop();
			}
		} else {
			// 按比例接近终点：慢速每次1/3，快速每次2/3
			if (this.moveMode == 1) {
				// Slow mode covers a third of the remaining distance per tick: x 0 toward 30 goes
				// 10, 16, 20, 23, 25, 26, then snaps to 30.
				this.posX += (this.targetX - this.posX) / 3;
				this.posY += (this.targetY - this.posY) / 3;
			} else {
				// Fast mode covers two thirds per tick: x 0 toward 30 goes 20, 26, 28, then snaps
				// to 30.
				this.posX = (this.targetX*2 + this.posX) / 3;
				this.posY = (this.targetY*2 + this.posY) / 3;
			}
		}

		this.updateBounds();
	}

	private void randomizePosition() {
		this.posX = (int)(Math.random() * (bubble_pop_draw_word.screenWidth - this.width));
		this.posY = (int)(Math.random() * (bubble_pop_draw_word.screenHeight - this.height - 5) + 5);

		this.updateBounds();
	}

	private void resetMove() {
		this.moveMode = 0;
		this.held = false;
		this.posX = this.targetX;
		this.posY = this.targetY;
	}


	// MARK: tags

	synchronized void setHome(int x, int y, boolean move) {
		// With move true only home changes, so a later release can animate back to it.
		this.homeX = x;
		this.homeY = y;
		if (!move) {
			this.posX = x;
			this.posY = y;
			this.updateBounds();
		}
	}

	synchronized void setHeld(boolean held) {
		this.held = held;
	}

	synchronized void pullTo(int x, int y, boolean move) {
		// Targets are offset by half the size so the bubble ends up centered on (x, y), not
		// cornered there.
		if (move) {
			// fast
			this.targetX = x - this.width/2;
			this.targetY = y - this.height/2;
			this.moveMode = 2;
		} else {
			this.moveMode = 0;
			this.held = false;
			this.posX = x - this.width / 2;
			this.posY = y - this.height / 2;
			this.updateBounds();
		}
	}

	/**
	 * Unlike pullTo, (x, y) here is the top-left corner.
	 */
	synchronized void moveTo(int x, int y, boolean move) {
		if (move) {
			// normal
			this.targetX = x;
			this.targetY = y;
			this.moveMode = 1;
		} else {
			this.moveMode = 0;
			this.held = false;
			this.posX = x;
			this.posY = y;
			this.updateBounds();
		}
	}

	/**
	 * Jumps at once and cancels any animation and hold.
	 */
	synchronized void offsetFromHome(int dx, int dy) {
		this.moveMode = 0;
		this.held = false;
		this.posX = this.homeX + dx;
		this.posY = this.homeY + dy;
		this.updateBounds();
	}
	
	void setSlot(int slot) {
		this.slot = slot;
	}

	/**
	 * Throws if init has not created bgPaint yet.
	 */
	void setState(BubbleState state) {
		this.state = state;
		switch (state) {
			case eNone: this.bgPaint.setColor(0xffcccccc); break;
			case eState1: this.bgPaint.setColor(0xf05383f0); break;
			case eState2: this.bgPaint.setColor(0xf095ed65); break;
			case eState3: this.bgPaint.setColor(0xf0e88317); break;
		}
	}
	

	// MARK: render
	
	boolean isActive() {
    	return this.running && !this.stopped;
    }

	void stop() {
        this.running = false;
	}

    void finish() {
        this.stopped = true;
    }

    /**
     * Uses a bigger shadow while the label is moving, so it looks lifted.
     */
    protected void draw(Canvas canvas) {
		float shadowSize = 1;
		if (this.moveMode > 0) {
			shadowSize = 4;
		}
		this.bgPaint.setShadowLayer((float)shadowSize/2, shadowSize, shadowSize, Color.BLACK);
		canvas.drawRect(this.bounds, this.bgPaint);
		
		// The text paint is center-aligned, so textOffsetX of width/2 centers the text
		// horizontally.
		canvas.drawText(this.text, this.posX + this.textOffsetX, this.posY + this.textOffsetY, this.textPaint);
	}
	
	
	// MARK: properties

	int getWidth() {
		return this.width;
	}

	public String getText() {
        return this.text;
    }

    boolean isSelected() {
        return this.selected;
    }
	
	int getX() {
		return this.posX;
	}
	
	int getY() {
		return this.posY;
	}

	/**
	 * Gives the squared distance from the text center to the point, or -1 when the point is
	 * outside bounds. Example: posX 100, width 40, touch 10 px left of center at center height
	 * gives 100.
	 */
	int getHitDistance(int x, int y) {
		if (this.bounds.contains(x, y)) {
			float y0 = this.bounds.centerY();
			float dy = y0 - y;
			return (this.posX+this.textOffsetX-x)*(this.posX+this.textOffsetX-x) + (int)(dy*dy);
		} else {
			return -1;
		}
	}
	
	
	// MARK: tags
	
	int getHomeX() {
		return this.homeX;
	}
	
	int getHomeY() {
		return this.homeY;
	}
	
	int getSlot() {
		return this.slot;
	}
	

	// MARK: update mode

	synchronized void release(boolean fast) {
		// Flies back to home, using the same easing as moveTo or pullTo.
		this.moveMode = fast?2:1;
        this.targetX = this.homeX;
        this.targetY = this.homeY;
	}

    /**
     * Checks only the horizontal span of the inset bounds.
     */
    boolean containsX(int x) {
        return this.bounds.left <= x && x <= this.bounds.right;
    }
	
	boolean intersects(RectF r) {
		return RectF.intersects(this.bounds, r);
	}
	
	boolean isBusy() {
		return this.moveMode > 0 || this.held;
	}

	boolean isFloating() {
		return this.moveMode > 0;
	}

	/**
	 * Call after init, since it reads text and textPaint.
	 */
	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.updateBounds();

		// 文字越长字号越小，且不超过高度的80%
		this.textPaint.setTextSize(Math.min(this.width * (0.42f-this.text.length()*0.06f), this.height * 0.8f));
		// Text size is the smaller of width times (0.42 minus 0.06 per character) and 80% of the
		// height. Example: width 100, height 40, two characters gives min(30, 32) = 30.
		this.textOffsetX = this.width / 2;
		Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
		// Ascent is negative and descent positive, so their scaled sum shifts the baseline below
		// the middle. Example: ascent -28, descent 7, height 40 gives 20 + 13 = 33.
		this.textOffsetY = this.height / 2 - (int)((fontMetrics.descent+fontMetrics.ascent)*0.65f);
	}
	

    // MARK: init

	public void init(char text, Typeface typeface) {
		this.init(String.valueOf(text), typeface);
    }

	public void init(String text, Typeface typeface) {
        this.text = text;

		// text
		this.textPaint = new Paint();
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setAntiAlias(true);
        // Falls back to the default bold face when no typeface is given.
        this.textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
		this.textPaint.setColor(0xf0bcedfb);

		// background
		this.bgPaint = new Paint();
		this.bgPaint.setStyle(Paint.Style.FILL);
		this.bgPaint.setColor(0xff444444);
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The highlighted color equals the eState1 color; unhighlighted restores the color from init,
	 * not the one from setState.
	 */
	void setHighlighted(boolean highlighted) {
		this.bgPaint.setColor(highlighted ? 0xf05383f0 : 0xff444444);
	}


	// MARK: Runnable
	
	@Override
	public void run() {
		// An interrupt during sleep is only printed, and the loop keeps running while running is
		// true.
		while (this.running) {
			try {
				synchronized (this) {
					if (this.moveMode > 0) {
						this.updatePosition();
					}
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
