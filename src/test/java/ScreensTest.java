/*
 * Paints the logo, flag and menu screens into the harness's 128 by 128 image, and checks the
 * states that keys lead to from each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameHarness.startStepped();
    }

    @Test
    public void logoAndFlagsPaint() {
        canvas = GameHarness.restart();
        GameHarness.frames(canvas, 5);
        assertEquals(-2, GameCanvas.currentState);
        // Five frames into a new start, the centre pixel must not be white.
        assertNotEquals(0xFFFFFF, GameHarness.pixel(64, 64));
        assertTrue(GameHarness.until(canvas, -21, 100));
        GameHarness.frame(canvas);
        // From flag 0, LEFT must give flag index 4, and the flag screen's images must be loaded.
        GameHarness.press(canvas, GameHarness.LEFT);
        assertEquals(4, canvas.flagIndex);
        assertTrue(canvas.flagBorder != null && canvas.flagNameImg != null && canvas.softKeyImage != null);
    }

    @Test
    public void everyScreenOfTheMenusPaints() {
        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        assertEquals(-4, GameCanvas.currentState);
        // Each DOWN then FIRE from the menu opens the next of these states; SOFT1 must leave state
        // -10 at once and the others after one more frame.
        int[] screens = {-11, -10, -8, -18};
        for (int i = 0; i < screens.length; i++) {
            GameHarness.press(canvas, GameHarness.DOWN);
            GameHarness.press(canvas, GameHarness.FIRE);
            GameHarness.frames(canvas, 3);
            assertEquals(screens[i], GameCanvas.currentState);
            GameHarness.press(canvas, GameHarness.SOFT1);
            if (screens[i] == -10) {
                assertEquals(-4, GameCanvas.currentState);
            } else {
                GameHarness.frames(canvas, 1);
            }
            assertEquals(-4, GameCanvas.currentState);
        }
        // The entry after them opens state -7, and SOFT2 followed by 12 frames must return to the
        // menu.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.frames(canvas, 2);
        assertEquals(-7, GameCanvas.currentState);
        GameHarness.press(canvas, GameHarness.SOFT2);
        GameHarness.frames(canvas, 12);
        assertEquals(-4, GameCanvas.currentState);

        // The next two entries must set MenuScreen.menuState to 1 and then to 2, and at 2 maxIndex
        // must be 0.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.frames(canvas, 6);
        assertEquals(1, MenuScreen.menuState);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.frames(canvas, 6);
        assertEquals(2, MenuScreen.menuState);
        assertEquals(0, canvas.menuScreen.maxIndex);
    }
}
