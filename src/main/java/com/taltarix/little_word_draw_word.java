/*
 * A word-building board drawn on a SurfaceView. loadWords fills a four-column grid with tiles
 * holding pieces of dictionary words, each tile tagged with the slot (index) of its word in
 * wordList. The user taps or drags tiles into the bordered row at the top; getText matches the
 * joined row against wordList, and resolveWord sends the matched word's tiles off screen, dropping
 * them two seconds later. A separate render thread redraws about every 50 ms. It skips frames
 * while busyDepth is above zero, and it synchronizes on the view with the touch and word methods
 * around selectedTiles and effects.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class little_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable
{

	/**
	 * letterSelected receives true when two or more tiles, not counting one being dragged, sit in
	 * the row.
	 */
	public interface BroadcastListener
	{
		void letterSelected(boolean enough);
	}

	private int touchDownX;
	private int touchDownY;
	private long touchDownTime;
	private int tileWidth;
	private int tileHeight;

	private boolean running = true;

	private SurfaceHolder surfaceHolder = null;
	private ArrayList<Map<String, String>> wordList = null;

	/**
	 * tiles holds every tile on the board, in a shuffled order. selectedTiles holds the same
	 * objects, in the order they sit in the row.
	 */
	private ArrayList<BubbleLabel> tiles = null;
	private ArrayList<Effect> effects = null;
	private RectF boardRect = null;
	private Paint borderPaint = null;
	private ArrayList<BubbleLabel> selectedTiles = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private int wordCount = 20;
	/**
	 * A nesting counter: each step that rebuilds the tile lists raises it, and the render loop
	 * skips frames until it is back to 0.
	 */
	private int busyDepth = 0;
	private BroadcastListener listener = null;
	/**
	 * The tile grabbed by the current gesture; dragging stays true from the first down until up or
	 * cancel.
	 */
	private BubbleLabel touchedTile = null;
	private boolean dragging = false;

	public little_word_draw_word(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);

		init(context);
	}

	public little_word_draw_word(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context)
	{
		tiles = null;
		this.selectedTiles = new ArrayList<>();
		effects = new ArrayList<>();

		boardRect = new RectF();

		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(0xff888888);
		borderPaint.setStyle(Paint.Style.STROKE);

		Path path = new Path();

		path.addCircle(3, 3, 3, Path.Direction.CCW);

		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);

		// The same custom typeface is passed to every tile created later.
		typeface = AppUtils.loadCustomTypeface(context);
	}

	private void addTile(String s, int slot)
	{
		// The new tile starts selected and is inserted at a random index from 0 to size, so one
		// word's pieces end up scattered; its slot records the word.
		BubbleLabel tile = new BubbleLabel();

		tile.init(s, typeface);
		tile.setSelected(true);
		tile.setSlot(slot);

		int location = (int) (Math.random() * 30000) % (tiles.size() + 1);
		this.tiles.add(location, tile);
	}

	private void layoutTiles()
	{
		if (tiles == null || tiles.size() == 0)
			return;

		// The grid starts 10% below the board's bottom edge and is centred. Example: screenWidth
		// 1000 and tileWidth 225 give x = (1000-900)/2 = 50.
		int y = (int) (boardRect.bottom * 1.1f),
				x = (screenWidth - (tileWidth * 4)) / 2,
				col = 0,
				row = 0;

		for (BubbleLabel label : tiles)
		{
			label.setSelected(false);
			// Tiles are one pixel smaller than their cell, which leaves a gap between neighbours.
			label.setSize(tileWidth - 1, tileHeight - 1);
			label.setHome(x + col * tileWidth, y + row * tileHeight, false);

			// After the fourth column (col 3) the layout wraps to a new row.
			if (++col > 3)
			{
				col = 0;
				row++;
			}
		}
	}

	/** 把选定的字砖排好，以便另一个正在拖动的字砖插入进去
	 * 返回的是可以插入的位置
	 */
	private int arrangeSelected(int dragX, BubbleLabel modulo)
	{
		// The first count leaves out the tile being dragged, and gives the default insert
		// position, which is the end of the row.
		int col = selectedTiles.size() - (modulo == null ? 0 : 1),
				insertIndex = col;

		if (listener != null)
			listener.letterSelected(col > 1);

		// With no other tiles in the row there is nothing to arrange; the insert index is 0.
		if (col <= 0)
			return 0;

		// Adds one free slot when a drag x is given. The slot width shrinks only when the row
		// would overflow the board. Example: a 900-wide board, 3 slots and tileWidth 225 give
		// width 225 and left = (900-675+225)/2 = 225, so x runs 225, 450, 675.
		col = selectedTiles.size() + (dragX == -1 ? 0 : 1) - (modulo == null ? 0 : 1);
		int width = Math.min(tileWidth, (int) (this.boardRect.width() / col)),
				left = (int) (boardRect.left + (boardRect.width() - col * width + width) / 2),
				y = (int) (this.boardRect.top + boardRect.height() / 2),
				x,
				selRow = 0;

		for (BubbleLabel tile : selectedTiles)
		{
			// 跳过正在被拖动的
			if (modulo == null || !modulo.equals(tile))
			{
				x = left + selRow * width;

				// The first tile whose x lies past the finger moves one slot right, leaving a gap;
				// its index among the non-dragged tiles becomes the insert position.
				if (dragX != -1 && dragX < x)
				{
					// 把X安排到程序事先定义的位置
					dragX = -1;
					insertIndex = selRow++;
					x = left + selRow * width;
				}

				tile.setSize(width - 1, tileHeight - 1);
				tile.pullTo(x, y, true);

				selRow++;
			}
		}

		return insertIndex;
	}

	private boolean addWordTiles(String s)
	{
		ArrayList<String> split = new ArrayList<>();

		// 两个字的词拆成两个单字
		if (s.length() == 2)
		{
			split.add(s.substring(0, 1));
			s = s.substring(1);
		}

		while (s.length() > 2)
		{
			// Pieces are two characters, or three when more than four remain and a coin flip wins.
			// For five characters this gives either ABC+DE or AB+CD+E; a remainder of one or two
			// characters becomes the last piece.
			int length = s.length() > 4 && Math.random() > 0.5 ? 3 : 2;

			split.add(s.substring(0, length));
			s = s.substring(length);
		}

		split.add(s);

		// 排除最后只剩一个字，而又是单个字组成的词语
		int available = wordCount - tiles.size();

		// With one piece too many, the first neighbouring pair whose combined length is at most 3
		// is merged. If no pair qualifies, the word is rejected.
		if ((split.size() - available) == 1)
		{
			boolean unfeasbile = true;
			String x;

			for (int index = 1; index < split.size(); index++)
				if (!((split.get(index - 1).length() > 1 || split.get(index).length() > 2)
						&& (split.get(index - 1).length() > 2 || split.get(index).length() > 1)))
				{
					x = split.get(index - 1) + split.remove(index);
					split.set(index - 1, x);
					unfeasbile = false;

					break;
				}

			if (unfeasbile)
				return false;
		}
		else if ((available - split.size()) == 1)
		{
			boolean unsplit = true;

			// With exactly one cell to spare, the first existing tile of two or more characters is
			// cut into its first character plus a new tile with the same slot, so the grid still
			// ends full.
			for (BubbleLabel tile : tiles)
				if (tile.getText().length() >= 2)
				{
					String x = tile.getText();
					tile.init(x.substring(0, 1), this.typeface);

					this.addTile(x.substring(1), tile.getSlot());

					unsplit = false;

					break;
				}

			if (unsplit)
				return false;
		}
		else if (split.size() > available)
			return false;

		// The slot is wordList.size(), the index the word will have when the caller appends it;
		// callers must append only when this returns true.
		for (String each : split)
			this.addTile(each, wordList.size());

		return true;
	}

	private void loadWords()
	{
		wordList = new ArrayList<>(7);
		tiles = new ArrayList<>(wordCount);

		Pattern excludedChar = Pattern.compile("[ 　~～…]");
		String word;
		Map<String, String> detail;
		int length;

		do
		{
			// Session words of 2 to 12 characters come first, until the grid is full or the
			// session returns null.
			detail = WordSession.getInstance().nextSessionWord();

			if (detail != null)
			{
				word = AppUtils.stripTags(detail.get("Ch"));
				length = word.length();

				if (length > 1 && length < 13 && !excludedChar.matcher(word).find())
					if (this.addWordTiles(word))
						wordList.add(detail);
			}
		}
		while (this.tiles.size() < wordCount && detail != null);

		if (this.tiles.size() < wordCount)
		{
			// 时时字典中有的字词也有进来
			final List<Map<String, String>> list = Dictionary.getInstance().getEntries();

			// Random dictionary entries of 2 to 8 characters are tried, at most count counted
			// attempts; added words also join the session.
			if (list != null && list.size() > 0)
			{
				SecureRandom random = new SecureRandom();
				int i = 0,
						count = list.size();

				do
				{
					detail = list.get(random.nextInt(count));

					if (detail != null)
					{
						word = AppUtils.stripTags(detail.get("Ch"));
						length = word.length();

						if (length > 1 && length < 9)
						{
							// 含排除字符的不计入尝试次数
							if (excludedChar.matcher(word).find())
								continue;

							if (this.addWordTiles(word))
							{
								wordList.add(detail);
								// 放进会话词表
								WordSession.getInstance().addToSession(detail);
							}
						}
					}

					i++;
				}
				while (i < count && this.tiles.size() < wordCount && detail != null);

				// This last loop has no attempt limit and no upper length check; it keeps drawing
				// until the grid is full.
				while (this.tiles.size() < wordCount)
				{
					detail = list.get((int) (Math.random() * 500000) % list.size());

					if (detail != null)
					{
						word = AppUtils.stripTags(detail.get("Ch"));

						if (word.length() > 1 && !excludedChar.matcher(word).find())
							if (this.addWordTiles(word))
							{
								wordList.add(detail);
								// 放进会话词表
								WordSession.getInstance().addToSession(detail);
							}
					}
				}
			}
		}

		// Before the first surfaceChanged the screen size is unknown, and layout is left to that
		// callback.
		if (screenWidth > 0)
			this.layoutTiles();
	}


	private boolean isTap(float x1, float x2, float y1, float y2)
	{
		// A tap is a release within 200 ms that stays within 25 px of the down point on both axes.
		return (System.currentTimeMillis() - touchDownTime) < 200
				&& !(Math.abs(x1 - x2) > 25)
				&& !(Math.abs(y1 - y2) > 25);
	}

	private void removeFinishedTiles()
	{
		// 清理时暂停绘制
		busyDepth++;

		Iterator<BubbleLabel> iterator = tiles.iterator();
		BubbleLabel tile;

		while (iterator.hasNext())
		{
			tile = iterator.next();

			// Tiles that resolveWord marked finished are stopped and removed; the iterator's
			// remove avoids a concurrent modification error.
			if (!tile.isActive())
			{
				tile.stop();
				iterator.remove();
			}
		}

		busyDepth--;
	}

	private void computeLayout()
	{
		/* 每行4个字砖 */
		tileWidth = (int) (screenWidth / 4f * 0.90f);

		int padding = (int) (screenWidth - tileWidth * 4.0f) / 2,
				currentBottom = padding;

		/* 按字砖行数分配高度 */
		tileHeight = (int) (screenHeight / (wordCount / 4 + 1) * 0.90f);

		this.boardRect.set(padding / 2, padding / 2, screenWidth - padding / 2, currentBottom + tileHeight);
	}

	private synchronized void addEffect(int slot, float x, float y, float width)
	{
		// The effect runs from width above y down to (x, y); spawnEffect passes the board height
		// as width.
		effects.add(new Effect().setValue(slot, tileHeight).from((int) x, (int) (y - width)).to((int) x, (int) y).start());
	}

	public synchronized void clearSelection()
	{
		this.busyDepth++;

		for (BubbleLabel tile : this.selectedTiles)
		{
			// Each selected tile gets its grid size back and is released to its home cell before
			// the list is emptied.
			tile.setSize(tileWidth - 1, tileHeight - 1);
			tile.release(true);
		}

		this.selectedTiles.clear();
		this.busyDepth--;
	}

	public int getLittleCount()
	{
		int count = 0;

		if (this.tiles != null)
		{
			for (BubbleLabel tile : this.tiles)
			{
				if (tile.isActive())
				{
					count++;
				}
			}
		}

		return count;
	}

	public Map<String, String> getText()
	{
		// Returns null when nothing is selected or when the joined row text, compared
		// case-insensitively, matches no word's tag-stripped Ch.
		if (this.selectedTiles.size() == 0)
		{
			return null;
		}

		StringBuilder builder = new StringBuilder();

		for (BubbleLabel tile : this.selectedTiles)
		{
			builder.append(tile.getText());
		}

		String word = builder.toString();

		for (Map<String, String> each : wordList)
		{
			if (AppUtils.stripTags(each.get("Ch")).equalsIgnoreCase(word))
			{
				return each;
			}
		}

		return null;
	}

	public ArrayList<Map<String, String>> getWordList()
	{
		return this.wordList;
	}

	public int getWords()
	{
		return wordList != null ? wordList.size() : 0;
	}

	public synchronized void resolveWord(Map<String, String> solution)
	{
		this.busyDepth++;

		// 可以独自飞开的，也就是selectedTiles
		int slot = this.wordList.indexOf(solution);

		for (BubbleLabel tile : this.selectedTiles)
		{
			boolean envoyed = false;

			// The selected tile belongs to another word. Its slot is handed to a same-text tile of
			// the solved word, which takes its place in that word, and this tile leaves. If no
			// such tile exists, the tile is only released.
			if (tile.getSlot() != slot)
			{
				// 字相同但属于别的词：与该词中同字的字砖交换归属
				String text = tile.getText();

				for (BubbleLabel t : this.tiles)
				{
					if (t.getSlot() == slot && text.equals(t.getText()))
					{
						t.setSlot(tile.getSlot());
						envoyed = true;
						break;
					}
				}
			}
			else
			{
				envoyed = true;
			}

			if (envoyed)
			{
				tile.setHome(screenWidth, (int) tile.getY(), true);
				tile.finish();
			}

			tile.release(true);
		}

		int y = (int) (this.boardRect.top + boardRect.height() / 2);

		// Remaining tiles of the solved word fly off at the board's middle height; this also
		// re-homes selected tiles whose slot already matched.
		for (BubbleLabel tile : this.tiles)
		{
			if (tile.getSlot() == slot)
			{
				tile.setHome(screenWidth, y, true);
				tile.release(true);
				tile.finish();
			}
		}

		this.selectedTiles.clear();
		this.busyDepth--;

		// 2秒后清理掉
		final little_word_draw_word me = this;
		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the UI thread.
		final Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				me.removeFinishedTiles();
			}
		}, 2000);
	}

	public synchronized void release()
	{
		// Clearing running ends the render loop after its current pass.
		this.running = false;

		if (this.surfaceHolder != null)
			this.surfaceHolder.removeCallback(this);

		this.clearTiles();

		if (background != null && !background.isRecycled())
			background.recycle();

		background = null;
	}

	protected synchronized void clearTiles()
	{
		if (this.tiles != null)
		{
			for (BubbleLabel tile : tiles)
			{
				if (tile != null && tile.isActive())
					tile.stop();
			}

			this.tiles.clear();
		}

		if (selectedTiles != null)
			this.selectedTiles.clear();

		if (this.effects != null)
			this.effects.clear();
	}

	/** 高亮显示指定分类的所有对象，传回分类索引，如果分类索引小于0，则不做任何高亮处理
	 * 如果所选的分类无效，则只清除所有高亮对象，返回-1。
	 * 如果高亮对象存在并且有效，则除高亮指定的分类的字砖外，也清除其余分类的字砖高亮。*/
	public int highlightWord(int slot)
	{
		if (this.tiles == null || this.tiles.isEmpty())
			return slot;

		this.busyDepth++;

		for (BubbleLabel tile : this.tiles)
			tile.setHighlighted(false);

		// When tiles are selected, the slot of the first one replaces the argument.
		if (selectedTiles != null && selectedTiles.size() > 0)
			slot = this.selectedTiles.get(0).getSlot();

		if (slot >= 0 && slot < wordList.size())
		{
			for (BubbleLabel tile : this.tiles)
				if (tile.isActive() && tile.getSlot() == slot)
					tile.setHighlighted(true);
		}
		else
			slot = -1;

		this.busyDepth--;

		return slot;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX(),
				y = (int) event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A down that arrives while already dragging falls through to the move case.
				if (!this.dragging)
				{
					this.dragging = true;
					touchDownTime = System.currentTimeMillis();
					touchDownX = x;
					touchDownY = y;

					touchedTile = null;

					int distance = -1,
							any;

					for (BubbleLabel tile : tiles)
					{
						// Among overlapping tiles, the one whose hit distance is smallest wins; -1
						// means the finger missed that tile.
						if ((any = tile.getHitDistance(x, y)) != -1)
							// 选离触点最近的字砖
							if (distance == -1 || distance > any)
							{
								distance = any;
								touchedTile = tile;
							}
					}

					if (touchedTile != null)
						touchedTile.setHeld(true);

					// Returning false when no tile was hit tells Android not to send the rest of
					// this gesture here.
					return touchedTile != null;
				}

				// 已在拖动中的按下当作移动处理
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (touchedTile != null)
				{
					touchedTile.pullTo(x, y, false);
					// A gap opens only while the tile overlaps the board. An already-selected tile
					// is passed as modulo, so its old slot is skipped.
					arrangeSelected(touchedTile.intersects(boardRect) ? x : -1, this.selectedTiles.contains(this.touchedTile) ? touchedTile : null);
				}

				break;
			}

			case MotionEvent.ACTION_UP:
			{
				if (this.dragging && this.isTap(touchDownX, x, touchDownY, y))
				{
					// A tap toggles selection: a selected tile goes back home at grid size; an
					// unselected one is appended to the end of the row.
					if (touchedTile != null && !touchedTile.isFloating())
					{
						if (this.selectedTiles.contains(this.touchedTile))
						{
							selectedTiles.remove(touchedTile);
							arrangeSelected(-1, null);

							touchedTile.release(false);
							this.touchedTile.setSize(tileWidth - 1, tileHeight - 1);
						}
						else
						{
							selectedTiles.add(selectedTiles.size(), touchedTile);
							arrangeSelected(-1, null);
						}
					}
				}
				else if (touchedTile != null)
				{
					if (touchedTile.intersects(boardRect))
					{
						int insertIndex;
						// 插入相应地方
						if (selectedTiles.contains(touchedTile))
						{
							// The index is computed with the dragged tile left out, so it stays
							// valid after the tile is removed and inserted again.
							insertIndex = arrangeSelected(x, touchedTile);
							selectedTiles.remove(touchedTile);
						}
						else
							insertIndex = arrangeSelected(x, null);

						selectedTiles.add(insertIndex, touchedTile);

						touchedTile.setHeld(false);
						// A second pass without a drag x closes the gap and places the dropped
						// tile.
						arrangeSelected(-1, null);
					}
					else
					{
						// A tile dropped outside the board leaves the row and returns home at grid
						// size.
						if (selectedTiles.contains(touchedTile))
						{
							selectedTiles.remove(touchedTile);
							arrangeSelected(-1, null);
						}

						touchedTile.release(false);
						touchedTile.setSize(tileWidth - 1, tileHeight - 1);
					}
				}

				this.dragging = false;

				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				if (touchedTile != null)
				{
					// A cancelled drag of a selected tile snaps back into the row; an unselected
					// tile goes home.
					if (selectedTiles.contains(touchedTile))
					{
						touchedTile.setHeld(false);
						arrangeSelected(-1, null);
					}
					else
					{
						touchedTile.release(false);
						touchedTile.setSize(tileWidth - 1, tileHeight - 1);
					}
				}

				this.dragging = false;

				break;
			}
		}

		return true;
	}

	public void spawnEffect(int slot)
	{
		this.addEffect(slot, boardRect.centerX(), boardRect.bottom + tileHeight, boardRect.height());
	}

	public void setWordCount(int count)
	{
		this.busyDepth++;
		this.wordCount = count;

		if (screenWidth > 0)
			this.computeLayout();

		this.loadWords();
		this.busyDepth--;
	}

	@Override
	public void run()
	{
		Canvas canvas;

		while (this.running)
		{
			canvas = null;

			try
			{
				if (surfaceHolder != null && surfaceHolder.getSurface().isValid())
				{
					// The 50 ms sleep caps drawing at about 20 frames a second. While busyDepth is
					// above zero the pass ends before the canvas is locked, so finally has nothing
					// to post.
					Thread.sleep(50);

					if (this.busyDepth > 0)
						continue;

					canvas = surfaceHolder.lockCanvas();

					synchronized (this)
					{
						canvas.drawBitmap(background, 0, 0, null);
					}

					if (this.boardRect != null)
						canvas.drawRect(boardRect, this.borderPaint);

					if (tiles != null && !tiles.isEmpty())
					{
						// Idle tiles are drawn first and animating ones second, so moving tiles
						// appear on top.
						for (BubbleLabel tile : tiles)
							if (!tile.isBusy())
								tile.draw(canvas);

						// 会有动画的后画
						for (BubbleLabel tile : tiles)
							if (tile.isBusy())
								tile.draw(canvas);
					}

					synchronized (this)
					{
						if (this.selectedTiles != null && !this.selectedTiles.isEmpty())
							for (BubbleLabel tile : this.selectedTiles)
								tile.draw(canvas);

						// 效果在选择框之后画
						if (this.effects != null && !this.effects.isEmpty())
						{
							Iterator<Effect> iterator = this.effects.listIterator();
							Effect effect;

							while (iterator.hasNext())
							{
								effect = iterator.next();

								// Finished effects are dropped through the iterator during the
								// same pass that draws live ones.
								if (effect.isAlive())
								{
									effect.draw(canvas);
								}
								else
								{
									iterator.remove();
								}
							}
						}
					}
				}
			}
			catch (Exception exception)
			{
			}
			finally
			{
				if (canvas != null && surfaceHolder != null)
				{
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void spreadSelected()
	{
		BubbleLabel tile;
		int offset = this.selectedTiles.size() / 2,
				x;

		for (int index = 0; index < this.selectedTiles.size(); index++)
		{
			tile = selectedTiles.get(index);

			// 不要太开
			x = tile.getX() + (offset - index) * tile.getWidth() / 5;
			tile.moveTo(x, tile.getY(), true);
		}
	}

	/**
	 * These are static, so they are shared by every instance and stay 0 until the first
	 * surfaceChanged.
	 */
	static int screenWidth;
	static int screenHeight;

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Layout is rebuilt only when the size actually changes; the background is decoded and
		// scaled on every call.
		if (screenWidth != width || screenHeight != height)
		{
			busyDepth++;

			screenWidth = width;
			screenHeight = height;
			this.computeLayout();
			this.layoutTiles();

			this.busyDepth--;
		}

		try
		{
			if (background != null && !background.isRecycled())
			{
				background.recycle();
			}

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);

			if (bitmap != null)
			{
				background = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, false);

				// createScaledBitmap may return its input unchanged, so the source is recycled
				// only when a new bitmap was made.
				if (background != bitmap && !bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
		}
		catch (Exception ex)
		{
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Each new surface starts a fresh render thread; surfaceDestroyed stops it by clearing
		// running.
		Thread rain = new Thread(this);

		this.running = true;
		rain.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.running = false;
	}

	public void setBroadcaseListener(BroadcastListener listener)
	{
		this.listener = listener;
	}
}
