package branora.game;

import javax.microedition.midlet.MIDlet;

public class ShameGame extends MIDlet {
	Runtime t = Runtime.getRuntime();

	GameEngine host;

	public ShameGame() {
		t.freeMemory();
		t.totalMemory();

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
