/*
 * Runs the game loop on its own thread and forwards each update, paint and key event to the
 * current BaseScreen. Until setScreen supplies a non-null screen, screenActive keeps all
 * forwarding off, and paused keeps the loop from ticking. showNotify and hideNotify also resume or
 * stop the shared SoundManager player when the app is shown or hidden.
 */
package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Logic is organised into GameScenes.
 * Each element is rendered / updated from this class.
 */
public final class GameCanvas extends Canvas implements Runnable {

	BaseScreen currentScreen;
	boolean screenActive;
	protected boolean paused = false;
	protected boolean stopped = false;

	public GameCanvas() {
		paused = true;
		screenActive = false;
	}

	/********************************************************************
	 * UPDATE OF GAME LOOP
	 ********************************************************************/
	private void tick(long elapsedTime) {

		if (!screenActive) {
			return;
		}
		currentScreen.update(elapsedTime);
	}

	protected final void paint(Graphics g) {
		if (!screenActive) {
			return;
		}
		currentScreen.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		if (!screenActive) {
			return;
		}
		currentScreen.keyPressed(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		if (!screenActive) {
			return;
		}
		currentScreen.keyRepeated(keyCode);
	}

	/********************************************************************
	 * GAME-PAUSE FUNCTIONALITY
	 ********************************************************************/
	protected final void showNotify() {
		paused = false;
		// Music resumes only if a player exists and is prefetched (loaded but not started). It
		// also requires that this canvas is showing either the engine's current scene or its game
		// scene.
		if (SoundManager.player != null && GameEngine.currentScene == currentScreen) {
			if (SoundManager.player.getState() == Player.PREFETCHED)
				 {
					try {
						SoundManager.player.start();
					} catch (Exception e) {
					}
				}
		} else if (SoundManager.player != null
				&& GameEngine.gameScene == currentScreen) {
			if (SoundManager.player.getState() == Player.PREFETCHED)
			{
				try {
					SoundManager.player.start();
				} catch (Exception e) {
				}
			}
		}

	}

	protected final void hideNotify() {
		paused = true;
		// A started player is only stopped, so showNotify can restart it. Otherwise, on the game
		// scene, the player is closed and dropped, and any failure still leaves the field null.
		if (SoundManager.player != null
				&& SoundManager.player.getState() == Player.STARTED) {
			try {
				SoundManager.player.stop();
			} catch (Exception ex) {
			}

		} else if (currentScreen == GameEngine.gameScene) {

			try {
				SoundManager.player.close();
				SoundManager.player = null;
			} catch (Exception ex) {
				SoundManager.player = null;
			}

		}
	}

	public final void setScreen(BaseScreen screen) {
		paused = true;
		// currentScreen and screenActive change together under the canvas lock. A null screen
		// turns all forwarding off.
		synchronized (this) {
			this.currentScreen = screen;
			this.screenActive = this.currentScreen != null;
		}
		paused = false;
	}

	/********************************************************************
	 * Runnable THREAD ENTRY-POINT
	 ********************************************************************/
	public final void run() {
		long elapsedSinceLastTick = 0L;
		long currentTime = System.currentTimeMillis();
		while (!stopped) {
			long time = System.currentTimeMillis();
			// Each pass hands the real milliseconds since the previous pass to the screen, so
			// screens scale movement by elapsed time. sleep(0) only yields and sets no frame cap.
			elapsedSinceLastTick = time - currentTime;
			currentTime = time;
			try {
				if (!paused) {
					tick(elapsedSinceLastTick);
					try {
						if (!stopped)
							repaint();
					} catch (Exception e) {
					}

				}
				Thread.sleep(0L);
			} catch (InterruptedException interruptedException) {
			}
		}
	}

}
