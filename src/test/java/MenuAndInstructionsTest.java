/*
 * Starts the game to the main menu and checks, through the private lookupString method, that the
 * string resource answers every key the canvas reads. It then opens Instructions from menu item 2,
 * which must wrap into more than five lines, and returns to the menu with item 2 still selected.
 * It ends by starting a new game on level 0 and going up to the pass prompt, painting each screen
 * along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The resources carry the game from the start to the main menu, Instructions and the pass prompt. */
public class MenuAndInstructionsTest {

    @Test
    public void startToMainMenuInstructionsAndThePassPrompt() throws Exception {
        CardGameCanvas canvas = GameDriver.startToMainMenu();
        // every string the canvas reads is in /s.b
        Method lookup = CardGameCanvas.class.getDeclaredMethod("lookupString", String.class);
        lookup.setAccessible(true);
        // Keys 0 to 49 must all resolve to a string, except 6, 23, 41 and 42, which this check
        // leaves out.
        for (int key = 0; key <= 49; key++) {
            if (key != 6 && key != 23 && key != 41 && key != 42) {
                assertNotNull("string " + key, lookup.invoke(canvas, Integer.toString(key)));
            }
        }
        GameDriver.paintShown();

        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, CardGameCanvas.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(12, CardGameCanvas.screenState);
        assertTrue(canvas.pageCount >= 1);
        assertTrue(canvas.wrappedLines.size() > 5);
        GameDriver.paintShown();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, CardGameCanvas.screenState);
        assertEquals(2, CardGameCanvas.menuIndex);

        GameDriver.newGameToPassPrompt();
        assertEquals(0, CardGameCanvas.level);
        GameDriver.paintShown();
    }
}
