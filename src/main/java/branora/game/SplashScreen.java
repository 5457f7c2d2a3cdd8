/*
 * Shows one or two images, each zooming in from the centre over its first second, then changes to
 * scene 2. phase counts the images left to show. With two paths the second image shows first; when
 * its time runs out, the first image takes over and the startup sound plays.
 */
package branora.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class SplashScreen extends BaseScreen {

	private long timeLeft = 2000L;
	private long phase = 0L;

	private Image firstImage;
	private Image secondImage;
	private Image currentImage;

	private int drawX, drawY, drawWidth, drawHeight;
	SoundManager sound;

	public SplashScreen(GameCanvas gameCanvas, String firstPath, String secondPath,
			boolean loop) {

		super(gameCanvas);

		try {
			if (firstPath != null) {
				firstImage = Image.createImage(firstPath);
				currentImage = firstImage;
				phase = 1L;
			}
			if (secondPath != null) {
				secondImage = Image.createImage(secondPath);
				currentImage = secondImage;
				phase = 2L;
			}
		} catch (Exception exception) {
		}
		sound = SoundManager.instance;
	}

	protected final void update(long elapsedTime) {
		// With two images, phase 2 lasts 2000 ms, then phase 1 starts with 5000 ms. Because delay
		// is 2000 - timeLeft, it begins negative and the clip has no size until timeLeft falls
		// below 2000. A second after phase drops below 0, scene 2 starts.
		timeLeft -= elapsedTime;
		if (timeLeft <= 0L) {
			timeLeft = 2000L;
			phase -= 1L;
			if (phase <= 0L)
				return;
			currentImage = firstImage;
			sound.playStartup();
			if (phase == 1L) {
				timeLeft = 5000L;
				return;
			}
		}
		long duration = 1000L;
		long delay = 2000L - timeLeft;
		if (delay >= duration) {
			drawY = 0;
			drawX = 0;
			drawWidth = width;
			drawHeight = height;
			if (phase < 0L) {
				currentImage = null;
				firstImage = null;
				secondImage = null;
				sound = null;
				System.gc();
				GameEngine.instance.changeScene(2);
			}
		} else if (phase > 0L) {
			// At delay 250 of 1000, for example, the clip is a quarter of the screen in each
			// dimension, centred.
			drawWidth = (int) (width - (duration - delay) * width / duration);
			drawHeight = (int) (height - (duration - delay) * height
					/ duration);
			drawX = (width - drawWidth) / 2;
			drawY = (height - drawHeight) / 2;
		}
	}

	protected final void paint(Graphics g) {
		if (phase == 2L) {
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		g.setClip(drawX, drawY, drawWidth, drawHeight);
		g.drawImage(currentImage, (width - currentImage.getWidth()) / 2,
				(height - currentImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}

	protected final void keyPressed(int keyCode) {
		// A key skips ahead once phase is below 1, or in phase 1 while the startup player is
		// prefetched but not started.
		if (phase < 1L
				|| (phase == 1L && SoundManager.player.getState() == Player.PREFETCHED))
			GameEngine.instance.changeScene(2);
	}
}
