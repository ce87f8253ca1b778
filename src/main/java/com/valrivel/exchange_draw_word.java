/*
 * A SurfaceView game that draws character balls over a scaled background together with a gate the
 * player drags sideways. setText fills the shared ball list with one ball per text character plus
 * three to eight distractors taken from a character pool. surfaceChanged sizes the bitmaps and
 * background to the surface, and the run loop redraws every 150 ms and removes dead balls. Touches
 * only move the gate. checkFinished reports completion through CompleteListener once no ball is
 * both alive and not done, while screen size, gate rectangle, speed values and the restart flag
 * live in static fields shared by every instance.
 */
package com.valrivel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.dict.AppUtils;
import app.dict.ChineseConverter;

public class exchange_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	public interface CompleteListener {
		public void 	onComplete();
		public void     onProgress();
    }

	/**
	 * Static, so setSpeedLevel on any instance changes the values for all instances; 8 and 24
	 * apply only until setSpeedLevel is first called.
	 */
	static int moveSpeed = 8;
	static int moveDelay = 24;
	
	private Resources resources;
	private SurfaceHolder holder;
	private ArrayList<FlyingChar> chars;
	private Bitmap blueBall = null, yellowBall = null, gateBall = null;
	/**
	 * Volatile so the run loop sees a write made by another thread, such as the one from release.
	 */
	private volatile boolean running = true;
	/**
	 * Static, so a size recorded by one instance lets a later instance's init scale its bitmaps
	 * before its own surfaceChanged.
	 */
	static int screenWidth = 0, screenHeight = 0;
	private FlyingChar gate = null;
	static Rect gateRect = new Rect();
	private Bitmap background = null;
    private boolean showHint = false;
    private CompleteListener listener = null;
    private String currentText = null;
    private String testChars = null;
    private Typeface typeface = null;
	
	/**
	 * Static flag that the run loop checks and clears, calling checkFinished once each time it
	 * finds it set.
	 */
	static boolean needRestart = false;
	
	public exchange_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public exchange_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Adds at most one distractor ball. The pool is rotated by a random s, and the first character
	 * in rotated order that no ball holds yet is used; for example "aeioucrsnwh" with s = 3 is
	 * searched as "oucrsnwhaei". If every pool character is already on a ball, nothing is added,
	 * so setText can end with fewer distractors than its count.
	 */
	private void addRandomChar() {
		String word = currentText;
		FlyingChar ball;
		int s;
		int i;
		boolean unique;

		s = (int)(Math.random() * word.length());
		if (s > 0 && s < word.length()) {
			word = word.substring(s) + word.substring(0, s);
		}
		
		for (i = 0; i < word.length(); i++) {
			unique = true;
			for (FlyingChar existing: chars) {
				if (existing.getChar() == word.charAt(i)) {
					unique = false;
					break;
				}
			}
			
			if (unique) {	// found a new char
				ball = new FlyingChar(blueBall, false, true);
				ball.setChar(word.charAt(i), typeface);
				// Inserted at the front, ahead of the text balls, so it is drawn before them each
				// frame.
				chars.add(0, ball);
				break;
			}
		}
	}

	private void init(Context context)
	{
		getHolder().addCallback(this);
		holder = getHolder();
		
		resources = getResources();
		
		// On level 1 the pool goes through ChineseConverter; other levels keep the resource string
		// unchanged.
		testChars = context.getString(R.string.test_chinese_chars);
		if (AppUtils.getCurrentLevel() == 1) {
			testChars = ChineseConverter.convert(context, testChars);
		}
		
		chars = new ArrayList<FlyingChar>();
        chars.clear();
        
        typeface = AppUtils.loadCustomTypeface(context);
        
		// screenHeight stays zero until some instance has seen surfaceChanged, and until then the
		// bitmaps stay null and surfaceChanged builds them. Ball size is (height + width) / 16,
		// e.g. (1920 + 1080) / 16 = 187. The gate is two pixels wider than a ball, 1920 / 28 + 1 =
		// 69 tall, and centered on the screen.
		if(screenHeight != 0) {
            // Scale the ball and gate bitmaps to the screen
            int ballSize = (screenHeight + screenWidth) / 16;
            blueBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.blueball), ballSize, ballSize, false);
            yellowBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.yellowball), ballSize, ballSize, false);

            int vsize = screenHeight / 28 + 1;
            gateBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.gateball), blueBall.getWidth()+2, vsize, false);
            gate = new FlyingChar(gateBall, false, false);
            gateRect = gate.setPosition((screenWidth-gateBall.getWidth())/2, (screenHeight-gateBall.getHeight())/2);
        }
		
	}
	
    /**
     * onProgress fires on every call. onComplete fires only when no ball is both alive and not
     * done, and all alive balls are dismissed just before it. Without a listener the scan still
     * runs but has no effect.
     */
    public void checkFinished() {

    	if (listener != null) {
    		listener.onProgress();
    	}
    	
    	for (FlyingChar ball: chars) {
	    	if (ball.isAlive() && !ball.isDone()) {
	    		return;
	    	}
	    }
    	
    	if (listener != null) {
        	dismissAll();
    		listener.onComplete();
    	}
    }
    
    /**
     * Spaces and commas get no ball, and any ASCII letter switches the distractor pool from
     * testChars to a fixed Latin set. The distractor count is two thirds of the full text length,
     * separators included, clamped to 3..8: a length of 6 gives 4, 2 gives 1 raised to 3, and 15
     * gives 10 lowered to 8.
     */
    public void setText(String originText) {
    	int i;
    	boolean english = false;
		char ch;

    	for (i = 0; i < originText.length(); i++) {
    		ch = originText.charAt(i);
        	if (ch == ' ' || ch == ',') {
        		continue;
        	}
	    	// Text balls pass true as the second FlyingChar argument, where distractors pass
	    	// false.
	    	FlyingChar ball = new FlyingChar(blueBall, true, true);
	    	ball.setChar(originText.charAt(i), typeface);
	        chars.add(0, ball);
	        if ('A' <= ch && ch <= 'Z' || 'a' <= ch && ch <= 'z') {
	        	english = true;
	        }
    	}
        
        currentText = testChars;
        if (english) {
        	currentText = "aeioucrsnwh";
        }

        int count = i * 2 / 3;
        if (count < 3) {
        	count = 3;
        } else if (count > 8) {
        	count = 8;
        }
        
        for (i = 0; i < count; i++) {
        	addRandomChar();
        }
    }
    
    /**
     * Clearing running ends the run loop after its current pass. Balls are destroyed under the
     * chars lock that the draw loop also holds, and any exception there is swallowed so that the
     * bitmaps are still recycled.
     */
    public void release(){
    	running = false;
    	try {
    		synchronized (chars) {
	    	for (FlyingChar ball: chars) {
	    		if (ball != null && ball.isAlive()){
	    			ball.destroy();
	    		}
	    	}
	    	chars.clear();
    		}
    	} catch (Exception e) {}

        if(background != null && !background.isRecycled())
    	{
    		background.recycle();
    	}
    	background = null;

        if(blueBall != null && !blueBall.isRecycled())
    	{
    		blueBall.recycle();
    	}
    	blueBall = null;

        if(yellowBall != null && !yellowBall.isRecycled())
    	{
    		yellowBall.recycle();
    	}
    	yellowBall = null;

    	if(gateBall != null && !gateBall.isRecycled()) {
    		gateBall.recycle();
    	}
    	gateBall = null;
    }
    
    public void dismissAll() {
    	for (FlyingChar ball: chars) {
			if (ball.isAlive()){
					ball.setDismissed(true);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			int width, int height) {
		// Rescale the bitmaps when the surface size changes
		if(screenWidth != width || screenHeight != height) {
			
	        screenWidth = width;
	        screenHeight = height;
	        
            int ballSize = (screenHeight + screenWidth) / 16;
            blueBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.blueball), ballSize, ballSize, false);
            yellowBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.yellowball), ballSize, ballSize, false);

	        for (FlyingChar ball: chars) { 
				if (ball.isAlive()){
					ball.setBitmap(blueBall);
					ball.reset();
				}
			}
	        
	        int vsize = screenHeight / 28 + 1;
	        gateBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.gateball), 
	        		blueBall.getWidth()+2, vsize, false);
	        if (gate != null) {
	        	gate.setBitmap(gateBall);
	        } else {
	        	gate = new FlyingChar(gateBall, false, false);
	        }
	        gateRect = gate.setPosition((screenWidth-gateBall.getWidth())/2, (screenHeight-gateBall.getHeight())/2);
		}
		
		// The background is rebuilt on every call, under the same monitor the draw loop holds
		// while drawing it. createScaledBitmap can return its input when the size already matches,
		// so the decoded bitmap is recycled only if a new one was made.
		synchronized (this) {
		if(background != null && !background.isRecycled())
		{
			background.recycle();
		}
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.pagespace_bg);
		if(bg != null)
		{
			background = Bitmap.createScaledBitmap(bg, screenWidth, screenHeight, false);
			if(background != bg && !bg.isRecycled())
			{
				bg.recycle();
			}
		}
		}
		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (gate != null && gateBall != null) {
		
			int cx;

			// Down and move both clamp the gate's left edge to 0..screenWidth minus the gate
			// width. With width 1080 and a 189-wide gate, a touch at x = 50 gives 50 - 94 = -44,
			// which is clamped to 0. Other actions leave the gate where it is.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				cx = (int) event.getX() - gateBall.getWidth()/2;
				cx = cx < 0 ? 0 : cx;
				cx = cx >= screenWidth - gateBall.getWidth() ? screenWidth - gateBall.getWidth() : cx;

			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				cx = (int) event.getX() - gateBall.getWidth()/2;
				cx = cx < 0 ? 0 : cx;
				cx = cx >= screenWidth - gateBall.getWidth() ? screenWidth - gateBall.getWidth() : cx;
	
			} else {
				return true;
			}
	
			// Only x is supplied, and the returned rectangle replaces the static gateRect.
			gateRect = gate.setPosition(cx, -1);
		}
		// Always returning true keeps the view receiving the move events that follow a down event.
		return true;
	}

    @Override
    public void run() {
        while(running){	
	        	
				// An invalid surface restarts the loop at once, without sleeping.
				if(!holder.getSurface().isValid()) {
		  		    continue;
		  		     
				}
				
				// An empty list stops the loop after this pass, which still draws.
				if (chars.isEmpty()) {
					running = false;
				}

				Canvas canvas = null;
				try {
					
					if (needRestart) {
						needRestart = false;
						checkFinished();
					}

					Thread.sleep(150);
					canvas = holder.lockCanvas();
					
					synchronized (this) {
						canvas.drawBitmap(background, 0, 0, null);
					}
					gate.draw(canvas, false, null);

					synchronized (chars) {
					for (FlyingChar ball: chars) { // draw text
						if (ball.isAlive()) {
							ball.draw(canvas, showHint, yellowBall);
						}
					}

					// Dead balls are removed after drawing and inside the same chars lock, so
					// release cannot clear the list during the iteration.
					Iterator<FlyingChar> iterator = chars.iterator();
					while (iterator.hasNext()) {	// garbage collect
			        	if (!iterator.next().isAlive()) {
			        			iterator.remove();
			        	}
			        }
					}
				
				} catch(Exception e){
					// A failing frame is printed and the loop goes on; the finally block still
					// posts any locked canvas.
					e.printStackTrace();
		            
				} finally {            
		            if (canvas != null)
		            {
		            	holder.unlockCanvasAndPost(canvas);
		            }
        }
        
        }
       
	}

	public void setBroadcaseListener(CompleteListener listener) {
		this.listener = listener;
		
	}

	public void setShowHint(boolean showHint) {
		this.showHint = showHint;
		
	}

	/**
	 * 7 sets speed 5 and delay 25, 4 sets 15 and 40, and any other value sets 10 and 32.
	 */
	public void setSpeedLevel(int slowOrRegular) {
		switch (slowOrRegular) {
		case 7: 
			moveSpeed = 5; 
			moveDelay = 25;
			break;
		case 4:
			moveSpeed = 15; 
			moveDelay = 40;
			break;
		default:
			moveSpeed = 10; 
			moveDelay = 32;
			break;
		}
		
	}
}
