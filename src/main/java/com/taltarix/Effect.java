package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * A score that floats up over the board: "+1" in green, "-1" in red, moving from its start to its
 * end point and fading out. It animates by the clock, so the drawing loops only ask isAlive and
 * draw.
 */
public class Effect {
	private static final long DURATION = 800;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private int fromX, fromY, toX, toY;
	private long startTime;

	/** The score shown and the size of the tile it rises from, which sets the text size. */
	public Effect setValue(int score, int size) {
		text = score > 0 ? "+" + score : String.valueOf(score);
		paint.setColor(score >= 0 ? Color.rgb(0, 160, 0) : Color.RED);
		paint.setTextSize(size * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		return this;
	}

	public Effect from(int x, int y) {
		fromX = x;
		fromY = y;
		return this;
	}

	public Effect to(int x, int y) {
		toX = x;
		toY = y;
		return this;
	}

	public Effect start() {
		startTime = SystemClock.uptimeMillis();
		return this;
	}

	public boolean isAlive() {
		return SystemClock.uptimeMillis() - startTime < DURATION;
	}

	public void draw(Canvas canvas) {
		float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
		paint.setAlpha((int) (255 * (1 - done)));
		canvas.drawText(text, fromX + (toX - fromX) * done, fromY + (toY - fromY) * done, paint);
	}
}
