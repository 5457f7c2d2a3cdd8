/*
 * Main menu with four items, or five once enableContinue adds CONTINUE. Key presses only set
 * flags; update reads and clears them on the loop thread, moves the selection and, on fire, slides
 * the items out before switching scene. Item positions come from per-item fixed-point offsets
 * animated by initSlide and slideStep. paint draws each item at its base position plus its offset,
 * in blue when selected and red otherwise.
 */
package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 'menu-structure' depends on whether the
 * continue-option is enabled.
 */
final class MainMenu extends BaseScreen {

	boolean up;
	boolean down;
	boolean fire;
	Image background;

	{
		new GameApp();
	}

	private int selected = 0;	// index currently selected
	/**
	 * Index of the confirmed item in the five-item numbering, or -1 while none is chosen.
	 */
	private int chosen = -1;
	
	private int[] leftWithContinue = new int[]{ 47, 47, 47, 69, 69 };
	private int[] leftWithoutContinue = new int[]{ 47, 47, 69, 69 };
	private int[] tx = leftWithoutContinue;
	
	private int[] topWithContinue = new int[]{ 15, 30, 45, 60, 75 };
	private int[] topWithoutContinue = new int[]{ 15, 30, 45, 60 };
	private int[] cury = topWithoutContinue;
	
	/**
	 * Slide-in starts with this leftward velocity and a small constant acceleration, from an
	 * offset of 186 pixels to the right.
	 */
	private final int slidingStart = FixedMath.div(FixedMath.toFixed(52), FixedMath.toFixed(40));
	private final int slidingSpeed = FixedMath.div(FixedMath.toFixed(1), FixedMath.toFixed(512));
	private final int slidingEnd = FixedMath.toFixed(186);
	
	/**
	 * Whether the items slide in or slide out.
	 */
	private boolean slidingIn = true;

	/**
	 * Per menu item:
	 * offs : horizontal sliding offset (fixed point)
	 * positions : sliding velocity, added to offs
	 * speeds : sliding acceleration, added to positions
	 * settled : 1 once the item has finished sliding
	 */
	private int[] offs = { 0, 0, 0, 0, 0, 0 }, positions = { 0, 0, 0, 0, 0, 0 }, speeds = { 0, 0, 0, 0, 0, 0 }, settled = { 0, 0, 0, 0, 0, 0 };


	private String[] optionsWithoutContinue = { "NEW GAME", "SOUND", "HELP", "EXIT"};


	private String[] optionsWithContinue = { "NEW GAME", "CONTINUE", "SOUND", "HELP", "EXIT"};

	/**
	 * The menu may be either without or with the continue option; keeps track of this.
	 */

	private int menuState;
	private String[] options = optionsWithoutContinue;
	private boolean animating = false;
	private boolean firstPaint = false;
	
	Runtime runtime;


	public MainMenu(GameCanvas canvas) {
		
		super(canvas);
		runtime = Runtime.getRuntime();
		down = up = false;
		fire = false;

		// fallbackImage stays the background if the menu image fails to load.
		background = GameApp.fallbackImage;

		firstPaint = true;
		runtime.freeMemory();
		runtime.totalMemory();
		try {
			background = Image.createImage("/yoshe/yoshe_1.png");
		} catch (Exception e) {			
		}
		
	}

	/*
	 * initialise menu in offscreen position
	 */
	public final void show() {
		runtime.freeMemory();
		runtime.totalMemory();
		initSlide(true);
	}

	
	private static void drawText(Graphics g, String s, int x,int y,int font,int color) {
		GameApp.drawString(g, s, x, y, font, color);
	}

	// enables the continue option
	public final void enableContinue() {
		// Both switches swap the labels and the matching x and y tables together, so the arrays
		// that paint indexes keep equal lengths.
		if (menuState == 0) {
			options = optionsWithContinue;
			tx = leftWithContinue;
			cury = topWithContinue;
			menuState = 1;
		}
	}

	public final void disableContinue() {
		// disable
		if (menuState == 1) {
			options = optionsWithoutContinue;
			tx = leftWithoutContinue;
			cury = topWithoutContinue;
			menuState = 0;
		}
	}

	/**
	 * Handles menu navigation and the sliding of the
	 * menu-items.
	 */
	public final void update(long elapsedTime) {

		// While sliding, update returns before clearing the flags, so key presses made now are
		// handled after the animation ends.
		if (animating) {
			slideStep((int) elapsedTime);
			return;
		}
		
		if (chosen < 0) {
			if (up)
				selected = ((selected > 0) ? selected : options.length)- 1;
			if (down)
				selected = (selected < options.length - 1) ? selected + 1 : 0;
			if (fire) {
				chosen = selected;
				// Without CONTINUE, indexes above 0 are shifted up by one so both menus share one
				// numbering: SOUND at 1 becomes 2, HELP becomes 3 and EXIT becomes 4.
				if (menuState == 0)
					if (chosen > 0) {
						chosen++;
					}
				// Toggling sound (2) does not slide the menu out. Any other choice starts the
				// slide-out, which makes update return below until it ends; the switch then runs
				// on a later tick with chosen still set.
				if (chosen != 2)
					initSlide(false);
			}
		}
		fire = false;
		down = false;
		up = false;
		
		if (animating)
			return;
		
		final GameEngine engine = GameEngine.instance;
		// The chosen entries lead to scene 3 for NEW GAME, 4 for CONTINUE, 6 after toggling sound,
		// 5 for HELP and 9 for EXIT.
		switch (chosen) {
		case 0: chosen = -1; selected = 0;
			System.gc();
			engine.changeScene(3);
			break;
		case 1: chosen = -1; selected = 0; 
			System.gc();	engine.changeScene(4); break;
		case 2: chosen = -1; 
			System.gc();
		    SoundManager.soundEnabled = !SoundManager.soundEnabled;
	        engine.changeScene(6); 
	        break;
		case 3: chosen = -1; selected = 0; 
			System.gc(); engine.changeScene(5); break;
		case 4:chosen = -1; 
		    selected = 0;
		    System.gc();
		    engine.changeScene(9);
		    break;
		}
	}


	protected final void paint(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The first paint restarts the slide-in from offscreen, resetting any progress made by
		// earlier updates.
		if (firstPaint) {
			initSlide(true);
			firstPaint = false;
		}
		int ycor = 15;
		// Each item's y is its cury entry plus 15 per row, e.g. item 1 sits at 30 + 30 = 60. The
		// sound item, index 1 or 2 depending on menuState, gets ON or OFF appended.
		for (int i = 0; i < options.length; i++, ycor += 15) {
			if ((i == 1 && menuState == 0) || (i == 2 && menuState == 1)) {

				if (SoundManager.soundEnabled)
					drawText(g, options[i] + " ON", tx[i]
							+ FixedMath.toInt(offs[i]), cury[i]
							+ ycor, 2, ((i != selected) ? 3 : 2));
				else
					drawText(g, options[i] + " OFF", tx[i]
							+ FixedMath.toInt(offs[i]), cury[i]
							+ ycor, 2, ((i != selected) ? 3 : 2));
			} else {
				drawText(g, options[i], tx[i]
						+ FixedMath.toInt(offs[i]), cury[i] + ycor,
						2, ((i != selected) ? 3 : 2));
			}
		}
		// The score moves left 10 pixels per digit; for example, 1234 gives 60 - 40 = 20 and is
		// drawn at 6. The clamp comes before the 14 is subtracted, so x can reach -14.
		int left = 60 - ("" + GameApp.highScore).length() * 10;
		if (left < 0) {
			left = 0;
		}
		drawText(g, "High Score: " + GameApp.highScore, (left - 14), 180, 2, 3); 
	}

	private void initSlide(boolean slideIn) {
		this.slidingIn = slideIn;
		// Resets all six slots, including any beyond the current option count.
		for (int i = 0; i < positions.length; i++) {
			if (this.slidingIn) {
				positions[i] = (-slidingStart);
				speeds[i] = slidingSpeed;
				offs[i] = slidingEnd;
			} else {
				positions[i] = 0;
				speeds[i] = slidingSpeed;
				offs[i] = 0;
			}
			settled[i] = 0;
		}
		animating = true;
	}

	/**
	 * @see: offs[] , positions[], speeds[]
	 */
	private void slideStep(int s) {
		final int ms = FixedMath.toFixed(s);
		for (int i = 0; i < positions.length; i++) {
			if (settled[i] != 1) {
				if (this.slidingIn) {
					// Velocity gains acceleration times the elapsed milliseconds, then the offset
					// moves by half of velocity times milliseconds.
					positions[i] += FixedMath.mul(speeds[i],
							ms);
					offs[i] += FixedMath.mul(positions[i],
							ms) >> 1;
					// An item settles once its velocity has turned rightward and its offset has
					// passed 0, and it snaps to 0. The animation ends when the last visible item
					// settles.
					if (positions[i] > 0 && offs[i] > 0) {
						offs[i] = 0;
						settled[i] = 1;
						if (i == options.length - 1) {
							// settled!
							animating = false;
						}
					}
				} else {
					// Slide-out is staggered: each item starts moving only after the previous one
					// is more than 5 pixels out.
					if (i == 0
							|| FixedMath
									.toInt(offs[i - 1]) > 5) {
						positions[i] += FixedMath.mul(
								speeds[i], ms);
						offs[i] += FixedMath.mul(
								positions[i], ms) >> 1;
					}

					// An item settles once it is past the screen width.
					if (FixedMath.toInt(offs[i]) > width) {
						settled[i] = 1;
						if (i == options.length - 1) {
							animating = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Translates key presses into menu navigation.
	 */
	protected final void keyPressed(int keyCode) {
		int gameAction = canvas.getGameAction(keyCode);
		if (gameAction == Canvas.UP) {
			synchronized (this) {
				up = true;
			}
		} else if (gameAction == Canvas.DOWN) {
			synchronized (this) {
				down = true;
			}
		} else if (gameAction == Canvas.FIRE) {
			synchronized (this) {
				fire = true;
			}
			System.gc();
		} else if (keyCode == -7) {
			System.gc();
			GameEngine.instance.changeScene(9);
		}
	}

}
