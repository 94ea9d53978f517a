/*
 * Plays whole levels through GameHarness: score mode's first stage solved with the LEVEL1 keys,
 * puzzle mode saving and resuming, moves mode spending its moves, and the hero leaving the board.
 * The MIDlet starts once for the class with its loop stopped, so frames advance only when a test
 * steps them. Before each test a new canvas is made on the same record store and taken to the main
 * menu in the first language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startStepped();
    }

    @Before
    public void menu() {
        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
    }

    @Test
    public void scoreModeStageClearedOpensTheNextThroughTheStageBonus() {
        GameHarness.startMode(canvas, 0, GameHarness.SCORE_SEED);
        GameHarness.waitReady(canvas);
        assertEquals(1, canvas.stageLevels[0]);
        GameHarness.play(canvas, GameHarness.LEVEL1);
        // After the last move the game must reach state -19 within 100 frames; the bonus must
        // exceed 1000, and once play resumes it must be the whole total score at stage 1.
        assertTrue(GameHarness.until(canvas, -19, 100));
        assertTrue(canvas.bonusValue > 1000);
        GameHarness.waitReady(canvas);
        assertEquals(1, canvas.stage);
        assertEquals(canvas.bonusValue, canvas.totalScore);
    }

    @Test
    public void puzzleModeSavesEachClearedLevelAndContinueResumesIt() {
        GameHarness.startMode(canvas, 1, GameHarness.PUZZLE_SEED);
        GameHarness.play(canvas, GameHarness.LEVEL1);
        GameHarness.waitReady(canvas);
        assertEquals(1, canvas.stage);
        assertTrue(canvas.hasSave);

        // A new start on the same record store: the menu reached by DOWN and FIRE must have
        // maxIndex 1, and its second entry must put the game in state -5 at stage 1.
        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.frames(canvas, 5);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.frames(canvas, 5);
        assertEquals(1, GameCanvas.menuScreen.maxIndex);
        GameHarness.press(canvas, GameHarness.DOWN);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.waitReady(canvas);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(1, canvas.stage);
        assertEquals(1, MenuScreen.lastSelected);
    }

    @Test
    public void movesModeEndsWhenTheMovesAreSpent() {
        GameHarness.startMode(canvas, 2, GameHarness.SCORE_SEED);
        GameHarness.waitReady(canvas);
        assertEquals(6, canvas.movesLeft);
        // Five moves alternating DOWN and UP spend five of the six moves; the sixth leaves none,
        // and state -4 must follow within 100 frames.
        for (int i = 0; i < 5; i++) {
            GameHarness.move(canvas, i % 2 == 0 ? GameHarness.DOWN : GameHarness.UP);
        }
        assertEquals(1, canvas.movesLeft);
        GameHarness.move(canvas, GameHarness.UP);
        assertEquals(0, canvas.movesLeft);
        assertTrue(GameHarness.until(canvas, -4, 100));
    }

    @Test
    public void heroLeavingTheBoardIsSetBackAtTheStart() {
        GameHarness.startMode(canvas, 0, GameHarness.SCORE_SEED);
        GameHarness.waitReady(canvas);
        int timer = GameCanvas.levelScene.timeUsed;
        // For SCORE_SEED's level, RIGHT takes the hero off the board; it must end at its spawn
        // offsets, with message 0 shown, timeUsed grown by at least 5, and the hero visible again
        // later.
        GameHarness.move(canvas, GameHarness.RIGHT);
        Sprite hero = GameHarness.hero();
        assertEquals(hero.spawnX, hero.offsetX);
        assertEquals(hero.spawnY, hero.offsetY);
        assertEquals(0, GameCanvas.levelScene.messageIndex);
        assertTrue(GameCanvas.levelScene.timeUsed >= timer + 5);
        GameHarness.waitReady(canvas);
        assertTrue(hero.visible);
    }
}
