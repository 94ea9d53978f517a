import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    static boolean heroOnGoal() {
        Sprite goal = LevelScene.level.actors[LevelScene.level.enemyIndex];
        return GameHarness.hero().visible && GameHarness.hero().offsetX == goal.offsetX && GameHarness.hero().offsetY == goal.offsetY;
    }

    @Test
    public void firstLessonPlaysItselfToTheGoalAndTheRightSoftKeyOpensTheSecond() throws Exception {
        GameHarness.startStepped();
        GameCanvas canvas = GameHarness.restart();
        GameHarness.toMenu(canvas, 0);
        GameHarness.startMode(canvas, 3, 0);
        boolean reached = false;
        for (int i = 0; i < 200 && !reached; i++) {
            GameHarness.frame(canvas);
            reached = GameCanvas.levelScene.curState == 42 && LevelScene.level.enemyIndex >= 0 && heroOnGoal();
        }
        assertTrue(reached);
        assertEquals(0, canvas.stage);
        GameHarness.frames(canvas, 5);
        GameHarness.press(canvas, GameHarness.SOFT2);
        for (int i = 0; i < 100 && canvas.stage == 0; i++) {
            GameHarness.frame(canvas);
        }
        assertEquals(1, canvas.stage);
        assertTrue(GameHarness.until(canvas, -5, 1));
        for (int i = 0; i < 100 && GameCanvas.levelScene.curState != 42; i++) {
            GameHarness.frame(canvas);
        }
        assertEquals(42, GameCanvas.levelScene.curState);
        assertTrue(GameCanvas.levelScene.dialogBox.textLength > 0);
    }
}
