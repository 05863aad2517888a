/*
 * Builds the PuzzleCanvas once, makes it the current screen and starts its static game thread;
 * destroyApp and exit both end the game through PuzzleCanvas.stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its game thread.
 */
public class GameMidlet extends MIDlet {

    private PuzzleCanvas canvas;

    protected void startApp() {
        // startApp also runs on every resume, so only the first call builds and starts anything.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            PuzzleCanvas.thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        PuzzleCanvas.stop();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
