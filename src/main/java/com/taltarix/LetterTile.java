/*
 * A rectangular letter tile that keeps its own position and glides toward a target point on a
 * private background thread. The constructor places it at a random spot and starts that thread,
 * which advances the position every 200 ms while a move is pending. moveTo, placeAt, startDrag and
 * shake set the target and move mode, and draw paints the tile at its current position. The draw,
 * move and placement methods synchronize on the tile, which is shared by the tile's own thread and
 * whichever thread draws. init must run before setGlyph, setup or setSize, because those use the
 * paints it creates.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

class LetterTile  implements Runnable {
    private int tileWidth, tileHeight;
    
    private RectF rectText=new RectF();
    /**
     * running ends the animation loop. stopped records a freeze that takes effect once the current
     * move settles. Both are volatile because the tile's own thread reads them.
     */
    private volatile boolean running=true, stopped = false;
    private char glyph,kind='=';
    /**
     * moveMode 0 means at rest. Mode 1 covers a third of the remaining distance per step, and mode
     * 2 covers two thirds.
     */
    private int posX, posY, moveMode, homeX, homeY, moveTargetX, moveTargetY,gradientStart, gradientEnd;
    private Paint paintText, paintGradient, paintBackground;
    private boolean flagged = false;
    private boolean selected = false;
    private int textX=0,textY=0;
    private boolean textMode=true;
    
    protected synchronized void draw(Canvas cv) {
    	// A moving tile gets a shadow offset of 8 pixels, and a resting tile gets 1.
    	float fv = moveMode>0? 8:1;
    	if(textMode) {
    		paintGradient.setShadowLayer(fv/2,fv , fv ,Color.DKGRAY);
    		cv.drawRect(rectText, paintGradient);
    		cv.drawText(String.valueOf(glyph), posX+textX, posY+textY, paintText);
    	}else {
    		paintBackground.setShadowLayer(fv/2,fv, fv,Color.DKGRAY);
    		cv.drawRect(rectText, paintBackground);
    		if(kind=='=' && puzzle_word_draw_word.swatchBitmap != null){
    			// A tile narrower than two thirds of its height shows "?" instead of the bitmap.
    			// For example, 40x80 gives 120 < 160.
    			if(tileWidth*3 <tileHeight*2){
    				cv.drawText("?", posX+textX, posY+textY, paintText);
    			} else{    					
    				cv.drawBitmap(puzzle_word_draw_word.swatchBitmap, posX+(tileWidth*0.5f-tileHeight*0.33f), posY+tileHeight/5.8f, paintText);
    			}
    		} else{
    			cv.drawText(String.valueOf(kind), posX+textX, posY+textY, paintText);
    		}
    	}
    }
    
    int getTileWidth() {
        return tileWidth;
    }
    public char getKind() {
    	return kind;
    }
    char getGlyph() {
        return glyph;
    }
    public void init(char kind) {
    	this.kind=kind;
    	
    	paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setAntiAlias(true);

        paintGradient = new Paint();
        paintGradient.setStyle(Paint.Style.FILL);
        paintGradient.setAntiAlias(true);

        paintBackground = new Paint();
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(Color.LTGRAY);
    }
    void setGlyph(char glyph, int[] set, Typeface typeface) {
        this.glyph = glyph;
        gradientStart = set[0];
        gradientEnd = set[1];
        paintText.setColor(Color.WHITE);
        
        if(typeface!=null) paintText.setTypeface(typeface);
    }
    void getColors(int[] colForTile) {
        colForTile[0] = gradientStart;
        colForTile[1] = gradientEnd;
    }
    boolean isFlagged() {
        return flagged;
    }
    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    /**
     * This runs before init and setSize, so tileWidth is still 0 and paintGradient is null.
     * updateBounds therefore sets only the rectangle here.
     */
    LetterTile() {
        randomizePosition();
        new Thread(this).start();
    }
    boolean isRunning() {
        return running && !stopped;
    }
    void stop() {
        running = false;
    }
    /**
     * If the tile is moving, the stop is deferred until stepMove reaches the target.
     */
    synchronized void freeze() {
        stopped = true;
        if (moveMode == 0) {
            stop();
        }
    }
    int getPosX() {
        return posX;
    }
    int getPosY() {
        return posY;
    }
    /**
     * Returns the squared distance from the point to the text centre (x at posX+textX, y at the
     * rectangle's centre), or -1 if the point is outside the tile. For example, a centre at
     * (50,40) and a touch at (53,44) give 9+16 = 25.
     */
    int distanceSquared(int x, int y) {
    	if(rectText.contains(x, y)) {
    		float t = rectText.centerY()-y;
            return (posX+textX - x)*(posX+textX - x)+(int)(t*t);
        } else return -1;
    }
    /**
     * When begin is true, only the home is recorded. When it is false, the tile also jumps there
     * at once.
     */
    void setHome(int move_x, int move_y, boolean begin) {
    	homeX = move_x;
    	homeY = move_y;
    	if (!begin) {
            posX=move_x;
            posY=move_y;
            updateBounds();
        }
    }
    
    int getHomeX() {
    	return homeX;
    }
    
    int getHomeY() {
    	return homeY;
    }
    
    void startDrag(boolean level) {
        moveMode = level ? 2 : 1;
        moveTargetX = homeX;
        moveTargetY = homeY;
    }
    
    /**
     * Displaces the tile up and left by 5 to 14 pixels on each axis, then lets it glide back home
     * in mode 1.
     */
    void shake() {
    	moveMode = 1;
    	posX -= (int)(Math.random()*10)+5;
    	posY -= (int)(Math.random()*10)+5;
    	moveTargetX = homeX;
        moveTargetY = homeY;
    }
    
    /**
     * The coordinates are the tile centre, so half the tile size is subtracted to get the top-left
     * corner.
     */
    synchronized void placeAt(int pos_x, int pos_y, boolean begin) {
    	if (begin) {
    		moveTargetX = pos_x -tileWidth/2;
    		moveTargetY = pos_y -tileHeight/2;
    		moveMode = 2;
        } else {
            moveMode = 0;
            selected = false;
            posX=pos_x-tileWidth/2;
            posY=pos_y-tileHeight/2;
            updateBounds();
        }
    }
    synchronized void moveTo(int move_x, int move_y, boolean begin) {
    	if (begin) {
            moveTargetX=move_x;
            moveTargetY=move_y;
            moveMode = 1;
        } else {
            moveMode = 0;
            selected = false;
            posX=move_x;
            posY=move_y;
            updateBounds();
        }
    }

    void setup(Typeface typeface) {
    	textMode=false;
        if (kind == '=')
            paintText.setColorFilter(new LightingColorFilter(Color.GRAY, Color.RED));
        else
            paintText.setColor(Color.BLACK);
        if (typeface != null)
            paintText.setTypeface(typeface);
        // In background mode the glyph is 0.8 of the width, against 0.6 in text mode. textY puts
        // the baseline so the text is vertically centred, since ascent is negative.
        paintText.setTextSize((float) (tileWidth * 0.8f));
        textX=tileWidth/2;
        textY=(int)((tileHeight -(paintText.descent()+paintText.ascent()))*0.5f);
    }
    private void updateBounds() {
        rectText.set(posX, posY, posX+tileWidth , posY+tileHeight );
        if(paintGradient!=null) {
        	LinearGradient g;
            // The gradient uses absolute coordinates, so it is rebuilt on every position change to
            // stay on the tile.
            g = new LinearGradient( posX,  posY, posX+tileWidth, posY+tileHeight, gradientStart, gradientEnd, Shader.TileMode.MIRROR);
            paintGradient.setShader(g);
        }
    }
    private void randomizePosition() {
    	posX = (int)(Math.random() * (puzzle_word_draw_word.screenWidth - tileWidth));
        posY = (int)((5+Math.random() * (puzzle_word_draw_word.screenHeight - tileHeight-5)));
        updateBounds();
    }
    private synchronized void stepMove() {
    	// The move is treated as arrived when the x and y distances sum below 5. The tile then
    	// snaps exactly to the target, because integer thirds can stall short of it.
    	if(Math.abs(moveTargetX-posX) + Math.abs(moveTargetY-posY) < 5){//Whether the target approximate
    		moveMode = 0;
    		selected = false;
            posX=moveTargetX;
            posY=moveTargetY;
            if (stopped) {
                stop();
            }
        } else if (moveMode == 1) {
            posX += (moveTargetX-posX)/3;
            posY += (moveTargetY-posY)/3;
        } else {
        	// A weighted average that covers two thirds of the gap per step. For example, from 0
        	// toward 90 it goes 60, 80, 86, and so on.
        	posX = (posX +moveTargetX*2)/3;
            posY = (posY +moveTargetY*2)/3;
        }
        updateBounds();
    }

	/**
	 * Polls every 200 ms and exits only when running turns false.
	 */
	public void run() {
		while (running) {
			try {
				if (moveMode > 0) {
					stepMove();
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	boolean isTextMode() {
		return textMode;
	}
	boolean intersects(RectF rt) {
		return RectF.intersects(rectText, rt);
	}
	boolean isBusy() {
		return ((moveMode>0) || selected==true); 
	}
	boolean isMoving() {
		return (moveMode>0);
	}
    void setSelected(boolean b) {
    	selected=b;
    }
    void setSize(int w, int h) {
    	tileWidth = w;
    	tileHeight = h;
        updateBounds();
        
        if(textMode) {
        	// Text-mode labels use 0.6 of the width. setup later overrides this with 0.8 when the
        	// tile switches modes.
        	paintText.setTextSize(tileWidth*0.6f);
        	textX=tileWidth/2;
            textY=(int)((tileHeight -(paintText.descent()+paintText.ascent()))*0.5f);
        }
    }
	
}
