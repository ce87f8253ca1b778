/*
 * A SurfaceView puzzle where the player taps character tiles in the order of a given text. setText
 * creates one tile per character, tops up with distractor and crow tiles, and records the expected
 * sequence in remainingWord. onTouchEvent consumes that sequence one correct tap at a time, counts
 * misses, and colors the expected tile after two misses. When movement is stopped, tiles are laid
 * out on a grid of cells that occupied tracks and placeTile fills, and setText and surfaceChanged
 * rebuild that grid from the screen and tile sizes. The run loop redraws every 50 ms and drops
 * dead tiles, and the tiles list is the lock shared by drawing, touch handling and setup.
 */
package com.valrivel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

public class run_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	public interface RevealListener {
		public void 	onCorrect(char ch);
		public void 	requestHint(boolean[] success);
		public void 	onFinish(int delay);
    }

	private boolean running = true;
	private SurfaceHolder holder = null;
	private ArrayList<TileChar> tiles = null;
	static int screenWidth = 0, screenHeight = 0;
	private Bitmap background = null;
    private RevealListener listener = null;
    /**
     * Characters still to be tapped, in order. It is null before setText and after the last
     * correct tap, and touches are ignored while it is null.
     */
    private String remainingWord = null;
    /**
     * Consecutive wrong taps since the last correct one.
     */
    private int mistakes = 0;
    private boolean showMonster = true;
    private boolean stopped = false;
    private int minBlocks = 5;
    private Bitmap crowBitmap, tileBitmap, redTileBitmap;
    /**
     * A one-element array, so placeTile can flag through a shared reference that no free cell
     * remained.
     */
    boolean[] gridFull = null;
    /**
     * Indexed [row][column]; a cell is true once placeTile has assigned it.
     */
    boolean[][] occupied = null;
    /**
     * Output buffer that each placeTile call reuses for the chosen x and y.
     */
    int[] offset = {0, 0};
    boolean reduceBottom = false;
    private Typeface typeface = null;
    private String currentText = null;
    private String testChars = null;
	
	public run_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public run_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Rotates currentText by a random s and takes the first character, in rotated order, that no
	 * tile holds yet; "aeioucrsnwh" with s = 2 is searched as "ioucrsnwhae". The new tile follows
	 * the current stopped state and gets a grid cell only when movement is stopped and a grid
	 * exists.
	 */
	private void addTile() {
		String word = currentText;
		TileChar tile;
		int s;
		int i;
		boolean unique;

		s = (int)(Math.random() * word.length());
		if (s > 0 && s < word.length()) {
			word = word.substring(s) + word.substring(0, s);
		}
		
		for (i = 0; i < word.length(); i++) {
			unique = true;
			for (TileChar existing: tiles) {
				if (existing.getChar() == word.charAt(i)) {
					unique = false;
					break;
				}
			}
			
			if (unique) {	// found a new char
				tile = new TileChar(tileBitmap);
				tile.setChar(word.charAt(i), typeface);
				tile.setStopped(stopped);
				if (gridFull != null && stopped) {
					placeTile(offset);
					tile.setPosition(offset[0], offset[1]);

				}
				tiles.add(0, tile);
				break;
			}
		}
		if (i >= word.length()) {			// no new char left, add a crow tile instead
			tile = new TileChar(crowBitmap);
			tiles.add(tile);
		}
	}

	/**
	 * Removes wrong marks and red hint coloring after a correct tap and leaves the bitmap of '='
	 * tiles alone.
	 */
	private void resetTiles() {
		for (TileChar tile: tiles) {
			if (tile.getChar() != '=') {	// '=' marks the monster tile
				tile.setBitmap(tileBitmap);
				tile.setWrong(false);
			}
		}
	}
	
	private void init(Context context) {
		tiles = new ArrayList<TileChar>();
        tiles.clear();        
		getHolder().addCallback(this);
		holder = getHolder();
		
		Resources resources = getResources();
		// The bitmaps keep their decoded size, and the grid cell size is taken from tileBitmap.
		crowBitmap = BitmapFactory.decodeResource(resources, R.drawable.crow);
		tileBitmap = BitmapFactory.decodeResource(resources, R.drawable.widget_bg);
		redTileBitmap = BitmapFactory.decodeResource(resources, R.drawable.widget_red_bg);
		
		typeface = AppUtils.loadCustomTypeface(context);
		testChars = context.getString(R.string.test_chinese_chars);
		if (AppUtils.getCurrentLevel() == 1) {
			testChars = ChineseConverter.convert(context, testChars);
		}
		 
	}
	
	/**
	 * Colors every tile holding ch red, duplicates included.
	 */
	private void setHintChar(char ch) {
		for (TileChar tile: tiles) {
			if (tile.getChar() == ch) {
				tile.setBitmap(redTileBitmap);
			}
		}
	}

    /**
     * New tiles are appended to any already in the list rather than replacing them.
     */
    public void setText(String originText) {
    	synchronized (tiles) {
    	int i;
    	boolean english = false;
    	char ch;
    	TileChar tile;
    	int vx, vy;
    	
    	// attach new range matrix
    	if (screenWidth > 0) {
    		vx = screenWidth / tileBitmap.getWidth();
			vy = (screenHeight - 5) / tileBitmap.getHeight();
			gridFull = new boolean[] {false};
			occupied = new boolean[vy][vx];
			for (i = 0; i < vy; i++) {
				for (int j = 0; j < vx; j++) {
					occupied[i][j] = false;
				}
			}
    	}

		remainingWord = "";
    	for (i = 0; i < originText.length(); i++) {
    		ch = originText.charAt(i);
        	if (ch == ' ' || ch == ',') {
        		continue;
        	}
    		tile = new TileChar(tileBitmap);
    		tile.setChar(ch, typeface);
    		tile.setStopped(stopped);
			if (gridFull != null) {
				placeTile(offset);
	    		tile.setPosition(offset[0], offset[1]);
			}
	        tiles.add(tile);
			// Only non-separator characters enter remainingWord, in text order, which is the order
			// taps must follow.
			remainingWord += ch;
	        if ('A' <= ch && ch <= 'Z' || 'a' <= ch && ch <= 'z') {
	        	english = true;
	        }
    	}
        
        currentText = testChars;
        if (english) {
        	currentText = "aeioucrsnwh";
        }
        // i still holds the full text length, separators included. With "abc" and minBlocks 5, two
        // addTile calls follow, then seven crow tiles bring the counter to 12.
        for (; i < minBlocks; i++) {
        	addTile();
        }
        for (; i < 12; i++) {
        	tile = new TileChar(crowBitmap);
        	tiles.add(tile);
        }
    	}
    }
    
    /**
     * Stops the run loop and destroys the tiles outside the lock, swallowing errors, then recycles
     * the background under the lock that the draw loop holds.
     */
    public void release(){
    	running = false;
    	if (tiles != null ) {
	    	try {
		    	for (TileChar ball: tiles) {
		    		if (ball != null && ball.isAlive()){
		    			ball.destroy();
		    		}
		    	}
		    	tiles.clear();
	    	} catch (Exception e) {}
    	}

        synchronized (tiles) {
        if(background != null && !background.isRecycled())
    	{
    		background.recycle();
    	}
    	background = null;	
        }
    }
    
    /**
     * Destroys and clears every tile, then passes 1000 to the listener's onFinish. The empty list
     * also makes the run loop stop on its next pass.
     */
    public void finish() {
		synchronized (tiles) {
		try {

			if (tiles != null) {
				for (TileChar ball : tiles) {
					if (ball != null && ball.isAlive()) {
						ball.destroy();
					}
				}
				tiles.clear();
			}
			if (listener != null) {
				listener.onFinish(1000);
			}		
		} catch (Exception e) {}
		}
    }

    /**
     * Picks a random column and a random row other than the last row (with a single row the pick
     * is row 0), marks it occupied, and writes its pixel position into offset.
     */
    public void placeTile(int[] offset) {
    	int vx = occupied[0].length;
    	int vy = occupied.length;
    	
    	int x = (int) (Math.random() * vx);
    	int y = (int) (Math.random() * (vy - 1));
    	
    	if (!gridFull[0]) {
    		// The upward scan keeps overwriting x and y because break only leaves the column loop.
    		// It ends on the rightmost free cell of the topmost row, at or above y, that has one.
    		if (occupied[y][x]) {
    			int tempx = 0, tempy;
    			for (tempy = y; tempy >= 0; tempy--) {
    				for (tempx = vx - 1; tempx >= 0; tempx--) {
    					if (!occupied[tempy][tempx]) {
    						x = tempx;
    						y = tempy;
	    					break;
	    				}
    				}
    			}
    			
    			// If no free cell was found above, the downward scan likewise ends on the leftmost
    			// free cell of the lowest row below y that has one.
    			if (occupied[y][x]) {
    				for (tempy = y + 1; tempy < vy; tempy++) {
        				for (tempx = 0; tempx < vx; tempx++) {
        					if (!occupied[tempy][tempx]) {
        						x = tempx;
        						y = tempy;
    	    					break;
    	    				}
        				}
        			}
    			}
    			
	    		if (occupied[y][x]) {	// still occupied? meaning no blanks
	    			// Once this is set, later calls skip the search and place tiles on random
	    			// cells that may already be taken.
	    			gridFull[0] = true;
	    		}

    		}
    	}
    	occupied[y][x] = true;

		// The grid is centered horizontally and, below a 5-pixel strip, vertically. With 9 columns
		// of 120 in 1080 the left margin is 0, and with 15 rows of 120 in 1910 the top is 5 + 55 =
		// 60.
		int leftMargin = ((screenWidth-vx*tileBitmap.getWidth())/2);
		int topMargin = 5 + ((screenHeight-5 - vy*tileBitmap.getHeight())/2);
		offset[0] = x * tileBitmap.getWidth() + leftMargin;
		offset[1] = y * tileBitmap.getHeight() + topMargin;
		// When the grid is full, a random shift of up to a quarter tile keeps stacked tiles from
		// covering each other exactly.
		if (gridFull[0]) {
			offset[0] += Math.random() * (tileBitmap.getWidth()/4);
			offset[1] += Math.random() * (tileBitmap.getHeight()/4);
		}
    }
    

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		TileChar target, alternate;
		int cx, cy;
		int d, dalt;
		
		synchronized (tiles) {
		// Only ACTION_DOWN is handled, but every event is still consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (remainingWord == null) {
				return true;
			}
			
			cx = (int) event.getX();
			cy = (int) event.getY();
			target = alternate = null;
			d = dalt = -1;
			// '=' tiles only receive touch(), and tiles whose distanceTo returns -1 are skipped.
			// Among the rest, the nearest tile holding the next expected character becomes target
			// and the nearest other tile becomes alternate, so a matching tile wins whenever one
			// qualifies.
			for (TileChar tile: tiles) {
				if (tile.getChar() == '=') {
					tile.touch(cx, cy);
					continue;
				}
				
				int dist = tile.distanceTo(cx, cy);
				if (dist == -1) {
					continue;
				}
				
				if (remainingWord.charAt(0) == tile.getChar()) {
					if (d == -1 || d > dist) {
						target = tile;
						d = dist;
					}
				} else {
					if (dalt == -1 || dalt > dist) {
						alternate = tile;
						dalt = dist;
					}
				}
			}
			// A correct tap clears the miss count and the hints, destroys the tile and advances
			// remainingWord. On the last character remainingWord becomes null, and onCorrect and
			// finish follow only if a listener exists.
			if (target != null) {
				mistakes = 0;
				resetTiles();
				char ch = target.getChar();
				target.destroy();
				if (remainingWord.length() == 1) {	// last one finished
					remainingWord = null;
					if (listener != null) {
						listener.onCorrect(ch);
						finish();
					}
				} else {
					remainingWord = remainingWord.substring(1);
					if (listener != null) {
						listener.onCorrect(ch);
					}
				}
			} else if (alternate != null) {
				// Misses are counted only while a listener is attached. requestHint can set
				// answered[0] to cancel the penalty; otherwise the tile is marked wrong, a
				// distractor is added while fewer than 14 tiles exist, and exactly the second
				// consecutive miss colors the expected character red.
				if (listener != null) {
					boolean[] answered = {false};
					listener.requestHint(answered);
					if (!answered[0]) {
						alternate.setWrong(true);
						if (tiles.size() < 14) {
							addTile();
						}
						mistakes++;
						if (mistakes == 2) {
							setHintChar(remainingWord.charAt(0));
						}
					}
				}
			}
		}

		}
		return true;
	}
	
	@Override
    public void run() {
        while(running){	
				 Canvas canvas = null;
				 // A missing or invalid surface restarts the loop at once, without sleeping.
				 if(holder == null || !holder.getSurface().isValid()) {
					    continue;
				  }
				 
				 // An empty list, as after finish, ends the loop after this pass.
				 if (tiles.isEmpty()) {
					running = false;
				}

				try {
					
					Thread.sleep(50);
					canvas = holder.lockCanvas();
					
					synchronized (tiles) {
					canvas.drawBitmap(background, 0, 0, null);

					for (TileChar ball: tiles) { // draw text
						// '=' tiles are drawn only while showMonster is set.
						if (ball.isAlive() && (showMonster || ball.getChar() != '=')) {
							ball.draw(canvas);
						}
					}

					Iterator<TileChar> iterator = tiles.iterator();
					while (iterator.hasNext()) {	// garbage collect
			        	if (!iterator.next().isAlive()) {
			        			iterator.remove();
			        	}
			        }
					}
				
				} catch(Exception e){
					// A failing frame is printed and skipped, and the canvas is still posted in
					// the finally block.
					e.printStackTrace();
		            
				} finally {            
		            if (holder != null && canvas != null)
		            {
		            	holder.unlockCanvasAndPost(canvas);
		            }
				  	
		        }
	        
		}        
	}

	public void setBroadcaseListener(RevealListener listener) {
		this.listener = listener;
		
	}

	/**
	 * Read by setText, so it must be set before the text is given.
	 */
	public void setMinimumBlocks(int minBlocks) {
		this.minBlocks = minBlocks;
		
	}

	public void setMonster(boolean showMonster) {
		this.showMonster = showMonster;
		
	}

	/**
	 * Read only when surfaceChanged sees a new size, so it must be set before the surface is
	 * sized.
	 */
	public void setReduceBottomHeight(boolean reduce) {
		this.reduceBottom = reduce;
	}

	/**
	 * Does nothing if the state is unchanged. Otherwise it updates alive non-'=' tiles without
	 * giving them grid cells, which only setText, addTile and surfaceChanged assign.
	 */
	public void setStopMove(boolean stopped) {
		if (this.stopped == stopped) {
			return;
		}
		this.stopped = stopped;
		if (tiles != null) {
			for (TileChar tile: tiles) {
				if (tile.isAlive() && tile.getChar() != '=') {
					tile.setStopped(stopped);
				}

			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			int width, int height) {
		// Rebuild the tile grid when the surface size changes
		if(screenWidth != width || screenHeight != height) {
			
	        screenWidth = width;
	        screenHeight = height;
			if (reduceBottom) {
				screenHeight -= 90;
			}
	        
	        int vx = width/tileBitmap.getWidth();
			int vy = (screenHeight - 5)/tileBitmap.getHeight();
			gridFull = new boolean[] {false};
			occupied = new boolean[vy][vx];
			for (int i = 0; i < vy; i++) {
				for (int j = 0; j < vx; j++) {
					occupied[i][j] = false;
				}
			}

	        // Stopped non-'=' tiles take cells in the fresh grid, and every other alive tile is
	        // reset.
	        for (TileChar ball: tiles) {
				if (ball.isAlive()) {
					if (stopped && ball.getChar() != '=') {
						placeTile(offset);
						ball.setPosition(offset[0], offset[1]);

					} else {
						ball.reset();
					}
				}
			}
		}
		
		try {
			synchronized (tiles) {
			if(background != null && !background.isRecycled()) {
				background.recycle();
			}
			// The background always spans the full surface, including the 90 rows left out of the
			// grid. The decoded bitmap is recycled only when scaling produced a new one.
			Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.def_bg1);
			if (bg != null) {
				background = Bitmap.createScaledBitmap(bg, width, height, false);
				if(background != bg && !bg.isRecycled()) {
					bg.recycle();
				}
			}
			}
		}catch (Exception e) {}
		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
