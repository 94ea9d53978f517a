/*
 * Checks puzzle mode's first level with PUZZLE_SEED: the start portal revealing the hero, and the
 * hero's slide to a wall. Before each test a new canvas goes to the menu and into puzzle mode,
 * then is stepped for at most 100 frames until the level scene's state is 41.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startStepped();
    }

    @Before
    public void level1() {
        canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        GameHarness.startMode(canvas, 1, GameHarness.PUZZLE_SEED);
        for (int i = 0; i < 100 && GameCanvas.levelScene.curState != 41; i++) {
            GameHarness.frame(canvas);
        }
    }

    @Test
    public void startPortalRevealsTheHeroAndOpensThePlay() {
        // The portal starts in state 2 with the hero hidden; within 50 frames the hero shows and
        // the portal goes to 0, and 10 frames later the iris size must equal irisOpen, which is
        // 30.
        Sprite portal = LevelScene.level.actors[LevelScene.level.startIndex];
        assertEquals(2, portal.state);
        assertFalse(GameHarness.hero().visible);
        for (int i = 0; i < 50 && !GameHarness.hero().visible; i++) {
            GameHarness.frame(canvas);
        }
        assertTrue(GameHarness.hero().visible);
        assertEquals(0, portal.state);
        assertEquals(30, LevelScene.irisOpen);
        GameHarness.frames(canvas, 10);
        assertEquals(LevelScene.irisOpen, canvas.irisSize);
    }

    @Test
    public void heroSlidesCellByCellAndStopsBeforeAWall() {
        GameHarness.waitReady(canvas);
        Sprite hero = GameHarness.hero();
        int x = hero.offsetX;
        int y = hero.offsetY;
        // The key is held for one frame only, yet the hero keeps sliding 7 units a frame for seven
        // frames to y + 49, then stops in state 10, and three frames later it is in state 1.
        canvas.keyPressed(GameHarness.DOWN);
        for (int row = 1; row <= 7; row++) {
            GameHarness.frame(canvas);
            canvas.keyReleased(GameHarness.DOWN);
            assertEquals(y + 7 * row, hero.offsetY);
            assertTrue(hero.moving);
        }
        GameHarness.frame(canvas);
        assertEquals(y + 7 * 7, hero.offsetY);
        assertEquals(x, hero.offsetX);
        assertFalse(hero.moving);
        assertEquals(10, hero.state);
        GameHarness.frames(canvas, 3);
        assertEquals(1, hero.state);
    }
}
