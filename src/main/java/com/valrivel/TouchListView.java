package com.valrivel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place while a drop listener is set: the row pressed
 * is dropped on the row under the finger when it is lifted.
 */
public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int itemHeight = 1;
	private int dragFrom = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemHeight(int height) {
		itemHeight = Math.max(1, height);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dropListener != null || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dropListener == null)
			return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			dragFrom = pointToPosition((int) event.getX(), (int) event.getY());
		else if (event.getAction() == MotionEvent.ACTION_UP && dragFrom != INVALID_POSITION) {
			int to = getFirstVisiblePosition() + (int) event.getY() / itemHeight;
			to = Math.max(0, Math.min(getCount() - 1, to));
			if (to != dragFrom)
				dropListener.drop(dragFrom, to);
			dragFrom = INVALID_POSITION;
		}
		return true;
	}
}
