/*
 * Shows a sequence of four full-screen pages, each with two button frames along the bottom. Left
 * or right moves the highlight between the frames. keyPressed only records flags under the
 * object's lock. The synchronized update consumes those flags once per call and then clears them,
 * so each press acts at most once. Fire on the right button advances to the next page. Fire on the
 * left button, or moving past the last page, drops the images and returns to the menu via
 * changeScene(12).
 */
package branora.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameMenuScene extends BaseScreen {

    /**
     * Index 0 is the plain frame, 1 the highlighted frame, and 2 to 5 the pages.
     */
    private Image[] images = null;
    
    String[] imagePaths = { "/buttonframe.png", "/buttonframe_over.png", "/drsudoku.png", "/parkingjam.png", "/jewelminer.png", "/kontiki.png"};
    
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    boolean cancelled;

    /**
     * 0 highlights the left button at x 8, 1 the right button at x 158.
     */
    byte direction;
    byte selection;

    GameMenuScene(GameCanvas canvas) {
        super(canvas);
        this.images = loadImages(this.imagePaths);
        this.cancelled = false;
        this.firePressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.selection = 0;
        this.direction = 0;
    }

    protected final void paint(Graphics g) {
        // selection 0 to 3 maps to images 2 to 5; for example, selection 2 draws images[4].
        g.drawImage(images[2 + selection], 0,0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(images[0], 8, 185, Graphics.TOP|Graphics.LEFT);
        g.drawImage(images[0], 158, 185, Graphics.TOP|Graphics.LEFT);

        // The highlight is drawn over the plain frame at the chosen position.
        if (direction == 0) {
            g.drawImage(images[1], 8, 185, Graphics.TOP|Graphics.LEFT);
        }
        else {
            g.drawImage(images[1], 158, 185, Graphics.TOP|Graphics.LEFT);
        }

    }
    
    protected final void keyPressed(int keyCode) {
        // The device key is mapped to a game action; any other action is ignored.
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.LEFT:
                synchronized (this) {
                    this.leftPressed = true;
                }
                break;
            case Canvas.RIGHT:
                synchronized (this) {
                    this.rightPressed = true;
                }
                break;
            case Canvas.FIRE:
                synchronized (this) {
                    this.firePressed = true;
                }
                break;
        }
    }
    
    public final synchronized void update(long elapsedTime) {
        // Left and right both toggle between the two buttons, so pressing both before one update
        // still toggles only once.
        if (this.leftPressed || this.rightPressed) {
            if (direction == 0) {
                direction++;
            } else {
                direction--;
            }
        }

        if (firePressed) {
            // For example, with selection 3 a fire on the right button makes it 4, which is past
            // the last page and leaves the menu.
            if (direction == 1 ) {
                selection++;

                if (selection > 3) {
                    this.images = null;
                    this.imagePaths = null;
                    GameEngine.instance.changeScene(12);
                }
            } else {
                leaveMenu();
            }
        }

        if (cancelled) {
            // selection is a signed byte, so going below 0 reaches -1 and leaves.
            selection--;

            if (selection < 0) {
                this.images = null;
                this.imagePaths = null;
                GameEngine.instance.changeScene(12);
            }
        }

        // Clearing the flags here means a press is handled once, and key events arriving during
        // update wait on the lock.
        this.cancelled = false;
        this.firePressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
    }

    private void leaveMenu() {
        this.images = null;
        this.imagePaths = null;
        GameEngine.instance.changeScene(12);
    }


    private static Image[] loadImages(String[] paths) {
        Image[] images = new Image[paths.length];

        try {
            images[0] = Image.createImage(paths[0]);

            // Equal adjacent paths share one Image; an IOException stops loading and leaves the
            // remaining entries null.
            for (int i = 1; i < images.length; i++) {
                images[i] = paths[i].equals(paths[i - 1]) ? images[i - 1] : Image.createImage(paths[i]);
            }
        } catch (IOException e) { }

        return images;
    }
}
