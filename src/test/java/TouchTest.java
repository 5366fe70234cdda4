/*
 * Taps fixed points on the touch pad and checks that each region acts as a key. Top left is the
 * left soft key, the middle row is left, fire and right, and the top and bottom of the middle
 * column are up and down. The test answers the first-run prompt, walks the main menu and checks
 * that taps outside the keys change nothing. It then opens Instructions with fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touches on the pad under the game area act as the keys of their regions. */
public class TouchTest {
    static final int LEFT_COLUMN = 80;
    static final int MIDDLE_COLUMN = 240;
    static final int RIGHT_COLUMN = 400;
    static final int TOP_ROW = 546;
    static final int MIDDLE_ROW = 639;
    static final int BOTTOM_ROW = 732;

    @Test
    public void padRegionsAnswerThePromptMoveThroughTheMenuAndOpenAnItem() throws Exception {
        GameDriver.start();
        GameDriver.tap(LEFT_COLUMN, TOP_ROW);
        assertEquals("the left soft region answers the prompt", 1, CardGameCanvas.screenState);
        assertTrue(CardGameCanvas.musicEnabled && CardGameCanvas.sfxEnabled);
        GameDriver.tap(MIDDLE_COLUMN, MIDDLE_ROW);
        GameDriver.tap(MIDDLE_COLUMN, MIDDLE_ROW);
        GameDriver.waitFor("the main menu", () -> CardGameCanvas.screenState == 3);

        assertEquals(1, CardGameCanvas.menuIndex);
        GameDriver.tap(RIGHT_COLUMN, MIDDLE_ROW);
        assertEquals(2, CardGameCanvas.menuIndex);
        GameDriver.tap(LEFT_COLUMN, MIDDLE_ROW);
        assertEquals(1, CardGameCanvas.menuIndex);
        GameDriver.tap(MIDDLE_COLUMN, TOP_ROW);
        // From item 1, up skips the unsaved item 0 and wraps to item 5. Down from 5 then wraps
        // back to 1, again skipping item 0.
        assertEquals("up wraps past the missing save to the last item", 5, CardGameCanvas.menuIndex);
        GameDriver.tap(MIDDLE_COLUMN, BOTTOM_ROW);
        assertEquals(1, CardGameCanvas.menuIndex);

        // The point at y 300 lies outside the pad, and the bottom left region maps to no key.
        GameDriver.tap(MIDDLE_COLUMN, 300);
        GameDriver.tap(LEFT_COLUMN, BOTTOM_ROW);
        assertEquals("a touch outside the pad's keys changes nothing", 1, CardGameCanvas.menuIndex);
        assertEquals(3, CardGameCanvas.screenState);

        GameDriver.tap(RIGHT_COLUMN, MIDDLE_ROW);
        GameDriver.tap(MIDDLE_COLUMN, MIDDLE_ROW);
        assertEquals("fire opens Instructions", 12, CardGameCanvas.screenState);
        GameDriver.paintShown();
    }
}
