import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startStepped();
    }

    @Test
    public void volumeSetInSettingsIsReadByANewStart() {
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertEquals(-10, GameCanvas.currentState);
        assertEquals(4, canvas.volumeLevel);
        GameHarness.press(canvas, GameHarness.LEFT);
        GameHarness.press(canvas, GameHarness.LEFT);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertEquals(-4, GameCanvas.currentState);

        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        assertEquals(0, canvas.savedLevel);
        assertFalse(canvas.musicOn);
    }
}
