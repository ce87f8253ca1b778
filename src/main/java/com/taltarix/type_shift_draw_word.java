/*
 * A SurfaceView word puzzle in which each letter position of the target words is a vertical column
 * of distinct letter labels. The player drags or taps a column to shift it up or down, and the
 * label resting in the middle band rm forms the current guess. setWordCount loads words through
 * loadWords and buildGrid. Once the surface size is known, computeSize and layoutTiles size and
 * place the labels, and surfaceChanged repeats this on resize. A render thread started in
 * surfaceCreated redraws roughly every 50 ms while holding this view's lock. It skips frames while
 * pauseCount is above zero, and matchWord checks guesses against the loaded words.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class type_shift_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	private SurfaceHolder holder = null;
	private boolean isAlive=true;
	private int wordCount;
	private int wordLength;
	
	private ArrayList<Map<String,String>> wordList=null;
	private ArrayList<Boolean> wordHit=null;
	
	private int tileWidth, tileHeight;  // tile size
	
	private ArrayList<ArrayList<BubbleLabel>> tiles=null;
	private ArrayList<Effect> shows=null;
	
	/**
	 * These are static, so every instance shares them. They stay 0 until surfaceChanged reports a
	 * size.
	 */
	static int modeWidth,modeHeight;
	
	private Rect rt=null, rm=null, rb=null;
	private Paint pm=null, psel=null;
	private Bitmap bg=null;
	
	private long timeFirstTouch;
	private int touchX, touchY;
	private Typeface typeface=null;
	
	/**
	 * Raised around reloads and relayouts so the render loop skips frames meanwhile.
	 */
	private int pauseCount = 0;	// >0 if suspending
	
	private BroadcastListener listener=null;
	
	static public interface BroadcastListener{
		public void onTextChanged(String txt);
	}
	public void setBroadcaseListener(BroadcastListener listener){
		this.listener=listener;
	}
	
	private void init(Context context) {
		tiles = null;
		shows = new ArrayList<Effect>();
		rt = new Rect();
		rm = new Rect();
		rb = new Rect();
		
		psel = new Paint();
		psel.setColor(Color.WHITE);
		psel.setAlpha(60);
		psel.setStyle(Paint.Style.FILL);
		
		pm = new Paint();
		pm.setColor(Color.GRAY);
		pm.setAlpha(250);
		pm.setStyle(Paint.Style.FILL);
		
		holder = getHolder();
		try {
			holder.addCallback(this);
			
			typeface = AppUtils.loadCustomTypeface(context);
		} catch (Exception e) {
			
		}
	}
	
	public type_shift_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public type_shift_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}
	
	/**
	 * A gesture counts as a tap when it lasts under 200 ms and moves at most 25 pixels on each
	 * axis.
	 */
	private boolean isTap(float nx, float tx, float ny, float ty) {
		boolean efect = false;
		long interval = System.currentTimeMillis()-timeFirstTouch;
		if(interval<200) {
			float dx = Math.abs(nx-tx);
			float dy = Math.abs(ny-ty);
			if(dx<=25 && dy<=25) efect=true;
		}
		return efect;
	}

	private BubbleLabel selectedBubbleLabel = null;
	private ArrayList<BubbleLabel> selectedList = null;
	private boolean isAction = false; 
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slot = -1;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// a press during a running gesture keeps dragging the held column
				if(isAction) break;
				isAction= true; 
				timeFirstTouch = System.currentTimeMillis();
				touchX = x;
				touchY = y;
				
				selectedList = null;
				selectedBubbleLabel = null;
				for (ArrayList<BubbleLabel> subtiles:tiles) {
					// check if labels are selected
					if(subtiles.get(0).containsX(x)) {
						selectedList = subtiles;
						
						int distance = -1;
						for(BubbleLabel label: subtiles) {
							label.setHeld(true);
							int hit=label.getHitDistance(x,y);
							if(hit!=-1 && (distance==-1 || distance>hit)) {
								selectedBubbleLabel = label;
								distance= hit;
							}
						}
						return true;
					}
				}
				
				// A press outside every column is declined, so Android delivers no further events
				// for that gesture.
				isAction=false;
				return false;
				
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if(selectedList!=null) {
					if(isAction && isTap(touchX, x, touchY, y)) {
						if(selectedBubbleLabel != null) {
							// Counts the rows between the tapped label's home and the band so that
							// label lands in the band. For example, rm.top 300, home 200 and
							// tileHeight 50 give slot 2.
							slot = (rm.top - selectedBubbleLabel.getHomeY()) / tileHeight;
						}
						else {
							// On a tap that hits no label, tapping above the band shifts the
							// column down one row and tapping inside it only returns the column
							// home. Tapping below the band leaves slot at -1, which shifts the
							// column up one row.
							if( y<=rm.bottom) slot= y<rm.top ? 1:0;						
						}
						
						if(slot==0) {
							//return to home
							for(BubbleLabel label: selectedList) {
								label.setHeld(false);
								label.release(true);
							}
							isAction= false; 
							return true;
						}
						performClick();
					}
					else {
						float steps = ((float)(y-touchY))/tileHeight;
						// The dragged distance is rounded away from zero. For example, dy=-60 with
						// tileHeight 50 gives -1.2, which becomes -2, and +60 gives +2.
						slot = (int) (y-touchY<0? Math.floor(steps):Math.ceil(steps));
					}
					
					// adjust positions
					int limit;
					// Clamps the shift so the first label never goes below the band and the last
					// label never goes above it.
					if(slot>0) {
						limit = (rm.top - selectedList.get(0).getHomeY())/tileHeight;
						if(slot>limit) slot=limit;
					}else {
						limit = (rm.top - selectedList.get(selectedList.size()-1).getHomeY())/tileHeight;
						if(slot<limit) slot=limit;							
					}
					for(BubbleLabel label: selectedList) {
						label.setHeld(false);
						label.setHome(label.getHomeX(), label.getHomeY()+slot*tileHeight,true);
						label.release(true);
					}
					
					// The listener receives the new band text after every drop except a tap that
					// only returns the column home.
					if(listener!=null) listener.onTextChanged(getText());
				}
				
				isAction= false; 
				return true;
			case MotionEvent.ACTION_CANCEL:
				if(selectedList!=null) {
					for(BubbleLabel label: selectedList) {
						label.setHeld(false);
						label.release(true);
					}
				}
				isAction= false; 
				return true;
			default:
				return true;
		}
		
		// drag the held column
		if(selectedList!=null) {
			// Only ACTION_MOVE and repeated presses reach here. The column follows the vertical
			// distance from the original press point.
			for(BubbleLabel label : selectedList) label.offsetFromHome(0,y-touchY);
		}
		return true;
	}
	
	@Override
	public boolean performClick() {
	    return super.performClick();
	}
	
	private void loadWords() {
    	this.wordList=new ArrayList<Map<String,String>>();
    	this.wordHit=new ArrayList<Boolean>(); 
    	
		// wordLength tracks the shortest accepted word, and Integer.MAX_VALUE means none has been
		// accepted yet.
		wordLength = Integer.MAX_VALUE;
    	// matches() tests the whole string, so this rejects only words that are a single space,
    	// tilde or ellipsis character.
    	String regex = "[ 　~～…]";
		Pattern pattern = Pattern.compile(regex);
		String str=null;
		Map<String,String> word=null;
    	do {
			word = WordSession.getInstance().nextSessionWord();
			if (word != null) {
				str = word.get("Ch");
				str = AppUtils.stripTags(str);
				if(str!=null && !pattern.matcher(str).matches()) {
					this.wordList.add(word);
					this.wordHit.add(false);
					
					wordLength = Math.min(wordLength, str.length());
				}
			}
    	} while(wordList.size()<wordCount && word!=null);
    	
    	int length = wordLength;
    	// The dummy length is a random 3, 4 or 5.
    	if(length==Integer.MAX_VALUE) length=(int) (Math.random()*3)+3;//If there is no word, the word length of the dummy is determined
    	
    	if(wordList.size()<wordCount) {
    		// Tops up the list with random dictionary entries of exactly that length. Entries are
    		// not removed from fits, so the same word may be picked more than once.
    		List<Map<String,String>> dic = Dictionary.getInstance().getEntries();
    		if(dic !=null && dic.size()>0) {
    			List<Map<String,String>> fits = new ArrayList<Map<String,String>>();
    			for(Map<String,String> entry : dic) {
    				if(entry==null) continue;
    				str=AppUtils.stripTags(entry.get("Ch"));
    				if(str!=null && str.length()==length && !pattern.matcher(str).matches()) fits.add(entry);
    			}
		    	while(wordList.size()<wordCount && !fits.isEmpty()) {
		    		word=fits.get((int) (Math.random()*fits.size()));
					this.wordList.add(word);
					this.wordHit.add(false);

					wordLength = Math.min(wordLength, length);
				}
    		}
    	}

    	this.buildGrid();

    	// Layout needs the surface size, so without it layout is left to surfaceChanged.
    	if(modeWidth>0) {
    		computeSize();
    		layoutTiles();
    	}
	}

	public int getWords() {
		return (wordList != null) ? wordList.size() : 0;
	}
	
    private void buildGrid(){
    	this.tiles=new ArrayList<ArrayList<BubbleLabel>>(wordLength);
    	String str="";
    	Map<String,String> word;
    	Iterator<Map<String, String>> iter = wordList.iterator();
    	while (iter.hasNext()) {
    	    word = iter.next();
    	    
    	    str=word.get("Ch"); 
			str=AppUtils.stripTags(str);
			if(str==null) continue;
			// Builds column i from character i. The last column takes the whole remainder, so with
			// wordLength 3 the word "abcde" gives "a", "b" and "cde".
			for(int i=0;i<str.length()&& i<wordLength;i++) {
				BubbleLabel bl = new BubbleLabel();
				
				// add bubble label
				if(i<wordLength-1) {
					bl.init(str.charAt(i), typeface);
				}else {
					bl.init(str.substring(i), typeface);
				}
				
				ArrayList<BubbleLabel> labels ;
				boolean found=false;
				if(i<this.tiles.size()) {
					labels = this.tiles.get(i);
				}else {
					labels = new ArrayList<BubbleLabel>();
					this.tiles.add(labels);
				}
				
				// check if there is already
				for(BubbleLabel label:labels) {
					// A column keeps one label per distinct text. A new label goes in at a random
					// index from 0 to the column's current size.
					if(label.getText().equals(bl.getText())) {
						found=true;
						break;
					}
				}
				if(!found) {
					bl.setState(BubbleLabel.BubbleState.eState3);
					bl.setSlot(i);
					labels.add((int) (Math.random()*300)%(labels.size()+1),bl);
				}
			}
    	}
    }
    
    private void layoutTiles() {
    	if (tiles == null || tiles.size() == 0) return;
		
		// The grid has wordCount*2-1 rows centred vertically, and the band rm is row wordCount-1.
		// For example, wordCount 3 gives 5 rows with the band at row 2.
		int ypos = (modeHeight-tileHeight*(wordCount*2-1))/2; 
		
		rt.set(0, 0, modeWidth, (wordCount-1)*tileHeight+ypos-1);  
		rb.set(0, wordCount*tileHeight+ypos+1, modeWidth, modeHeight); 
		rm.set(0, rt.bottom+1, modeWidth, rb.top-1); 

		int xpos = (modeWidth-tileWidth*wordLength)/2;

		int i,cell;
		i=0;
		for(ArrayList<BubbleLabel> tileGroup:tiles) {
			// For example, with wordCount 3, a column of 3 labels starts at row 1 so its middle
			// label sits in band row 2. A single label starts directly in row 2.
			cell=wordCount-(tileGroup.size()+1)/2;// first row of the column
			if(tileGroup.size()>0) {
				for(BubbleLabel label:tileGroup) {
					label.setSelected(false);
					// One pixel less than the cell leaves a gap between neighbouring labels.
					label.setSize(tileWidth-1, tileHeight-1);
					label.setHome(i*tileWidth+xpos,cell*tileHeight+ypos,false);
					cell++;
				}
			}
			i++;
		}
	}
	
	private void computeSize() {
		// compute appropriate size of label
		int w= (int) (modeWidth/wordLength * 0.9f);
		int h= (int) (modeHeight / (wordCount*2-1) * 0.9f);

		tileWidth=w;
		tileHeight=h;
	}
	
	private void addFlyingText(int result,float x, float y,float dy) {
		synchronized(this) {
			// The effect travels from dy above the point down to it. The list is changed under the
			// lock because the render thread iterates it.
			shows.add(new Effect().setValue(result, tileHeight).from((int)x, (int)(y-dy)).to((int)x, (int)y).start());
		}
	}
	
	public Map<String,String> matchWord(String str) {
		// match current word to input string
		String ch;
		Map<String,String> word;
		for(int i=0;i<wordList.size();i++) {
    	    word = wordList.get(i);
			ch = word.get("Ch");
			ch = AppUtils.stripTags(ch);
			if(ch==null) continue;
		
			// Each word can be matched only once, and the first unmatched case-insensitive equal
			// wins.
			if(wordHit.get(i)) continue;
			
			if(ch.equalsIgnoreCase(str)) {
				revealAtLine();
				
				wordHit.set(i, true);
				
				return word;	
			}
		}
		return null;
	}
	
	/**
	 * Returns "selected/total" over all labels. For example, "4/12".
	 */
	String getGuessCount() {
		int sel = 0;
		int tot = 0;
		for (ArrayList<BubbleLabel> subtiles:tiles) {
			for(BubbleLabel label: subtiles) {
				tot++;
				if(label.isSelected()) sel++;
			}
		}
		return Integer.toString(sel) + "/" + Integer.toString(tot);
	}
	
	String getText() {
		if(rm==null) return null;
		
		StringBuilder sb=new StringBuilder();
		Iterator<ArrayList<BubbleLabel>> itr;
		Iterator<BubbleLabel> itrLabel;

		itr=tiles.iterator();
		while(itr.hasNext()) {
			itrLabel=itr.next().iterator();
			while(itrLabel.hasNext()) {
				BubbleLabel label = itrLabel.next();
				// Each column contributes the first label whose home lies in the band. A column
				// with no such label adds nothing.
				if(rm.top<=label.getHomeY() && label.getHomeY()<=rm.bottom){
					sb.append(label.getText());
					break;
				}
			}
		}
		return sb.toString();
	}
	
	public ArrayList<Map<String,String>> getWordList() {
		return wordList;
	}
	
	/**
	 * Labels still active are stopped before their columns are emptied, while holding the lock
	 * shared with the render loop.
	 */
	protected void clearTiles() {
		synchronized(this) {
		if(tiles!=null) {
			for (ArrayList<BubbleLabel> subtiles:tiles) {
				for(BubbleLabel label:subtiles) {
					if(label!=null && label.isActive()) {
						label.stop();
					}
				}
				subtiles.clear();
			}
		}

		if(shows!=null) shows.clear();
		}
	}

	void revealAtLine() {
		// mark the label of each column that lies in the middle row
		Iterator<ArrayList<BubbleLabel>> itr;
		Iterator<BubbleLabel> itrLabel;
		itr=tiles.iterator();
		while(itr.hasNext()) {
			itrLabel=itr.next().iterator();
			while(itrLabel.hasNext()) {
				BubbleLabel label = itrLabel.next();
				if(rm.top<=label.getHomeY() && label.getHomeY()<=rm.bottom){
					label.setState(BubbleLabel.BubbleState.eState1);
					label.setSelected(true);

					break;
				}
			}
		}
	}
	
	public void addCenterText(int result) {
		addFlyingText(result,modeWidth/2, modeHeight/2, tileHeight*2); 
	}

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Relayout happens only on a real size change, and pauseCount keeps frames from drawing
    	// half-placed labels.
    	if(modeWidth!=width || modeHeight!=height) {
    		pauseCount++;
    		modeWidth=width;
    		modeHeight=height;
    		computeSize();
    		layoutTiles();
    		pauseCount--;
    	}

    	try {
        	// Each call recycles the previous background and decodes it again, scaled to the
        	// surface.
        	if(bg!=null && bg.isRecycled()==false) bg.recycle();
        	
    		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if (bitmap != null) {
				Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, modeWidth, modeHeight, false);
				// createScaledBitmap can return its input unchanged, so the source is recycled
				// only when a new bitmap was made.
				if(bitmapScaled!=bitmap && bitmap.isRecycled()==false) bitmap.recycle();
				bg=bitmapScaled;
			}
			
    	}catch(Exception ex) {}
    }

    public void setWordCount(int count) {
    	wordCount = count;
    	pauseCount++;
    	synchronized(this) {
    		loadWords();
    	}
    	pauseCount--;
    }
    
	public void surfaceCreated(SurfaceHolder holder) {
		Thread th = new Thread(this);
		// isAlive is reset here so rendering resumes on a new surface after surfaceDestroyed.
		isAlive = true;
		th.start();
	}
	
    public void surfaceDestroyed(SurfaceHolder holder) {
    	isAlive=false;
    }

    public void release() {
    	isAlive=false;

    	if (holder!=null) {
			holder.removeCallback(this);
		}

    	clearTiles();

    	if(bg!=null && !bg.isRecycled()) bg.recycle();
    	bg=null;
    }
    
	public void run() {
		while(isAlive) {
			Canvas cv = null;
			try {
				// Frames are skipped until the holder has a valid surface.
				if(holder==null || holder.getSurface().isValid()==false) continue;
				
				Thread.sleep(50);			

				if(pauseCount>0) continue;//Suspended
				
				cv = holder.lockCanvas();
				synchronized(this) {

				// draw bg
				cv.drawBitmap(bg, 0, 0, null);
				
				if(rm!=null) { 
					cv.drawRect(rm, pm);
				}
				
				
				// draw labels
				if(tiles!=null && !tiles.isEmpty()) {
					for(ArrayList<BubbleLabel> subtiles:tiles){
						if(subtiles==null || subtiles.isEmpty()) continue;
						// Idle labels are drawn first, and moving or held ones go on top.
						for(BubbleLabel label : subtiles) if(!label.isBusy()) label.draw(cv);
						for(BubbleLabel label : subtiles) if(label.isBusy()) label.draw(cv);
					}
				}
			
				//draw rect
				if(rt!=null) cv.drawRect(rt, psel);	
				if(rb!=null) cv.drawRect(rb, psel);
				
				// draw result texts 
				if(shows!= null && !shows.isEmpty()) {
					ListIterator<Effect> i = shows.listIterator();
					while (i.hasNext()){
						Effect d = i.next();
						if(d.isAlive()) {
							d.draw(cv);
						}else {
							// Finished effects are removed through the iterator while drawing.
							i.remove();
						}
					}
				}
							
				}
			} catch (Exception e) {
			} finally {
				// Posting in finally unlocks the canvas even when drawing throws.
				if(cv!=null && holder!=null)  holder.unlockCanvasAndPost(cv);
			}
		}
	}
}
