package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A ball of the exchange board, or the gate. Balls fly about the upper half of the board and
 * bounce off the gate line; a ball of the word crosses it where the gate stands, is done, and
 * asks the board to check whether the word is complete (exchange_draw_word.needRestart). Speed
 * and turns follow exchange_draw_word.moveSpeed and moveDelay.
 */
class FlyingChar {
	private Bitmap bitmap;
	private final boolean wordChar;
	private final boolean moving;
	private char ch = ' ';
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean alive = true;
	private boolean done = false;
	private boolean dismissed = false;
	private int x, y, dx, dy, steps;

	FlyingChar(Bitmap bitmap, boolean wordChar, boolean moving) {
		this.bitmap = bitmap;
		this.wordChar = wordChar;
		this.moving = moving;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		if (moving && bitmap != null)
			reset();
	}

	char getChar() {
		return ch;
	}

	void setChar(char ch, Typeface typeface) {
		this.ch = ch;
		if (typeface != null)
			paint.setTypeface(typeface);
	}

	boolean isAlive() {
		return alive;
	}

	/** Balls that are not of the word never hold the word back. */
	boolean isDone() {
		return !wordChar || done;
	}

	void destroy() {
		alive = false;
	}

	void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A random place above the gate and a random heading. */
	void reset() {
		int line = exchange_draw_word.gateRect.centerY();
		x = (int) (Math.random() * Math.max(1, exchange_draw_word.screenWidth - bitmap.getWidth()));
		y = (int) (Math.random() * Math.max(1, line - bitmap.getHeight()));
		dx = Math.random() < 0.5 ? -exchange_draw_word.moveSpeed : exchange_draw_word.moveSpeed;
		dy = Math.random() < 0.5 ? -exchange_draw_word.moveSpeed : exchange_draw_word.moveSpeed;
	}

	/** Moves to x, and to y unless it is -1; returns the new bounds. */
	Rect setPosition(int newX, int newY) {
		x = newX;
		if (newY != -1)
			y = newY;
		return new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
	}

	private void move() {
		if (++steps % exchange_draw_word.moveDelay == 0)
			dx = Math.random() < 0.5 ? -exchange_draw_word.moveSpeed : exchange_draw_word.moveSpeed;
		x += dx;
		if (x < 0 || x > exchange_draw_word.screenWidth - bitmap.getWidth())
			dx = -dx;
		int line = exchange_draw_word.gateRect.centerY();
		int centre = y + bitmap.getHeight() / 2;
		int next = centre + dy;
		if ((centre < line) != (next < line)) {
			int middle = x + bitmap.getWidth() / 2;
			boolean atGate = middle >= exchange_draw_word.gateRect.left && middle <= exchange_draw_word.gateRect.right;
			if (wordChar && !done && atGate) {
				done = true;
				exchange_draw_word.needRestart = true;
			} else {
				dy = -dy;
			}
		}
		y += dy;
		if (y < 0 || y > exchange_draw_word.screenHeight - bitmap.getHeight())
			dy = -dy;
	}

	/** Balls of the word not yet through are drawn with the hint picture while hints show. */
	void draw(Canvas canvas, boolean showHint, Bitmap hintBitmap) {
		if (dismissed) {
			alive = false;
			return;
		}
		if (moving)
			move();
		canvas.drawBitmap(showHint && wordChar && !done ? hintBitmap : bitmap, x, y, null);
		if (moving) {
			paint.setTextSize(bitmap.getHeight() * 0.6f);
			canvas.drawText(String.valueOf(ch), x + bitmap.getWidth() / 2f, y + bitmap.getHeight() * 0.7f, paint);
		}
	}
}
