/*
 * Launches the ShameGame MIDlet headlessly in MicroEmulator, takes its canvas and stops the
 * canvas's own loop, then drives screens through update and paint in 50 ms steps while feeding in
 * key codes. Reflection helpers read private game state or overwrite the board and the cursor. The
 * tests check menu navigation, the puzzle rules, sound switching and whether options and the high
 * score persist in the ShOptns record store. After each test, a screen that is still showing is
 * sent to scene 9.
 */
package branora.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs ShameGame in MicroEmulator, in this JVM, and plays it through the
 * canvas with the emulator's key codes and fixed frame times.
 */
public class ShameGameTest {

	/**
	 * Negative codes are passed straight to keyPressed and keyRepeated in place of device keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	private GameCanvas canvas;
	private Image frame;

	@Before
	public void start() throws Exception {
		// With the system class loader, the MIDlet's static fields, such as GameEngine.canvas and
		// GameApp.highScore, are the same ones the tests read and set.
		Headless.main(new String[] { "--appclassloader", "system", "branora.game.ShameGame" });
		// The offscreen image only gives paint a Graphics to draw on; the pixels are never
		// checked.
		frame = Image.createImage(176, 205);
		takeCanvas();
	}

	@After
	public void exit() {
		if (canvas.currentScreen != null) {
			GameEngine.instance.changeScene(9);
		}
	}

	private void takeCanvas() throws InterruptedException {
		canvas = GameEngine.canvas;
		// Stops the canvas's loop and waits, so that only play advances time and frame counts stay
		// deterministic.
		canvas.stopped = true;
		Thread.sleep(100);
	}

	/** Restarts the MIDlet the way the emulator's launcher does. */
	private void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		takeCanvas();
	}

	private void play(int ms) {
		// Each pass covers 50 ms, so 11000 ms is 220 updates; the loop stops early once
		// currentScreen is null, as it is after exit.
		for (; ms > 0 && canvas.currentScreen != null; ms -= 50) {
			canvas.currentScreen.update(50);
			// update may have switched or cleared the screen, so it is read again before painting.
			if (canvas.currentScreen != null) {
				canvas.currentScreen.paint(frame.getGraphics());
			}
		}
	}

	private void press(int key, int ms) {
		canvas.keyPressed(key);
		play(ms);
	}

	private void toMenu() {
		// Eleven seconds is enough to get past the splash, which is still showing at 5 seconds.
		play(11000);
		assertTrue(canvas.currentScreen instanceof MainMenu);
	}

	/** Chooses the menu item that is the given steps down. */
	private void choose(int steps) {
		for (int i = 0; i < steps; i++) {
			press(DOWN, 50);
		}
		// The 2000 ms let the chosen item's transition finish before the caller checks anything.
		press(FIRE, 2000);
	}

	private PuzzleScreen newGame() throws Exception {
		toMenu();
		choose(0);
		// About 6 s take a new game through states 2 and 5 to state 1, where it accepts moves.
		play(6100);
		PuzzleScreen game = (PuzzleScreen) canvas.currentScreen;
		assertEquals(1, ((Byte) get(game, "state")).intValue());
		return game;
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField only sees fields of the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	private static byte[] savedOptions() {
		// Record 1 is the one that OptionStore.setRecord overwrites.
		return new OptionStore("ShOptns").getRecord(1);
	}

	@Test
	public void startShowsTheSplashThenTheMenu() {
		assertTrue(canvas.currentScreen instanceof SplashScreen);
		// The options record already exists once the MIDlet is running.
		assertEquals(1, new OptionStore("ShOptns").getNumRecords());
		play(5000);
		assertTrue(canvas.currentScreen instanceof SplashScreen);
		toMenu();
	}

	@Test
	public void menuSelectionMovesAndWraps() throws Exception {
		toMenu();
		MainMenu menu = (MainMenu) canvas.currentScreen;
		press(DOWN, 2000);
		assertEquals(1, get(menu, "selected"));
		press(UP, 50);
		// From item 1, two UP presses go through 0 and wrap to 3, so the menu has four items.
		press(UP, 50);
		assertEquals(3, get(menu, "selected"));
	}

	@Test
	public void newGameDealsABoardAndMovesTheCursor() throws Exception {
		toMenu();
		press(FIRE, 0);
		// Waits at most 40 frames, or 2 s, for the menu to hand over to the puzzle.
		for (int i = 0; i < 40 && !(canvas.currentScreen instanceof PuzzleScreen); i++) {
			play(50);
		}
		PuzzleScreen game = (PuzzleScreen) canvas.currentScreen;
		play(50);
		assertEquals(2, ((Byte) get(game, "state")).intValue());
		play(1100);
		assertEquals(5, ((Byte) get(game, "state")).intValue());
		play(5100);
		assertEquals(1, ((Byte) get(game, "state")).intValue());

		Block[][] grid = (Block[][]) get(game, "grid");
		// The board is 11 by 11 with every cell filled, and each of the types 0 to 4 appears.
		assertEquals(11, grid.length);
		boolean[] kinds = new boolean[5];
		for (int r = 0; r < 11; r++) {
			assertEquals(11, grid[r].length);
			for (int c = 0; c < 11; c++) {
				kinds[grid[r][c].type] = true;
			}
		}
		for (int k = 0; k < 5; k++) {
			assertTrue(kinds[k]);
		}

		assertEquals(5, get(game, "cursorCol"));
		press(RIGHT, 50);
		// The press and one repeat each move one column, taking the cursor from 5 to 7.
		canvas.keyRepeated(RIGHT);
		play(50);
		assertEquals(7, get(game, "cursorCol"));
		for (int i = 0; i < 5; i++) {
			canvas.keyRepeated(UP);
			play(50);
		}
		// Five repeats take the row from 5 to 10, and the next UP wraps it to 0.
		assertEquals(10, get(game, "cursorRow"));
		press(UP, 50);
		assertEquals(0, get(game, "cursorRow"));
	}

	@Test
	public void backLeavesTheGameAndContinueReturnsToIt() throws Exception {
		PuzzleScreen game = newGame();
		Object grid = get(game, "grid");
		press(BACK, 2000);
		// Five options identify the pause menu; choosing item 1 continues the game.
		assertEquals(5, ((String[]) get(canvas.currentScreen, "options")).length);
		choose(1);
		assertSame(game, canvas.currentScreen);
		// The same screen and grid object prove that the game was resumed rather than rebuilt.
		assertSame(grid, get(game, "grid"));
	}

	@Test
	public void soundItemTogglesTheSound() throws Exception {
		toMenu();
		choose(1);
		assertFalse(SoundManager.soundEnabled);
		Object jingle = SoundManager.player;
		press(UP, 50);
		// UP from item 1 reaches item 0, a new game; with sound off, starting it leaves
		// SoundManager.player unchanged.
		press(FIRE, 2000);
		play(100);
		assertSame(jingle, SoundManager.player);

		PuzzleScreen game = (PuzzleScreen) canvas.currentScreen;
		press(BACK, 2000);
		choose(2);
		assertTrue(SoundManager.soundEnabled);
		// Pause item 2 turns sound back on, and the reset game then creates a new player.
		game.reset();
		canvas.setScreen(game);
		play(100);
		assertNotSame(jingle, SoundManager.player);
	}

	@Test
	public void helpScrollsAndBackReturnsToTheMenu() throws Exception {
		toMenu();
		choose(2);
		assertTrue(canvas.currentScreen instanceof CreditsScreen);
		press(BACK, 50);
		assertTrue(canvas.currentScreen instanceof MainMenu);

		// the game's help fits the screen; a longer text scrolls, and nines
		// and apostrophes draw in both fonts
		String[] lines = new String[20];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "LINE 9'S";
		}
		CreditsScreen help = new CreditsScreen(canvas, "Help's", lines);
		canvas.setScreen(help);
		// A second of play scrolls the 20 lines down from 0.
		play(1000);
		int y = ((Integer) get(help, "scrollY")).intValue();
		assertTrue(y > 0);
		press(UP, 0);
		// UP scrolls back 20 pixels and DOWN forward 20.
		assertEquals(y - 20, get(help, "scrollY"));
		press(DOWN, 0);
		assertEquals(y, get(help, "scrollY"));
	}

	@Test
	public void exitSavesTheOptionsAndEndsTheMidlet() {
		toMenu();
		// Setting the score just before exit shows that exit writes the current value.
		GameApp.highScore = 31;
		choose(3);
		assertNull(canvas.currentScreen);
		Launcher launcher = ((Common) MIDletBridge.getMicroEmulator()).getLauncher();
		assertSame(launcher, launcher.getCurrentMIDlet());
		byte[] saved = savedOptions();
		assertEquals(0, saved[2]);
		// Byte 7 is the low byte of the big-endian score, so the options take bytes 0 to 3.
		assertEquals(31, saved[7]);
	}

	@Test
	public void optionsAndHighScoreAreReadBackAtTheNextStart() throws Exception {
		toMenu();
		choose(1);
		GameApp.highScore = 42;
		// BACK on the menu exits and saves; soundEnabled is then forced true, so the restart has
		// to read false back from the record.
		press(BACK, 50);
		assertNull(canvas.currentScreen);

		SoundManager.soundEnabled = true;
		restart();
		assertFalse(SoundManager.soundEnabled);
		assertEquals(42, GameApp.highScore);
	}

	@Test
	public void optionsSceneStepsThroughItsPages() throws Exception {
		toMenu();
		// Scene 8 is a GameMenuScene that advances one page per FIRE after RIGHT; the fourth FIRE
		// returns to the menu.
		GameEngine.instance.changeScene(8);
		GameMenuScene options = (GameMenuScene) canvas.currentScreen;
		press(RIGHT, 50);
		for (int page = 1; page < 4; page++) {
			press(FIRE, 50);
			assertEquals(page, options.selection);
		}
		press(FIRE, 50);
		assertTrue(canvas.currentScreen instanceof MainMenu);

		GameEngine.instance.changeScene(8);
		// After RIGHT then LEFT, a single FIRE returns to the menu.
		press(RIGHT, 50);
		press(LEFT, 50);
		press(FIRE, 50);
		assertTrue(canvas.currentScreen instanceof MainMenu);
	}

	@Test
	public void hidingStopsTheMusicAndDestroyingSaves() throws Exception {
		newGame();
		assertEquals(Player.STARTED, SoundManager.player.getState());
		canvas.hideNotify();
		// hideNotify sets the player back to PREFETCHED, and showNotify starts it again.
		assertEquals(Player.PREFETCHED, SoundManager.player.getState());
		canvas.showNotify();
		assertEquals(Player.STARTED, SoundManager.player.getState());

		GameApp.highScore = 17;
		// The restart ends the running MIDlet, and that save has to keep 17.
		restart();
		assertEquals(17, GameApp.highScore);
	}

	/** Row 0 is the bottom; the rest of the board is empty. */
	private static Block[][] board(PuzzleScreen game, int[][] blocks) throws Exception {
		// Empties all 121 cells, then places each triple as row, column and type.
		Block[][] grid = (Block[][]) get(game, "grid");
		for (int r = 0; r < 11; r++) {
			for (int c = 0; c < 11; c++) {
				grid[r][c] = null;
			}
		}
		for (int i = 0; i < blocks.length; i++) {
			int[] b = blocks[i];
			grid[b[0]][b[1]] = Block.create(b[0], b[1], (byte) b[2]);
		}
		return grid;
	}

	@Test
	public void poppingAGroupScoresDropsAndClosesColumns() throws Exception {
		PuzzleScreen game = newGame();
		Block[][] grid = board(game, new int[][] { { 0, 0, 3 }, { 0, 1, 1 }, { 1, 1, 1 },
				{ 2, 1, 4 }, { 0, 2, 1 }, { 0, 8, 2 } });
		set(game, "cursorRow", 0);
		set(game, "cursorCol", 0);
		// A lone type-3 block does not pop and leaves the score at 0.
		press(FIRE, 50);
		assertEquals(0, get(game, "score"));
		assertNotNull(grid[0][0]);

		set(game, "cursorCol", 1);
		press(FIRE, 50);
		// The three connected type-1 blocks at 0,1, 1,1 and 0,2 pop for 6 points.
		assertEquals(6, get(game, "score"));
		play(3000);

		// The type 4 falls to row 0 of column 1, the empty columns close up, and the three
		// remaining columns end up centred in columns 4 to 6.
		int[][] expected = { { 0, 4, 3 }, { 0, 5, 4 }, { 0, 6, 2 } };
		int count = 0;
		for (int r = 0; r < 11; r++) {
			for (int c = 0; c < 11; c++) {
				Block b = grid[r][c];
				if (b != null) {
					assertEquals(r, b.row);
					assertEquals(c, b.col);
					// Pictures end at their cells: cell size 16 and an area height of 176.
					assertEquals(c * 16, b.x);
					assertEquals(176 - r * 16, b.y);
					assertEquals(expected[count][1], c);
					assertEquals(expected[count++][2], b.type);
				}
			}
		}
		assertEquals(3, count);

		// no group is left: the game is over with a new high score
		assertEquals(3, ((Byte) get(game, "state")).intValue());
		assertEquals(6, GameApp.highScore);
		play(4000);
		press(FIRE, 50);
		// With a new high score, the game-over view waits for FIRE before leaving.
		assertTrue(canvas.currentScreen instanceof MainMenu);
	}

	@Test
	public void gameOverBelowTheHighScoreReturnsToTheMenuByItself() throws Exception {
		// Setting the score above anything this board can reach keeps the game over from setting a
		// new high score.
		GameApp.highScore = 100;
		PuzzleScreen game = newGame();
		// The two adjacent type-0 blocks pop and empty the board, which ends the game.
		board(game, new int[][] { { 0, 5, 0 }, { 0, 6, 0 } });
		set(game, "cursorCol", 5);
		set(game, "cursorRow", 0);
		press(FIRE, 1000);
		assertEquals(3, ((Byte) get(game, "state")).intValue());
		play(3000);
		assertTrue(canvas.currentScreen instanceof MainMenu);
		assertEquals(100, GameApp.highScore);

		// the engine's result scene shows, then hands back to the menu
		GameEngine.instance.changeScene(10);
		// Scene 10 shows as a SplashScreen and returns to the menu on its own within 6 s.
		assertTrue(canvas.currentScreen instanceof SplashScreen);
		play(6000);
		assertTrue(canvas.currentScreen instanceof MainMenu);
	}
}
