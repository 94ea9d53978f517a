/*
 * Checks each language's strings, the bitmap font's anchors and the text pager's wrapping. For
 * each of the five flags a new start goes to the menu, every string table must have its listed
 * entries non-null and non-empty, and help must open with text to scroll. The five help texts must
 * all differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TextTest {
    /**
     * Checks entries 0 to count - 1, skipping index skip; -1 skips none.
     */
    static void assertEntries(String[] section, int count, int skip) {
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                assertNotNull("entry " + i, section[i]);
                assertFalse("entry " + i, section[i].length() == 0);
            }
        }
    }

    /** The first row that a text drawn at y 64 with the given anchor covers. */
    static int topRow(String text, int anchor) {
        // Clears the screen to black, draws the text at x 0, y 64, and scans column 3 down for the
        // first non-black pixel, giving 127 if none is found above it.
        Graphics g = GameHarness.screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        GameCanvas.bitmapFont.drawText(g, text, 0, 64, anchor);
        int row = 0;
        while (row < 127 && GameHarness.pixel(3, row) == 0) {
            row++;
        }
        return row;
    }

    @Test
    public void eachFlagLoadsItsLanguageAndHelpOpens() throws Exception {
        GameHarness.startStepped();
        Set<String> helps = new HashSet<String>();
        for (int flag = 0; flag < 5; flag++) {
            GameCanvas canvas = GameHarness.restart();
            GameHarness.toMenu(canvas, flag);
            assertEquals(flag, canvas.languageIndex);
            assertEquals(-4, GameCanvas.currentState);
            helps.add(GameStrings.helpText);
            assertEntries(GameStrings.menuLabels, 13, -1);
            assertEntries(new String[] {GameStrings.quitPrompt, GameStrings.yesText, GameStrings.noText,
                    GameStrings.exitMessage, GameStrings.exitPrompt, GameStrings.titleScrollText, GameStrings.resumeText,
                    GameStrings.lessonEndText, GameStrings.helpText, GameStrings.nameEntryText, GameStrings.endingText,
                    GameStrings.betOptionText, GameStrings.skipOptionText}, 13, -1);
            assertEntries(GameStrings.softKeyLabels, 2, -1);
            assertEntries(GameStrings.modeIntros, 3, -1);
            assertEntries(GameStrings.creditLines, 1, -1);
            assertEntries(GameStrings.optionLabels, 5, -1);
            // Index 3 of the result messages is exempt from the check.
            assertEntries(GameStrings.resultMessages, 6, 3);
            assertEntries(GameStrings.roundMessages, 6, -1);
            assertEntries(GameStrings.lessonTexts, 9, -1);
            assertEntries(GameStrings.answerLabels, 2, -1);

            GameHarness.press(canvas, GameHarness.DOWN);
            GameHarness.press(canvas, GameHarness.FIRE);
            GameHarness.press(canvas, GameHarness.DOWN);
            assertEquals(-11, GameCanvas.currentState);
            assertTrue(canvas.maxScroll > 0);
        }
        assertEquals(5, helps.size());

        // VCENTER must put the text's top half a char height above 64, and BOTTOM a full char
        // height above.
        assertEquals(64 - BitmapFont.charHeight / 2, topRow("ab", Graphics.VCENTER));
        assertEquals(64 - BitmapFont.charHeight, topRow("abc", Graphics.BOTTOM));

        // as a level's dialog box: the last word fits after the wrapped one
        TextPager pager = new TextPager();
        pager.setSize(126, 42);
        pager.setText("aaaaaaaaaa bbbbbbbbbbbbbbb c");
        // The text must wrap to two lines, each a char height plus 2 pixels high.
        assertEquals(2 * (BitmapFont.charHeight + 2), pager.getTextHeight());
    }
}
