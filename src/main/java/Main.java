/*
 * Runs the game as a MIDlet: the first start makes one GameCanvas, shows it and runs it on its own
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp is called again after a pause, so the null check keeps a second canvas and
        // thread from being made.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stopRunning();
        this.notifyDestroyed();
    }
}
