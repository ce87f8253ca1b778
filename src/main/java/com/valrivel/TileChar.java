package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * One tile of the run-word board: a character on a tile picture, or a crow ('=') that wanders
 * about and hops away when tapped. Tiles drift and bounce inside the board
 * (run_draw_word.screenWidth/screenHeight) until they are stopped.
 */
class TileChar {
	private Bitmap bitmap;
	private char ch = '=';
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean stopped = false;
	private boolean wrong = false;
	private boolean alive = true;
	private float x, y, dx, dy;

	TileChar(Bitmap bitmap) {
		this.bitmap = bitmap;
		paint.setTextAlign(Paint.Align.CENTER);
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

	void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	void setWrong(boolean wrong) {
		this.wrong = wrong;
	}

	boolean isAlive() {
		return alive;
	}

	void destroy() {
		alive = false;
	}

	/** A crow hit by a tap hops to a new place. */
	void touch(int tx, int ty) {
		if (distanceTo(tx, ty) != -1)
			reset();
	}

	/** The distance from the tile's centre, or -1 when the point is off the tile. */
	int distanceTo(int tx, int ty) {
		if (tx < x || tx >= x + bitmap.getWidth() || ty < y || ty >= y + bitmap.getHeight())
			return -1;
		return (int) Math.hypot(tx - x - bitmap.getWidth() / 2f, ty - y - bitmap.getHeight() / 2f);
	}

	/** A random place on the board and a random drift. */
	void reset() {
		x = (float) Math.random() * Math.max(1, run_draw_word.screenWidth - bitmap.getWidth());
		y = (float) Math.random() * Math.max(1, run_draw_word.screenHeight - bitmap.getHeight());
		dx = (float) (Math.random() * 6 - 3);
		dy = (float) (Math.random() * 6 - 3);
	}

	void draw(Canvas canvas) {
		if (!stopped) {
			x += dx;
			y += dy;
			if (x < 0 || x > run_draw_word.screenWidth - bitmap.getWidth())
				dx = -dx;
			if (y < 0 || y > run_draw_word.screenHeight - bitmap.getHeight())
				dy = -dy;
		}
		canvas.drawBitmap(bitmap, x, y, null);
		if (ch != '=') {
			paint.setColor(wrong ? Color.RED : Color.BLACK);
			paint.setTextSize(bitmap.getHeight() * 0.6f);
			canvas.drawText(String.valueOf(ch), x + bitmap.getWidth() / 2f, y + bitmap.getHeight() * 0.7f, paint);
		}
	}
}
