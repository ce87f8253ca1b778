/*
 * Runs a square letter board for a word contest between a user and the computer, drawn on a
 * SurfaceView by a background thread about every 50 ms. loadBoard fills the board from session and
 * dictionary words, and layoutTiles places the tiles in rows under a strip where the word being
 * spelled is laid out. Touches pick tiles by tapping or by dragging them into that strip, while
 * selectWord, scoreWord and isWordValid match a word against free and owned tiles in order of
 * priority. refreshOwners then gives the selected tiles an owner and updates highlights, and the
 * busyDepth counter makes the render thread skip frames while lists or positions are being
 * changed.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;
import com.taltarix.FallingLetter.Owner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class compete_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Volatile because the UI thread clears it in release and surfaceDestroyed while the render
	 * thread polls it in run.
	 */
	private volatile boolean running = true;
	private Thread renderThread = null;
	/**
	 * When false, onTouchEvent declines touches and arrangeSelected stops notifying the listener;
	 * clearBoard turns it back on.
	 */
	private boolean inputEnabled = true;
	private SurfaceHolder surfaceHolder = null;
	private ArrayList<FallingLetter> tiles = null;
	private ArrayList<Effect> popups = null;
	private Rect gridRect = null; //selected letters goes here
	private Paint gridPaint = null;
	/**
	 * Holds the tiles laid out in the strip, in word order; getText reads letters from it, and the
	 * render loop draws it last so these tiles appear above the board.
	 */
	private ArrayList<FallingLetter> selectedTiles = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	/**
	 * Board side length: loadBoard sets it, and the board holds columns times columns tiles, laid
	 * out row by row.
	 */
	private int columns = 5;
	/**
	 * Nesting count of methods that are moving or changing tiles; while it is above zero the
	 * render loop skips its frame.
	 */
	private int busyDepth = 0;
	/**
	 * While true, onTouchEvent consumes every touch without acting on it.
	 */
	private boolean locked = false;
	private BroadcastListener listener = null;
	
	/**
	 * Drag state for one gesture: the tile caught on ACTION_DOWN, whether a gesture is in
	 * progress, and where and when it began, which isTap compares against.
	 */
	private FallingLetter pressedTile = null;
	private boolean pressed = false;
	private int touchDownX;
	private int touchDownY;
	private long touchDownTime;
	
	private int tileSize;
	
	/**
	 * Static, so the last surface size is shared by all instances; it is zero until surfaceChanged
	 * runs, which loadBoard checks before laying out.
	 */
	static int screenWidth;
	static int screenHeight;
	
	/**
	 * onStateChanged reports whether more than one tile sits in the strip; onFinished fires from
	 * updateInputEnabled once no free tile is left.
	 */
	public interface BroadcastListener {
		public void onStateChanged(boolean tilesSelected);
		public void onFinished();
	}
	
	public compete_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initView(context);
	}
	
	public compete_draw_word(Context context, AttributeSet attrs, int flags) {
		super(context, attrs, flags);
		initView(context);
	}
	
	/**
	 * Sizes every tile to 90 percent of a column width and places the board flush with the bottom
	 * edge, with the strip one tile plus two margins above it; selection flags are cleared as a
	 * side effect.
	 */
	private void layoutTiles() {
		// Integer division runs first: a 1080 by 1920 surface with 5 columns gives 1080/5=216,
		// times 0.9 is 194, so the margin is (1080-970)/2=55, cellTop is 1920-55-970=895 and the
		// strip spans 591 to 840.
		tileSize=(int) (screenWidth/columns*0.9f);
		final int itemMargin=(screenWidth-(tileSize*columns))/2;
		//lower grid bottom to fit a word 
		int cellTop=screenHeight-itemMargin-(tileSize*columns);
		//set grid area if fits on screen 
		int tmp=cellTop-(tileSize+itemMargin*2);
		// Keeps the strip top on screen when the board is too tall to leave room above it.
		if(tmp<2) tmp=2;
		gridRect.set(itemMargin/2, tmp, screenWidth-(itemMargin/2), cellTop-itemMargin);
		//arrange tiles in rows
		int idx = 0;
		int x = 0;
		int y = 0;
		for (FallingLetter tile : tiles) {
			tile.setSelected(false);
			tile.setSize(tileSize, tileSize);
			// Places tiles row by row: index 7 with 5 columns lands in column 2 of row 1.
			x = (idx % columns) * tileSize + itemMargin;
			y = (idx / columns) * tileSize + cellTop;
			tile.setPosition(x, y);
			idx++;
		}
	}

	//return index for an insert
	private int arrangeSelected(int insertX, FallingLetter excluded) {
		// Lays out the strip tiles centred in gridRect and returns where a tile dropped at insertX
		// would go. An insertX of -1 means no insert, and excluded is the dragged tile, left out
		// of the count and the layout. With no other tile present it returns 0 at once, and an
		// insertX right of every centre keeps the default index, the end of the row.
		int insertIndex = selectedTiles.size() - (excluded == null ? 0 : 1);
		if(null != listener && inputEnabled) listener.onStateChanged(insertIndex > 1); 
		if(insertIndex <= 0) return 0;
		busyDepth ++;
		int nInsertion = 0;
		//recalculate x positions of all flying tiles
		int size = selectedTiles.size() + (insertX != -1 ? 1 : 0) - (excluded == null ? 0 : 1);
		// Cells shrink below tileSize only when the row would not fit; (int) 1f is just 1, so this
		// is integer division of the strip width by the slot count.
		int cell = Math.min(tileSize, (int) 1f * gridRect.width() / size);
		// Positions are centres, so half a cell is added back: a strip from 27 to 1053 with three
		// slots of 194 gives left 27+(1026-582+194)/2=346 and centres 346, 540 and 734, around the
		// strip centre 540.
		int left = gridRect.left + (gridRect.width() - size * cell + cell) / 2;
		int y = gridRect.top + gridRect.height()/2;
		for (FallingLetter tile : selectedTiles) {
			if(excluded != null && excluded.equals(tile)) continue;
			int x = left + cell * nInsertion;
			// The first tile whose centre lies right of insertX gives its slot to the insert and
			// moves one slot on; clearing insertX makes sure only one gap opens.
			if(insertX != -1 && insertX < x) {
				insertIndex = nInsertion ++;
				insertX = -1; //break the chain
				x = left + cell * nInsertion;
			}
			tile.setSize(cell, tileSize);
			tile.moveCenterTo(x, y, true);
			nInsertion ++;
		}
		busyDepth --;
		return insertIndex;
	}
	
	/**
	 * Adds tiles for letters of str that no unselected tile already supplies, so a repeated letter
	 * needs one tile per occurrence. New tiles go at random positions in the list and stay
	 * selected, and adding stops once the list reaches maxTileCount.
	 */
	private void fillTiles(String str, int maxTileCount) {
		for (FallingLetter tile : tiles) tile.setSelected(false);
		for(int i = 0; i < str.length(); i++) {
			boolean done = false;
			char ch = str.charAt(i);
			for (FallingLetter tile : tiles) {
				//use existing letter
				if (!tile.isSelected() && tile.getLetter() == ch) {
					done = true;
					tile.setSelected(true);
					break;
				}
			}
			//add missing letter
			if (!done) {
				FallingLetter tile = new FallingLetter();
				tile.setLetter(ch, typeface);
				tile.setSelected(true);
				// Random index from 0 to tiles.size(), so a new tile can also be appended at the
				// end.
				int pos = (int)(Math.random() * 30000) % (tiles.size() + 1);
				tiles.add(pos, tile);
				if(tiles.size() >= maxTileCount) break;
			}
		}
	}
	
	private void initView(Context context) {
		tiles = new ArrayList<FallingLetter>();
		tiles.clear();
		selectedTiles = new ArrayList<FallingLetter>();
		selectedTiles.clear();
		popups = new ArrayList<Effect>();
		gridRect = new Rect();
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(3);
		gridPaint.setColor(0xff888888);
		gridPaint.setStyle(Paint.Style.STROKE);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		typeface = AppUtils.loadCustomTypeface(context);
	}
	
	/**
	 * A tap means under 200 ms since ACTION_DOWN and at most 25 px of travel on each axis.
	 */
	private boolean isTap(float x0, float x1, float y0, float y1) {
		//action is a tap if less than 200 ms and no finger movement > 25px
		boolean rc = (System.currentTimeMillis() - touchDownTime) < 200 
				&& (Math.abs(x0 - x1) <= 25) && (Math.abs(y0 - y1) <= 25);
		return rc;
	}

	/**
	 * Runs the same letter matching as fillTiles without adding tiles, and returns true when the
	 * letters still missing outnumber the free room: 22 tiles on a 25-tile board with 4 missing
	 * letters gives 4 > 3, so callers skip that word. Selection flags are left changed.
	 */
	private boolean canFormWord(String str, int maxTileCount) {
		for(FallingLetter tile : tiles) tile.setSelected(false);
		int nextCount = 0;
		for(int i = 0; i < str.length(); i++) {
			boolean selectedLetter = false;
			char ch = str.charAt(i);
			for(FallingLetter tile : tiles) {
				if(!tile.isSelected() && tile.getLetter() == ch) {
					selectedLetter = true;
					tile.setSelected(true);
					break;
				}
			}
			if(!selectedLetter) nextCount ++;
		}
		return nextCount > (maxTileCount - tiles.size()) ? true : false;
	}
	
	/**
	 * The popup is set to travel from shift pixels above y1 to y1.
	 */
	private void addEffect(int score, int x1, int y1, int shift) {
		Effect popup = new Effect().setValue(score, tileSize).from(x1, y1-shift).to(x1, y1).start(); 
		popups.add(popup);
	}
	
	///////////////////////////////////////////////////////////////
	// interface for the players
	///////////////////////////////////////////////////////////////
	
	//paint owned letter areas
	public void refreshOwners(Owner owner) {
		// Hands the strip tiles back to the board under owner, except highlighted ones, which keep
		// their owner. It then empties the strip and recomputes highlights for every owned tile.
		if(selectedTiles.size() == 0) return;
		busyDepth ++;
		for(FallingLetter tile : selectedTiles) {
			//set owner to the current word owner
			if(!tile.isHighlighted()) tile.setOwner(owner);
			tile.moveToTarget();
			tile.setSize(tileSize, tileSize);
		}
		selectedTiles.clear();
		//re-touch owned tiles
		for(FallingLetter tile : tiles) {
			Owner op = tile.getOwner();
			if(op == Owner.eNone) continue;
			//highlight the tile if all its neighbors have the same owner
			boolean shouldHighlight = false;
			// Edges count as matching, and each check runs only if the previous one matched, so
			// one mismatch leaves the rest false. A corner tile such as index 0 with 5 columns is
			// compared only with tile 5 below it and tile 1 to its right.
			boolean n1 = false, n2 = false, n3 = false, n4 = false;
			int i = tiles.indexOf(tile);
			if(i != -1) {
				//check top and bottom
				if((i - columns) >= 0) n1 = tiles.get(i - columns).getOwner() == op;
				else n1 = true;
				if(n1) {
					if((i + columns) < (columns * columns)) n2 = tiles.get(i + columns).getOwner() == op;
					else n2 = true;
				}
				//check left and right
				if(n2) {
					// Same as i % columns != 0, meaning the tile is not in the first column and
					// has a left neighbour.
					if(((i-1) + 1) % columns != 0) n3 = tiles.get(i - 1).getOwner() == op;
					else n3 = true;
				}
				if(n3) {
					// False for the last column, which has no right neighbour.
					if((i + 1) % columns != 0) n4 = tiles.get(i + 1).getOwner() == op; 
					else n4 = true;
				}
				shouldHighlight = n1 && n2 && n3 && n4;
			}
			tile.setHighlighted(shouldHighlight);
		}
		busyDepth --;
	}
	
	/**
	 * Stores the flag, then reports whether any free tile is left; when none is, including on an
	 * empty board, the listener gets onFinished and false is returned.
	 */
	public boolean updateInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		if(tiles != null) {
			//free tiles left, the game goes on
			for(FallingLetter tile : tiles) {
				if(Owner.eNone == tile.getOwner()) return true;
			}
		}
		if(null != listener) listener.onFinished();
		return false;
	}
	
	/**
	 * Selects tiles for str and appends them to the strip, trying sources for each letter in
	 * priority order. With strict it tries a free tile first, then a non-highlighted user tile;
	 * otherwise the user tile comes first, then a free one. Highlighted user tiles and computer
	 * tiles come last. It stops at the first letter no source can supply, and only a complete
	 * match, or an empty str, is laid out by arrangeSelected.
	 */
	public void selectWord(String str, boolean strict) {
		busyDepth ++;
		for(FallingLetter tile : tiles) tile.setSelected(false);
		boolean selectedLetter = true;
		for(int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if(!selectedLetter) break; //no valid selection
			selectedLetter = false;
			if(strict) {
				for(FallingLetter tile : tiles) {
					//select a free tile
					if(tile.isSelected()) continue;
					if(Owner.eNone == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						selectedTiles.add(tile);
						selectedLetter = true;
						break;
					}
				}
			}
			if(!selectedLetter) {
				for(FallingLetter tile : tiles) {
					//the actual user owner is not highlighted, but the neighbors might be
					if(tile.isSelected() || tile.isHighlighted()) continue;
					if(Owner.eUser == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						selectedTiles.add(tile);
						selectedLetter = true;
						break;
					}
				}
			}
			if(!strict && !selectedLetter) {
				//select a free tile
				for(FallingLetter tile : tiles) {
					if(tile.isSelected()) continue;
					if(Owner.eNone == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						selectedTiles.add(tile);
						selectedLetter = true;
						break;
					}
				}
			}
			if(!selectedLetter) {
				for(FallingLetter tile : tiles) {
					if(tile.isSelected()) continue;
					if(tile.getLetter() != ch) continue;
					if((tile.isHighlighted() && Owner.eUser == tile.getOwner()) 
							|| Owner.eComputer == tile.getOwner()) {
						tile.setSelected(true);
						selectedTiles.add(tile);
						selectedLetter = true;
						break;
					}
				}
			}
		}
		if(selectedLetter) arrangeSelected(-1, null); //rearrange
		busyDepth --;
		return;
	}

	/**
	 * Sets the board to count by count and fills it with the letters of words from the current
	 * session, then, if still short, with random dictionary words, recording each one used in the
	 * session. Words must have 2 to count²-1 letters and fit in the remaining room, and tiles are
	 * laid out only once the surface size is known.
	 */
	public void loadBoard(int count) {
		busyDepth ++;
		columns = count;
		// From here count is the tile total; for example, 5 becomes 25.
		count *= count;
		//count from words to train
		Map<String, String> record = null;
		do {
			record = WordSession.getInstance().nextSessionWord();
			if(record != null) {
				String str = AppUtils.stripTags(record.get("Ch"));
				if(str.length() > 1 && (str.length() < count)
				&& !canFormWord(str, count)) fillTiles(str, count);
			}
		} while(tiles.size() < count && record != null);
		//make sure to generate the board
		if(tiles.size() < count) {
			List<Map<String, String>> words = Dictionary.getInstance().getEntries();
			if(words != null && words.size() > 0) do {
				//random select words here
				int idx = (int)(Math.random() * 500000) % words.size();
				record = words.get(idx);
				if(record != null) {
					String str = AppUtils.stripTags(record.get("Ch"));
					//add words only if valid and length allows  
					if(str.length() > 1 && (str.length() < count)
					&& !canFormWord(str, count)) {
						fillTiles(str, count);
						WordSession.getInstance().addToSession(record);
					}
				}
			} while(tiles.size() < count && record != null);
		}
		if(screenWidth > 0) layoutTiles();
		busyDepth --;
	}
	
	/**
	 * Returns the letters in strip order, which is the word the player has built.
	 */
	public String getText() {
		if(selectedTiles.size() == 0) return "";
		StringBuilder builder = new StringBuilder();
		for(FallingLetter ch : selectedTiles) {
			builder.append(ch.getLetter());
		}
		return builder.toString();
	}
	
	/**
	 * Stops the render loop without waiting for it, detaches from the holder, empties the board
	 * and frees the background bitmap.
	 */
	public void release() {
		running = false;
		if(surfaceHolder != null) surfaceHolder.removeCallback(this);
		clearBoard();
		if(background != null && !background.isRecycled()) background.recycle();
		background = null;
		return;
	}
	
	/**
	 * Adds to the counts already in nResult, index 0 for user tiles and index 1 for computer
	 * tiles, so callers must start from zeros.
	 */
	public void countOwned(int[] nResult) {
		if(tiles.size() == 0) return;
		for(FallingLetter tile : tiles) {
			if(Owner.eUser == tile.getOwner()) nResult[0] ++;
			else if(Owner.eComputer == tile.getOwner()) nResult[1] ++; 
		}
	}
	
	/**
	 * Scores str against the board, or returns -1 if str is empty, has columns² letters or more,
	 * or has a letter no tile can supply. Each letter takes a free tile for 1 point or a
	 * non-highlighted opponent1 tile for 2, in that order unless forced, when the opponent1 tile
	 * is tried first; highlighted opponent1 tiles and opponent2 tiles score nothing. Unforced
	 * words must take at least one free tile. For example, unforced "AB" with A free and B on a
	 * plain computer tile scores 1+2=3.
	 */
	public int scoreWord(String str, boolean forced) {
		//compute computer score for the word
		Owner opponent1 = Owner.eComputer;
		Owner opponent2 = Owner.eUser;
		// Forced swaps the roles, so user tiles become the two-point targets.
		if(forced) {
			opponent1 = Owner.eUser;
			opponent2 = Owner.eComputer;
		}
		int nSessionColumns = columns;
		if(str.length() <= 0 || str.length() >= (nSessionColumns * nSessionColumns)) return -1;
		for(FallingLetter tile : tiles) tile.setSelected(false);
		boolean sequence = false; 
		int nScore = 0;
		for(int j=0; j < str.length(); j++) {
			boolean found = false;
			char ch = str.charAt(j);
			if(!forced) {
				for(FallingLetter tile : tiles) {
					//select a free tile
					if(tile.isSelected()) continue;
					if(Owner.eNone == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						nScore ++;
						sequence = true;
						found = true;
						break;
					}
				}
			}
			if(!found) {
				for(FallingLetter tile : tiles) {
					//the actual user owner is not highlighted, but the neighbors might be
					if(tile.isSelected() || tile.isHighlighted()) continue;
					if(opponent1 == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						nScore += 2; //bonus tile
						found = true;
						break;
					}
				}
			}
			if(forced && !found) {
				for(FallingLetter tile : tiles) {
					//select a free tile
					if(tile.isSelected()) continue;
					if(Owner.eNone == tile.getOwner() && tile.getLetter() == ch) {
						tile.setSelected(true);
						nScore ++;
						sequence = true;
						found = true;
						break;
					}
				}
			}
			
			if(!found) {
				for(FallingLetter tile : tiles) {
					if(tile.isSelected()) continue;
					if(tile.getLetter() != ch) continue;
					if((tile.isHighlighted() && opponent1 == tile.getOwner()) || opponent2 == tile.getOwner()) {
						tile.setSelected(true);
						found = true;
						break;
					}
				}
			}
			if(!found) return -1; //word cannot be formed on the board
		}
		//take on at least one letter
		if(!sequence && !forced) return -1;
		return nScore;
	}
	
	public boolean isInputEnabled() {
		return inputEnabled;
	}

	/**
	 * Starts from the current owned counts and simulates str: a free tile adds one to index 1, a
	 * non-highlighted opponent1 tile moves one from index 0 to index 1, and other matching tiles
	 * change nothing. The word is valid only if every letter is matched, every free tile ends up
	 * used, and index 1 then exceeds index 0. With 10 and 8 owned, two free tiles and one
	 * opponent1 tile give 9 and 11, so it passes when no free tile remains.
	 */
	public boolean isWordValid(String str, boolean forced) {
		//check the word can be formed, uses all free tiles and wins the majority
		Owner opponent1 = Owner.eComputer;
		Owner opponent2 = Owner.eUser;
		if(forced) {
			opponent1 = Owner.eUser;
			opponent2 = Owner.eComputer;
		}
		int nSessionColumns = columns;
		if(str.length() <= 0 || str.length() >= (nSessionColumns * nSessionColumns)) return false;
		int [] nTotals = {0, 0}; //user, computer
		countOwned(nTotals);
		for(FallingLetter tile : tiles) tile.setSelected(false);
		for(int j=0; j < str.length(); j++) {
			boolean found = false;
			char ch = str.charAt(j);
			for(FallingLetter tile : tiles) {
				//select unselected free location
				if(tile.isSelected()) continue;
				if(Owner.eNone == tile.getOwner() && tile.getLetter() == ch) {
					nTotals[1] ++;
					tile.setSelected(true);
					found = true;
					break;
				}
			}
			if(!found) {
				for(FallingLetter tile : tiles) {
					//select unselected and not highlighted opponent's
					if(tile.isSelected() || tile.isHighlighted()) continue;
					if(opponent1 == tile.getOwner() && tile.getLetter() == ch) {
						nTotals[1] ++;
						nTotals[0] --;
						tile.setSelected(true);
						found = true;
						break;
					}
				}
			}
			if(!found) {
				for(FallingLetter tile : tiles) {
					//the actual user owner is not highlighted, but the neighbors might be
					if(tile.isSelected()) continue;
					if(tile.getLetter() == ch
					&& ((tile.isHighlighted() && opponent1 == tile.getOwner())
					|| opponent2 == tile.getOwner())) {
						tile.setSelected(true);
						found = true;
						break;
					}
				}
			}
			if(!found) return false; //word cannot be formed on the board
		}
		//validate all letters used
		boolean valid = true;
		// A free tile the word does not use makes it invalid, whatever the totals.
		for(FallingLetter tile : tiles) {
			if(tile.isSelected()) continue;
			if(Owner.eNone == tile.getOwner()) {
				valid = false;
				break;
			}
		}
		return valid ? nTotals[1] > nTotals[0] : false;
	}
	
	/**
	 * Handles one-finger gestures: ACTION_DOWN catches the nearest tile within reach, and
	 * ACTION_MOVE drags it and opens a gap in the strip while it overlaps gridRect. ACTION_UP
	 * either toggles a tapped tile in or out of the strip or inserts or removes a dropped one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(locked) return true;
		// Returning false here lets the event go to other handlers.
		if(!inputEnabled) return false;
		int x1 = (int) event.getX();
		int y1 = (int) event.getY();
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			if(!pressed) {
				pressed = true;
				touchDownTime = System.currentTimeMillis();
				touchDownX = x1;
				touchDownY = y1;
				int nClosestTo = -1;
				//select tile to drag if any
				pressedTile = null;
				for (FallingLetter tile : tiles) {
					//get tile closest to the pinned point, and you can only catch during short ranges
					int squared = tile.distanceSquaredTo(x1, y1);
					// distanceSquaredTo gives -1 for tiles out of reach, which are skipped.
					if(squared == -1) continue;
					if(nClosestTo == -1 || nClosestTo > squared) {
						pressedTile = tile;
						nClosestTo = squared;
					}
				}
				if(pressedTile != null) pressedTile.setSettling(true);
				else pressed = false;
				// Returning false when nothing was caught means the rest of this gesture is not
				// delivered here.
				return pressedTile != null;
			}
			//already pressed: handled as a move
		case MotionEvent.ACTION_MOVE:
			if(pressedTile == null) break;
			//drag the tile with the finger
			pressedTile.moveCenterTo(x1, y1, false);
			int xt = pressedTile.overlaps(gridRect) ? x1 : -1; //outside the grid: no insert position
			// A tile already in the strip is excluded, so its old slot closes while it is dragged.
			arrangeSelected(xt, selectedTiles.contains(pressedTile) ? pressedTile : null);
			break;
		case MotionEvent.ACTION_UP:
			if (pressed && isTap(touchDownX, x1, touchDownY, y1)) {
				// A tap on a tile still in flight is ignored, and the tile is not sent home.
				if (pressedTile == null || pressedTile.isFlying()) {
					pressed = false;
					break;
				}
				if (!selectedTiles.contains(pressedTile)) {
					selectedTiles.add(selectedTiles.size(), pressedTile); //at the end
					arrangeSelected(-1, null);
					pressed = false;
					break;
				} else {
					// Removal falls through to the end of the case, which sends the tile back to
					// its board position.
					selectedTiles.remove(pressedTile);
					arrangeSelected(-1, null);
				}
			} else {
				//drop tile at new location
				if (pressedTile == null) {
					pressed = false;
					break;
				}
				if (pressedTile.overlaps(gridRect)) {
					//insert at the drop position
					int idx = -1;
					if (selectedTiles.contains(pressedTile)) {
						// The index is computed among the other strip tiles, so removing the tile
						// first and inserting it at idx keeps positions consistent.
						idx = arrangeSelected(x1, pressedTile);
						selectedTiles.remove(pressedTile);
					} else
						idx = arrangeSelected(x1, null);
					selectedTiles.add(idx, pressedTile);
					// Settling was turned on at ACTION_DOWN; it is cleared here only for a tile
					// dropped into the strip.
					pressedTile.setSettling(false);
					arrangeSelected(-1, null);
					pressed = false;
					break;
				} else if (selectedTiles.contains(pressedTile)) {
					//dropped outside the grid - the tile goes home
					selectedTiles.remove(pressedTile);
					arrangeSelected(-1, null);
				}
			}
			// Reached for a tap that removed a tile, for a strip tile dropped outside the strip,
			// and for a board tile dragged and dropped outside it.
			pressedTile.moveToTarget(); //return tile to grid
			pressedTile.setSize(tileSize, tileSize);
			pressed = false;
			break;
		}
		return true;
	}
	
	/**
	 * Kills every live tile before emptying the lists, and re-enables input.
	 */
	protected void clearBoard() {
		if(tiles != null) {
			for(FallingLetter tile : tiles) {
				if(tile == null) continue;
				if(tile.isAlive()) tile.kill();
			}
			tiles.clear();
		}
		if(selectedTiles != null) selectedTiles.clear();
		if(popups != null) popups.clear();
		inputEnabled = true;
	}
	
	/**
	 * Places the popup at the centre of the strip's bottom edge, starting two tile heights above
	 * it.
	 */
	public void showScorePopup(int value) {
		//animate a score upwards on top of grid
		addEffect(value, gridRect.centerX(), gridRect.bottom, tileSize * 2);
	}
	
	/**
	 * Render loop: it sleeps 50 ms per pass and skips while busyDepth is above zero. It then draws
	 * the background, the strip outline, resting tiles, moving tiles, strip tiles and popups, so
	 * later layers cover earlier ones.
	 */
	@Override
	public void run() {
		while(running) {
			Canvas c = null;
			try {
				if(surfaceHolder == null || !surfaceHolder.getSurface().isValid()) continue;
				Thread.sleep(50);
				// Skipping the frame avoids drawing lists that the UI thread is in the middle of
				// changing.
				if(busyDepth > 0) continue; //dont invade motion changes 
				c = surfaceHolder.lockCanvas();
				c.drawBitmap(background, 0,  0,  null);
				if (gridRect != null) c.drawRect(gridRect, gridPaint);
				if(tiles != null && !tiles.isEmpty()) {
					//paint non flying tiles first
					for (FallingLetter tile : tiles){
						if(!tile.isMoving()) tile.draw(c);
					}
					for (FallingLetter tile : tiles){
						if(tile.isMoving()) tile.draw(c);
					}
				}
				//paint selected tiles on top
				if(selectedTiles != null && !selectedTiles.isEmpty()) {
					for (FallingLetter tile : selectedTiles) tile.draw(c);
				}
				//paint score popups, drop finished ones
				if(popups != null && !popups.isEmpty()) {
					// An iterator is used so finished popups can be removed during the walk.
					for(Iterator<Effect> effect = popups.listIterator(); effect.hasNext();) {
						Effect fx = effect.next();
						if(fx.isAlive()) fx.draw(c);
						else effect.remove();
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					// Posting in finally releases the canvas even when drawing throws, since a
					// locked canvas must be unlocked before the next lockCanvas.
					if (c != null && surfaceHolder != null) surfaceHolder.unlockCanvasAndPost(c);
				} catch (Exception e) {
				}
			}
		}
	}

	public void setBroadcaseListener(BroadcastListener cb) {
		listener = cb;
	}
	
	/**
	 * Lays the tiles out again only when the size has actually changed, then replaces the
	 * background with the resource scaled to the full surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (screenWidth != width || screenHeight != height) {
			busyDepth ++;
			screenWidth = width;
			screenHeight = height;
			layoutTiles();
			busyDepth --;
		}
		try {
			if (background != null && !background.isRecycled()) background.recycle();
			Bitmap defBg = BitmapFactory.decodeResource(this.getResources(), R.drawable.def_bg1);
            if(defBg != null) {
	        	background = Bitmap.createScaledBitmap(defBg, screenWidth, screenHeight, false);
	        	// createScaledBitmap can return its source when the sizes already match, so the
	        	// source is recycled only if a new bitmap was made.
	        	if(background != defBg && !defBg.isRecycled()) defBg.recycle();
            }
		} catch (Exception e) {
		}
	}

	/**
	 * Each new surface gets a fresh render thread; running is reset because release or
	 * surfaceDestroyed may have cleared it.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Thread t = new Thread(this);
		running = true;
		renderThread = t;
		t.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//stop the drawing thread and wait for it to end
		running = false;
		if(renderThread != null) {
			try {
				renderThread.join();
			} catch (InterruptedException e) {
			}
			renderThread = null;
		}
	}
}
