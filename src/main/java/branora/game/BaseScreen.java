/*
 * Base for the game screens: keeps the owning canvas and a fixed 176 by 205 drawing area with its
 * centre at 88, 102, and gives empty update, paint, key and reset hooks that subclasses override.
 */
package branora.game;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {

	protected GameCanvas canvas;

	protected int width;
	protected int height;
	protected int centerX;
	protected int centerY;

	BaseScreen(GameCanvas canvas) {

		this.canvas = canvas;
		this.width = 176;
		this.centerX = this.width >> 1;
		this.height = 205;
		this.centerY = this.height >> 1;
	}

	protected void update(long elapsedTime) {
	}

	protected void paint(Graphics g) {
	}

	protected void keyPressed(int key) {
	}

	protected void keyRepeated(int key) {
	}

	protected void reset() {
	}
}
