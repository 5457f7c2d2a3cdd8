package branora.game;

import java.util.Stack;

/**
 * One block of the board. row and col are its place in the grid (row 0 at
 * the bottom of the play area); x and y are where its picture stands, which
 * moves there over time after the place changes.
 */
final class Block {

	/**
	 * cellSize and areaHeight must be set before create or animate, since both derive the picture
	 * position from them.
	 */
	static int cellSize;
	static int areaHeight;

	private static final Stack pool = new Stack();

	int row;
	int col;
	byte type;
	int x;
	int y;
	boolean moving;

	private int time;

	static Block create(int row, int col, byte type) {
		// Reuses a block handed back by release, so all fields are reset below and a released
		// block must no longer be used.
		Block b = pool.empty() ? new Block() : (Block) pool.pop();
		b.row = row;
		b.col = col;
		b.type = type;
		b.x = col * cellSize;
		// y counts down from areaHeight as row rises; with cellSize 16 and areaHeight 176, row 2
		// stands at y 144.
		b.y = areaHeight - row * cellSize;
		b.moving = false;
		b.time = 0;
		return b;
	}

	final void release() {
		pool.push(this);
	}

	/**
	 * Drops the block by the given rows (negative); the picture falls there.
	 */
	final void animate(byte rows) {
		row += rows;
		moving = true;
	}

	/**
	 * Moves the block by the given columns; the picture slides there.
	 */
	final void shift(int cols) {
		col += cols;
		moving = true;
	}

	/**
	 * Moves the picture towards the block's place, a pixel each 4 ms.
	 */
	final void animate(int ms) {
		time += ms;
		int step = time >> 2;
		// The leftover milliseconds carry over: 50 ms moves 12 pixels and keeps 2 ms for the next
		// call.
		time &= 3;
		int toX = col * cellSize;
		int toY = areaHeight - row * cellSize;
		x = approach(x, toX, step);
		y = approach(y, toY, step);
		moving = x != toX || y != toY;
	}

	private static int approach(int from, int to, int step) {
		// Clamped to the target, so the picture never overshoots.
		return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
	}
}
