import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game through Main in MicroEmulator headless and steps its frames as GameCanvas.run does. */
public class GameHarness {
    /**
     * Negative key codes the tests pass to the canvas for these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static MIDlet midlet;
    static Display display;
    static Image screen;

    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Main"});
        // Waits up to 200 × 20 ms, that is 4 s, for the emulator to start Main.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(20);
        }
        display = Display.getDisplay(midlet);
        // Then up to 4 s more for startApp to show the canvas.
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(20);
        }
        // An off-screen 128 × 128 image that frame paints into and pixel reads.
        screen = Image.createImage(128, 128);
        return (GameCanvas) display.getCurrent();
    }

    /** The game as Main starts it, with its loop stopped so that the test steps the frames. */
    static GameCanvas startStepped() throws Exception {
        GameCanvas canvas = start();
        canvas.stopRunning();
        // Gives the loop thread time to end before the test steps the frames itself.
        Thread.sleep(300);
        return canvas;
    }

    /** A new start of the game, as Main makes it, on the same phone and record store. */
    static GameCanvas restart() {
        // a new process starts with these statics fresh
        MenuScreen.menuState = 0;
        // Unloading the last level scene keeps one test's level out of the next start.
        if (GameCanvas.levelScene != null) {
            GameCanvas.levelScene.unload();
            GameCanvas.levelScene = null;
        }
        // This canvas is neither set on the display nor run on a thread, so only the test steps
        // it.
        GameCanvas canvas = new GameCanvas((Main) midlet, display);
        canvas.stopRunning();
        return canvas;
    }

    /** An incoming call: the phone hides the game and shows it again. */
    static void interrupt(GameCanvas canvas) {
        canvas.hideNotify();
        canvas.showNotify();
    }

    static void frame(GameCanvas canvas) {
        // One loop step, in the same order of calls as the running game.
        canvas.leaveScene();
        canvas.dispatchKeys();
        canvas.updateState();
        canvas.applyState();
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static void frames(GameCanvas canvas, int n) {
        for (int i = 0; i < n; i++) {
            frame(canvas);
        }
    }

    /**
     * One frame after the press and one after the release, so the game sees each on its own step.
     */
    static void press(GameCanvas canvas, int key) {
        canvas.keyPressed(key);
        frame(canvas);
        canvas.keyReleased(key);
        frame(canvas);
    }

    /** Steps until the game is in the given state, at most limit frames. */
    static boolean until(GameCanvas canvas, int state, int limit) {
        // Gives false if the state is not reached within limit frames.
        for (int i = 0; i < limit && GameCanvas.currentState != state; i++) {
            frame(canvas);
        }
        return GameCanvas.currentState == state;
    }

    /** From the start to the main menu in the language of the given flag. */
    static void toMenu(GameCanvas canvas, int flag) {
        // -21 is the flag screen and -4 the main menu.
        until(canvas, -21, 100);
        // Each Right moves the choice one flag on, so flag is the number of presses from the
        // first.
        for (int i = 0; i < flag; i++) {
            press(canvas, RIGHT);
        }
        press(canvas, FIRE);
        until(canvas, -14, 20);
        press(canvas, FIRE);
        until(canvas, -9, 5);
        press(canvas, FIRE);
        until(canvas, -4, 5);
    }

    /** LV1 as drawn for the first stage by these seeds: score and moves mode, and puzzle mode. */
    static final long SCORE_SEED = 20938, PUZZLE_SEED = 1;
    static final int[] LEVEL1 = {DOWN, LEFT, UP, LEFT, DOWN, RIGHT};

    /** From the main menu into a game mode (0 score, 1 puzzle, 2 moves, 3 tutorial); puzzle mode takes New. */
    static void startMode(GameCanvas canvas, int mode, long seed) {
        press(canvas, FIRE);
        frames(canvas, 5);
        for (int i = 0; i < mode; i++) {
            press(canvas, DOWN);
        }
        // The seed is set just before Fire, so the level the mode draws is the one LEVEL1 solves.
        GameCanvas.random = new java.util.Random(seed);
        press(canvas, FIRE);
        if (mode == 1) {
            frames(canvas, 5);
            press(canvas, FIRE);
        }
    }

    static Sprite hero() {
        return LevelScene.level.actors[LevelScene.level.heroIndex];
    }

    static boolean ready(GameCanvas canvas) {
        LevelScene scene = GameCanvas.levelScene;
        // The hero takes a key only when all of these hold: state 41, the iris fully open, the
        // banner at 11, no popup, quiz or finished level, and every dialog page shown.
        return scene != null && scene.curState == 41 && LevelScene.level != null && LevelScene.level.heroIndex >= 0
                && hero().visible && !hero().moving && canvas.irisSize == LevelScene.irisOpen && canvas.bannerTicks == 11
                && scene.popupFrame == 0 && !scene.quizOpen && !scene.levelDone
                && scene.dialogStep == scene.dialogBox.getPageCount();
    }

    /** Steps until the hero takes a move, skipping the mode's first dialog with Fire. */
    static void waitReady(GameCanvas canvas) {
        for (int i = 0; i < 300 && !ready(canvas); i++) {
            LevelScene scene = GameCanvas.levelScene;
            // A dialog still paging out is advanced with Fire; otherwise the frame just runs on.
            if (scene != null && scene.curState == 41 && canvas.irisSize == LevelScene.irisOpen
                    && scene.dialogStep < scene.dialogBox.getPageCount()) {
                press(canvas, FIRE);
            } else {
                frame(canvas);
            }
        }
    }

    /** One move by a key: the hero slides until it stops, leaves the board or reaches the goal. */
    static void move(GameCanvas canvas, int key) {
        waitReady(canvas);
        press(canvas, key);
        // Stops when the hero can move again, the level is done or state -5 is left, after at most
        // 100 frames.
        for (int i = 0; i < 100 && !ready(canvas) && !GameCanvas.levelScene.levelDone && GameCanvas.currentState == -5; i++) {
            frame(canvas);
        }
        frames(canvas, 6);
    }

    static void play(GameCanvas canvas, int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            move(canvas, keys[i]);
        }
    }
}
