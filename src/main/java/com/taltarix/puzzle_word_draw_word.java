/*
 * Runs a word puzzle board as a SurfaceView: a square grid of letter tiles is kept in a
 * SparseArray keyed by packed column and row, drawn by a background thread, and driven by touches
 * that become taps, drags or swipes. Tapping a tile in text mode fires an effect chosen by its
 * glyph (group clears, row or column removal, glyph rewrites). Tiles in the other mode are dragged
 * or tapped into an ordered tray whose kinds getText joins into a string. Removals go through
 * refreshBoard, which drops tiles that are no longer running, lets each column settle with
 * relayout and fills empty slots from session words and dictionary entries. The per-tile flag is
 * shared scratch state: the flood fills, trySwap, countMatches, selectWord and placeWord each
 * clear and set it, and busyCount makes the render loop skip frames while the board is being
 * changed.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvaren.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * Serves as its own surface callback, starting and stopping the render thread, and as the Runnable
 * that thread runs.
 */
public class puzzle_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Condition of the render loop in run(); surfaceCreated sets it to true, while
     * surfaceDestroyed and release set it to false.
     */
    private boolean                             running 		  = true;
    private SurfaceHolder						surfaceHolder	  = null;
    /**
     * Static, so every instance shares these sizes; they stay 0 until surfaceChanged, and the
     * placement code checks screenWidth > 0 before it computes pixel positions.
     */
    static     int                              screenWidth;
    static     int                              screenHeight;
    /**
     * Static bitmap rebuilt in updateCellSize at two thirds of cellSize square, with the previous
     * one recycled first.
     */
    static     Bitmap							swatchBitmap;

    // key of a cell: (column << 5) + row
    private SparseArray<LetterTile>				cells             = null;
    /**
     * Filled by addEffect; run() draws each live effect and removes dead ones through the
     * iterator.
     */
    private ArrayList<Effect>                   effects           = null;
    /**
     * Tray area above the grid, set in updateCellSize; a tile dropped so that it intersects this
     * rect is inserted into the tray.
     */
    private RectF								boardRect         = null;
    private Paint								gridPaint         = null;
    /**
     * Tray contents in display order; arrangeTray lays them out left to right and getText reads
     * their kinds in this order.
     */
    private ArrayList<LetterTile>				selectedTiles     = null;
    private Bitmap								background		  = null;
    private Typeface							letterTypeface    = null;
    private Typeface							monoTypeface 	  = null;
    /**
     * Rows and columns of the grid; the row index sits in the low 5 bits of a key, so it must stay
     * below 32.
     */
    private int									gridSize          = 6;
    private int									cellSize;
    /**
     * Time of the last ACTION_DOWN, which isTap compares against to tell a tap from a drag.
     */
    private long								lastTouchTime;
    private int									downX, downY;
    private boolean								touchActive;
    /**
     * Tile nearest the last ACTION_DOWN; the move and up handlers, trySwap and activateSelected
     * all act on it.
     */
    private LetterTile							selectedTile;
    /**
     * A counter rather than a flag, so nested changes (activateSelected calling refreshBoard) keep
     * it above zero until the outermost one finishes; run() draws nothing while it is positive.
     */
    private int									busyCount         = 0;
    private BroadcastListener					broadcastListener = null;
    /**
     * While true, onTouchEvent consumes every event without acting on it.
     */
    private boolean								inputLocked    	  = false;

    /**
     * onStateChanged gets whether more than one tile remains in the tray; nextChar fills a
     * two-element color array and returns a glyph, with useAlternate true from tile placement and
     * false from the findNeighborChar fallback.
     */
    public interface BroadcastListener {
        void onStateChanged(boolean validArrangement);
        char nextChar(int[] color, boolean useAlternate);
    }

    /**
     * Two-argument form used when the view is inflated from a layout; it delegates with defStyle
     * 0.
     */
    public puzzle_word_draw_word(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints(context);
    }

    public puzzle_word_draw_word(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Swaps the selected tile with its neighbour at (dx, dy) only if, after the swap, either
     * tile's glyph would line up with at least two more tiles of that glyph along i or j. Each
     * test counts flagged tiles and stops at three. Example: 'A' at (2,3), dx +1, neighbour 'B' at
     * (3,3); if (3,4) and (3,5) hold text 'A', floodHorizontal(3,3,'A') flags both, and together
     * with the selected tile (flagged in the first loop) that makes 3, so the swap happens. Flags
     * from the last test stay set on return.
     */
    private boolean trySwap(int dx, int dy) {
        if (selectedTile == null) return false;

        boolean res = false;
        char bch = ' ';
        int bi = -1;
        int bj = -1;

        for (int idx = 0; idx < cells.size(); ++idx) {
            int key = cells.keyAt(idx);
            LetterTile tile = cells.get(key);
            if (tile == null) continue;

            // Clears all flags except the selected tile's, so the selected tile counts as one of
            // the three in each test below.
            if (selectedTile != tile) {
                tile.setFlagged(false);
            } else {
                bi = key >> 5;
                bj = key & 31;
                bch = tile.getGlyph();
                tile.setFlagged(true);
            }
        }

        // Stays -1 when the selected tile is no longer stored in cells, for example after it was
        // removed; then nothing is swapped.
        if (bi != -1 && bj != -1) {
            int ni = bi + dx;
            int nj = bj + dy;
            int nk = (ni << 5) + nj;
            LetterTile neighbor = cells.get(nk);

            // A neighbour with the same glyph, where both tiles are in text mode, is never
            // swapped, because the exchange would change nothing.
            if (neighbor != null && (neighbor.getGlyph() != selectedTile.getGlyph() ||
                    !neighbor.isTextMode() || !selectedTile.isTextMode())) {

                // First test: the selected glyph moved into the neighbour's slot. The neighbour is
                // flagged during the flood so the walk cannot run back onto it, then unflagged so
                // it does not count.
                if (bch < '♔' && selectedTile.isTextMode()) {
                    neighbor.setFlagged(true);
                    floodHorizontal(ni, nj, bch);
                    neighbor.setFlagged(false);
                    int cnt = 0;
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.isFlagged()) {
                            ++cnt;
                            if (cnt > 2) {
                                res = true;
                                break;
                            }
                        }
                    }

                    // No run of three along j, so the flags are reset and the same test is
                    // repeated along i with floodVertical.
                    if (!res) {
                        for (int idx = 0; idx < cells.size(); ++idx) {
                            LetterTile tile = cells.get(cells.keyAt(idx));
                            if (tile != null) {
                                tile.setFlagged(false);
                            }
                        }

                        selectedTile.setFlagged(true);
                        neighbor.setFlagged(true);
                        floodVertical(ni, nj, bch);
                        neighbor.setFlagged(false);
                        cnt = 0;

                        for (int idx = 0; idx < cells.size(); ++idx) {
                            LetterTile tile = cells.get(cells.keyAt(idx));
                            if (tile != null && tile.isFlagged()) {
                                ++cnt;
                                if (cnt > 2) {
                                    res = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Second test, run only if the first failed: the neighbour's glyph moved into the
                // selected tile's slot, checked along j and then along i in the same way.
                if (!res && neighbor.getGlyph() < '♔' && neighbor.isTextMode()) {
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null) {
                            tile.setFlagged(false);
                        }
                    }

                    neighbor.setFlagged(true);
                    selectedTile.setFlagged(true);
                    floodHorizontal(bi, bj, neighbor.getGlyph());
                    selectedTile.setFlagged(false);
                    int cnt = 0;

                    for (int i = 0; i < cells.size(); ++i) {
                        LetterTile tile = cells.get(cells.keyAt(i));
                        if (tile != null && tile.isFlagged()) {
                            ++cnt;
                            if (cnt > 2) {
                                res = true;
                                break;
                            }
                        }
                    }

                    if (!res) {
                        for (int idx = 0; idx < cells.size(); ++idx) {
                            LetterTile tile = cells.get(cells.keyAt(idx));
                            if (tile != null) {
                                tile.setFlagged(false);
                            }
                        }
                        neighbor.setFlagged(true);
                        selectedTile.setFlagged(true);
                        floodVertical(bi, bj, neighbor.getGlyph());
                        selectedTile.setFlagged(false);

                        cnt = 0;
                        for (int idx = 0; idx < cells.size(); ++idx) {
                            LetterTile tile = cells.get(cells.keyAt(idx));
                            if (tile != null && tile.isFlagged()) {
                                ++cnt;
                                if (cnt > 2) {
                                    res = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Exchanges both the map entries and the home positions, so a tile's key and its
                // home stay consistent for relayout and the flood fills.
                if (res) {
                    int tx = selectedTile.getHomeX();
                    int ty = selectedTile.getHomeY();
                    cells.put((bi << 5) + bj, neighbor);
                    cells.put(nk, selectedTile);
                    selectedTile.setHome(neighbor.getHomeX(), neighbor.getHomeY(), true);
                    neighbor.setHome(tx, ty, true);
                    selectedTile.startDrag(true);
                    neighbor.startDrag(true);
                }
            }
        }

        return res;
    }

    /**
     * Handles a tap on a text tile. The first loop finds the tile's (i, j) and leaves only it
     * flagged, which the flood fills use as their seed; each glyph case then changes the board
     * around that position.
     */
    private void activateSelected() {
        if (selectedTile == null) return;

        int i = -1;
        int j = -1;
        char bch = ' ';

        for (int idx = 0; idx < cells.size(); ++idx) {
            int key = cells.keyAt(idx);
            LetterTile tile = cells.get(key);
            if (tile != null) {
                if (selectedTile != tile) {
                    tile.setFlagged(false);
                } else {
                    i = key >> 5;
                    j = key & 31;
                    bch = tile.getGlyph();
                    tile.setFlagged(true);
                }
            }
        }

        if (i != -1 && j != -1) {
            LetterTile cell;
            int[] color = new int[2];

            switch (bch) {
                // Flags every tile joined to the tapped one, orthogonally and then diagonally, in
                // either mode, and scatters the flagged tiles; 2 s later redrawBoard runs
                // refreshBoard, which drops tiles no longer running and refills the board.
                case '♔':
                    floodConnected(i, j, bch, false);
                    floodDiagonal(i, j, bch, false);
                    ++busyCount;
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.isFlagged()) {
                            // Math.random()*100 cast to int gives 0..99, so each offset lies
                            // between -50 and +49 pixels of the tile's current position.
                            int tx = tile.getPosX() + (int)(Math.random() * 100) - 50;
                            int ty = tile.getPosY() + (int)(Math.random() * 100) - 50;
                            tile.setHome(tx, ty, true);
                            tile.startDrag(true);
                            tile.freeze();
                        }
                    }
                    --busyCount;
                    new Handler().postDelayed(this::redrawBoard, 2000);
                    break;

                // Every text tile sharing i or sharing j with the tapped tile gets setup, the
                // tapped tile included.
                case '♕':
                    for (int idx = 0; idx < gridSize; ++idx) {
                        cell = cells.get((i << 5) + idx);
                        if (cell != null && cell.isTextMode()) {
                            cell.setup(letterTypeface);
                        }
                    }

                    for (int idx = 0; idx < gridSize; ++idx) {
                        cell = cells.get((idx << 5) + j);
                        if (cell != null && cell.isTextMode()) {
                            cell.setup(letterTypeface);
                        }
                    }
                    break;

                // Removes the tapped tile and every tile after it in column i (rows j to
                // gridSize-1), then refreshBoard lets the column settle and refills it; tiles are
                // removed by key, so deleting inside the loop does not skip any.
                case '♖':
                    ++busyCount;
                    for (int idx = j; idx < gridSize; ++idx) {
                        int key = (i << 5) + idx;
                        cell = cells.get(key);
                        if (cell != null) {
                            cell.stop();
                            cells.remove(key);
                        }
                    }
                    refreshBoard(false);
                    --busyCount;
                    break;

                // Floods from the tapped tile through text tiles, orthogonally and then
                // diagonally, picks a glyph and color from a random text neighbour, and rewrites
                // every flagged tile, the tapped one included, to that glyph.
                case '♗':
                    floodConnected(i, j, bch, true);
                    floodDiagonal(i, j, bch, true);
                    char cav = findNeighborChar(i, j, color);
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.isFlagged()) {
                            tile.setGlyph(cav, color, monoTypeface);
                            tile.setSize(cellSize, cellSize);
                        }
                    }
                    break;

                // Copies the glyph and colors of the tile at column i-1 in the same row onto every
                // text tile from the last column back to column i. With gridSize 6 and i 2, that
                // is columns 5, 4, 3 and 2. At i 0 the key is negative, no tile is stored there,
                // and the glyph comes from findNeighborChar.
                case '♙':
                    cell = cells.get(((i - 1) << 5) + j);
                    char motherChr = ' ';

                    if (cell != null) {
                        motherChr = cell.getGlyph();
                        cell.getColors(color);
                    }

                    // A missing neighbour, a blank glyph or a special glyph (at or above '♔') is
                    // not copied; a random text neighbour's glyph and colors are used instead.
                    if (motherChr >= '♔' || motherChr == ' ') {
                        motherChr = findNeighborChar(i, j, color);
                    }
                    for (int idx = gridSize - 1; idx >= i; --idx) {
                        cell = cells.get((idx << 5) + j);
                        if (cell != null && cell.isTextMode()) {
                            cell.setGlyph(motherChr, color, monoTypeface);
                            cell.setSize(cellSize, cellSize);
                        }
                    }
                    break;

                // Mirror of the case above: takes the glyph from column i+1 and rewrites columns 0
                // through i in row j.
                case '♘':
                    cell = cells.get(((i + 1) << 5) + j);
                    motherChr = ' ';
                    if (cell != null) {
                        motherChr = cell.getGlyph();
                        cell.getColors(color);
                    }

                    if (motherChr >= '♔' || motherChr == ' ') {
                        motherChr = findNeighborChar(i, j, color);
                    }
                    for (int idx = 0; idx <= i; ++idx) {
                        cell = cells.get((idx << 5) + j);
                        if (cell != null && cell.isTextMode()) {
                            cell.setGlyph(motherChr, color, monoTypeface);
                            cell.setSize(cellSize, cellSize);
                        }
                    }
                    break;

                // Takes the glyph from row j+1 of the same column and rewrites rows j down to 0 in
                // column i.
                case '♚':
                    cell = cells.get((i << 5) + j + 1);
                    motherChr = ' ';
                    if (cell != null) {
                        motherChr = cell.getGlyph();
                        cell.getColors(color);
                    }

                    if (motherChr >= '♔' || motherChr == ' ') {
                        motherChr = findNeighborChar(i, j, color);
                    }
                    for (int idx = j; idx >= 0; --idx) {
                        cell = cells.get((i << 5) + idx);
                        if (cell != null && cell.isTextMode()) {
                            cell.setGlyph(motherChr, color, monoTypeface);
                            cell.setSize(cellSize, cellSize);
                        }
                    }
                    break;

                // Takes the glyph from row j-1 of the same column and rewrites rows j through
                // gridSize-1 in column i.
                case '♛':
                    cell = cells.get((i << 5) + j - 1);
                    motherChr = ' ';
                    if (cell != null) {
                        motherChr = cell.getGlyph();
                        cell.getColors(color);
                    }

                    if (motherChr >= '♔' || motherChr == ' ') {
                        motherChr = findNeighborChar(i, j, color);
                    }
                    for (int idx = j; idx < gridSize; ++idx) {
                        cell = cells.get((i << 5) + idx);
                        if (cell != null && cell.isTextMode()) {
                            cell.setGlyph(motherChr, color, monoTypeface);
                            cell.setSize(cellSize, cellSize);
                        }
                    }
                    break;

                // Picks a neighbour glyph, then calls setup on the tapped tile and on every
                // text tile on the board carrying that glyph.
                case '♜':
                    // mch is chosen before any setup call, so the matching below uses the glyphs
                    // as they were when the tile was tapped.
                    char mch = findNeighborChar(i, j, color);
                    cell = cells.get((i << 5) + j);
                    if (cell != null) {
                        cell.setup(letterTypeface);
                    }

                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.getGlyph() == mch && tile.isTextMode()) {
                            tile.setup(letterTypeface);
                        }
                    }
                    break;

                // Calls setup on every text tile in the 3×3 block centred on the tapped tile, the
                // tapped tile included.
                case '♝':
                    for (int ix = -1; ix < 2; ++ix) {
                        for (int iy = -1; iy < 2; ++iy) {
                            cell = cells.get(((i + ix) << 5) + j + iy);
                            if (cell != null && cell.isTextMode()) {
                                cell.setup(letterTypeface);
                            }
                        }
                    }
                    break;

                // Removes every tile in column i and then every tile in row j; the tapped tile
                // goes in the first loop, so the second finds nothing at its key. refreshBoard
                // then refills.
                case '♞':
                    ++busyCount;

                    for (int idx = 0; idx < gridSize; ++idx) {
                        int key = (i << 5) + idx;
                        cell = cells.get(key);
                        if (cell != null) {
                            cell.stop();
                            cells.remove(key);
                        }
                    }

                    for (int idx = 0; idx < gridSize; ++idx) {
                        int key = (idx << 5) + j;
                        cell = cells.get(key);
                        if (cell != null) {
                            cell.stop();
                            cells.remove(key);
                        }
                    }
                    refreshBoard(false);
                    --busyCount;
                    break;

                default:
                    // A tile with no text neighbour on any of its four sides is set up on its own,
                    // and no group is formed.
                    if (isSurrounded(i, j)) {
                        cell = cells.get((i << 5) + j);
                        if (cell != null) {
                            cell.setup(letterTypeface);
                        }
                        return;
                    }

                    // Flags the group of text tiles joined orthogonally that share the tapped
                    // glyph; the tapped tile is already flagged, so it counts as well.
                    floodConnected(i, j, bch, true);
                    int cntFlags = 0;

                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.isFlagged()) {
                            ++cntFlags;
                        }
                    }

                    // Each tile beyond three earns one: a group of 5 gives cc = 2, shows an effect
                    // worth 2 above the tile and adds 2 to the session hintCount.
                    if (cntFlags > 3) {
                        int cc = cntFlags - 3;
                        addEffect(cc, selectedTile.getPosX(), selectedTile.getPosY(), cellSize * 2);
                        WordSession.getInstance().hintCount += cc;
                    }
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        LetterTile tile = cells.get(cells.keyAt(idx));
                        if (tile != null && tile.isFlagged()) {
                            // A group of three or more is set up; a group of one or two only
                            // shakes and stays on the board.
                            if (cntFlags > 2) {
                                tile.setup(letterTypeface);
                            } else {
                                tile.shake();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * With recoincile true, each column is walked from its bottom row upward, and running tiles
     * slide down to the lowest free row maxY. The largest maxY left over in any column (at least
     * 0) is returned; a column of 6 with 4 tiles ends at maxY 1, rows 0 and 1 being empty. With
     * false, every tile snaps to the home of its key with no animation.
     */
    private int relayout(boolean recoincile) {
        int finiMaxY = 0;
        // Centres the grid horizontally and leaves the same margin below it. Example: width 1080,
        // height 1920, gridSize 6, cellSize 162 gives a padding of 54 and startY 1920-54-972 =
        // 894.
        int horizontalPadding = (screenWidth - gridSize * cellSize) / 2;
        int startY = screenHeight - horizontalPadding - gridSize * cellSize;

        if (recoincile) {
            LetterTile tile;
            for (int i = 0; i < gridSize; ++i) {
                int maxY = gridSize - 1;
                for (int j = gridSize - 1; j >= 0; --j) {
                    int key = (i << 5) + j;
                    tile = cells.get(key);
                    if (tile == null) {
                        continue;
                    }
                    if (tile.isRunning()) {
                        // maxY is the next free row from the bottom; a running tile is moved only
                        // when it is above that row and its home differs from the target pixels.
                        if (j != maxY) {
                            int pixX = i * cellSize + horizontalPadding;
                            int pixY = maxY * cellSize + startY;
                            if (pixX != tile.getHomeX() || pixY != tile.getHomeY()) {
                                cells.remove(key);
                                tile.setHome(pixX, pixY, true);
                                tile.startDrag(false);
                                cells.put((i << 5) + maxY, tile);
                            }
                        }
                        --maxY;
                    } else {
                        // A tile that is not running is moved under a key 1024 higher, which puts
                        // its column index at 32 or more. Example: key 67 (2,3) becomes 1091,
                        // whose >>5 is 34, so the grid loops and neighbour lookups no longer reach
                        // it; the loop repeats until the key is free.
                        cells.remove(key);
                        while (true) {
                            key += 32 * 32;
                            if (cells.indexOfKey(key) < 0) {
                                break;
                            }
                        }
                        cells.put(key, tile);
                    }
                }
                if (maxY > finiMaxY) {
                    finiMaxY = maxY;
                }
            }

        } else {
            for (int idx = 0; idx < cells.size(); ++idx) {
                int key = cells.keyAt(idx);
                int i = key >> 5;
                int j = key & 31;
                LetterTile tile = cells.get(key);
                if (tile == null)
                    continue;
                tile.setFlagged(false);
                tile.setSize(cellSize, cellSize);
                tile.setHome(i * cellSize + horizontalPadding, j * cellSize + startY, false);
            }
        }
        return finiMaxY;
    }

    /**
     * Places the tray tiles in one centred row inside boardRect. exemptCell (the dragged tile) is
     * left out, and when touchLocX is not -1 a gap is left for it. The return value is the gap's
     * index, or the number of tiles laid out when no tile lies right of touchLocX, which is the
     * index handleActionUp inserts at.
     */
    private int arrangeTray(int touchLocX, LetterTile exemptCell) {
        LetterTile tile;
        int remaining = selectedTiles.size() - (exemptCell == null ? 0 : 1);

        if (broadcastListener != null) {
            broadcastListener.onStateChanged(remaining > 1);
        }
        // remaining ≥ 1 past this point, so wideWidth is at least 1 and the divisions below cannot
        // divide by zero.
        if (remaining <= 0) return 0;

        int wideWidth = selectedTiles.size() + (touchLocX == -1 ? 0 : 1) - (exemptCell == null ? 0 : 1);
        // Offset of the first slot that centres the row. Example: rect width 1026, cellSize 162, 3
        // tiles: v = min(162, 342) = 162 and the offset is (1026-486+162)/2 = 351, giving x of
        // 351, 513 and 675, the middle one at the rect's centre.
        int xStartOffs = (int)((boardRect.width() - wideWidth * Math.min(cellSize, (int)(boardRect.width() / wideWidth)) + Math.min(cellSize, (int)(boardRect.width() / wideWidth))) / 2f + boardRect.left);
        int centerY = (int)(boardRect.height() / 2f + boardRect.top);
        int v = Math.min(cellSize, (int)(boardRect.width() / wideWidth));
        int indx = 0;

        for (LetterTile obj : selectedTiles) {
            tile = obj;
            if (exemptCell != null && exemptCell.equals(tile))
                continue;

            int pixX = indx * v + xStartOffs;
            // The first tile whose slot lies right of the finger is pushed one slot on, and
            // touchLocX is reset so that only one gap is made.
            if (touchLocX != -1 && touchLocX < pixX) {
                // leave a gap at the touch position and return its index
                remaining = indx;
                ++indx;
                pixX = indx * v + xStartOffs;
                touchLocX = -1;
            }

            tile.setSize(v, cellSize);
            tile.placeAt(pixX, centerY, true);
            ++indx;
        }

        return remaining;
    }

    /**
     * Recursive orthogonal flood that flags unflagged neighbours and recurses from them. A '♔' or
     * '♗' seed matches any neighbour, but recursion passes the neighbour's own glyph, so past the
     * first step the flood follows that glyph. With checkText set, only text tiles join. Callers
     * must clear the flags and flag the seed first, because the flag is the only guard against
     * revisiting a tile.
     */
    private void floodConnected(int i, int j, char bch, boolean checkText) {
        LetterTile cell;
        int j2 = j - 1;
        if (j2 >= 0) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch) &&
                    (!checkText || cell.isTextMode()) && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodConnected(i, j2, cell.getGlyph(), checkText);
            }
        }

        j2 = j + 1;
        if (j2 < gridSize) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch) &&
                    (!checkText || cell.isTextMode()) && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodConnected(i, j2, cell.getGlyph(), checkText);
            }
        }

        int i2 = i - 1;
        if (i2 >= 0) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch) &&
                    (!checkText || cell.isTextMode()) && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodConnected(i2, j, cell.getGlyph(), checkText);
            }
        }

        i2 = i + 1;
        if (i2 < gridSize) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch) &&
                    (!checkText || cell.isTextMode()) && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodConnected(i2, j, cell.getGlyph(), checkText);
            }
        }
    }

    /**
     * Returns true only when none of the four orthogonal neighbours is a text tile; the counter
     * starts at 4 and drops by one for each text neighbour found.
     */
    private boolean isSurrounded(int i, int j) {
        int wall = 4;
        LetterTile cell;

        int j2 = j - 1;
        if (j2 >= 0) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && cell.isTextMode()) {
                wall--;
            }
        }

        j2 = j + 1;
        if (j2 < gridSize) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && cell.isTextMode()) {
                wall--;
            }
        }

        int i2 = i - 1;
        if (i2 >= 0) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && cell.isTextMode()) {
                wall--;
            }
        }

        i2 = i + 1;
        if (i2 < gridSize) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && cell.isTextMode()) {
                wall--;
            }
        }
        return wall == 4;
    }

    /**
     * Tests the four diagonal neighbours with the same match rule as floodConnected, and from each
     * one that matches it continues with floodConnected, so the spread past the first diagonal
     * step is orthogonal only.
     */
    private void floodDiagonal(int i, int j, char bch, boolean eTextMode) {
        LetterTile cell;

        int i2 = i - 1;
        if (i2 >= 0) {
            int j2 = j - 1;
            if (j2 >= 0) {
                cell = cells.get((i2 << 5) + j2);
                if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch)
                        && (!eTextMode || cell.isTextMode())
                        && !cell.isFlagged()) {
                    cell.setFlagged(true);
                    floodConnected(i2, j2, cell.getGlyph(), eTextMode);
                }
            }
        }

        if (i2 >= 0) {
            int j2 = j + 1;
            if (j2 < gridSize) {
                cell = cells.get((i2 << 5) + j2);
                if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch)
                        && (!eTextMode || cell.isTextMode())
                        && !cell.isFlagged()) {
                    cell.setFlagged(true);
                    floodConnected(i2, j2, cell.getGlyph(), eTextMode);
                }
            }
        }

        int i3 = i + 1;
        if (i3 < gridSize) {
            int j2 = j - 1;
            if (j2 >= 0) {
                cell = cells.get((i3 << 5) + j2);
                if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch)
                        && (!eTextMode || cell.isTextMode())
                        && !cell.isFlagged()) {
                    cell.setFlagged(true);
                    floodConnected(i3, j2, cell.getGlyph(), eTextMode);
                }
            }
        }

        if (i3 < gridSize) {
            int j2 = j + 1;
            if (j2 < gridSize) {
                cell = cells.get((i3 << 5) + j2);
                if (cell != null && ('♔' == bch || '♗' == bch || cell.getGlyph() == bch)
                        && (!eTextMode || cell.isTextMode())
                        && !cell.isFlagged()) {
                    cell.setFlagged(true);
                    floodConnected(i3, j2, cell.getGlyph(), eTextMode);
                }
            }
        }
    }

    /**
     * Flags the unflagged text tiles with glyph bch that run unbroken from (i, j) along i at fixed
     * j; the starting cell is not tested.
     */
    private void floodVertical(int i, int j, char bch) {
        LetterTile cell;

        int i2 = i - 1;
        if (i2 >= 0) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && cell.getGlyph() == bch && cell.isTextMode() && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodVertical(i2, j, bch);
            }
        }

        i2 = i + 1;
        if (i2 < gridSize) {
            cell = cells.get((i2 << 5) + j);
            if (cell != null && cell.getGlyph() == bch && cell.isTextMode() && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodVertical(i2, j, bch);
            }
        }
    }

    /**
     * Same as floodVertical, but along j at fixed i.
     */
    private void floodHorizontal(int i, int j, char bch) {
        LetterTile cell;

        int j2 = j - 1;
        if (j2 >= 0) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && cell.getGlyph() == bch && cell.isTextMode() && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodHorizontal(i, j2, bch);
            }
        }

        j2 = j + 1;
        if (j2 < gridSize) {
            cell = cells.get((i << 5) + j2);
            if (cell != null && cell.getGlyph() == bch && cell.isTextMode() && !cell.isFlagged()) {
                cell.setFlagged(true);
                floodHorizontal(i, j2, bch);
            }
        }
    }

    /**
     * For each letter of word, tries to claim one unflagged tile whose kind matches (in
     * reverseThawing, only tiles not in text mode). A letter with no match gets a new tile, stored
     * in an empty slot found by findEmptySlot. Stops once the board holds maxCycle tiles.
     */
    private void placeWord(String word, int maxCycle, boolean reverseThawing, int yIndentCells) {
        int horizontalPadding = (screenWidth - gridSize * cellSize) / 2;
        int startY = screenHeight - horizontalPadding - gridSize * cellSize;

        for (int idx = 0; idx < cells.size(); ++idx) {
            LetterTile tile = cells.get(cells.keyAt(idx));
            if (tile != null) tile.setFlagged(false);
        }

        for (int idx = 0; idx < word.length(); ++idx) {
            char bch = word.charAt(idx);
            boolean missing = true;

            for (int j = 0; j < cells.size(); ++j) {
                LetterTile tile = cells.get(cells.keyAt(j));
                if (tile == null) continue;
                if (!tile.isFlagged() && (!reverseThawing || !tile.isTextMode())) {
                    if (tile.getKind() == bch) {
                        missing = false;
                        tile.setFlagged(true);
                        break;
                    }
                }
            }

            // a letter already on the board is added again only now and then, once the board holds 49 tiles
            if (!missing && (49 > cells.size() || ((int)(Math.random() * 5) % 2 != 0))) {
                continue;
            }

            LetterTile wanted = new LetterTile();

            if (broadcastListener != null) {
                wanted.init(bch);
                int[] color = new int[2];
                wanted.setGlyph(broadcastListener.nextChar(color, true), color, monoTypeface);
                // The new tile is flagged so that a later letter of the same word cannot claim it.
                wanted.setFlagged(true);
            }

            int[] coor = new int[2];
            if (findEmptySlot(reverseThawing, coor)) {
                if (screenWidth > 0) {
                    int pixX = coor[0] * cellSize + horizontalPadding;
                    int pixY = coor[1] * cellSize + startY;
                    wanted.setSize(cellSize, cellSize);

                    // The tile's home is first set yIndentCells rows above its slot without
                    // animation and then at the slot with animation, so it drops into place; half
                    // of these tiles take a neighbour's glyph and colors.
                    if (reverseThawing) {
                        wanted.setHome(pixX, pixY - cellSize * yIndentCells, false);
                        wanted.setHome(pixX, pixY, true);
                        wanted.startDrag(false);
                        if (Math.random() > 0.5d) {
                            int[] color = new int[2];
                            wanted.setGlyph(findNeighborChar(coor[0], coor[1], color), color, monoTypeface);
                        }
                    } else {
                        wanted.setHome(pixX, pixY, false);
                    }
                }

                // If findEmptySlot found nothing, the tile is never stored and that letter is
                // dropped.
                cells.put((coor[0] << 5) + coor[1], wanted);
            }

            if (cells.size() >= maxCycle) break;
        }
    }

    /**
     * Adds one tile with kind '=' and a glyph from the listener to an empty slot, dropping it from
     * addedRows rows above when animateDrop is set; if the board is full, nothing is stored.
     */
    private void placeFiller(boolean animateDrop, int addedRows) {
        LetterTile tile = new LetterTile();

        if(broadcastListener!=null){
            tile.init('=');
            int[] color = new int[2];
            char nch = broadcastListener.nextChar(color, true);
            tile.setGlyph(nch, color, monoTypeface);
        }
        int[] coor = new int[2];

        if (findEmptySlot(animateDrop, coor)) {
            if (screenWidth > 0) {
                int horizontalPadding = (screenWidth - gridSize * cellSize) / 2;
                int startY = screenHeight - horizontalPadding - gridSize * cellSize;
                int pixX = coor[0] * cellSize + horizontalPadding;
                int pixY = coor[1] * cellSize + startY;
                tile.setSize(cellSize, cellSize);

                if (animateDrop) {
                    tile.setHome(pixX, pixY - cellSize * addedRows, false);
                    tile.setHome(pixX, pixY, true);
                    tile.startDrag(false);
                } else {
                    tile.setHome(pixX, pixY, false);
                }
            }

            cells.put((coor[0] << 5) + coor[1], tile);
        }
    }

    /**
     * Fills the board to gridSize² tiles in three passes: session words until nextSessionWord
     * returns null, then at most one random dictionary draw per entry, then unfiltered random
     * entries. countMatches sets the flags that the filters read, and placeWord clears them again.
     */
    private void refillTiles(boolean reverseThawing, int yIndentCells) {
        Map<String, String> curWord;
        int maxCycle = gridSize * gridSize;

        do {
            curWord = WordSession.getInstance().nextSessionWord();
            if (curWord != null) {
                String word = AppUtils.stripTags(curWord.get("Ch"));
                int wlen = word.length();
                // In a do-while, continue jumps to the loop condition, so a skipped word still
                // ends the loop when the board is full or no session word is left.
                if (wlen <= 1) continue;
                if (wlen > maxCycle) {
                    continue;
                }
                if (cells.size() > 0) {
                    int hits = countMatches(word);
                    // Skips the word when, in reverseThawing, none of its letters is on the board,
                    // or when all of them already are, or when too few slots are free for the
                    // rest. Example: 36 slots, 33 tiles, a 5-letter word with 1 hit needs 4 slots,
                    // which is more than 3, so it is skipped.
                    if (reverseThawing && hits <= 0 || hits == wlen
                            || maxCycle - cells.size() < wlen - hits)
                        continue;
                }
                placeWord(word, maxCycle, reverseThawing, yIndentCells);
            }
        } while (cells.size() < maxCycle && curWord != null);


        if (cells.size() < maxCycle) {

            List<Map<String, String>> wordList = Dictionary.getInstance().getEntries();
            if (wordList != null && wordList.size() > 0) {
                SecureRandom rg = new SecureRandom();
                int cycl = 0;
                int trials = wordList.size();

                do {
                    curWord = wordList.get(rg.nextInt(trials));
                    if (curWord != null) {
                        String word = AppUtils.stripTags(curWord.get("Ch"));
                        int wlen = word.length();
                        if (wlen > 1 && wlen <= maxCycle) {
                            if (cells.size() > 0) {
                                int hits = countMatches(word);
                                if (reverseThawing && hits <= 0)
                                    continue;
                                // Unlike the first pass, a word whose letters are all on the board
                                // is still placed once the board holds 49 tiles.
                                if (hits == wlen && 49 > cells.size())
                                    continue;

                                if (maxCycle - cells.size() < wlen - hits)
                                    continue;
                            }
                            placeWord(word, maxCycle, reverseThawing, yIndentCells);
                            WordSession.getInstance().addToSession(curWord);
                        }
                    }
                    ++cycl;
                }while(cycl<trials && cells.size()<maxCycle && curWord!=null);

                // Last pass with no match filters: any entry longer than one character is placed
                // until the board is full; each accepted entry is recorded in the session.
                while (cells.size() < maxCycle) {
                    curWord = wordList.get((int) (Math.random() * 500000) % wordList.size());
                    if (curWord == null)
                        continue;

                    String word = AppUtils.stripTags(curWord.get("Ch"));
                    int wlen = word.length();
                    if (wlen <= 1) continue;
                    placeWord(word, maxCycle, reverseThawing, yIndentCells);
                    WordSession.getInstance().addToSession(curWord);
                }
            }
        }
    }

    /**
     * Tries the four orthogonal neighbours once each, in cyclic order starting after a random
     * index. Example: rnd 2 checks 3 (i+1), then 0 (j-1), 1 (j+1) and 2 (i-1). Returns the first
     * text neighbour with a plain glyph (below '♔') and copies its colors; with none, the listener
     * supplies a glyph.
     */
    private char findNeighborChar(int i, int j, int[] color) {
        int i0, i1, j0;
        int rnd = (int) (Math.random() * 4);

        i0 = rnd;

        do {
            if (++i0 >= 4)
                i0 = 0;

            if (i0 == 0) {
                j0 = j - 1;
                if (j0 >= 0) {
                    LetterTile cell = cells.get((i << 5) + j0);
                    if (cell != null && cell.isTextMode() && cell.getGlyph() < '♔') {
                        cell.getColors(color);
                        return cell.getGlyph();
                    }
                }
            } else if (i0 == 1) {
                j0 = j + 1;
                if (j0 < gridSize) {
                    LetterTile cell = cells.get((i << 5) + j0);
                    if (cell != null && cell.isTextMode() && cell.getGlyph() < '♔') {
                        cell.getColors(color);
                        return cell.getGlyph();
                    }
                }
            } else if (i0 == 2) {
                i1 = i - 1;
                if (i1 >= 0) {
                    LetterTile cell = cells.get((i1 << 5) + j);
                    if (cell != null && cell.isTextMode() && cell.getGlyph() < '♔') {
                        cell.getColors(color);
                        return cell.getGlyph();
                    }
                }
            } else if (i0 == 3) {
                i1 = i + 1;
                if (i1 < gridSize) {
                    LetterTile cell = cells.get((i1 << 5) + j);
                    if (cell != null && cell.isTextMode() && cell.getGlyph() < '♔') {
                        cell.getColors(color);
                        return cell.getGlyph();
                    }
                }
            }
        } while (i0 != rnd);

        return broadcastListener.nextChar(color, false);
    }

    /**
     * Scans rows starting at the bottom row when reverseThawing is set, otherwise at a random row,
     * moving up and wrapping around. Each row is searched from the same random start column, also
     * wrapping. Example: gridSize 6 and i0 200 give the column order 2,3,4,5,0,1. The first empty
     * slot is written as {column, row}, and false is returned only when all gridSize² slots hold a
     * tile.
     */
    private boolean findEmptySlot(boolean reverseThawing, int[] coordinate) {
        LetterTile cell;
        int rnd;

        if (reverseThawing) {
            rnd = gridSize - 1;
        } else {
            rnd = (int) (Math.random() * 300);
            rnd %= gridSize;
        }

        int i0 = (int) (Math.random() * 300);
        for (int idx = 0; idx < gridSize; ++idx) {
            int j0 = i0 % gridSize;
            for (int j = 0; j < gridSize; ++j) {
                cell = cells.get((j0 << 5) + rnd);
                if (cell == null) {
                    coordinate[0] = j0;
                    coordinate[1] = rnd;
                    return true;
                }
                j0 += 1;
                if (j0 >= gridSize)
                    j0 = 0;
            }
            rnd -= 1;
            if (rnd < 0) rnd = gridSize - 1;
        }
        return false;
    }

    /**
     * Creates the collections and the tray outline paint, registers this view for surface
     * callbacks and loads both typefaces; any exception is ignored, which leaves the typeface
     * fields null.
     */
    private void initPaints(Context context) {
        cells 		      = new SparseArray<>(49);
        selectedTiles     = new ArrayList<>();
        selectedTiles.clear();
        effects           = new ArrayList<>();
        effects.clear();

        boardRect         = new RectF();
        gridPaint         = new Paint();
        gridPaint.setStrokeWidth(3f);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        surfaceHolder     = getHolder();

        try {
            surfaceHolder.addCallback(this);

            letterTypeface    = AppUtils.loadCustomTypeface(context);
            monoTypeface      = Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
        }catch(Exception e){
        }
    }

    /**
     * A tap is a release within 200 ms of the down event that has moved no more than 25 pixels on
     * either axis.
     */
    private boolean isTap(int startX, int endX, int startY, int endY){
        boolean isTap = false;
        if(System.currentTimeMillis()-lastTouchTime<200 && (Math.abs(startX-endX)<=25 && Math.abs(startY-endY)<=25))
            isTap=true;
        return isTap;
    }

    private void redrawBoard(){
        refreshBoard(false);
    }

    private void updateCellSize(){
        // Integer division runs before the 0.9 factor: width 1080 and gridSize 6 give 180*0.9 =
        // 162. The tray rect then spans x 27 to 1053 and y max(2, 894-162-108) = 624 to 894-54 =
        // 840.
        cellSize 			  = (int)((screenWidth/gridSize)*0.90f);
        int horizontalPadding = (screenWidth-cellSize*gridSize)/2;
        int startY            = screenHeight-horizontalPadding-cellSize*gridSize;
        boardRect.set(horizontalPadding/2, Math.max(2, startY - cellSize - horizontalPadding*2), screenWidth - horizontalPadding/2, startY - horizontalPadding);

        try{
            if(swatchBitmap!=null){
                swatchBitmap.recycle();
            }

            Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_check_swatch);
            swatchBitmap = Bitmap.createScaledBitmap(tempBitmap, cellSize*2/3, cellSize*2/3, false);
        }catch (Exception e){
        }
    }

    /**
     * Starts the effect offset pixels above (x, y) and ends it at (x, y), showing the given score.
     */
    private void addEffect(int score, int x, int y, int offset) {
        effects.add(new Effect().setValue(score, cellSize).from(x, y - offset).to(x, y).start());
    }

    /**
     * Changes the grid size and recomputes sizes when the surface is known, then adds one filler
     * tile before refilling the board to gridSize² tiles; existing tiles are not cleared here.
     */
    public void setGridSize(int size){
        ++busyCount;
        gridSize = size;
        if (screenWidth > 0)
            updateCellSize();

        placeFiller(false, 0);
        refillTiles(false, 0);
        --busyCount;
    }

    void setInputLocked(boolean eInputLocked){
        inputLocked = eInputLocked;
    }

    /**
     * Shifts each running tray tile by (half the count minus its index) times a fifth of its
     * width. Example: 4 tiles of width 160 move +64, +32, 0 and -32 pixels, so all draw in toward
     * index 2.
     */
    public void spreadTray(){
        int deltX;
        LetterTile tile;
        int iLen = selectedTiles.size()/2;

        for (int idx = 0; idx < selectedTiles.size(); ++idx) {
            tile = selectedTiles.get(idx);
            if (tile != null && tile.isRunning()) {
                deltX = iLen - idx;
                deltX = deltX * tile.getTileWidth()/5;
                tile.moveTo(tile.getPosX() + deltX, tile.getPosY(), true);
            }
        }
    }

    /**
     * Drops every tile that is no longer running (also from the tray), lets each column settle,
     * optionally drops a filler tile, then refills with tiles that start curMax rows above their
     * slots.
     */
    public void refreshBoard(boolean reverseThawing) {
        LetterTile cell;

        busyCount++;
        for (int idx = 0; idx < cells.size(); ++idx) {
            int key = cells.keyAt(idx);
            cell = cells.get(key);
            if (cell != null && !cell.isRunning()) {
                cell.stop();
                cells.remove(key);
                // Removing an entry moves the later ones down one index, so idx steps back to test
                // the entry that now sits at this index.
                idx--;
                if (selectedTiles.contains(cell)) {
                    selectedTiles.remove(cell);
                }
            }
        }
        int curMax = relayout(true);
        if (reverseThawing) {
            placeFiller(true, curMax);
        }
        refillTiles(true, curMax);
        busyCount--;
    }

    /**
     * Joins the kinds of the running tray tiles in tray order; tiles that are no longer running
     * are skipped.
     */
    public String getText(){
        if(selectedTiles.size()==0){
            return "";
        }else{
            StringBuilder builder = new StringBuilder();
            for (LetterTile cell : selectedTiles) {
                if(cell.isRunning()) {
                    builder.append(cell.getKind());
                }
            }
            return builder.toString();
        }
    }

    /**
     * Greedily gives each character of preview one unflagged tile of that kind, in either mode,
     * and counts the tiles claimed. Example: "AAB" on a board with one A and one B returns 2. The
     * claimed tiles stay flagged. Strings shorter than 2 return 0 and leave the flags untouched.
     */
    public int countMatches(String preview){
        if (preview.length() >= 2) {
            for (int idx = 0; idx < cells.size(); ++idx) {
                LetterTile tile = cells.get(cells.keyAt(idx));
                if (tile != null) tile.setFlagged(false);
            }

            char chr;
            int hs = 0;

            for (int idx = 0; idx < preview.length(); ++idx) {
                chr = preview.charAt(idx);

                for (int j = 0; j < cells.size(); ++j) {
                    LetterTile tile = cells.get(cells.keyAt(j));
                    if (tile != null && !tile.isFlagged() && tile.getKind() == chr) {
                        tile.setFlagged(true);
                        hs++;
                        break;
                    }
                }
            }
            return hs;
        }
        return 0;
    }

    /**
     * Sends each tray tile toward x = screenWidth at its current y, then empties the tray list;
     * the tiles stay in cells until a refresh removes them.
     */
    public void clearTray() {
        LetterTile cell;

        busyCount++;
        for (int idx = 0; idx < selectedTiles.size(); ++idx) {
            cell = selectedTiles.get(idx);
            cell.setHome(screenWidth, cell.getPosY(), true);
            cell.startDrag(true);
            cell.freeze();
        }
        selectedTiles.clear();
        busyCount--;
    }

    /**
     * Stops the render loop, unregisters the surface callback and empties all tile and effect
     * collections.
     */
    public void release(){
        running = false;

        if(surfaceHolder!=null){
            surfaceHolder.removeCallback(this);
        }
        clearBoard();
        if(background!=null && background.isRecycled())
            background.recycle();
        background = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed while locked, so the view keeps getting the rest of the
        // gesture.
        if(inputLocked){
            return true;
        }
        int curX = (int)event.getX();
        int curY = (int)event.getY();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second down while a touch is active counts as a move. A down that hits no tile
                // returns false, and Android then stops sending that gesture to this view.
                if(!touchActive) {
                    return handleActionDown(curX, curY);
                }
                handleActionMove(curX, curY);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(curX, curY);
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp(curX, curY);
                return true;
            default:
                return true;
        }
    }

    /**
     * Selects the tile with the smallest distanceSquared to the touch, ignoring tiles that report
     * -1. Only a tile not in text mode is marked selected, since only those can be dragged.
     */
    private boolean handleActionDown(int curX, int curY){
        touchActive = true;

        lastTouchTime = System.currentTimeMillis();
        downX = curX;
        downY = curY;
        selectedTile = null;

        int dist;
        int minDist = -1;

        for (int idx = 0; idx < cells.size(); ++idx) {
            LetterTile cell = cells.get(cells.keyAt(idx));
            if (cell == null) continue;
            dist = cell.distanceSquared(curX, curY);
            if (dist != -1 && (minDist==-1 || minDist>dist)) {
                minDist = dist;
                selectedTile = cell;
            }
        }

        if(selectedTile!=null && !selectedTile.isTextMode())
            selectedTile.setSelected(true);

        touchActive = selectedTile != null;
        return selectedTile != null;
    }

    /**
     * Only a tile not in text mode follows the finger. While it overlaps the tray, the tray is
     * laid out with a gap at the finger's x, and the tile is excluded if it already sits in the
     * tray.
     */
    private void handleActionMove(int curX, int curY){
        LetterTile intersector = selectedTile;

        if (intersector != null && !intersector.isTextMode()) {
            intersector.placeAt(curX, curY, false);

            LetterTile centerObj;
            if(selectedTiles.contains(selectedTile)){
                centerObj = selectedTile;
            }else{
                centerObj = null;
            }

            intersector = selectedTile;
            int inXPos = intersector.intersects(boardRect)? curX : -1;
            arrangeTray(inXPos, centerObj);
        }
    }

    /**
     * A tap on a text tile activates it, and a tap on any other tile adds it to the tray or takes
     * it out. A drop over the tray inserts the tile at the gap index. A drop outside it takes the
     * tile out of the tray, or, for a board tile, is read as a swipe. A tile left without success
     * gets full cell size back and startDrag(true).
     */
    private void handleActionUp(int curX, int curY) {
        boolean moveSuccess = false;

        if (touchActive && isTap(downX, curX, downY, curY)) {
            if (selectedTile != null) {
                if (selectedTile.isMoving()) {
                    moveSuccess = true;
                } else if(selectedTile.isTextMode()) {
                    activateSelected();
                    moveSuccess = true;
                } else if(!selectedTiles.contains(selectedTile)){
                    selectedTiles.add(selectedTiles.size(), selectedTile);
                    moveSuccess = true;
                    arrangeTray(-1, null);
                } else {
                    selectedTiles.remove(selectedTile);
                    arrangeTray(-1, null);
                }
            }
        } else {
            if (selectedTile != null) {
                if (selectedTile.intersects(boardRect)) {
                    int monitor;
                    if (selectedTiles.contains(selectedTile)) {
                        // The gap index is computed with the tile excluded, so it is still valid
                        // after the tile is removed and inserted again below.
                        monitor = arrangeTray(curX, selectedTile);
                        selectedTiles.remove(selectedTile);
                    } else
                        monitor = arrangeTray(curX, null);
                    selectedTiles.add(monitor, selectedTile);
                    selectedTile.setSelected(false);
                    moveSuccess = true;
                    arrangeTray(-1, null);
                } else {
                    if (selectedTiles.contains(selectedTile)) {
                        selectedTiles.remove(selectedTile);
                        arrangeTray(-1, null);
                    } else {
                        int deltX = curX - downX;
                        int deltY = curY - downY;
                        // The larger axis picks the swap direction, and the other axis must stay
                        // within one cell. Example: dx 200, dy -40, cellSize 162 gives trySwap(1,
                        // 0).
                        if (Math.abs(deltX) > Math.abs(deltY)) {
                            if (Math.abs(deltY) <= cellSize) {
                                moveSuccess = trySwap(deltX > 0 ? 1 : -1, 0);
                            }
                        } else {
                            if (Math.abs(deltX) <= cellSize) {
                                moveSuccess = trySwap(0, deltY > 0 ? 1 : -1);
                            }
                        }
                    }
                }
            }
        }

        if (!moveSuccess && selectedTile != null) {
            selectedTile.startDrag(true);
            selectedTile.setSize(cellSize, cellSize);
        }
        touchActive = false;
    }

    /**
     * Like countMatches, but only tiles not in text mode can be claimed, and it returns -1 as soon
     * as a letter finds no tile (or for words shorter than 2). Example: "ABA" with a single A
     * among those tiles gives -1. Flags of the tiles claimed so far stay set.
     */
    public int selectWord(String word){
        if(word.length()>1){
            for(int idx=0; idx<cells.size(); ++idx){
                LetterTile tile = cells.get(cells.keyAt(idx));
                if(tile!=null)
                    tile.setFlagged(false);
            }
            char chr;
            int hs=0;
            for(int idx=0; idx<word.length(); ++idx) {
                chr = word.charAt(idx);
                boolean valid = false;

                for(int j=0; j<cells.size(); ++j){
                    LetterTile tile = cells.get(cells.keyAt(j));
                    if(tile!=null && !tile.isFlagged() && !tile.isTextMode() && tile.getKind()==chr){
                        tile.setFlagged(true);
                        valid=true;
                        hs++;
                        break;
                    }
                }

                if(!valid){
                    hs=-1;
                    break;
                }
            }
            return hs;
        }
        return -1;
    }

    @Override
    public void run() {
        LetterTile cell;

        while(running){
            Canvas canvas = null;
            try {
                if(surfaceHolder==null || !surfaceHolder.getSurface().isValid())
                    continue;

                Thread.sleep(50);
                // Skips the frame while busyCount is positive, so a frame never shows the board in
                // the middle of a change.
                if(busyCount>0)
                    continue;

                canvas = surfaceHolder.lockCanvas();
                canvas.drawBitmap(background, 0f, 0f, null);
                if(boardRect!=null)
                    canvas.drawRect(boardRect, gridPaint);
                if(cells!=null && cells.size()>0) {

                    // Grid
                    for (int i = 0; i < gridSize; ++i) {
                        for (int j = 0; j < gridSize; ++j) {
                            cell = cells.get((i << 5) + j);
                            if (cell != null && !cell.isBusy()) {
                                cell.draw(canvas);
                            }
                        }
                    }

                    // Selected
                    if(selectedTiles!=null && !selectedTiles.isEmpty()) {
                        for (LetterTile px : selectedTiles) {
                            cell = px;
                            if(cell.isRunning()){
                                cell.draw(canvas);
                            }
                        }
                    }

                    // Busy tiles, drawn on top
                    for (int idx = 0; idx < cells.size(); ++idx) {
                        cell = cells.get(cells.keyAt(idx));
                        if (cell != null && cell.isBusy()) {
                            cell.draw(canvas);
                        }
                    }

                    // Effects
                    if(effects!=null && !effects.isEmpty()){
                        Effect effect;

                        for (Iterator<Effect> iter = effects.listIterator(); iter.hasNext(); ) {
                            effect = iter.next();
                            if (effect.isAlive()) {
                                effect.draw(canvas);
                            } else {
                                iter.remove();
                            }
                        }
                    }
                }

            } catch (Exception t) {
            } finally {
                if(canvas!=null && surfaceHolder!=null){
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * placeWord and placeFiller assign glyphs only when a listener is set, while the fallback in
     * findNeighborChar calls it directly.
     */
    public void setBroadcaseListener(BroadcastListener eListener){
        broadcastListener = eListener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Sizes are recomputed and tiles snapped to their homes only when the surface size
        // actually changes.
        if(screenWidth != width || screenHeight != height){
            busyCount++;
            screenWidth  = width;
            screenHeight = height;
            updateCellSize();
            relayout(false);
            busyCount--;
        }
        // The background is decoded again on every call, scaled to the full surface, with the old
        // bitmap recycled first; the unscaled decode is recycled too when scaling returned a new
        // bitmap.
        try{
            if(background!=null && background.isRecycled()==false)
                background.recycle();

            Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
            if(tempBitmap!=null){
                background = Bitmap.createScaledBitmap(tempBitmap, screenWidth, screenHeight, false);

                if(background!=tempBitmap){
                    if(tempBitmap.isRecycled()==false)
                        tempBitmap.recycle();
                }
            }

        }catch(Exception e){
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets a new render thread, which runs until surfaceDestroyed or release
        // sets running to false.
        Thread thread = new Thread(this);
        running = true;
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
    }

    /**
     * Re-lays out the tray and reports its state to the listener; the tray list itself is left as
     * it is.
     */
    public void deselectAll() {
        arrangeTray(-1, null);
    }

    /**
     * Stops every running tile and clears the board, the tray and the effects.
     */
    protected void clearBoard(){
        if(cells!=null){
            for (int idx = 0; idx < cells.size(); ++idx) {
                LetterTile tile = cells.get(cells.keyAt(idx));
                if(tile!=null && tile.isRunning()){
                    tile.stop();
                }
            }
            cells.clear();
        }

        if(selectedTiles!=null)
            selectedTiles.clear();
        if(effects!=null){
            effects.clear();
        }
    }

    /**
     * Shows the effect at the horizontal centre of the tray rect's bottom edge, starting two cells
     * above; unlike a group clear, it does not change hintCount.
     */
    public void addEffectAtCenter(int eHintCount) {
        addEffect(eHintCount, (int)boardRect.centerX(), (int)boardRect.bottom, cellSize * 2);
    }
}
