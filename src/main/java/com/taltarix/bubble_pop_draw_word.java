/*
 * A SurfaceView word board: letter bubbles stack in columns, and the user taps or drags them into
 * a strip along the top to spell a word. fillTiles draws words from WordSession, then from
 * Dictionary, and adds their letters as tiles. layoutTiles packs tiles down each column and
 * reports completion when a column fills up, while layoutSelected arranges the strip and finds
 * drop positions. A thread started in surfaceCreated redraws about every 50 ms while holding the
 * view's monitor, and the public mutators synchronize on the same monitor. A BroadcastListener
 * hears about selection changes and a full column.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.phonetic.LetterBitmapCache;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class bubble_pop_draw_word extends SurfaceView implements SurfaceHolder.Callback,Runnable {

	/**
	 * onSelectionChanged receives true when the strip holds more than one tile, not counting a
	 * selected tile that is being dragged; onComplete fires from layoutTiles(true) when a column
	 * reaches the danger row.
	 */
	public interface BroadcastListener {
		void onSelectionChanged( boolean isWord );
		void onComplete();
	}

	private boolean running = true;
	private SurfaceHolder holder = null;
	private ArrayList <BubbleSprite> tiles = null;
	private ArrayList <Effect> popups = null;
	private RectF bounds = null;
	private Paint borderPaint = null; 
	private Paint linePaint = null;
	private ArrayList <BubbleSprite> selected = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private int columns = 6;
	private Path guidePath = null;
	private int tileSize;
	/**
	 * Raised around synchronized mutations; run skips drawing a frame while it is above zero.
	 */
	private int lockCount = 0;
	/**
	 * Blocks only touch handling and leaves system-driven changes alone; set through
	 * setInputLocked.
	 */
	private boolean inputLocked = false;
	private LetterBitmapCache pinyinHelper = null;
	private BroadcastListener listener = null;

	/**
	 * Static, so shared by every instance; zero until surfaceChanged, and fillTiles and setColumns
	 * skip layout while the width is still zero.
	 */
	static int screenWidth;
	static int screenHeight;
	static Bitmap checkBitmap = null;

	private long touchTime;
	private int downX;
	private int downY;
	private BubbleSprite pressedTile = null;
	private boolean dragging = false;

	public bubble_pop_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public bubble_pop_draw_word(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}



	/**
	 * Sizes are derived as in updateSizes: with width 600, height 1000 and 6 columns, tileSize is
	 * 90, margin 30, bottom 880 and rows (880-150)/90+3 = 11. Grid row 0 is the bottom row.
	 */
	private void layoutTiles( boolean reset ) {

		int margin = ( screenWidth - columns*tileSize )/2;

		int bottom = screenHeight - margin - tileSize;
		int rows = ( bottom - ( margin + margin + tileSize) )/tileSize + 3;

		if ( reset ) {
			// Holds tile indexes by column and row, with -1 for an empty cell.
			int [][] grid = new int [columns][rows];
			for (int i = 0; i < columns; i++ )
				Arrays.fill( grid[i], -1 );

			// Picks a random start column in 0..columns-1; new tiles fill from there across the
			// top grid row and drop one row each time the wrap returns to this column.
			int deadColumn = (int)( Math.random()*100.0f )%columns;
			int column = deadColumn;
			int row = rows - 1;

			for ( int i = 0; i < tiles.size(); i++ ) {
				BubbleSprite tile = tiles.get( i );

				if ( ! tile.isActive() )
					continue;

				// A zero home coordinate marks a tile that has never been placed, so it spawns at
				// the top centre of the screen.
				if ( tile.getHomeX() == 0 || tile.getHomeY() == 0 ) {
					tile.setSize( tileSize, tileSize );
					tile.setHome( (screenWidth-tileSize)/2, 0, false );
					grid[column][row] = i;
					column++;
					if (column >= columns)
						column = 0;
					if ( column == deadColumn )
						row--;
					continue;
				}

				// -- this tile is in an established position
				int oldcolumn = (tile.getHomeX()-margin)/tileSize;
				// Inverts the placement formula nx = col*tileSize+margin, ny = bottom -
				// row*tileSize to recover the tile's cell.
				int oldrow = ( bottom - tile.getHomeY() )/tileSize;		
				grid[oldcolumn][oldrow] = i;
			}

			boolean full = false;
			// Gravity pass: the n occupied cells in each column are moved down to rows 0..n-1, and
			// only tiles whose home actually changes are moved and released.
			for ( int i = 0; i < columns; i++ ) {
				int n = 0;
				for ( int j = 0; j < rows; j++ )
					if ( grid[i][j] != -1 ) {
						if ( j != n ) {
							BubbleSprite tile = tiles.get( grid[i][j] );
							int nx = i*tileSize + margin, ny = bottom - ( n*tileSize );	
							if ( nx != tile.getHomeX() || ny != tile.getHomeY() ) {
								tile.setHome( nx, ny, true );
								tile.release(false);
							}
						}
						n++;
					}
				// Only a count of exactly rows-1 tiles sets the flag; with 11 rows that is 10
				// tiles in one column.
				if ( n == rows - 1 ) // bubble has risen into danger zone
					full = true;
			}
			if ( full ) {
				if ( listener != null )
					listener.onComplete();
			}
		} else {
			// give them a semblance of order.
			int x=0, y=0;
			// Places tiles row by row from the bottom left, with no check against the row count.
			for ( BubbleSprite tile : tiles ) {
				tile.setSelected( false );
				tile.setSize( tileSize, tileSize );
				tile.setHome( x*tileSize + margin, bottom - ( y*tileSize ), false );
				x++;
				if ( x >= columns ) {
					x = 0;
					y++;
				}
			}
		}
	}


	// lays out the selected tiles; returns the position at which a tile dropped at xpos would be inserted
	private int layoutSelected( int xpos, BubbleSprite movingTile ) {

		// The dragged tile is left out of the count so that the strip closes up behind it.
		int activeCount = selected.size() - ( movingTile != null ? 1 : 0 );

		if ( listener != null )
			listener.onSelectionChanged( activeCount > 1 );

		if ( activeCount <= 0 )
			return 0;

		int n = 0;

		// Counts the slots, including one gap when a drop position is given.
		int size = selected.size() + ( xpos != -1 ? 1 : 0 ) - ( movingTile != null ? 1 : 0 );

		// Narrows the slots when the strip is too short. With strip width 570, tileSize 90 and 4
		// slots, the width is min(90, 142) = 90 and the margin is 15+(570-360+90)/2 = 165, so the
		// slots fall at 165, 255, 345 and 435.
		int boundWidth = Math.min( tileSize, (int)( bounds.width()/size ) );
		int margin =  (int)( bounds.left + ( bounds.width() - size*boundWidth + boundWidth  )/2.0f );
		int ypos = (int)( bounds.top + bounds.height()/2.0f );

		for ( com.taltarix.BubbleSprite tile : selected ) {
			if ( movingTile != null )
				if ( movingTile.equals( tile ) )
					continue;

			int x = n*boundWidth + margin;

			if ( xpos != -1 )
				if ( xpos < x ) { // insert the attempted letter at 'n'
					x = ( n + 1 )*boundWidth + margin;
					activeCount = n;
					n++;
					xpos = -1;
				}
			tile.setSize( boundWidth, tileSize );
			tile.pullTo( x, ypos, true );
			n++;
		}

		return activeCount;
	}

	/**
	 * Clears all selection marks, then works through the letters of text and reuses any unselected
	 * tile with a matching letter. Letters without a match become new tiles. It stops as soon as
	 * the board holds size tiles.
	 */
	private void addLetters( String text, int size ) {

		for ( BubbleSprite tile : tiles ) // .. deselect all the tiles
			tile.setSelected(false);

		for ( int i = 0; i < text.length(); i++ ) {
			char ch = text.charAt(i);

			boolean found = false; 

			for ( BubbleSprite tile : tiles ) 
				if ( ! tile.isSelected() ) 
					if ( tile.getLetter() == ch ) {
						tile.setSelected(true);
						found = true;
						break;					
					}

			// With 49 or more tiles on the board, a letter that was found still gets a new
			// duplicate tile when the roll lands on 0, 2 or 4, a 3-in-5 chance.
			if ( found && ! ( 49 <= tiles.size() && (int)( Math.random() * 5.0 )%2 == 0 ) )
				continue;

			BubbleSprite tile = new BubbleSprite();
			tile.init( ch, pinyinHelper.getPhonetic( String.valueOf(ch), 0 ), typeface );
			tile.setSelected(true);
			// Inserts at a random index from 0 to size, so new letters are scattered through the
			// draw and layout order.
			tiles.add( (int)(Math.random()*30000.0)%( tiles.size() + 1 ) , tile );

			if ( tiles.size() >= size ) 
				return;
		}
	}

	private void addEqualsTile() {
		BubbleSprite tile = new BubbleSprite();
		tile.init( '=', null, typeface );
		tiles.add( (int)(Math.random()*30000.0)%( tiles.size() + 1 ) , tile );
	}

	/**
	 * Matches greedily, each tile used at most once, and leaves the matched tiles marked selected.
	 * Text shorter than 2 returns 0 without touching any marks.
	 */
	public int countMatchingLetters( String text ){

		if ( text.length() < 2 )
			return 0;

		int pickCount = 0;

		for ( BubbleSprite tile : tiles ) // .. deselect all the tiles
			tile.setSelected(false);

		for ( int i = 0; i < text.length(); i++ ) {
			char ch = text.charAt(i);

			for ( BubbleSprite tile : tiles ) 
				if ( ! tile.isSelected() ) 
					if ( tile.getLetter() == ch ) {
						tile.setSelected(true);
						pickCount++;
						break;					
					}
		}

		return pickCount;
	}


	/**
	 * Has three phases: session words, then up to dict.size() random dictionary draws, then
	 * unfiltered random words until size is reached. strictwordlist both filters words and chooses
	 * the resetting layout.
	 */
	private void fillTiles( int size, boolean strictwordlist ) {
		Map<String, String> word = null;

		do {
			word = WordSession.getInstance().nextSessionWord();
			if ( word != null ) {
				String text = AppUtils.stripTags( word.get( "Ch") );
				int textLen = text.length();
				if ( textLen > 1 ) {
					if ( tiles.size() > 0 ) {
						// A word is skipped when, under strict mode, it shares no letters with the
						// board, when all its letters are already present, or when its new letters
						// (textLen - common) would overflow size. In a do-while, continue jumps to
						// the loop test.
						int common = countMatchingLetters( text );
						if ( ( strictwordlist && common <= 0 ) || common == textLen || size - tiles.size() < textLen - common )
							continue;
					}
					else if ( textLen > size )
						size = textLen;

					addLetters( text, size );
				}
			}
		} while ( tiles.size() < size && word != null );


		if ( tiles.size() < size ) {
			List<Map<String, String>> dict = Dictionary.getInstance().getEntries();		
			if ( dict != null ) {			
				if ( dict.size() > 0 ) {
					SecureRandom random = new SecureRandom();
					int i = 0;
					int n = dict.size();
					do {
						word = dict.get( random.nextInt( n ) );
						if ( word != null ) {
							String text = AppUtils.stripTags( word.get( "Ch") );
							int textLen = text.length();
							if ( textLen > 1 ) {
								if ( tiles.size() > 0 ) {
									int common = countMatchingLetters( text );
									if ( ( strictwordlist && common <= 0 ) 
											|| ( common == textLen && 49 >  tiles.size() )
											|| size - tiles.size() < textLen - common )									
										continue;
								}
								else if ( textLen > size )
									size = textLen;

								addLetters( text, size );
								
								// Words taken from the dictionary join the session.
								WordSession.getInstance().addToSession(word);								
							}
						}
					} while ( ++i < n && tiles.size() < size && word != null );

					
					// Last resort: the only filter is a length above 1.
					while( tiles.size() < size ) {
						word = dict.get( (int)( Math.random() * 500000.0 )%dict.size() );
						if ( word != null ) {
							String text = AppUtils.stripTags( word.get( "Ch") );
							if ( text.length() > 1 ) 
								addLetters( text, size );
						}
					}
				}
			}
		}

		if ( screenWidth > 0 )
			layoutTiles( strictwordlist );
	}


	private void init( Context context ) {
		tiles = new ArrayList<BubbleSprite>();
		tiles.clear();
		selected = new ArrayList<BubbleSprite>();
		selected.clear();
		popups = new ArrayList<Effect>();
		bounds = new RectF();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		guidePath = new Path();

		linePaint = new Paint();
		linePaint.setStrokeWidth(5);
		linePaint.setColor (Color.RED );

		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// This later width of 8 replaces the 5 set above.
		linePaint.setStrokeWidth(8);

		Path path = new Path();
		path.addCircle(4, 4, 4, Path.Direction.CCW);
		// Stamps an 8 px circle every 16 px, which draws the guide as a dotted line.
		linePaint.setPathEffect(new PathDashPathEffect(path, 16, 8, PathDashPathEffect.Style.ROTATE));

		holder = getHolder();
		holder.addCallback( this );

		typeface = AppUtils.loadCustomTypeface( context );
		pinyinHelper = new LetterBitmapCache( context );
	}



	/**
	 * A tap is a release within 200 ms of the down event and within 25 px of it on each axis; the
	 * arguments are in the order x1, x2, y1, y2.
	 */
	private boolean isTap( float dx1, float dx2, float dy1, float dy2 ) {	
		long t = System.currentTimeMillis() - touchTime;
		if ( t < 200 ) {
			dx1 = Math.abs( dx1 - dx2);
			dy1  = Math.abs( dy1 - dy2) ;
			return ( dx1 <= 25 && dy1 <= 25 );
		}
		return false;
	}



	private void updateSizes() {
		// 90% of one column's width; with width 600 and 6 columns that is (int)(100*0.9) = 90.
		tileSize = (int)( screenWidth/columns * 0.9f );			

		int margin = ( screenWidth - columns*tileSize )/2;
		int bottom = screenHeight - margin - tileSize;
		// The selection strip spans the top, inset by half a margin.
		bounds.set( margin/2, margin/2, screenWidth - margin/2, margin + tileSize );

		int widthHint = bottom - ( margin + margin + tileSize );
		int maxRows = widthHint/tileSize + 3;
		int hiddenRows = 3;
		// Matches the row count of layoutTiles minus three rows; with the numbers above, 880 -
		// 8*90 = 160, and the guide is drawn 8 px above that.
		int guideLine = bottom - ( maxRows - hiddenRows )*tileSize;

		guidePath.reset();
		guidePath.moveTo( 0, guideLine - 8);
		guidePath.lineTo( screenWidth, guideLine - 8);
		guidePath.close();

		// -- check swatch
		try
		{
			// The old swatch is recycled before the new one is decoded, and any failure here is
			// swallowed, leaving checkBitmap as it was after the recycle.
			if (checkBitmap != null) checkBitmap.recycle();	
			Bitmap tempBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.star_check_swatch ); 
			checkBitmap = Bitmap.createScaledBitmap( tempBitmap, tileSize*2/3, tileSize*2/3, false );
		} catch ( Exception bex ) { }
	}	


	private void addPopup( int number, int x, int y, int size ) {
		// The number animates downward by size pixels, to end at (x, y).
		popups.add( new Effect().setValue( number, tileSize ).from( x, y - size ).to( x, y ).start() );
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void refillTiles( int size, boolean injectEquation ) {
		// Drops inactive tiles, caps the addition at two rows, and lets the equals tile take one
		// of those slots. It then fills with strict filtering, which also runs the gravity layout.
		lockCount++;

		// -- drop the tiles that are no longer active
		for ( Iterator<com.taltarix.BubbleSprite> i = tiles.iterator(); i.hasNext(); ) {
			com.taltarix.BubbleSprite tile = i.next();
			if ( ! tile.isActive() ) {
				tile.stop();
				i.remove();
			}
		}		

		if ( size > columns + columns )
			size = columns + columns;
		if ( injectEquation  ) {
			size--;
			addEqualsTile();
		}
		fillTiles( tiles.size() + size, true ); 

		lockCount--;
	}


	public synchronized void clearSelection(){
		lockCount++;

		// The tiles stay in the board list; only the strip is emptied, and they return at full
		// size.
		for ( com.taltarix.BubbleSprite tile : selected ) {
			tile.setSize( tileSize, tileSize );
			tile.release(true);
		}	
		selected.clear();

		lockCount--;
	}


	public String getText(){
		if ( selected.size() == 0 )
			return "";

		StringBuilder word = new StringBuilder();
		// Letters are read in strip order, which drag insertion can rearrange.
		for ( com.taltarix.BubbleSprite tile : selected )
			word.append( tile.getLetter() );

		return word.toString();
	}


	public synchronized void returnSelectedTiles() {

		lockCount++;

		// Each tile is sent to the right edge at its current height and finished. The board is
		// compacted before the strip is cleared.
		for ( com.taltarix.BubbleSprite tile : selected ) {
			tile.setHome( screenWidth, tile.getY(), true );
			tile.release(true);
			tile.finish();
		}

		layoutTiles( true );
		selected.clear();

		lockCount--;
	}


	public void release() {
		running = false;
		if ( holder != null )
			holder.removeCallback( this );
		clearTiles();
		if ( background != null && ! background.isRecycled() )
			background.recycle();
		background = null;
	}


	/**
	 * Matches greedily like countMatchingLetters, but returns -1 at the first letter with no free
	 * tile, leaving the partial marks set. On success the count equals the word length.
	 */
	public int tryMatchWord(String word) {

		if ( word.length() > 1 ) {

			// -- an attempt to gather enough tiles to make this work
			for ( BubbleSprite tile : tiles )
				tile.setSelected (false );

			int count = 0;
			for ( int i = 0; i < word.length(); i++ ) {
				char ch = word.charAt(i);
				boolean found = false;
				for ( BubbleSprite tile : tiles )
					if ( ! tile.isSelected() )											
						if ( tile.getLetter() == ch ) {
							tile.setSelected( true );
							found = true;
							count++;
							break;	
						}

				if ( ! found ) {
					return -1;
				}
			}
			return count;
		}
		return -1;
	}


	/**
	 * Active tiles are stopped before all three lists are cleared.
	 */
	protected void clearTiles() {
		if ( tiles != null ) {
			for ( BubbleSprite tile : tiles ) 				
				if ( tile != null )	
					if ( tile.isActive() )
						tile.stop();
			tiles.clear();
		}
		if ( selected != null ) 
			selected.clear();
		if ( popups != null ) 
			popups.clear();
	}





	////////////////////////////////////////////////////////////////////////////////////////////////
	// user input
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized boolean onTouchEvent( MotionEvent event ) {

		// exclusive to user manipulated changes, locked is for system managed changes.
		if ( inputLocked )
			return true;

		int dx = (int)event.getX();
		int dy = (int)event.getY();

		switch ( event.getAction() )  {
		case MotionEvent.ACTION_DOWN:  
			// Selects the tile with the smallest hit distance, where -1 means a miss. If dragging
			// is already set, control falls through into the move handling.
			if ( ! dragging ) {
				dragging = true;
				touchTime = System.currentTimeMillis();
				downX = dx;
				downY = dy;

				pressedTile = null;
				int shortest = -1, distance;
				for ( com.taltarix.BubbleSprite tile : tiles )
					if ( ( distance = tile.getHitDistance( dx, dy ) ) != -1 )
						if ( shortest == -1 || shortest > distance ) {
							shortest = distance;
							pressedTile = tile;
						}
				if ( pressedTile != null )
					pressedTile.setHeld(true);
				else
					dragging = false;

				return ( pressedTile == null ? false : true );
			}
		case MotionEvent.ACTION_MOVE:  
			if ( pressedTile != null ) {
				pressedTile.pullTo( dx, dy, false );
				// While the tile is over the strip, a gap opens at dx; a tile dragged out of the
				// strip is left out of the layout.
				layoutSelected( ( ! pressedTile.intersects( bounds ) ? -1 : dx ), ( selected.contains(pressedTile) ? pressedTile : null ) );
			}
			return true;
		case MotionEvent.ACTION_UP:  
			if ( dragging && isTap( downX, dx, downY, dy ) ) {
				// A tap on an unselected, non-floating tile appends it to the strip. A tap on a
				// selected tile removes it and falls through to release it home. A tap on a
				// floating tile returns without a release.
				if ( pressedTile != null && ! pressedTile.isFloating() ) {
					if ( ! selected.contains( pressedTile ) ) {
						selected.add( selected.size(),pressedTile );
						layoutSelected( -1, null );
						dragging = false;
						return true;
					}
					else { // -- re-layout the selected tiles
						selected.remove( pressedTile ); 
						layoutSelected( -1, null );
					}
				} 
				else { // -- normal release
					dragging = false;
					return true;					
				}					
			}
			else if ( pressedTile != null ) { // -- the tile has moved
				if ( pressedTile.intersects( bounds ) ) {
					// -- put it in the selected tiles zone
					int pos;
					if ( selected.contains( pressedTile ) ) {
						// pos is computed with the moving tile left out, so removing it first
						// keeps the index valid for the insert.
						pos = layoutSelected( dx, pressedTile );
						selected.remove( pressedTile );
					}
					else pos = layoutSelected( dx, null );

					selected.add( pos, pressedTile );
					pressedTile.setHeld(false);
					layoutSelected( -1, null );
					dragging = false;
					return true;
				}
				else if ( selected.contains( pressedTile ) ) {
					selected.remove( pressedTile );	
					layoutSelected( -1, null );
				}
			}					

			if ( pressedTile  != null ) {
				pressedTile.release(true);
				pressedTile.setSize(tileSize,tileSize);
			}
			dragging = false;
			return true;
		default: return true;
		}
	}




	////////////////////////////////////////////////////////////////////////////////////////
	// renderer methods
	////////////////////////////////////////////////////////////////////////////////////////
	void setInputLocked( boolean pause ) {
		inputLocked = pause;
	}

	// popup numbers
	public void addPopupAtCenter ( int number ) {
		addPopup( number, (int)bounds.centerX(), (int)bounds.bottom, (int)bounds.height() );
	}


	public synchronized void setColumns(int columns) {
		lockCount++;
		this.columns = columns;
		// Sets the first tile count: for 6 columns, ceil(2.4) = 3 rows, giving 18 tiles including
		// the equals tile, laid out in rows without filtering.
		int h = (int)Math.ceil( columns * 0.4f ) * columns;	
		if ( screenWidth > 0 )
			updateSizes();
		addEqualsTile();
		fillTiles( h, false );

		lockCount--;
	}


	////////////////////////////////////////////////////////////////////////////////////
	// animation
	////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run() {
		while( running ) {
			Canvas canvas = null;
			try { 
				if ( holder != null )
					if ( holder.getSurface().isValid() ) {

						// The frame wait happens outside the monitor, so touch events and mutators
						// can run in between frames.
						Thread.sleep( 50 );

						synchronized ( this ) {
						if ( lockCount > 0 )
							continue;

						canvas = holder.lockCanvas();

						canvas.drawBitmap( background, 0, 0,  null );

						if ( bounds != null ) {
							canvas.drawRect( bounds, borderPaint );
							canvas.drawPath( guidePath, linePaint );
						}

						if ( tiles != null && ! tiles.isEmpty() )  {
							// Tiles that are not busy are drawn first, so busy tiles appear on
							// top; the strip tiles are drawn last of all.
							for ( com.taltarix.BubbleSprite tile : tiles ) 
								if ( ! tile.isBusy() )
									tile.draw( canvas );

							for ( com.taltarix.BubbleSprite tile : tiles ) 
								if ( tile.isBusy() )
									tile.draw( canvas );
						}

						if ( selected != null && ! selected.isEmpty() ) 
							for ( com.taltarix.BubbleSprite tile : selected ) 
								tile.draw( canvas );

						if ( popups != null && ! popups.isEmpty() ) 
							for (Iterator<Effect> i = popups.listIterator(); i.hasNext(); ) {
								Effect popup = i.next();
								// Dead popups are pruned while drawing.
								if ( popup.isAlive() )
									popup.draw(canvas);
								else
									i.remove();
							}
						}
					}
			} catch (Exception e) {
			}
			finally {
				if (canvas != null && holder != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
	}


	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		// Sizes and layout are rebuilt only when the dimensions really change. The background is
		// rescaled on every call.
		if( screenWidth != width || screenHeight != height ) {
			lockCount++;
			screenWidth = width;
			screenHeight = height;
			updateSizes();
			layoutTiles(false);
			lockCount--;
		}

		try {
			if ( background != null && ! background.isRecycled() )
				background.recycle();

			Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.plain_sky_cloudy_bg );
			if ( bitmap != null  ) {
				background = Bitmap.createScaledBitmap( bitmap, screenWidth, screenHeight, false );	
				// createScaledBitmap may return the source bitmap itself, so the source is
				// recycled only when it is a different object.
				if ( background != bitmap && ! bitmap.isRecycled() )
					bitmap.recycle();
			}
		} catch ( Exception bex ) { 
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a fresh render thread; surfaceDestroyed ends it through
		// running.
		Thread thread = new Thread( this );
		running = true;
		thread.start();
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}

	public void spreadSelected() {
		// Shifts each tile by (center - i)*width/5. For 4 tiles, center is 2 and the offsets are
		// +2w/5, +w/5, 0 and -w/5.
		int center = selected.size()/2;
		for ( int i = 0; i < selected.size(); i++ ) {
			com.taltarix.BubbleSprite tile = selected.get(i);
			tile.moveTo( tile.getX() + ( center - i ) * tile.getWidth()/5, tile.getY(), true );
		}
	}

	/**
	 * Keeps one listener and replaces any earlier one; null turns callbacks off, since every call
	 * site checks for it.
	 */
	public void setBroadcaseListener ( BroadcastListener listener ) {
		this.listener = listener;
	}

}
