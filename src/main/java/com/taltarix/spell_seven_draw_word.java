/*
 * Runs a word-spelling game on a SurfaceView. It loads seven words, shuffles their letters into
 * seven rows plus a shared pool of spare letters, and lets the user tap or drag tiles from the
 * current row and the pool into the board rectangle to spell a word. A thread started in
 * surfaceCreated redraws about every 50 ms and skips frames while busyDepth is positive. Touch
 * handling and submitRow change the same tile lists on the UI thread. startRound must run before
 * touch input arrives, because rows stays null until loadWords. Sizes come from surfaceChanged
 * through the static screenWidth and screenHeight.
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.dict.ChineseConverter;
import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class spell_seven_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Loop flag for the drawing thread; surfaceDestroyed and release clear it, and surfaceCreated
	 * sets it again.
	 */
	private boolean running = true;
	private SurfaceHolder holder = null;
	private final int wordCount = 7;
	/**
	 * Entries are kept in the order they were picked, while the word strings are sorted later, so
	 * index i here need not match row i.
	 */
	private ArrayList<Map<String, String>> wordList = null;	// 答案需要
	/**
	 * One tile list per word; after submitRow, each entry below currentRow holds that row's
	 * submitted tiles.
	 */
	private ArrayList<ArrayList<FallingLetter>> rows = null;
	/**
	 * Index of the row the user is spelling from; submitRow is the only place that moves it
	 * forward.
	 */
	private int currentRow = 0;
	private ArrayList<Effect> effects = null;
	private Rect boardRect = null;
	private Paint borderPaint = null;
	private Path guidePath = null;
	private Paint dashPaint = null;
	/**
	 * Tiles placed on the board, in spelling order; getText reads them. They are the same objects
	 * that still sit in the current row or in the pool.
	 */
	private ArrayList<FallingLetter> selectedTiles = null;
	/**
	 * Filler letters, plus the unused letters that each submitted row leaves behind.
	 */
	private ArrayList<FallingLetter> poolTiles = null;
	private Bitmap background = null;
	/**
	 * Static, so every instance shares the last size seen by surfaceChanged.
	 */
	static int screenWidth, screenHeight;	// 屏幕宽度,高度
	private Typeface typeface = null;
	/**
	 * A counter rather than a flag, so nested busy sections each add and remove one level.
	 */
	private int busyDepth = 0;				// 是否繁忙中
	private boolean inputLocked = false;	// 是否禁止输入
	private String charset = null;
	private SelectionListener listener = null;	// 监听

	/**
	 * Recorded on ACTION_DOWN so ACTION_UP can tell a tap from a drag.
	 */
	private int touchDownX, touchDownY;
	private long touchDownTime;
	private FallingLetter touchedTile = null;
	private boolean dragging = false;	// 是否拖动
	/**
	 * Set by layoutBoard to 90% of one seventh of the screen width.
	 */
	private int tileSize;

	//-------------------------------------------------------------
	// 布局底部的字母

	private void layoutTiles() {
		// Places row i at boardRect.bottom + 2*tileSize + i*tileSize with no animation, then marks
		// the current row and every pool tile as user-owned.
		if (rows == null) {
			return;
		}
		if (rows.size() == 0) {
			return;
		}

		// 第一行位置
		int y = boardRect.bottom + tileSize + tileSize;
		int index = 0;

		for (ArrayList<FallingLetter> list : rows) {
			if (list != null) {
				if (list.size() > 0) {
					layoutRow(list, y + index * tileSize, false);
				}
			}
			index++;
		}

		if (rows.size() > currentRow) {
            ArrayList<FallingLetter> trs = rows.get(currentRow);
            for (FallingLetter tr : trs) {
                tr.setOwner(FallingLetter.Owner.eUser);
            }
        }

		// 底部那个池子
		y = boardRect.bottom + (boardRect.bottom - tileSize) / 2;
		// The pool sits just under the board: with bottom 125 and tileSize 90, y = 125 + 17 = 142,
		// above the guide line at 250 and the first row at 305.
		layoutRow(poolTiles, y, false);
        for (FallingLetter ti : poolTiles) {
            ti.setOwner(FallingLetter.Owner.eUser);
        }
	}

	//-------------------------------------------------------------
	// 布局可选中的字母

	// 返回的是在selectedTiles中的插入位置
	private int layoutSelected(int reserveX,
							   FallingLetter excluded) {
		// Lays out the board tiles and returns where a dragged tile would be inserted. When
		// reserveX is not -1, an empty slot opens before the first tile whose slot centre lies
		// right of reserveX. The excluded tile is skipped, so the returned index is valid after
		// that tile is removed.
		int spellCount = 0;
		int spellIndex = 0;

		// 选择字母个数
		spellCount = selectedTiles.size();
		if (excluded != null) {
			spellCount--;
		}

		// 是否至少2个
		if (listener != null)
			listener.onSelectionChanged(spellCount > 1);

        if (spellCount <= 0)
            return 0;

		// 占位个数
		int slotCount = selectedTiles.size()
				+ (reserveX == -1 ? 0 : 1);
		if (excluded != null) {
			slotCount--;
		}

		// 字母间隔
		int gap = Math.min(tileSize, boardRect.width()
				/ slotCount);
		// 参考点
		int x = boardRect.left
				+ (boardRect.width() - slotCount * gap + gap) / 2;
		// x is the centre of the first slot: the slotCount*gap strip is centred in the board and
		// half a gap is added.
		int y = boardRect.top + boardRect.height() / 2;

		// 偏移
		for (FallingLetter ti : selectedTiles) {
			if (excluded != null && excluded.equals(ti)) {
				continue;
			}
			// Example: tiles at centres 100, 190 and 280 with reserveX 150. The first tile stays
			// at 100, and the second sees 150 < 190, so the slot at 190 is left empty and the
			// insertion index becomes 1.
			if (reserveX == -1 || reserveX >= x)
				ti.setSize(gap - 1, tileSize - 1);
			else {
				// 正在拖动的字母留出,记下插入位置
				x += gap;
				reserveX = -1;
				spellCount = spellIndex;
				spellIndex++;
				ti.setSize(gap - 1, tileSize - 1);
			}
			ti.moveCenterTo(x, y, true);
			x += gap;
			spellIndex++;
		}

		// If no slot was reserved, this is the count of non-excluded tiles, which means append at
		// the end.
		return spellCount;
	}

	// 传递的是位置在rows中的位置
	private void layoutRow(ArrayList<FallingLetter> ftrs, int y, boolean animate) {
		if (ftrs == null)
			return;

		if (ftrs.size() == 0)
			return;

		// The gap shrinks when the row would overflow: 10 tiles on a 700 px screen give min(90,
		// 70) = 70, starting at x = 0.
		int gap = Math.min(tileSize, screenWidth / ftrs.size());
		int x = (screenWidth - ftrs.size() * gap) / 2;
		int index = 0;

		for (FallingLetter tr : ftrs) {
			tr.setSelected(false);
			tr.setSize(gap - 1, tileSize - 1);
			// When animated, the tile gets a new target and glides there; otherwise it jumps.
			if (animate) {
				tr.setOrigin(x + index * gap, y);
				tr.moveToTarget();
			} else {
				tr.setPosition(x + index * gap, y);
			}
			index++;
		}
	}

	private ArrayList<FallingLetter> createTiles(String str) {
		ArrayList<FallingLetter> ret = new ArrayList<FallingLetter>(str.length());

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			FallingLetter tr = new FallingLetter();
			tr.setLetter(ch, typeface);
			tr.setSelected(true);
			// Each new tile goes to a random index from 0 to the current size, so the letters come
			// out shuffled.
			ret.add((int) (Math.random() * 30000) % (ret.size() + 1), tr);
		}
		return ret;
	}

	//-------------------------------------------------------------
	// 成员

	public spell_seven_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public spell_seven_draw_word(Context context, AttributeSet attrs,
							int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void loadWords() {
		// list holds the stripped words that feed the rows; wordList keeps the matching dictionary
		// entries.
		wordList = new ArrayList<>(wordCount);	// 一轮的单词,必须要个数
		ArrayList<String> list = new ArrayList<>(wordCount);
		int len = 0;

		Pattern pat = Pattern.compile("[ 　~～…]");

		// 随机在考试范围读取
		Map<String, String> map = null;
		// First pass: takes session words 2 to 15 characters long until seven are held or the
		// session returns null.
		do {
			map = WordSession.getInstance().nextSessionWord();
			if (map != null) {
				String word = AppUtils.stripTags(map.get("Ch"));

				if (word.length() > 1 && word.length() < 16 && !pat.matcher(word).matches()) {
					list.add(word);
					wordList.add(map);
					len += word.length();
				}
			}
		} while (list.size() < wordCount && map != null);

		if (list.size() < wordCount) {
			// 随机获得
			List<Map<String, String>> wrds = Dictionary.getInstance().getEntries();
			// Second pass: at most one random draw per dictionary entry, lengths 2 to 9, and each
			// accepted entry is also added to the session.
			if (wrds != null && wrds.size() > 0) {
				SecureRandom rand = new SecureRandom();
				int r = 0;
				int all = wrds.size();
				int cnt = 0;

				do {
					r = rand.nextInt(all);
					map = wrds.get(r);
					if (map != null) {
						String word = AppUtils.stripTags(map.get("Ch"));
						if (word.length() > 1 && word.length() < 10) {
							// In a do-while, continue jumps to the loop condition, so this
							// rejection does not count toward cnt.
							if (pat.matcher(word).matches())
								continue;
							list.add(word);
							wordList.add(map);
							len += word.length();
							WordSession.getInstance().addToSession(map);
						}
					}
					cnt++;
				} while (cnt < all && list.size() < wordCount
						&& map != null);

				// 实在不够再随机读取
				while (list.size() < wordCount) {
					r = (int) (Math.random() * 500000) % wrds.size();
					map = wrds.get(r);
					if (map != null) {
						String word = AppUtils.stripTags(map.get("Ch"));
						if (word.length() > 1) {
							if (pat.matcher(word).matches())
								continue;

							list.add(word);
							wordList.add(map);
							len += word.length();
							WordSession.getInstance().addToSession(map);
						}
					}
				}
			}
		}

		// 排序
		Collections.sort(list, (spell_seven_draw_word::compareByLength));

		// 找到首行长度
		int col = 1;
		// Finds the smallest col with 7*col + 28 >= len. For len 40: col 1 gives 35, col 2 gives
		// 42, so col = 2.
		int total = col * wordCount + 28;
		while (total < len) {
			col++;
			total = col * wordCount + 28;
		}
		// 不够补
		String str = "";
		// Adds random charset letters until the letters reach 7*col + 21, the total of the seven
		// row lengths.
		while (len + str.length() < total - wordCount) {
			str = str
					+ String.valueOf(charset.charAt((int) (Math.random() * charset.length())));
		}
		// 排列顺序
		for (int i = wordCount - 1; i >= 0; --i) {
			// Rows 6 down to 0 are cut or padded to col, col+1, ... col+6 letters. Longer words
			// are handled first and their cut-off tails go into str, so later rows can pad from
			// it. For len 40, the rows total 35 and 5 letters are left for the pool.
			String word = list.get(i);
			int nd = col - word.length();
			if (nd > 0) {
				word = word + str.substring(str.length() - nd);
				str = str.substring(0, str.length() - nd);
			} else if (nd < 0) {
				nd = nd + word.length();
				str = str + word.substring(nd);
				word = word.substring(0, nd);
			}
			list.set(i, word);
			col++;
		}

		// Row 0 holds the shortest sorted word, padded to the longest length.
		rows = new ArrayList<>(wordCount);	// 必须要7行
		for (String word : list) {
			rows.add(createTiles(word));
		}

		poolTiles = createTiles(str);

		// Before the first surfaceChanged there is no size yet; that callback lays the tiles out
		// later.
		if (screenWidth > 0) {
			layoutTiles();
		}
	}

	private void init(Context context) {
		rows = null;

		poolTiles = new ArrayList<FallingLetter>();
		poolTiles.clear();
		selectedTiles = new ArrayList<FallingLetter>();
		selectedTiles.clear();
		effects = new ArrayList<Effect>();
		boardRect = new Rect();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		guidePath = new Path();

		dashPaint = new Paint();
		dashPaint.setStrokeWidth(3);
		dashPaint.setColor(Color.MAGENTA);

		dashPaint.setAntiAlias(true);
		dashPaint.setDither(true);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);

		dashPaint.setStrokeWidth(6);

		// A 6 px circle stamped every 12 px draws the guide line as dots.
		Path p = new Path();
		p.addCircle(3, 3, 3, Path.Direction.CCW);

		dashPaint.setPathEffect(new PathDashPathEffect(p, 12, 6,
				PathDashPathEffect.Style.ROTATE));

		holder = this.getHolder();
		holder.addCallback(this);

		this.typeface = AppUtils.loadCustomTypeface(context);

		charset = context.getString(R.string.test_chinese_chars);
		// At level 1 the filler charset is passed through ChineseConverter.
		if (AppUtils.getCurrentLevel() == 1) {
			charset = ChineseConverter.convert(context, charset);
		}
	}

	private boolean isTapGesture(float minX, float maxX, float minY, float maxY) {
		// A tap means under 200 ms since ACTION_DOWN and at most 25 px of movement on each axis;
		// abs makes the argument order irrelevant.
		if (System.currentTimeMillis() - touchDownTime < 200) {
			float deltaX = Math.abs(minX - maxX);
			float deltaY = Math.abs(minY - maxY);

			if (deltaX > 25 || deltaY > 25) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static int compareByLength(String a, String b) {
		// Ascending by length; lengths are non-negative, so the subtraction cannot overflow.
		return a.length() - b.length();
	}

	private void layoutBoard() {
		// 90%的区域宽度
		tileSize = (int) (screenWidth / wordCount * 0.90f);

		int m = (screenWidth - tileSize * wordCount) / 2;	// 左右留白

		// For a 700 px width: tileSize = (int)(100 * 0.9) = 90, m = 35, the board is (17, 17, 683,
		// 125), and the guide line is at y 250.
		boardRect.set(m / 2, m / 2, screenWidth - m / 2, tileSize + m);

		// 游戏区域的下
		int line = boardRect.bottom + m + tileSize;

		// A dotted line between the pool and the first row.
		guidePath.reset();
		guidePath.moveTo(0, line);
		guidePath.lineTo(screenWidth, line);
		guidePath.close();
	}

	private void addEffect(int score, int x, int bottom, int dropLen) {
		Effect effect = new Effect();

		// Locked because run iterates and prunes this list on the drawing thread.
		synchronized (effects) {
			effects.add(effect.setValue(score, tileSize)
					.from(x, bottom - dropLen).to(x, bottom)
					.start());
		}
	}

	// 把选中的清除
	public void clearSelected() {
		// Sends each board tile back to its row or pool slot and restores its width; the tiles
		// stay in their row or pool lists.
		busyDepth++;

		// 把字母放回原位置
		int gap = tileSize;
		for (FallingLetter tr : selectedTiles) {
			gap = tileSize;
			ArrayList<FallingLetter> ftrs = rows
					.get(currentRow);
			if (ftrs.contains(tr)) {
				// The same width formula as layoutRow, so the returned tile matches its
				// neighbours.
				gap = Math.min(tileSize, screenWidth / ftrs.size());
			} else if (poolTiles.contains(tr)) {
				gap = Math.min(tileSize, screenWidth / poolTiles.size());
			}
			tr.setSize(gap - 1, tileSize - 1);
			tr.moveToTarget();
		}

		selectedTiles.clear();

		busyDepth--;
	}

	//-------------------------------------------------------------
	// Get & Set 方法

	int getSpellLetters() {
		// Counts tiles across all rows, including submitted ones; pool tiles are not counted.
		int ret = 0;

		if (rows == null)
			return ret;

		if (rows.size() == 0)
			return ret;

		for (ArrayList<FallingLetter> list : rows) {
			if (list != null) {
				ret += list.size();
			}
		}

		return ret;
	}

	public String getText() {
		String ret = "";

		if (selectedTiles.size() == 0)
			return ret;

		StringBuilder builder = new StringBuilder();
		// Letters are joined in board order, left to right.
		for (FallingLetter tr : selectedTiles) {
			builder.append(String.valueOf(tr.getLetter()));
		}
		ret = builder.toString();

		return ret;
	}

	public ArrayList<Map<String, String>> getWordList() {
		return wordList;
	}

	// 释放资源
	public void release() {
		// Stops the drawing loop and unregisters the callback before clearing the lists and
		// recycling the background.
		running = false;
		if (holder != null)
			holder.removeCallback(this);
		reset();
		if (background != null && !background.isRecycled()) {
			background.recycle();
		}
		background = null;
	}

	// 返回匹配的字母数，-1失败
	public int matchWord(String word) {
		// Greedily checks whether the current row plus the pool can supply every character of
		// word. The selected flag marks tiles already used, so repeated letters each need their
		// own tile. Returns word.length() on success, or -1 for words of one character or less,
		// when no row is left, or when a character is missing.
		if (word.length() <= 1) {
			return -1;
		}

		if (rows.size() <= currentRow) {
			return -1;
		}

		// 把当前的取消选中状态
		ArrayList<FallingLetter> ftrs = rows
				.get(currentRow);
		// These flags are overwritten, so any earlier selection marks on these tiles are lost.
		for (FallingLetter tr : ftrs) {
			tr.setSelected(false);
		}
		for (FallingLetter tr : poolTiles) {
			tr.setSelected(false);
		}

		// 寻找字母
		int cnt = 0;
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);

			boolean found = false;
			// Tiles from the current row are tried before pool tiles.
			for (FallingLetter tr : ftrs) {
				if (tr.isSelected())
					continue;

				if (tr.getLetter() == ch) {
					tr.setSelected(true);
					cnt++;
					found = true;
					break;
				}
			}
			if (!found) {
				for (FallingLetter tr : poolTiles) {
					if (tr.isSelected())
						continue;

					if (tr.getLetter() == ch) {
						tr.setSelected(true);
						cnt++;
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return -1;
			}
		}

		return cnt;
	}

	// 提交本行,准备下行
	void submitRow() {
		// The order matters: used pool tiles leave the pool, unused row tiles join it, and only
		// then is the pool laid out again.
		busyDepth++;

		// 把从池子里取走的字母去掉
		Iterator<FallingLetter> iter = poolTiles.listIterator();
		// Removes pool tiles the user placed on the board.
		while (iter.hasNext()) {
			FallingLetter tr = iter.next();
			if (selectedTiles.contains(tr)) {
				iter.remove();
			}
		}

		ArrayList<FallingLetter> ftrs = rows
				.get(currentRow);
		// Leftover letters of this row become pool letters for the rows below.
		for (FallingLetter tr : ftrs) {
			if (!selectedTiles.contains(tr)) {
				poolTiles.add(tr);
			}
		}

		// 选中的摆列整齐
		int y = boardRect.bottom + tileSize + tileSize + currentRow * tileSize;
		// The submitted word animates into this row's slot and becomes computer-owned and
		// highlighted; the next line makes selectedTiles the new row list.
		layoutRow(selectedTiles, y, true);
		for (FallingLetter tr : selectedTiles) {
			tr.setOwner(FallingLetter.Owner.eComputer);
			tr.setHighlighted(true);
		}

		// 本行换成选中的字母
		rows.set(currentRow, selectedTiles);

		// 底部那个池子
		y = boardRect.bottom + (boardRect.bottom - tileSize) / 2;
		layoutRow(poolTiles, y, true);

		// 清除选择的字母列表
		selectedTiles = new ArrayList<>();
		// A fresh list was assigned just above, rather than clearing the old one, because the old
		// list object is now the submitted row and clearing it would empty that row.
		selectedTiles.clear();

		// 进入下一行
		currentRow++;

		// 新行据为己有
		if (rows.size() > currentRow) {
            // After the last row, currentRow equals rows.size() and no row is claimed.
            ftrs = rows.get(currentRow);
            for (FallingLetter tr : ftrs) {
                tr.setOwner(FallingLetter.Owner.eUser);
            }
        }

		busyDepth--;
	}

	// 重置
	protected void reset() {
		// Kills the row tiles and empties each row list, but keeps the row lists, the pool and
		// wordList.
		currentRow = 0;

		if (rows != null) {
			for (ArrayList<FallingLetter> ftrs : rows) {
				for (FallingLetter tr : ftrs) {
					if (tr != null && tr.isAlive()) {
						tr.kill();
					}
				}
				ftrs.clear();
			}
		}
		if (selectedTiles != null)
			selectedTiles.clear();

		if (effects != null) {
			effects.clear();
		}
	}

	//-------------------------------------------------------------
	// 事件方法

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		// Events are consumed but ignored while input is locked.
		if (inputLocked)
			return ret;

		int x = (int) event.getX();
		int y = (int) event.getY();

		// 根据事件执行不同的操作
		switch (event.getAction()) {
			// 按下
			case MotionEvent.ACTION_DOWN:
				// Picks the hit tile closest to the finger among the current row and the pool;
				// board tiles are found too, since they are still in those lists.
				if (!dragging) {
					dragging = true;

					touchDownTime = System.currentTimeMillis();
					touchDownX = x;
					touchDownY = y;

					touchedTile = null;
					// 点中了那个字母球
					int dx = -1;
					ArrayList<FallingLetter> ftrs = rows
							.get(currentRow);
					for (FallingLetter tr : ftrs) {
						// A result of -1 is skipped as not hit.
						int d = tr.distanceSquaredTo(x, y);
						if (d != -1) {
							if (dx == -1 || dx > d) {
								dx = d;
								touchedTile = tr;
							}
						}
					}
					for (FallingLetter tr : poolTiles) {
						int d = tr.distanceSquaredTo(x, y);
						if (d != -1) {
							if (dx == -1 || dx > d) {
								dx = d;
								touchedTile = tr;
							}
						}
					}
					if (touchedTile != null) {
						touchedTile.setSettling(true);
					}

					// Returning false on ACTION_DOWN tells Android not to send the rest of this
					// gesture.
					if (touchedTile == null) {
						dragging = false;
						ret = false;
					}
					break;
				}
				// 已在拖动中则按移动处理
			// 移动、拖动
			case MotionEvent.ACTION_MOVE:
				if (touchedTile != null) {
					// 是否有重叠
					touchedTile.moveCenterTo(x, y, false);

					// lx = -1 when the tile is outside the board, so no slot opens; a tile already
					// on the board is excluded and its old slot closes up.
					int lx = x;
					FallingLetter exTr = null;

					if (!touchedTile.overlaps(boardRect)) {
						lx = -1;
					}

					if (selectedTiles.contains(touchedTile)) {
						exTr = touchedTile;
					}

					layoutSelected(lx, exTr);
				}
				break;
			// 手指离开屏幕
			case MotionEvent.ACTION_UP:
				// Tap: toggles the tile between the board and its row or pool slot.
				if (dragging && isTapGesture(touchDownX, x, touchDownY, y)) {
					if (touchedTile != null
							&& !touchedTile.isFlying()) {
						// Removing and returning the tile repeats the width rule from layoutRow.
						if (selectedTiles.contains(touchedTile)) {
							selectedTiles.remove(touchedTile);
							layoutSelected(-1, null);
							touchedTile.moveToTarget();
							int gap = tileSize;
							ArrayList<FallingLetter> ftrs = rows
									.get(currentRow);
							if (ftrs.contains(touchedTile)) {
								gap = Math.min(tileSize, screenWidth / ftrs.size());
							} else if (poolTiles.contains(touchedTile)) {
								gap = Math.min(tileSize, screenWidth / poolTiles.size());
							}
							touchedTile.setSize(gap - 1, tileSize - 1);
						} else {
							selectedTiles.add(selectedTiles.size(), touchedTile);
							layoutSelected(-1, null);
						}
					}
				} else {
					if (touchedTile != null) {
						// Drag released: outside the board the tile goes back; inside, it is
						// inserted where the finger was.
						if (!touchedTile.overlaps(boardRect)) {
							// 把字母放回原位置
							if (selectedTiles.contains(touchedTile)) {
								selectedTiles.remove(touchedTile);
								layoutSelected(-1, null);
							}
							touchedTile.moveToTarget();
							int gap = tileSize;
							ArrayList<FallingLetter> ftrs = rows
									.get(currentRow);
							if (ftrs.contains(touchedTile)) {
								gap = Math.min(tileSize, screenWidth / ftrs.size());
							} else if (poolTiles.contains(touchedTile)) {
								gap = Math.min(tileSize, screenWidth / poolTiles.size());
							}
							touchedTile.setSize(gap - 1, tileSize - 1);
						} else {
							int index = 0;
							if (selectedTiles.contains(touchedTile)) {
								// The index is computed with the tile excluded and then the tile
								// is removed, so both use the same index space.
								index = layoutSelected(x, touchedTile);
								selectedTiles.remove(touchedTile);
							} else {
								index = layoutSelected(x, null);
							}
							selectedTiles.add(
									index,
									touchedTile);
							touchedTile.setSettling(false);
							layoutSelected(-1, null);
						}
					}
				}
				// Reset for every ACTION_UP, so the next ACTION_DOWN starts a new hit search.
				dragging = false;
				break;
		}

		return ret;
	}

	//-------------------------------------------------------------
	// 得分飘走效果

	public void showEffect(int score) {
		// The score effect runs from the board's top edge (bottom minus height) down to its bottom
		// edge at the centre.
		addEffect(score,
                boardRect.centerX(), boardRect.bottom,
                boardRect.height());
	}

	//-------------------------------------------------------------
	// 开始一轮

	public void startRound() {
		// Lays out the board first, so loadWords can place tiles using the current tileSize.
		busyDepth++;

		if (screenWidth > 0) {
			layoutBoard();
		}
		loadWords();
		busyDepth--;
	}

	//-------------------------------------------------------------
	// 运行主线程

	@Override
	public void run() {
		// Each frame: background, border, guide line, rows, pool, board tiles and effects, in that
		// order.
		while (running) {
			Canvas canvas = null;
			try {
				if (holder == null || !holder.getSurface().isValid())
					continue;

				// 每秒刷新20次
				Thread.sleep(50);

				// 如果很忙,不刷新画面
				if (busyDepth > 0)
					continue;

				// The canvas is locked only after the sleep and the busy check, so skipped frames
				// never lock it.
				canvas = holder.lockCanvas();
				canvas.drawBitmap(background, 0, 0, null);

				// 边界、引导线
				if (boardRect != null) {
					canvas.drawRect(boardRect, borderPaint);
					canvas.drawPath(guidePath, dashPaint);
				}

				if (rows != null && !rows.isEmpty()) {
					// 绘制各行字母
					for (ArrayList<FallingLetter> ftrs : rows) {
						if (ftrs != null && !ftrs.isEmpty()) {
							for (FallingLetter tr : ftrs) {
								// Still tiles are drawn first so moving tiles appear on top of
								// them.
								if (!tr.isMoving()) {
									tr.draw(canvas);
								}
							}
							for (FallingLetter tr : ftrs) {
								if (tr.isMoving()) {
									tr.draw(canvas);
								}
							}
						}
					}
				}

				// 绘制字母池
				if (poolTiles != null && !poolTiles.isEmpty()) {
					for (FallingLetter tr : poolTiles) {
						if (!tr.isMoving()) {
							tr.draw(canvas);
						}
					}
					for (FallingLetter tr : poolTiles) {
						if (tr.isMoving()) {
							tr.draw(canvas);
						}
					}
				}

				// 绘制选中字母
				if (selectedTiles != null && !selectedTiles.isEmpty()) {
					// Drawn last so tiles on the board sit above the row and pool tiles.
					for (FallingLetter s : selectedTiles) {
						s.draw(canvas);
					}
				}

				if (effects != null && !effects.isEmpty()) {
					// 飘动效果
					synchronized (effects) {
						// Dead effects are removed under the same lock addEffect uses.
						Iterator<Effect> iter = effects.listIterator();

						while (iter.hasNext()) {
							Effect effect = iter.next();
							if (effect.isAlive()) {
								effect.draw(canvas);
							} else {
								iter.remove();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("spell_seven_draw_word", "draw failed", e);
			} finally {
				// The canvas is released even after an exception, so the next frame can lock it
				// again.
				if (canvas != null && holder != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * When true, onTouchEvent consumes every event without acting on it.
	 */
	void setInputLocked(boolean lk) {
		this.inputLocked = lk;
	}

	/**
	 * The listener hears from layoutSelected whether more than one letter is on the board.
	 */
	public void setBroadcaseListener(SelectionListener listener) {
		this.listener = listener;
	}

	//-------------------------------------------------------------
	// 以下为 SurfaceHolder.Callback 事件

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// Relayout runs only when the size actually changes; the background is rebuilt on every
		// call.
		if (screenWidth != width || screenHeight != height) {
			busyDepth++;

			screenWidth = width;
			screenHeight = height;

			layoutBoard();
			layoutTiles();

			busyDepth--;
		}

		try { 			//构建位图
			if (background != null && !background.isRecycled()) {
				background.recycle();
			}
			// The decoded image is scaled to the screen, and the unscaled copy is recycled when
			// scaling produced a new bitmap.
			Bitmap tmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.plain_sky_cloudy_bg);
			if (tmp != null) {
				background = Bitmap.createScaledBitmap(tmp, screenWidth, screenHeight, false);
				// createScaledBitmap may return the same object, and that one must not be
				// recycled.
				if (background != tmp) {
					if (!tmp.isRecycled()) {
						tmp.recycle();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new drawing thread starts for each surface created; running is set first so its loop
		// runs.
		Thread thread = new Thread(this);
		running = true;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The drawing loop ends at its next check of running.
		running = false;
	}

	/**
	 * canSubmit is true when more than one letter is on the board.
	 */
	public interface SelectionListener {
		void onSelectionChanged(boolean canSubmit);
	}
}
