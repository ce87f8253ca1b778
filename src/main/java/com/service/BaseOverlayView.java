/*
 * The constructor inflates the layout into this view, calls bindViews, then adds itself to the
 * window manager as an application overlay. Because this runs inside the superclass constructor,
 * subclass field initializers have not run when bindViews and getLayoutGravity are called. show
 * refreshes content before making the view visible; hide only sets it GONE. attached makes release
 * remove the view only after a successful add, and only once.
 */
package com.service;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * An overlay window that a service shows above other apps: the given layout, bound by the
 * subclass, placed by getLayoutGravity. Mode 1 asks to be dismissed by a touch outside it or the
 * back key. It starts shown; release takes the window away.
 */
public abstract class BaseOverlayView extends FrameLayout {
	private final Service service;
	private final int mode;
	private boolean attached = false;

	public BaseOverlayView(Service service, int layoutId, int mode) {
		super(service);
		this.service = service;
		this.mode = mode;
		LayoutInflater.from(service).inflate(layoutId, this, true);
		bindViews();
		// FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to the windows beneath;
		// FLAG_WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE, which mode 1 uses.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = getLayoutGravity();
		try {
			((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(this, params);
			// Set only when addView succeeds; a failed add leaves release doing nothing.
			attached = true;
		} catch (Exception e) {
		}
	}

	public Service getService() {
		return service;
	}

	public int getLayoutGravity() {
		return Gravity.CENTER;
	}

	protected abstract void bindViews();

	protected void refreshContent() {
	}

	protected void onDismissRequested() {
	}

	protected void show() {
		refreshContent();
		setVisibility(VISIBLE);
	}

	protected void hide() {
		setVisibility(GONE);
	}

	public void release() {
		if (attached)
			((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(this);
		attached = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both this and the back key return true, consuming the event whether or not
		// onDismissRequested acts.
		if (mode == 1 && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			onDismissRequested();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mode == 1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onDismissRequested();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
