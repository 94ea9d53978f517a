/*
 * Runs the game on its own thread, unlike the stepped tests: it must begin in state -2 and reach
 * state -21 with flag 0 within about 20 seconds. After a hide and show it must still take a RIGHT
 * key and move to flag 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainTest {
    @Test
    public void startsAtTheLogoAndReachesTheFlags() throws Exception {
        GameCanvas canvas = GameHarness.start();
        assertEquals(-2, GameCanvas.currentState);
        for (int i = 0; i < 400 && GameCanvas.currentState != -21; i++) {
            Thread.sleep(50);
        }
        assertEquals(-21, GameCanvas.currentState);
        assertEquals(0, canvas.flagIndex);
        GameHarness.interrupt(canvas);
        Thread.sleep(300);
        canvas.keyPressed(GameHarness.RIGHT);
        canvas.keyReleased(GameHarness.RIGHT);
        for (int i = 0; i < 40 && canvas.flagIndex != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, canvas.flagIndex);
        canvas.stopRunning();
    }
}
