/*
 * Runs a puzzle on an 11 by 11 grid of 16-pixel cells, with row 0 just above the score bar, where
 * touching blocks of one type are cleared. Key handlers only set flags under the screen's lock,
 * and the synchronized update drives the state machine (load, ready text, hint, play, game over)
 * and in play moves a wrapping cursor and starts a move on fire. A move flood-fills the same-type
 * group at the cursor, removes it if it has two or more blocks, scores it, drops the blocks above
 * into the gaps and then slides whole columns toward the middle, each step animated over later
 * updates. When no group of two or more is left, game over is shown, paint records any new high
 * score, and the screen changes scene after a delay or a key press.
 */
package branora.game;

import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PuzzleScreen extends BaseScreen {

	/**
	 * Entries 0 and 1 of the sprite list both use this path, so loadImages makes them share one
	 * Image.
	 */
	private final String[] spritePaths = { "/yoshe/yoshe_1.png" };

	private boolean newHighScore;

	private boolean leftPressed;
	private boolean rightPressed;
	private boolean upPressed;
	private boolean downPressed;
	private boolean firePressed;

	boolean noMovesLeft;
	private int score;

	/**
	 * Blocks removed by the current move; they are already out of the grid but stay here until
	 * their clear animation ends.
	 */
	private BlockGroup selection;

	private Stack pendingStack;

	private boolean clearing;
	private Vector droppedBlocks;
	/**
	 * Bit c is set when column c lost a block in the current move, so collapseColumns scans only
	 * those columns; 11 columns fit easily in an int.
	 */
	private int columnMask;
	private boolean collapsing;

	private BlockGroup shiftedBlocks;
	private boolean shifting;

	/**
	 * Indexed grid[row][col] with row 0 at the bottom of the play area; null marks an empty cell.
	 */
	private Block[][] grid;
	private byte[] columnHeights;

	private int rows;
	private int columns;

	private Image[] images;
	private Random random;

	private int cursorCol;
	private int cursorRow;

	private boolean cursorVisible;
	private boolean selecting;

	private int cellSize;

	private long stateTime;
	private boolean clipDisabled;

	// 0 init, 1 in play, 2 ready, 3 game over, 5 clear hint
	private byte state;
	SoundManager sound;
	Runtime runtime;
	private int bottomBarHeight;
	private boolean scoreSaved;
	private int[] cursorPosition;

	public PuzzleScreen(GameCanvas canvas) {

		super(canvas);

		cellSize = 16;
		bottomBarHeight = 29;

		selection = new BlockGroup();
		pendingStack = new Stack();
		clearing = false;
		droppedBlocks = new Vector();
		columnMask = 0;
		collapsing = false;
		shiftedBlocks = new BlockGroup();
		shifting = false;
		images = null;
		cursorPosition = new int[] { 0, 0 };
		scoreSaved = false;
		newHighScore = false;
		clipDisabled = false;

		runtime = Runtime.getRuntime();
		random = new Random();
		firePressed = false;
		downPressed = false;
		upPressed = false;
		rightPressed = false;
		leftPressed = false;

		state = 0;
		stateTime = 0;

		score = 0;
		
		noMovesLeft = false;

		sound = SoundManager.instance;

		runtime.freeMemory();
		runtime.totalMemory();

	}

	/**
	 * Frees the board and returns to state 0, so the next update builds a fresh game.
	 */
	public final void reset() {

		unloadGame();
		runtime.freeMemory();
		runtime.totalMemory();

		// unloadGame sets sound to null, so it has to be fetched again before its playing flag is
		// touched.
		sound = SoundManager.instance;

		sound.playing = false;
		state = 0;
		stateTime = 0;
		score = 0;
		
		noMovesLeft = false;
	}

	protected final void paint(Graphics g) {
		switch (state) {
			case 0 :
				return;
			case 1 :
				drawBoard(g);
				break;
			case 2 :
				drawReady(g);
				break;
			case 3 :
				// The high score is taken on the first game-over frame; after that score equals
				// highScore, so the test fails and the two flags keep their values until update
				// and keyPressed clear them.
				if (score > GameApp.highScore) {
					GameApp.highScore = score;
					newHighScore = true;
					scoreSaved = true;
				}

				if (newHighScore) {
					// A new record first shows the plain game-over banner for 2000 ms, then the
					// congratulation text.
					if (stateTime < 2000) {
						drawGameOver(g);

					} else {
						drawNewHighScore(g);
					}
				} else {
					drawGameOver(g);
				}
				break;
			case 5 :
				drawClearHint(g);
				break;
		}
	}

	private void drawBanner(Graphics g) {
		g.setColor(0);
		// The banner box starts at y = centerX - 25 = 63 and is 47 pixels tall, spanning nearly
		// the whole width.
		g.fillRect(1, this.centerX - 25, 173, 47);
		g.setColor(0xFFFFFF);
		g.drawRect(1, this.centerX - 25, 173, 47);
	}

	private void drawClearHint(Graphics g) {
		drawBoard(g);
		drawBanner(g);
		drawText(g, " Clear the playfield", this.centerX - 82,
				this.centerX - 8, Graphics.HCENTER, 2);
	}

	private void drawNewHighScore(Graphics g) {
		drawBoard(g);
		drawBanner(g);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		drawText(g, "Game Over", this.centerX, this.centerY + 1, Graphics.TOP | Graphics.HCENTER, 0xFDC501);
		drawText(g, "CONGRATULATIONS!", this.centerX - 81, this.centerX - 17,
				Graphics.HCENTER, 2);
		drawText(g, "you set a new", this.centerX - 60, this.centerX - 4,
				Graphics.HCENTER, 2);
		drawText(g, "high score!", this.centerX - 46, this.centerX + 9,
				Graphics.HCENTER, 2);
	}

	private void drawGameOver(Graphics g) {
		drawBoard(g);
		drawBanner(g);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		drawText(g, "Game Over", this.centerX - 45, this.centerY + 10,
				Graphics.TOP | Graphics.HCENTER, 0xFDC501);
		drawText(g, "Well Done!", this.centerX - 40, this.centerX - 8,
				Graphics.HCENTER, 2);
		System.gc();
	}

	private void drawReady(Graphics g) {
		drawBoard(g);
		g.setClip(0, 0, this.width, this.height);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		drawText(g, "Wait Ready", this.centerX - 40, this.centerX + 7,
				Graphics.TOP | Graphics.HCENTER, 0xFDC501);
	}

	private void drawBoard(Graphics g) {
		g.setClip(0, 0, width, height);
		// Each frame repaints everything: black fill, grid blocks, blocks still animating out of
		// the selection, then the score bar and cursor on top.
		this.clearScreen(g);
		drawBlocks(g);
		if (clearing)
			drawSelection(g);

		drawScore(g);
		drawCursor(g);

		System.gc();

	}

	private static void drawText(Graphics g, String string, int x, int y,
			int anchor, int color) {
		GameApp.drawText(g, string, x, y, anchor, color);
	}

	private void clearScreen(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);

	}

	private void drawScore(Graphics g) {
		int textY;

		g.setColor(0xFF);

		g.fillRect(0, this.height - this.bottomBarHeight, this.width,
				this.bottomBarHeight - 2);

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		// Shift binds looser than minus, so the offset is (29 - 16 - 8) >> 1 = 2; with a 14-pixel
		// font textY is 205 - 2 - 7 = 196, and the labels go 10 pixels higher.
		textY = this.height - (this.bottomBarHeight - this.cellSize - 8 >> 1)
				- (g.getFont().getHeight() >> 1);

		drawText(g, "SCORE:", 5, textY - 10,
				Graphics.HCENTER, 2);

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		drawText(g, String.valueOf(score), 68, textY - 10,
				Graphics.HCENTER, 2);
	}

	private void drawBlocks(Graphics g) {
		Block block;

		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// Each block is drawn at its own x and y with a bottom-left anchor, not at its
				// cell, and types 0 to 4 pick images 2 to 6.
				block = grid[y][x];
				if (block != null) {
					g.drawImage(this.images[2 + block.type], block.x, block.y,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
	}

	private void drawCursor(Graphics g) {
		if (clearing) {
			return;
		}

		if (cursorVisible && state == 1) {
			int x = cursorCol * cellSize;
			// Row 0 is the bottom row: for row 0 the cursor top is 176 - 16 = 160, and for row 10
			// it is 0.
			int y = (height - bottomBarHeight) - cursorRow * cellSize
					- cellSize;

			if (!clipDisabled) {
				// The clip keeps the cursor image inside its 16-pixel cell.
				g.setClip(x, y, cellSize, cellSize);
			}

			g.drawImage(selecting ? images[8] : images[7], x, y, Graphics.TOP
					| Graphics.LEFT);

			cursorPosition[0] = cursorCol;
			cursorPosition[1] = cursorRow;
		}
	}

	protected final synchronized void update(long t) {
		this.stateTime += t;

		switch (state) {
			case 0 :

				startGame();
				sound.playEffect(3);

				state = 2;

				stateTime = 0;
				break;

			case 1 :

				/* Check if No More Moves are Left */
				if (noMovesLeft) {
					state = 3;
					stateTime = 0;
					playSound(1);
					break;
				}

				// Cursor moves and block moves advance only in state 1, once per update, with t as
				// the animation step.
				updateInput(t);
				break;
			case 2 :

				if (stateTime > 1000) {
					state = 5;
					stateTime = 0;
				}
				break;
			case 3 :
				// The record sound plays once, 2000 ms into game over, when paint switches to the
				// high-score text.
				if (this.scoreSaved && stateTime > 2000) {
					playSound(2);
					this.scoreSaved = false;
				}

				// Without a new record the screen leaves on its own after 3000 ms; with one it
				// waits for a key after 4000 ms in keyPressed.
				if (stateTime > 3000 && !this.newHighScore) {
					stateTime = 0;

					unloadGame();
					runtime.freeMemory();
					runtime.totalMemory();

					GameEngine.instance.changeScene(12);
				}
				break;

			case 5 :
				if (firePressed || stateTime > 5000) {
					state = 1;
					stateTime = 0;
				}

				break;
		}

		// Fire counts only for the update right after the press; a press not used by then is
		// dropped.
		firePressed = false;
	}

	private void playSound(int id) {

		System.out.println("Sound");
		sound.playOver(id);
	}

	private void updateInput(long elapsedTime) {
		// Each direction flag moves the cursor one cell and wraps at the edges: left from column 0
		// goes to column 10, and down lowers the row because row 0 is at the bottom.
		if (leftPressed) {
			cursorCol--;
			if (cursorCol < 0) {
				cursorCol = columns - 1;
			}
			leftPressed = false;
		}

		if (rightPressed) {
			cursorCol++;
			if (cursorCol >= columns) {
				cursorCol = 0;
			}
			rightPressed = false;
		}

		if (downPressed) {
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow = rows - 1;
			}
			downPressed = false;
		}

		if (upPressed) {
			cursorRow++;
			if (cursorRow >= rows) {
				cursorRow = 0;
			}
			upPressed = false;
		}

		// A move ends only after the clear, drop and slide animations have all finished, and only
		// then is the board searched for a remaining group.
		if (selecting && !clearing && !collapsing && !shifting) {
			selecting = false;
			checkMovesLeft();
		}

		// Fire starts a move only when none is running; selectGroup clears selecting again at once
		// if the cell is empty or the group too small.
		if (firePressed && !selecting) {
			selecting = true;
			firePressed = false;
			selectGroup();
		}

		// Clear, drop and slide animations run side by side, each stepped by the elapsed time
		// until its blocks stop moving.
		if (selecting) {
			if (clearing) {
				advanceSelection((int) elapsedTime);
			}

			if (collapsing) {
				advanceCollapse((int) elapsedTime);
			}

			if (shifting) {
				advanceShift((int) elapsedTime);
			}
		}
	}

	/**
	 * Steps each falling block; when none reports moving, the list is emptied and the column slide
	 * is worked out, so columns close only after every drop has landed.
	 */
	private void advanceCollapse(int t) {
		boolean done = true;

		int n = droppedBlocks.size();
		for (int i = 0; i < n; i++) {
			Block b = (Block) droppedBlocks.elementAt(i);
			b.animate(t);

			if (done && b.moving) {
				done = false;
			}
		}

		if (done) {
			droppedBlocks.removeAllElements();
			collapsing = false;
			closeEmptyColumns();
		}
	}

	private void advanceShift(int t) {
		boolean done = true;

		int n = shiftedBlocks.size();
		for (int i = 0; i < n; i++) {
			Block b = (Block) shiftedBlocks.elementAt(i);
			b.animate(t);

			if (done && b.moving) {
				done = false;
			}
		}

		if (done) {
			shifting = false;
			shiftedBlocks.removeAllElements();
		}
	}

	/**
	 * Once every removed block has stopped, the selection is emptied and drawSelection draws
	 * nothing more.
	 */
	private void advanceSelection(int t) {
		boolean done = true;

		int n = selection.size();
		for (int i = 0; i < n; i++) {
			Block b = (Block) selection.elementAt(i);
			b.animate(t);

			if (done && b.moving) {
				done = false;
			}
		}

		if (done) {
			clearing = false;
			selection.clear();
		}
	}

	private void drawSelection(Graphics g) {

		for (int i = selection.size() - 1; i >= 0; i--) {

			try {
				Block b = (Block) selection.elementAt(i);
				g.drawImage(this.images[2 + b.type], b.x, b.y,
						Graphics.BOTTOM | Graphics.LEFT);
			} catch (ArrayIndexOutOfBoundsException e) {

			}
		}

		System.gc();

	}

	/**
	 * A group of n blocks scores n * (n - 1): 2 blocks give 2 and 5 blocks give 20.
	 */
	private void awardScore() {

		int n = selection.size();

		sound.playEffect(1);
		score += (n * (n - 1));

		for (int i = 0; i < n; i++) {
			Block b = (Block) selection.elementAt(i);
			b.shift(i);
		}
	}

	/**
	 * For each marked column, walks up from row 0 counting empty cells; each block above a gap
	 * moves down by that count in the grid at once and is queued to animate. With rows 1 and 2
	 * empty, the block at row 3 goes to row 1 and the one at row 4 to row 2.
	 */
	private void collapseColumns() {
		droppedBlocks.removeAllElements();

		for (int col = 0; col < columns; col++) {
			if ((columnMask & (1 << col)) == 0) {
				continue;
			}

			byte shift = 0;
			for (int row = 0; row < rows; row++) {
				Block b = grid[row][col];
				if (b == null) {
					shift--;
				} else if (shift < 0) {
					grid[row][col] = null;
					grid[row + shift][col] = b;
					b.animate(shift);
					droppedBlocks.addElement(b);
				}
			}
		}

		// When nothing falls, the column slide is worked out at once instead of after a drop
		// animation.
		if (droppedBlocks.size() > 0) {
			collapsing = true;
		} else {
			closeEmptyColumns();
		}
	}

	/**
	 * Drops have packed each column to the bottom, so an empty row 0 cell means an empty column.
	 * Columns from the middle, column (11 + 1) / 2 = 6, to the right edge move left past empty
	 * ones, and columns left of it move right, so gaps close toward the centre. If column 7 is
	 * empty, columns 8 to 10 each move one column left.
	 */
	private void closeEmptyColumns() {
		shiftedBlocks.removeAllElements();

		int midCol = (columns + 1) / 2;

		byte shift = 0;
		for (int col = midCol; col < columns; col++) {
			if (grid[0][col] == null) {
				shift--;
			} else if (shift != 0) {
				// Copying stops at the first empty cell, the top of the packed column.
				for (int row = 0; row < rows && grid[row][col] != null; row++) {
					grid[row][col + shift] = grid[row][col];
					Block b = grid[row][col];
					grid[row][col] = null;
					b.shift(shift);
					shiftedBlocks.addElement(b);
				}
			}
		}
		shift = 0;
		for (int col = midCol - 1; col >= 0; col--) {
			if (grid[0][col] == null) {
				shift++;
			} else if (shift != 0) {
				for (int row = 0; row < rows && grid[row][col] != null; row++) {
					grid[row][col + shift] = grid[row][col];
					Block b = grid[row][col];
					grid[row][col] = null;
					b.shift(shift);
					shiftedBlocks.addElement(b);
				}
			}
		}

		// shifting is set only when a block moved; otherwise the move can end at the next update.
		if (shiftedBlocks.size() > 0) {
			shifting = true;
		}
	}

	/**
	 * Keys are checked in a fixed order: leaving game over, code -5, code -7 and code 5373952 come
	 * before the clear-animation guard, and cursor keys only in state 1. Each listed numeric code
	 * is accepted alongside its game action.
	 */
	protected final void keyPressed(int key) {

		System.out.println("Inside GameShame keyPressed " + key);

		// After 4000 ms of game over any key frees the board and changes scene; with a new record,
		// update does not leave on its own.
		if (state == 3 && stateTime > 4000) {
			stateTime = 0;
			newHighScore = false;
			unloadGame();
			runtime.freeMemory();
			runtime.totalMemory();
			GameEngine.instance.changeScene(12);
			System.gc();
			return;
		}
		if (key == -5) {
			synchronized (this) {
				firePressed = true;
			}
			System.gc();
		}

		if (key == -7) {
			System.out.println("Memory Release FreeMemory");
			runtime.freeMemory();
			runtime.totalMemory();
			GameEngine.instance.changeScene(2);
		}

		// While removed blocks animate, game actions are ignored, though code -5 has already set
		// firePressed above.
		if (clearing) {
			return;
		}

		int gameAction = canvas.getGameAction(key);

		if (key == 5373952) {
			GameEngine.instance.changeScene(2);
			System.gc();
		}

		if (state != 1) {
			return;
		}

		if (gameAction == Canvas.LEFT || key == 5439488) {
			synchronized (this) {
				leftPressed = true;
			}
		} else if (gameAction == Canvas.RIGHT || key == 4587520) {
			synchronized (this) {
				rightPressed = true;
			}
		} else if (gameAction == Canvas.UP || key == 4521984) {
			synchronized (this) {
				upPressed = true;
			}
		} else if (gameAction == Canvas.DOWN || key == 5767168) {
			synchronized (this) {
				downPressed = true;
			}
		} else if (gameAction == Canvas.FIRE || key == 4456448) {
			synchronized (this) {
				firePressed = true;
			}
			System.gc();
		}
	}

	/**
	 * Repeats set flags by game action only, with no state check; direction flags set outside play
	 * stay set until updateInput reads them in state 1, while fire is cleared by each update.
	 */
	protected final void keyRepeated(int key) {

		int gameAction = canvas.getGameAction(key);
		if (gameAction == Canvas.LEFT) {
			synchronized (this) {
				leftPressed = true;
			}
		} else if (gameAction == Canvas.RIGHT) {
			synchronized (this) {
				rightPressed = true;
			}
		} else if (gameAction == Canvas.UP) {
			synchronized (this) {
				upPressed = true;
			}
		} else if (gameAction == Canvas.DOWN) {
			synchronized (this) {
				downPressed = true;
			}
		} else if (gameAction == Canvas.FIRE) {

			synchronized (this) {
				System.out.println("Inside keyRepeated Setting jump true");
				firePressed = true;
			}
		}
	}

	/**
	 * Drops image references, releases each block, and clears the grid, height table and work
	 * lists before a new board is built.
	 */
	private void releaseResources() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		if (grid != null) {
			for (int x = 0; x < grid.length; x++) {
				for (int y = 0; y < grid[x].length; y++) {
					if (grid[x][y] != null)
						grid[x][y].release();
					grid[x][y] = null;
				}
				grid[x] = null;
			}
		}
		grid = null;
		columnHeights = null;
		pendingStack.removeAllElements();
		droppedBlocks.removeAllElements();
		shiftedBlocks.clear();
		selection.clear();

		System.gc();

	}

	/**
	 * Builds a new board: loads the nine images, sets Block's shared cell size and area height,
	 * and fills every cell with a random type.
	 */
	private void startGame() {
		releaseResources();

		String[] sprites = {spritePaths[0], spritePaths[0],
				"/bl01.png",
				"/bl02.png",
				"/bl03.png",
				"/bl04.png",
				"/bl05.png",
				"/cursor0.png",
				"/cursor_sel0.png" };

		cellSize = 16;
		bottomBarHeight = 29;
		this.images = PuzzleScreen.loadImages(sprites);

		sound = SoundManager.instance;

		sound.playing = false;

		// With the fixed 176 by 205 screen this gives 176 / 16 = 11 columns and (205 - 29) / 16 =
		// 11 rows.
		columns = width / cellSize;
		rows = (height - bottomBarHeight) / cellSize;
		System.out.println("ROW-------------->" + rows);

		Block.cellSize = cellSize;
		Block.areaHeight = height - bottomBarHeight;
		grid = new Block[(height - bottomBarHeight) / cellSize][width / cellSize];

		columnHeights = new byte[width / cellSize];

		byte col, row;
		for (col = 0; col < columns; col++) {
			byte num = 0;
			for (row = 0; row < rows; row++) {
				if (row < rows) {
					// nextInt() % 5 lies in -4 to 4; negating the negatives leaves types 0 to 4,
					// one per block image.
					num = (byte) (random.nextInt() % 5);
					if (num < 0) {
						num = (byte) -num;
					}
					grid[row][col] = Block.create(row, col, num);
				} else
					grid[row][col] = null;

			}

			columnHeights[col] = num;
		}

		cursorCol = columns >> 1;
		cursorRow = rows >> 1;
		cursorVisible = true;
		selecting = false;
	}

	/**
	 * Loads each path once, reusing the previous Image when a path repeats the one before it; an
	 * IOException stops loading and leaves the remaining entries null.
	 */
	private static Image[] loadImages(String[] resources) {
		Image[] images = new Image[resources.length];
		try {
			images[0] = Image.createImage(resources[0]);

			for (int i = 1; i < images.length; i++) {
				images[i] = resources[i].equals(resources[i - 1]) ? images[i - 1]
						: Image.createImage(resources[i]);
			}
		} catch (IOException ioe) {
			// ignore
		}

		return images;
	}

	/**
	 * Flood-fills from the cursor cell over edge-touching blocks of the same type using
	 * pendingStack; the contains checks keep a block from being added twice.
	 */
	private void selectGroup() {
		Block b = grid[cursorRow][cursorCol];
		if (b == null) {
			selecting = false;
			selection.removeAllElements();
			return;
		}

		byte type = b.type;
		selection.clear();

		pendingStack.push(b);

		while (!pendingStack.empty()) {
			Block cb = (Block) pendingStack.pop();
			if (selection.contains(cb.row, cb.col)) {
				continue;
			}

			selection.addElement(cb);

			if (cb.row > 0 && grid[cb.row - 1][cb.col] != null
					&& grid[cb.row - 1][cb.col].type == type
					&& !selection.contains(cb.row - 1, cb.col)) {
				pendingStack.push(grid[cb.row - 1][cb.col]);
			}
			if (cb.col > 0 && grid[cb.row][cb.col - 1] != null
					&& grid[cb.row][cb.col - 1].type == type
					&& !selection.contains(cb.row, cb.col - 1)) {
				pendingStack.push(grid[cb.row][cb.col - 1]);
			}
			if (cb.row < rows - 1 && grid[cb.row + 1][cb.col] != null
					&& grid[cb.row + 1][cb.col].type == type
					&& !selection.contains(cb.row + 1, cb.col)) {
				pendingStack.push(grid[cb.row + 1][cb.col]);
			}
			if (cb.col < columns - 1 && grid[cb.row][cb.col + 1] != null
					&& grid[cb.row][cb.col + 1].type == type
					&& !selection.contains(cb.row, cb.col + 1)) {
				pendingStack.push(grid[cb.row][cb.col + 1]);
			}
		}

		int n = selection.size();

		// A lone block is not a move: the selection is emptied and selecting reset, so nothing is
		// scored or animated.
		if (n < 2) {
			selecting = false;
			selection.removeAllElements();
			return;
		}

		columnMask = 0;

		// The group leaves the grid now but stays in selection for its clear animation, and
		// columnMask records which columns need a drop.
		for (int i = 0; i < n; i++) {
			Block b2 = (Block) selection.elementAt(i);
			grid[b2.row][b2.col] = null;
			columnMask |= (1 << b2.col);
		}

		// Clearing, scoring, drop and slide start in the same call; keyPressed ignores game
		// actions while clearing is set.
		clearing = true;
		awardScore();
		collapseColumns();
	}

	/**
	 * Runs the same flood fill from every block and returns as soon as any group has two or more
	 * blocks. If none has, including when the board is empty, noMovesLeft is set and the next
	 * update switches to game over.
	 */
	private void checkMovesLeft() {

		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {

				Block b = grid[row][col];
				BlockGroup groupCheck;
				Stack group = new Stack();

				groupCheck = new BlockGroup();
				if (b == null)
					continue;
				byte type = b.type;
				groupCheck.clear();

				group.push(b);

				while (!group.empty()) {
					Block cb = (Block) group.pop();
					if (groupCheck.contains(cb.row, cb.col)) {
						continue;
					}

					groupCheck.addElement(cb);

					if (cb.row > 0 && grid[cb.row - 1][cb.col] != null
							&& grid[cb.row - 1][cb.col].type == type
							&& !groupCheck.contains(cb.row - 1, cb.col)) {
						group.push(grid[cb.row - 1][cb.col]);
					}
					if (cb.col > 0 && grid[cb.row][cb.col - 1] != null
							&& grid[cb.row][cb.col - 1].type == type
							&& !groupCheck.contains(cb.row, cb.col - 1)) {
						group.push(grid[cb.row][cb.col - 1]);
					}
					if (cb.row < rows - 1 && grid[cb.row + 1][cb.col] != null
							&& grid[cb.row + 1][cb.col].type == type
							&& !groupCheck.contains(cb.row + 1, cb.col)) {
						group.push(grid[cb.row + 1][cb.col]);
					}
					if (cb.col < columns - 1 && grid[cb.row][cb.col + 1] != null
							&& grid[cb.row][cb.col + 1].type == type
							&& !groupCheck.contains(cb.row, cb.col + 1)) {
						group.push(grid[cb.row][cb.col + 1]);
					}
				}

				int n = groupCheck.size();

				if (n < 2) {
					continue;
				} else {

					groupCheck.removeAllElements();
					return;
				}

			}
		}

		sound.playing = true;
		noMovesLeft = true;
	}

	/**
	 * Frees the same board data as releaseResources except columnHeights, and also sets sound to
	 * null, so SoundManager.instance must be fetched again before sound is used.
	 */
	private void unloadGame() {

		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		if (grid != null) {
			for (int x = 0; x < grid.length; x++) {
				for (int y = 0; y < grid[x].length; y++) {
					if (grid[x][y] != null)
						grid[x][y].release();
					grid[x][y] = null;
				}
				grid[x] = null;
			}
		}
		grid = null;
		sound = null;
		pendingStack.removeAllElements();
		droppedBlocks.removeAllElements();
		shiftedBlocks.clear();
		selection.clear();

		System.gc();
	}

}
