/*
 * A square letter tile that runs its own background thread to ease itself toward a target point.
 * Every 200 ms, while moving is set, the thread moves the tile two-thirds of the remaining way.
 * draw, updatePosition, setPosition and moveCenterTo are synchronized, so a draw never sees a
 * position those methods have only half updated. setLetter must run before setSize, setOwner or
 * setHighlighted, because it creates the two paints they use.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class FallingLetter implements Runnable
{

	/**
	 * Chooses the fill colour in setOwner and setHighlighted; eNone stays grey and does not change
	 * when highlighted.
	 */
	enum Owner
	{
		eNone,
		eUser,
		eComputer
	}

	// 绝对位置
	private int posX;
	private int posY;
	// 尺寸
	private int width;
	private int height;
	// 原始发射点
	private int originX;
	private int originY;
	// 目标位置
	private int targetX;
	private int targetY;
	// 颜色
	private Paint shadowPaint;

	private Owner owner = Owner.eNone;
	/**
	 * alive and moving are volatile because the tile's own thread polls them while other threads
	 * set them; the thread stops once kill clears alive.
	 */
	private volatile boolean alive = true;
	private volatile boolean moving = false;
	// 次要移动
	private boolean settling = false;
	private int textOffsetX = 0;
	private int textOffsetY = 0;
	private char letter = '=';
	private Paint textPaint;
	private boolean selected = false;
	private boolean highlighted = false;
	/**
	 * Kept equal to (posX, posY, posX+width, posY+height) by every method that moves or resizes
	 * the tile; hit tests and drawing read it.
	 */
	private Rect bounds = new Rect();


	/**
	 * width and height are still 0 here, so the random start point spans the whole screen until
	 * setSize runs.
	 */
	FallingLetter()
	{
		initialize();
		new Thread(this).start();
	}

	private synchronized void updatePosition()
	{
		// The tile snaps when the summed x and y gap is under 5. Example for x alone, from 0
		// toward 90: the steps give 60, 80, then 86 (260/3 truncated). At 86 the gap is 4, so the
		// next tick snaps to 90 and clears both movement flags.
		if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5)
		{
			posX = targetX;
			posY = targetY;
			moving = false;
			settling = false;
		}
		else
		{
			// Each step keeps one third of the old position and takes two thirds of the target,
			// using integer division.
			posX = (posX + 2 * targetX) / 3;
			posY = (posY + 2 * targetY) / 3;
		}

		bounds.set(posX, posY, posX + width, posY + height);
	}

	// 起始随机坐标
	private void placeRandomly()
	{
		// x falls in [0, screenWidth-width) and y in [5, screenHeight-height), so the whole tile
		// starts on screen.
		posX = (int) (Math.random() * (compete_draw_word.screenWidth - width));
		posY = (int) (5 + Math.random() * (compete_draw_word.screenHeight - height - 5));

		bounds.set(posX, posY, posX + width, posY + height);
	}

	private void initialize()
	{
		placeRandomly();
	}

	// 是否存活
	boolean isAlive()
	{
		return alive;
	}

	// 干掉字母
	void kill()
	{
		alive = false;
	}

	synchronized void draw(Canvas canvas)
	{
		// A flying tile casts a 10 px shadow with a 5 px blur; a resting tile casts 1 px with a
		// 0.5 px blur.
		float size = moving ? 10 : 1;
		shadowPaint.setShadowLayer(size / 2f, size, size, 0xff444444);

		canvas.drawRect(bounds, shadowPaint);
		canvas.drawText(String.valueOf(letter), posX + textOffsetX, posY + textOffsetY, textPaint);
	}

	void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	// 获得字母
	public char getLetter()
	{
		return letter;
	}

	boolean isSelected()
	{
		return selected;
	}

	boolean isHighlighted()
	{
		return highlighted;
	}

	// 获知手指距离
	int distanceSquaredTo(int x, int y)
	{
		// Returns -1 when the point lies outside bounds. Otherwise it returns the squared distance
		// to the point at the text's horizontal anchor and the box's vertical centre, so the
		// caller can pick the closest of several overlapping tiles.
		return bounds.contains(x, y) ? (((int) bounds.centerY() - y) * ((int) bounds.centerY() - y) + (posX + textOffsetX - x) * (posX + textOffsetX - x)) : -1;
	}

	// 拥有者
	Owner getOwner()
	{
		return owner;
	}

	void moveToTarget()
	{
		// The thread starts gliding back to the point last given by setOrigin or setPosition.
		moving = true;
		targetX = originX;
		targetY = originY;
	}

	boolean overlaps(Rect rect)
	{
		return Rect.intersects(bounds, rect);
	}

	// 是否在移动
	boolean isMoving()
	{
		return moving || settling;
	}

	boolean isFlying()
	{
		return moving;
	}

	void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;

		bounds.set(posX, posY, posX + this.width, posY + this.height);

		// The glyph size is three quarters of the tile width, and the x offset is half the width
		// because textPaint centres the text on its anchor.
		textPaint.setTextSize(this.width * 0.75f);
		textOffsetX = this.width / 2;

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// ascent is negative and descent positive, so their mean is the glyph's middle relative to
		// the baseline; subtracting it centres the letter vertically in the box.
		textOffsetY = this.height / 2 - (int) ((fontMetrics.ascent + fontMetrics.descent) / 2);
	}

	// 为字符赋值
	void setLetter(char letter, Typeface typeface)
	{
		this.letter = letter;
		// Both paints are created anew, so any owner colour set earlier is lost; call setOwner
		// after this.
		textPaint = new Paint();
		textPaint.setColor(0xff000000);
		textPaint.setTextAlign(Paint.Align.CENTER);

		if (typeface != null)
		{
			textPaint.setTypeface(typeface);
		}

		shadowPaint = new Paint();
		shadowPaint.setColor(0xffcccccc);
		shadowPaint.setStyle(Paint.Style.FILL);
	}


	// 降落移动线程方面
	@Override
	public void run()
	{
		// Each loop pass waits 200 ms and moves the tile only while moving is set. An interrupt is
		// printed and the loop keeps running.
		while (this.alive)
		{
			try
			{
				if (moving)
				{
					updatePosition();
				}

				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	void setHighlighted(boolean hilight)
	{
		highlighted = hilight;

		// Highlighting uses a darker, nearly opaque tint of the owner colour; eNone keeps its
		// current colour.
		switch (owner)
		{
			case eUser:
				shadowPaint.setColor(highlighted ? 0xfe2050b0 : 0xf05383f0);
				break;
			case eComputer:
				shadowPaint.setColor(highlighted ? 0xfe60cd30 : 0xf095ed65);
				break;
		}
	}

	synchronized void setPosition(int x, int y)
	{
		// This also resets the origin, so a later moveToTarget returns the tile to this spot.
		posX = originX = x;
		posY = originY = y;
		bounds.set(posX, posY, posX + width, posY + height);
	}


	void setSettling(boolean settle)
	{
		settling = settle;
	}

	synchronized void moveCenterTo(int x, int y, boolean animation)
	{
		if (animation)
		{
			// The target is the top-left corner that centres the tile on (x, y); the thread then
			// animates toward it.
			targetX = x - width / 2;
			targetY = y - height / 2;
			moving = true;
		}
		else
		{
			moving = false;
			settling = false;

			// The arguments are evaluated left to right, so posX and posY are assigned before the
			// right and bottom edges are computed. Example: with x=100 and width=40, posX becomes
			// 80 and the right edge 120.
			bounds.set(
					posX = x - width / 2,
					posY = y - height / 2,
					width + posX,
					height + posY);
		}
	}

	void setOwner(Owner who)
	{
		owner = who;

		switch (owner)
		{
			case eNone:
				shadowPaint.setColor(0xffcccccc);
				break;
			case eUser:
				shadowPaint.setColor(0xf05383f0);
				break;
			case eComputer:
				shadowPaint.setColor(0xf095ed65);
				break;
		}
	}
}
