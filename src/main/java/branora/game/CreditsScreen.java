package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Marquee Credits screen
 */
final class CreditsScreen extends BaseScreen {

	private String[] lines;
	private String title;
	private Image copyrightImage;
	private volatile int scrollY = 0;
	private volatile int scrollMax = 0;
	private int clipTop = 0;
	private long elapsedTime = 0;
	Font font;

	public CreditsScreen(GameCanvas canvas, String title, String[] lines) {

		super(canvas);

		this.lines = lines;
		this.title = title;
		this.scrollY = 0;

		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);

		try {
			this.copyrightImage = Image.createImage("/copyRight.png");
		} catch (Exception e) {
		}

		elapsedTime = 0;
	}

	public final void paint(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, width, height);

		GameApp.drawText(g, title, centerX - 20, 10, Graphics.HCENTER, 2);

		clipTop = 30;

		g.setClip(0, clipTop, width, height - clipTop);

		g.setFont(font);

		int y = clipTop - scrollY;

		// Limit is lines * 17 - 205 + 30, so 20 lines give 165; it stays 0 until the first paint,
		// so update cannot scroll before then.
		scrollMax = lines.length * 17 - height + clipTop;
		int i = 0;
		while (i < lines.length && y <= height) {
			GameApp.drawText(g, lines[i], 6, y, Graphics.HCENTER, 1);
			y += 17;
			i++;
		}

		g.setColor(0xE3D041);
		g.drawImage(copyrightImage, centerX - 10 - copyrightImage.getWidth()
				- 10 - 45, 131, Graphics.TOP | Graphics.LEFT);
	}

	protected final void update(long t) {
		this.elapsedTime += t;

		if (this.elapsedTime >= 200) {
			if (this.scrollY < this.scrollMax) {
				// Whole 200 ms periods are added and the rest is kept, so 450 ms adds 2 pixels and
				// carries 50 ms.
				this.scrollY += (this.elapsedTime / 200);
			}
			this.elapsedTime %= 200;
		}
	}

	protected final void keyPressed(int key) {

		if (key == -7) {
			GameEngine.instance.changeScene(2);
		} else if (canvas.getGameAction(key) == Canvas.UP) {
			synchronized (this) {
				if (this.scrollY > 0) {
					this.scrollY -= 20;
				}
			}
		} else if (canvas.getGameAction(key) == Canvas.DOWN) {
			synchronized (this) {
				if (this.scrollY < this.scrollMax) {
					this.scrollY += 20;
				}
			}
		}
	}
}
