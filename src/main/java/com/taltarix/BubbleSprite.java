/*
 * Draws one letter as a circular or oval bubble filled with a diagonal gradient picked by a label
 * letter, and animates it on its own background thread. Every 200 ms the thread eases the bubble
 * toward a target set by pullTo, moveTo or release, while the game thread sets home, size and hold
 * state. Each position change also rebuilds the gradient shader, because LinearGradient
 * coordinates are absolute, so a moved bubble would otherwise show a shifted gradient. Drawing,
 * hit tests and movement are synchronized on the sprite, so a frame never sees a half-updated
 * position. init must come before setSize and draw, because it creates the paints.
 */
package com.taltarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

//属性、状态
//* 字母内容
//焦点（选中状态）
//原始位置
//目的点

//* 显示位置：空闲、浮动、按住
//* 移动模式：慢速、快速

//尺寸、碰撞范围
class BubbleSprite implements Runnable {

	/**
	 * Ends the thread loop when false; stop clears it, and updatePosition does so after arrival
	 * once finish has set stopped.
	 */
	private volatile boolean running = true;  // 运行
	private boolean stopped = false;  // 停止
	
	private int width;  // 宽度
	private int height;
	private RectF bounds;  // 外接矩形，用于碰撞检测
	
	private int posX;  // 位置
	private int posY;

	private int homeX; // 原始位置
	private int homeY;
	
	private int moveMode = 0;  // 移动模式：0-不动，1-缓慢，2-快速
	private boolean held = false;  // 按住模式
	private int targetX;  // 目的点
	private int targetY;
	
	private Paint textPaint;  // 文字的属性
	private int textOffsetX = 0;
	private int textOffsetY = 0;
	/**
	 * '=' is special: it shows the check bitmap, or "?", instead of a glyph.
	 */
	private char letter = '=';  // 泡泡内容
	/**
	 * A first char in 'a'..'z' picks the gradient pair; any other value uses the fallback colors.
	 */
	private char label = '0';  // 决定气泡的渐变色
	private boolean selected = false;

	/**
	 * Null until init, which updateBoundsAndShader checks before building a shader.
	 */
	private Paint bubblePaint = null;  // 气泡的属性
	
	BubbleSprite() {
		this.bounds = new RectF();
		this.randomizePosition();

		Thread thread = new Thread(this);
        thread.start();
	}

	/**
	 * Called only from the thread while moveMode is above 0. A summed distance below 5 snaps to
	 * the target, clears hold and ends the move, since shrinking integer steps may never land
	 * exactly.
	 */
	private void updatePosition() {
		// 接近终点了吗？
		if (Math.abs(this.targetX - this.posX) + Math.abs(this.targetY - this.posY) < 5) {
			this.moveMode = 0;
			this.held = false;
			this.posX = this.targetX;
			this.posY = this.targetY;

			if (this.stopped) {
				this.stop();
			}
		} else {
		    // 按比例接近终点：慢速每次1/3，快速每次2/3
		    if (this.moveMode == 1) {
                // Slow: a third of the gap per tick, so x 0 toward 30 goes 10, 16, 20, 23, 25, 26,
                // then snaps.
                this.posX += (this.targetX - this.posX) / 3;
                this.posY += (this.targetY - this.posY) / 3;
            } else {
                // Fast: two thirds per tick, so x 0 toward 30 goes 20, 26, 28, then snaps.
                this.posX = (this.targetX*2 + this.posX) / 3;
                this.posY = (this.targetY*2 + this.posY) / 3;
            }
		}

		this.updateBoundsAndShader();
	}

    /**
     * At construction the width and height are 0 and bubblePaint is null, so this sets bounds
     * only.
     */
    private void randomizePosition() {
        this.posX = (int)(Math.random() * (bubble_pop_draw_word.screenWidth - this.width));
        this.posY = (int)(Math.random() * (bubble_pop_draw_word.screenHeight - this.height - 5) + 5);

        this.updateBoundsAndShader();
	}
	
	/**
	 * Bounds are inset 3 px on each side, so hits and overlaps ignore the soft edge of the bubble.
	 */
	private void updateBoundsAndShader() {
		this.bounds.set(this.posX+3, this.posY+3, this.posX+this.width-3, this.posY+this.height-3);

		if (this.bubblePaint != null) {
            int color0 = -532677057;
            int color1 = -528503169;
            // The label minus 'a' indexes both 26-entry tables; for example 'c' uses entry 2 of
            // each.
            if (this.label >= 'a' && this.label <= 'z') {
                color0 = gradientStartColors[this.label-'a'];
                color1 = gradientEndColors[this.label - 'a'];
            }
            // The gradient runs from the top-left to the bottom-right corner of the current
            // position; MIRROR reflects it outside that span.
            Shader shader = new LinearGradient(this.posX, this.posY, this.posX+this.width, this.posY+this.height,
                    color0, color1, Shader.TileMode.MIRROR);
            this.bubblePaint.setShader(shader);
        }
	}

	boolean isActive() {
    	return this.running && !this.stopped;
    }

	void stop() {
        this.running = false;
	}

    void finish() {
        this.stopped = true;
    }

    // MARK: render
	
	synchronized void draw(Canvas canvas) {
		// A moving bubble casts a 4 px shadow instead of 1 px, so it looks lifted.
		float shadowSize = 1;
		if (this.moveMode > 0) {
		    shadowSize = 4;
        }
		// Equal inset width and height means the bubble is drawn as a circle with double shadow,
		// otherwise as an oval within bounds.
		if (this.bounds.width() == this.bounds.height()) {
			shadowSize *= 2;  // 圆形的阴影加倍
			float cx = this.bounds.centerX();
			float cy = this.bounds.centerY();
			float radius = this.bounds.width() / 2;
			this.bubblePaint.setShadowLayer((float)shadowSize / 2, shadowSize, shadowSize, Color.BLACK);
			canvas.drawCircle(cx, cy, radius, this.bubblePaint);
		} else {
			this.bubblePaint.setShadowLayer((float)shadowSize / 2, shadowSize, shadowSize, Color.BLACK);
			canvas.drawOval(this.bounds, this.bubblePaint);
		}

		// '=' 显示图标，气泡太窄时显示问号
		Bitmap checkBitmap = bubble_pop_draw_word.checkBitmap;
		// If the bitmap is missing, '=' falls through and is drawn as text.
		if (this.letter == '=' && checkBitmap != null) {
		    // The bitmap needs a width of at least two thirds of the height. Example: width 40,
		    // height 60 gives 120 >= 120, so the bitmap is drawn.
		    if (this.width * 3 >= this.height * 2) {
                // The x offset centers a bitmap about 0.66 times the height wide; drawing it with
                // textPaint applies the LightingColorFilter set in init.
                canvas.drawBitmap(checkBitmap, this.posX + (this.width*0.5f - this.height*0.33f), this.posY + this.height / 5.8f, this.textPaint);
            } else {
                canvas.drawText("?", this.posX + this.textOffsetX, this.posY + this.textOffsetY, this.textPaint);
            }
        } else {
            canvas.drawText(String.valueOf(this.letter), this.posX + this.textOffsetX, this.posY + this.textOffsetY, this.textPaint);
		}
	}
	
	
	// MARK: properties

	int getWidth() {
		return width;
	}
	
    public char getLetter() {
        return letter;
    }

    boolean isSelected() {
        return this.selected;
    }
	
	int getX() {
		return posX;
	}
	
	int getY() {
		return posY;
	}

	/**
	 * Returns -1 when outside bounds, else the squared distance from the glyph center, where
	 * posX+textOffsetX is the horizontal middle.
	 */
	synchronized int getHitDistance(int x, int y) {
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
		return homeX;
	}
	
	int getHomeY() {
		return homeY;
	}
	
	
	// MARK: display mode
	
	synchronized void release(boolean fast) {
		// Sends the bubble back home with the slow or fast easing.
		this.moveMode = fast?2:1;
		this.targetX = this.homeX;
		this.targetY = this.homeY;
	}

	synchronized boolean intersects(RectF r) {
		return RectF.intersects(this.bounds, r);
	}
	
	/**
	 * Busy covers both animation and a hold without movement; isFloating counts animation only.
	 */
	boolean isBusy() {
		return this.moveMode > 0 || this.held;
	}

	boolean isFloating() {
		return this.moveMode > 0;
	}

    /**
     * An interrupted sleep is printed and the loop continues while running stays true.
     */
    @Override
    public void run() {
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


	// MARK: update mode
	
	synchronized void setSize(int width, int height) {
		// Needs textPaint from init, then refreshes bounds and shader for the new size.
		this.width = width;
		this.height = height;
		// Glyph size is 65% of the width, so a 60 px wide bubble uses 39 px text.
		this.textPaint.setTextSize(this.width * 0.65f);  // 文字大小：宽度的65%
		this.textOffsetX = this.width / 2;
		// Ascent is negative and descent positive; the weighted sum shifts the baseline so the
		// glyph sits roughly centered.
		this.textOffsetY = this.height / 2 - (int)(this.textPaint.descent()*0.75f + this.textPaint.ascent()*0.5f);
        this.updateBoundsAndShader();
	}

	public void init(char letter, String label, Typeface typeface) {
        this.letter = letter;
        // A null or empty label falls back to '0', which selects the fallback gradient.
        this.label = label != null && label.length() > 0 ? label.charAt(0) : '0';

		// text
		this.textPaint = new Paint();
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setAntiAlias(true);
		if (typeface != null) {
			this.textPaint.setTypeface(typeface);
		}
        // For '=', the filter tints whatever textPaint draws, the bitmap or "?"; other letters use
        // a fixed text color.
        if (this.letter == '=') {
			this.textPaint.setColorFilter(new LightingColorFilter(0xff888888, 0xffff0000));
        } else {
			this.textPaint.setColor(0xff000000);
		}

		// color
		this.bubblePaint = new Paint();
		this.bubblePaint.setStyle(Paint.Style.FILL);
		this.bubblePaint.setAntiAlias(true);
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	synchronized void setHome(int x, int y, boolean move) {
		// With move true only home is stored, so a later release can animate to it.
		this.homeX = x;
		this.homeY = y;
		if (!move) {
			this.posX = x;
			this.posY = y;
            this.updateBoundsAndShader();
		}
	}

	/**
	 * Set while the bubble is held, so isBusy stays true without movement; any finished or
	 * cancelled move clears it.
	 */
	void setHeld(boolean held) {
		this.held = held;
	}
	
	synchronized void pullTo(int x, int y, boolean move) {
		if (move) {
			// Subtracting half the size makes (x, y) the bubble center; moveTo instead treats its
			// point as the top-left corner.
			this.targetX = x - width/2;
			this.targetY = y - height/2;
			this.moveMode = 2;  // fast
		} else {
			this.moveMode = 0;
            this.held = false;
            this.posX = x - width / 2;
            this.posY = y - height / 2;
            this.updateBoundsAndShader();
		}
	}
	
	/**
	 * With move false the bubble jumps to (x, y) and any animation or hold is cancelled.
	 */
	synchronized void moveTo(int x, int y, boolean move) {
		if (move) {
			this.targetX = x;
			this.targetY = y;
			this.moveMode = 1;  // normal
		} else {
			this.moveMode = 0;
			this.held = false;
            this.posX = x;
            this.posY = y;
            this.updateBoundsAndShader();
		}
	}

	
    // MARK: static
    
	private final static int gradientStartColors[] = new int[] {
			0xa03ca8ff, 0xa05cffd7, 0xa0fff547, 0xa05cffd7, 0xa03ca8ff, 0xa0fff547, 0xa05cffd7, 0xa0fff547, 0xa03ca8ff, 0xa05cffd7, 0xa0fff547, 0xa05cffd7, 0xa0ff9254, 0xa0ff343f, 0xa03ca8ff, 0xa0fff547, 0xa0ff343f, 0xa0ff9254, 0xa0fff547, 0xa0fff547, 0xa03ca8ff, 0xa0ff9254, 0xa0ff343f, 0xa0fff547, 0xa0ff343f, 0xa0ff9254
	};
	
	/**
	 * Paired with gradientStartColors: both tables hold 26 entries indexed by label letter, giving
	 * the start and end colors of the bubble gradient.
	 */
	private final static int gradientEndColors[] = new int[] {
			0xa0006fc4, 0xa001cb98, 0xa0c1b700, 0xa001cb98, 0xa0006fc4, 0xa0c1b700, 0xa001cb98, 0xa0c1b700, 0xa0006fc4, 0xa001cb98, 0xa0c1b700, 0xa001cb98, 0xa0d14c01, 0xa0c01010, 0xa0006fc4, 0xa0c1b700, 0xa0c01010, 0xa0d14c01, 0xa0c1b700, 0xa0c1b700, 0xa0006fc4, 0xa0d14c01, 0xa0c01010, 0xa0c1b700, 0xa0c01010, 0xa0d14c01
	};

}
