/*
 * Checks that settings and high scores written to the record store are read back by a new start
 * made with GameHarness.restart. toNameEntry plays score mode's first level with LEVEL1 and then
 * runs the next level's timer out, to reach state -17. All tests share one record store, so scores
 * one test saves can be seen by another.
 */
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

    /** Score mode's first level solved and the next one's time run out: the name entry, for the score it returns. */
    private static int toNameEntry(GameCanvas canvas) {
        GameHarness.startMode(canvas, 0, GameHarness.SCORE_SEED);
        GameHarness.play(canvas, GameHarness.LEVEL1);
        GameHarness.waitReady(canvas);
        int score = canvas.totalScore;
        assertTrue(score > 0);
        // timeUsed is set to half the width of imgTime, and state -17 must then follow within 100
        // frames.
        GameCanvas.levelScene.timeUsed = GameCanvas.levelScene.imgTime.getWidth() >> 1;
        assertTrue(GameHarness.until(canvas, -17, 100));
        return score;
    }

    @Test
    public void volumeSetInSettingsIsReadByANewStart() {
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        // Two DOWNs and FIRE open state -10 with volumeLevel 4; after two LEFTs and FIRE the game
        // is back in state -4, and a new start must read savedVolume 0 with music off.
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
        assertEquals(0, canvas.savedVolume);
        assertFalse(canvas.musicOn);
    }

    @Test
    public void newScoreLandsInItsSortedPlaceAndIsReadByANewStart() {
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        // A saved top score of 1000000 makes the new, lower score land in slot 1 below it.
        canvas.scores[0] = 1000000;
        canvas.recordNames[0] = "TOP";
        canvas.saveScores();
        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        assertEquals(1000000, canvas.scores[0]);

        int score = toNameEntry(canvas);
        // These presses build the name that a new start must read back as BCA; FIRE must lead to
        // state -18.
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.RIGHT);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        assertEquals(-18, GameCanvas.currentState);

        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        assertEquals(1000000, canvas.scores[0]);
        assertEquals(score, canvas.scores[1]);
        assertEquals("BCA", canvas.recordNames[1]);
        assertEquals(0, canvas.scores[2]);
    }

    @Test
    public void aCallDuringNameEntryLeavesOneEntryForTheScore() {
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        // The score table is zeroed in memory first, so the new score must take slot 0.
        for (int i = 0; i < canvas.scores.length; i++) {
            canvas.scores[i] = 0;
        }
        int score = toNameEntry(canvas);
        // The interrupt during name entry makes the next frame show state -16; SOFT1 goes back to
        // -17 and FIRE enters the name, so a new start must find the score only in slot 0.
        GameHarness.interrupt(canvas);
        GameHarness.frame(canvas);
        assertEquals(-16, GameCanvas.currentState);
        GameHarness.press(canvas, GameHarness.SOFT1);
        assertEquals(-17, GameCanvas.currentState);
        GameHarness.press(canvas, GameHarness.FIRE);

        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        assertEquals(score, canvas.scores[0]);
        assertEquals(0, canvas.scores[1]);
    }
}
