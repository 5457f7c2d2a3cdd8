/*
 * Supplies each scene to GameEngine, loads the four bitmap font strips, and keeps the sound
 * setting and high score in one option record. initResources reads that record into the static
 * SoundManager.soundEnabled and highScore, and releaseResources writes them back in the same
 * layout. drawText and drawString render text one glyph at a time. For each glyph they clip the
 * drawing area to the glyph's width and draw the whole font strip shifted left, so only that glyph
 * falls inside the clip.
 */
package branora.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends GameEngine {

	/**
	 * Each font image is a strip with all glyphs side by side, and drawString shows one glyph at a
	 * time by clipping. If an image fails to load, the exception is swallowed and the remaining
	 * fonts are not loaded.
	 */
	public static Image smallFont, blueFont, redFont, yellowFont;
	public static int highScore = 0;
	public static Image fallbackImage;

	/**
	 * Construct with reference to Application-Manager.
	 * 
	 */
	public GameApp(MIDlet midlet) {
		super(midlet);
		// Creates the shared SoundManager instance that SplashScreen later reads from
		// SoundManager.instance, so it must exist before any splash scene is built.
		SoundManager.getInstance();
		highScore = 0;
		try {
			smallFont = Image.createImage("/font_smallHelp.png");
			blueFont = Image.createImage("/font_blue.png");
			redFont = Image.createImage("/font_red.png");
			yellowFont = Image.createImage("/font_small_yellow_message.png");
		} catch (Exception e) {
		}
	}

	public GameApp() {
	}

	public final BaseScreen createMainScene() {
		return new SplashScreen(canvas, "/yoshe/title.png", "/logo.png", false);
	}

	public final BaseScreen createOptionsScene() {
		return new GameMenuScene(canvas);
	}

	public final BaseScreen createResultScene() {
		// With only one image path, the splash runs a single phase before changing to scene 2.
		return new SplashScreen(canvas, "gameover.png", null, true);
	}

	public final MainMenu createScreen() {
		return new MainMenu(canvas);
	}

	public final BaseScreen createHelpScene() {
		String[] helpText = {
				"Clear the playfield by popping",
				" bubbles in combinations of 2 ",
				"  or more.The more you pop at",
				"            once,the higher your",
				"                 score!Have fun!", "",
				"          2008 SAMPLE STUDIO",
				"               VISIT OUR WEBSITE :",
				"  WWW.STUDIO.EXAMPLE   ", "                                   ***" };
		return new CreditsScreen(canvas, "Help", helpText);
	}

	public final BaseScreen createAboutScene() {
		return null;
	}

	public final BaseScreen createGameScene() {
		return new PuzzleScreen(canvas);
	}

	public final void releaseResources() {
		// initResources reads this record back as four bytes and then an int high score. Only the
		// third byte carries state: 0 for sound on, 1 for off.
		final OptionStore os = new OptionStore("ShOptns");
		byte[] buf = {0,0,0,0};

		buf[0] = 1;
		buf[1] = 5;
		buf[2] = (byte) (SoundManager.soundEnabled ? 0 : 1);
		buf[3] = 0;

		os.setRecord(buf, highScore);
	}

	public final void initResources() {
		final OptionStore os = new OptionStore("ShOptns");
		final int count = os.getNumRecords();
		
		// With no record yet, a zeroed one is stored. Its third byte, 0, matches the sound-on
		// default set here.
		if(count<1) {
			byte[] buf = { 0, 0, 0, 0 };
			os.addRecord(buf, highScore);
			SoundManager.soundEnabled = true;
			highScore = 0;
			return;
		}
		// read back the option bytes
		try {
			// Record 1 is the single record created on first run. The first, second and fourth
			// bytes are read only to skip past them. A read failure leaves the current sound flag
			// and high score as they were.
			ByteArrayInputStream bais = new ByteArrayInputStream(os.getRecord(1));
			DataInputStream dins = new DataInputStream(bais);
			dins.readByte();
			dins.readByte();
			SoundManager.soundEnabled = (dins.readByte()==0); // 0 means sound on
			dins.readByte();
			highScore = dins.readInt();
		} catch (IOException e) {
		}
	}

	/**
	 * Draws text in the bitmap font for colours 1 and 2, else in the current
	 * font with the given RGB colour.
	 */
	public static void drawText(Graphics g, String s, int x, int y,
			int anchor, int color) {
		// Colours 1 and 2 are codes for the bitmap fonts, not RGB values, and both use font 1:
		// code 1 gives the small font, code 2 the yellow one. The anchor is ignored on this path.
		if (color == 1 || color == 2) {
			drawString(g, s, x, y, 1, color);
		} else {
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		}
	}

	public static void drawString(Graphics g, String str, int x, int y, int font,
			int color) {
		// The caller's clip is saved here because every glyph below replaces it.
		int cnt = 0;
		final int oldX = g.getClipX();
		final int oldY = g.getClipY();
		final int oldW = g.getClipWidth();
		final int oldH = g.getClipHeight();

		// offsets and offsets2 give, by glyph code, the x position where each glyph starts in the
		// strip. A glyph's width is the next entry minus its own, so each table must have an entry
		// at code + 1.
		final int offsets[] = { 0, 5, 19, 30, 42, 54, 65, 78, 90, 101, 107, 115,
				128, 138, 152, 163, 175, 187, 199, 211, 223, 235, 249, 261, 274,
				287, 299, 311, 321, 332, 342, 354, 364, 375, 386, 398, 403, 411,
				422, 427, 442, 452, 465, 476, 487, 497, 509, 519, 529, 540, 553,
				566, 577, 587, 591, 596, 608, 619, 685, 690, 695, 707, 789, 801,
				807, 820, 832, 844, 856, 868, 878, 890, 902, 907 };

		final int offsets2[] = { 0, 5, 19, 30, 42, 54, 65, 77, 90, 101, 106,
				115, 128, 138, 152, 163, 175, 187, 199, 211, 223, 235, 249, 261,
				275, 287, 299, 311, 322, 332, 343, 353, 364, 375, 386, 398, 404,
				411, 422, 428, 441, 452, 465, 475, 486, 496, 506, 516, 528, 539,
				552, 565,
				575, 586, 590, 595, 607, 618, 684, 689, 694,
				706,
				788, 799, 806, 819, 831, 843, 855, 867, 877,
				889,
				902, 907

		};

		// smallSize plays the same role for the small font when font 1 is asked for.
		final int smallSize[] = { 8, 10, 19, 26, 33, 40, 47, 54, 61, 68, 71, 76,
				83, 89, 99, 105, 112, 119, 126, 133, 140, 147, 154, 161, 170,
				177, 184, 190, 197, 204, 211, 218, 225, 230, 237, 244, 247, 251,
				257, 260, 269, 276, 283, 290, 297, 303, 310, 315, 322, 329, 340,
				347, 354, 360, 363, 366, 373, 380, 423, 426, 430, 436, 481, 488,
				491, 498, 505, 512, 519,
				526,
				533,
				540, 547, 550 };

		while (cnt < str.length()) {
			char ch = str.charAt(cnt);
			int c = 0;

			// Glyph codes are: space 0, A-Z 1-26, a-z 27-52, '.' 53, digits 62-71, and a few
			// symbols at fixed codes. For example, 'c' gives 3 + 26 = 29 and '7' gives 69.
			if (ch >= 'A' && ch <= 'Z')
				c = ch - 'A' + 1; // 'A' offset in our font image
			else if (ch >= 'a' && ch <= 'z')
				c = ch - 'a' + 1 + 26; // 'a' offset
			else if (ch == '.')
				c = 0 + 1 + 26 + 26; // '.' offset
			else if (ch == ' ')
				c = 0;
			else if (ch >= '0' && ch <= '9')
				c = ch - '0' + 62; // offset to numbers
			else if (ch == '!')
				c = 54; // !
			else if (ch == '?')
				c = 55; // ?
			else if (ch == '*')
				c = 56;
			else if (ch == ':')
				c = 59; // colon
			else if (ch == '/')
				c = 60; // slash
			else if (ch == ',')
				c = 58; // comma
			else if (ch == '\'')
				c = 72; // quote
			else {
				// Any character without a glyph is skipped without advancing x.
				cnt++;
				continue;
			}

			// Each branch clips to the glyph's width at x and draws the strip shifted left by the
			// glyph's start. For example, 'B' (code 2) is clipped to offsets[3] - offsets[2]
			// pixels. Small text in font 2 then advances by that width plus 2 pixels of spacing.
			if ((color == 1) && (font == 2)) {
				g.setClip(x, y, (offsets[c + 1] - offsets[c]),
						smallFont.getHeight());
				g.drawImage(smallFont, x - offsets[c], y, 0);
				x += ((offsets[c + 1] - offsets[c]) + 2);
				cnt++;
			} else if ((color == 2) && (font == 2)) {

				// Draw the text in the blue font.
				if (ch == ' ') {
					// A space is only a gap: x moves by the space glyph's width and nothing is
					// drawn.
					x += ((offsets[c + 1] - offsets[c]));
					cnt++;
				} else {
					g.setClip(x, y, (offsets[c + 1] - offsets[c]), blueFont
							.getHeight());
					g.drawImage(blueFont, x - offsets[c], y, 0);
					// Blue and red glyphs overlap their neighbours by one pixel.
					x += ((offsets[c + 1] - offsets[c]) - 1);
					cnt++;
				}
			}

			else if ((color == 1) && (font == 1)) {
				// Small text in font 1 uses the smallSize table and packs glyphs with no extra
				// spacing.
				g.setClip(x, y, (smallSize[c + 1] - smallSize[c]),
						smallFont.getHeight());
				g.drawImage(smallFont, x - smallSize[c], y, 0);
				x += ((smallSize[c + 1] - smallSize[c]));
				cnt++;
			} else if ((color == 3) && (font == 2)) {

				// Draw the text in the red font.

				if (ch == ' ') {

					x += ((offsets[c + 1] - offsets[c]));
					cnt++;
				} else {
					g.setClip(x, y, (offsets[c + 1] - offsets[c]), redFont
							.getHeight());
					g.drawImage(redFont, x - offsets[c], y, 0);
					x += ((offsets[c + 1] - offsets[c]) - 1);
					cnt++;
				}
			} else if ((color == 2) && (font == 1)) {

				// Yellow text uses offsets2 and, unlike blue and red, draws a space as an ordinary
				// glyph.
				g.setClip(x, y, (offsets2[c + 1] - offsets2[c]), yellowFont
						.getHeight());
				g.drawImage(yellowFont, x - offsets2[c], y, 0);
				x += ((offsets2[c + 1] - offsets2[c]) - 1);
				cnt++;

			} else
				cnt++;
		}
		// Restores the caller's clip. Font and colour pairs not handled above draw nothing but
		// still reach this line.
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
