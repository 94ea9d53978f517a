/*
 * Checks that tutorial mode plays each of its eight lessons by itself: the demonstration must
 * reach the goal, or close the quiz in the quiz lesson, while the visible hero stays at or above y
 * 51. SOFT2 must then open the next lesson, until stage 8 in state -5. In the first lesson, Fire
 * must stop the demonstration and let the player's keys move the hero to the goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /**
     * The hero is on the goal only when it is visible and at the goal's exact offsets.
     */
    static boolean heroOnGoal() {
        Sprite goal = LevelScene.level.actors[LevelScene.level.goalIndex];
        return GameHarness.hero().visible && GameHarness.hero().offsetX == goal.offsetX && GameHarness.hero().offsetY == goal.offsetY;
    }

    /** Steps a lesson's demonstration to the goal (the quiz lesson: to the quiz's end), the hero always above the text box. */
    static boolean demonstrate(GameCanvas canvas) {
        boolean quiz = false;
        for (int i = 0; i < 300; i++) {
            GameHarness.frame(canvas);
            LevelScene scene = GameCanvas.levelScene;
            // Only frames where the scene is in state 42 and the level has a goal are checked.
            if (scene.curState != 42 || LevelScene.level.goalIndex < 0) {
                continue;
            }
            assertTrue("lesson " + (canvas.stage + 1) + " at y " + GameHarness.hero().offsetY,
                    !GameHarness.hero().visible || GameHarness.hero().offsetY <= 51);
            // quiz stays set once a quiz has opened, so its later closing ends the demonstration.
            quiz |= scene.quizOpen;
            if (heroOnGoal() || (quiz && !scene.quizOpen)) {
                return true;
            }
        }
        return false;
    }

    static GameCanvas startTutorial() throws Exception {
        GameHarness.startStepped();
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        GameHarness.startMode(canvas, 3, 0);
        return canvas;
    }

    @Test
    public void eachLessonPlaysItselfAboveItsTextAndTheRightSoftKeyOpensTheNext() throws Exception {
        GameCanvas canvas = startTutorial();
        for (int lesson = 0; lesson < 8; lesson++) {
            assertEquals(lesson, canvas.stage);
            assertTrue("lesson " + (lesson + 1), demonstrate(canvas));
            assertTrue(GameCanvas.levelScene.dialogBox.textLength > 0);
            // Waits up to 100 frames for the iris to reach irisOpen and the banner count 11 before
            // pressing SOFT2.
            for (int i = 0; i < 100 && (canvas.irisSize != LevelScene.irisOpen || canvas.bannerTicks != 11); i++) {
                GameHarness.frame(canvas);
            }
            GameHarness.press(canvas, GameHarness.SOFT2);
            for (int i = 0; i < 100 && canvas.stage == lesson; i++) {
                GameHarness.frame(canvas);
            }
        }
        assertEquals(8, canvas.stage);
        assertEquals(-5, GameCanvas.currentState);
    }

    @Test
    public void fireHandsTheHeroToThePlayer() throws Exception {
        GameCanvas canvas = startTutorial();
        assertTrue(demonstrate(canvas));
        GameHarness.press(canvas, GameHarness.FIRE);
        LevelScene scene = GameCanvas.levelScene;
        assertTrue(!scene.demoRunning);
        int[] keys = {GameHarness.RIGHT, GameHarness.DOWN};
        for (int k = 0; k < keys.length; k++) {
            // Before each key, waits up to 100 frames for the hero to be visible and still with no
            // popup.
            for (int i = 0; i < 100 && !(GameHarness.hero().visible && !GameHarness.hero().moving && scene.popupFrame == 0); i++) {
                GameHarness.frame(canvas);
            }
            GameHarness.press(canvas, keys[k]);
        }
        for (int i = 0; i < 100 && !heroOnGoal(); i++) {
            GameHarness.frame(canvas);
        }
        assertTrue(heroOnGoal());
    }
}
