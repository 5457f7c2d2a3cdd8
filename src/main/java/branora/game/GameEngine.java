/*
 * Runs the MIDlet's life cycle and switches between scenes identified by integer ids. On its first
 * call, start() gets the Display, calls the subclass's initResources, builds the static
 * GameCanvas, makes it current and runs it on its own thread. When startAction is 0, it then opens
 * scene 1; later calls only unpause the canvas and restart stopped music. pause() tears down the
 * player, resources, scene references and display, so the next start() rebuilds everything.
 * changeScene creates scenes through the abstract factory methods and hands each to
 * canvas.setScreen, and scenes call it back through the static instance.
 */
package branora.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine {
    public MIDlet    midlet            = null;
    /**
     * Set by the MIDlet constructor only; scenes such as the game menu reach changeScene through
     * it, and the no-argument constructor leaves it unset.
     */
    public static GameEngine instance  = null;

    /**
     * The menu is kept across scene changes and reused by ids 2 and 12 rather than recreated; only
     * pause clears it.
     */
    private MainMenu screen = null;
    public static BaseScreen currentScene = null;
    private BaseScreen optionsScene = null;
    private BaseScreen helpScene   = null;
    private BaseScreen aboutScene   = null;
    /**
     * Static and kept while the menu is shown, so id 4 can return to the same game and id 3 can
     * reset it instead of building a new one.
     */
    public static BaseScreen gameScene  = null;
    /**
     * Also serves as the started flag: null means start() must build the canvas and thread again.
     */
    private Display display           = null;
    private int startAction            = 0;
    private Thread thread;


    public static GameCanvas canvas;

    public GameEngine(){}

    public GameEngine(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
    }

    public final void exit() {
        pause();
        midlet.notifyDestroyed();
    }

    public final void start(){
        if(this.display == null) {
            this.display = Display.getDisplay(this.midlet);
            
            initResources();

            canvas = new GameCanvas();

            setScreen(canvas);

            // The canvas is run on a separate thread, so start() returns to the MIDlet while the
            // canvas keeps running.
            this.thread = new Thread(canvas);
            this.thread.start();

            if (startAction == 0) {
                changeScene(1);
            }
        } else {
            // Both branches start the player only in the PREFETCHED state, when it is stopped but
            // ready, and only if the current or game scene is the one on the canvas.
            canvas.paused = false;

            // resume the music of the current or the game scene
            if (SoundManager.player != null && currentScene == canvas.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
                try {
                    SoundManager.player.start();
                } catch (Exception ex) { }
            } else if (SoundManager.player != null && gameScene == canvas.currentScreen && SoundManager.player.getState() == Player.PREFETCHED){
                try {
                    SoundManager.player.start();
                } catch (Exception ex) { }
            }
        }
    }

    public final void pause() {
        try {
            // The player may be null; the resulting exception is caught and the reference is still
            // cleared, so pause works whether or not music was playing.
            SoundManager.player.stop();
            SoundManager.player.close();
            SoundManager.player = null;
        } catch (Exception ex) {
            SoundManager.player = null;
        }

        releaseResources();

        canvas.stopped = true;
        this.screen = null;

        gameScene    = null;
        aboutScene  = null;
        helpScene    = null;
        optionsScene = null;
        currentScene = null;

        // Clearing display makes the next start() take the first-run branch.
        this.display = null;

        Display.getDisplay(this.midlet).setCurrent(null);
    }

    public final void setScreen(Displayable screen){
        this.display.setCurrent(screen);
        // Full-screen mode is applied to the static canvas whatever displayable is passed, so the
        // canvas must exist first, as start() ensures.
        canvas.setFullScreenMode(true);
    }

    public abstract MainMenu createScreen();
    public abstract BaseScreen createMainScene();
    public abstract BaseScreen createOptionsScene();
    public abstract BaseScreen createHelpScene();
    public abstract BaseScreen createResultScene();
    public abstract BaseScreen createAboutScene();
    public abstract BaseScreen createGameScene();
    public abstract void releaseResources();
    public abstract void initResources();

    public final void changeScene(int id) {
        // Requests collection so the outgoing scene's objects can be reclaimed before the next
        // scene loads its images.
        System.gc();

        switch(id){
            case 9: // exit
                try {
                    SoundManager.player.stop();
                    SoundManager.player.close();
                    SoundManager.player = null;
                } catch (Exception ex) {
                    SoundManager.player = null;
                }

                releaseResources();

                // exit() below calls pause(), which finds the player already null (caught) and
                // calls releaseResources a second time.
                canvas.setScreen(null);

                this.thread = null;

                exit();
                break;

            case 1: // main scene
                currentScene = createMainScene();

                canvas.setScreen(currentScene);
                break;

            // Falls through into the menu case after turning off the menu's continue option; the
            // game menu scene uses this id to leave.
            case 12: // reload the menu background, then show the menu
                if (this.screen != null)
                    this.screen.disableContinue();

                try {
                    if (this.screen.background == null)
                        this.screen.background = Image.createImage("/yoshe/yoshe_1.png");
                } catch (Exception ex) { }
                // fall through

            case 2: // menu
                try {
                    // The first visit creates the menu; later visits call show() on the existing
                    // one.
                    if (this.screen == null) {
                        this.screen = createScreen();
                    } else {
                        this.screen.show();
                    }

                    canvas.setScreen(this.screen);

                    // Entering the menu drops the secondary scenes so they are rebuilt on the next
                    // visit, while gameScene is kept.
                    this.aboutScene   = null;
                    this.helpScene    = null;
                    this.optionsScene = null;
                    currentScene = null;

                    if (this.screen.background == null) {
                        this.screen.background = Image.createImage("/yoshe/yoshe_1.png");
                    }
                } catch (Exception ex) { }
                break;

            case 10: // result scene
                this.screen.disableContinue();
                currentScene = createResultScene();

                canvas.setScreen(currentScene);
                break;


            case 8: // options
                // Options are created lazily and kept until the menu is entered again; help and
                // about are recreated on every visit.
                if (this.optionsScene == null){
                    this.optionsScene = createOptionsScene();
                }

                canvas.setScreen(this.optionsScene);
                break;

            case 5: // help
                this.helpScene = createHelpScene();

                canvas.setScreen(this.helpScene);
                break;

            case 7:
            case 11: // about
                this.aboutScene = createAboutScene();

                canvas.setScreen(this.aboutScene);
                break;

            case 3: // new game
                // Starting a game enables the menu's continue option and drops the menu background
                // to free its image.
                this.screen.enableContinue();
                this.screen.background = null;
                System.gc();

                if(gameScene == null){

                    gameScene = createGameScene();
                    
                    canvas.setScreen(gameScene);
                } else {

                    gameScene.reset();

                    canvas.setScreen(gameScene);
                }
                break;
                
            case 4: // back to the running game
                // If no game exists, the canvas keeps its current screen and only the background
                // is dropped.
                if (gameScene != null) {
                    canvas.setScreen(gameScene);
                }
            
                this.screen.background = null;
                System.gc();
                break;
        }
    }

}
