/*
 * Platform entry point: creates a GameApp as the engine host, starts it when the app starts, and
 * pauses and drops it on destroy.
 */
package branora.game;

import javax.microedition.midlet.MIDlet;

public class ShameGame extends MIDlet {
	Runtime runtime = Runtime.getRuntime();

	GameEngine host;

	public ShameGame() {
		runtime.freeMemory();
		runtime.totalMemory();

		host = new GameApp(this);
	}

	protected void startApp() {
		host.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		host.pause();
		host = null;
	}
}
