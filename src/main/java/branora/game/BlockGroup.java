package branora.game;

import java.util.Vector;

/**
 * A set of blocks, looked up by their place in the grid.
 */
final class BlockGroup extends Vector {

	final boolean contains(int row, int col) {
		// A linear scan; it finds a place held by more than one block as well.
		for (int i = size() - 1; i >= 0; i--) {
			Block b = (Block) elementAt(i);
			if (b.row == row && b.col == col) {
				return true;
			}
		}
		return false;
	}

	public final void clear() {
		removeAllElements();
	}
}
