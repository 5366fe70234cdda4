/*
 * Drives a new game through the level introduction (state 23) and the ready prompt (state 15) into
 * the deal (state 5). It then covers the canvas with a blank form, which must switch the game to
 * the pause menu (state 19). The canvas is made current again, and the test waits for that before
 * pressing fire so the key reaches the canvas. Resume must restore the deal state, and play must
 * go on to the pass prompt.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Leaving the screen during play opens the pause menu, and resume goes back to the game. */
public class LeaveScreenTest {

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenu() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.pressUntil(GameDriver.RIGHT, "New game", () -> CardGameCanvas.menuIndex == 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the level introduction", () -> CardGameCanvas.screenState == 23);
        GameDriver.pressUntil(GameDriver.FIRE, "the ready prompt", () -> CardGameCanvas.screenState == 15);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the deal begins", 5, CardGameCanvas.screenState);

        final Display display = Display.getDisplay(MainMidlet.instance);
        GameDriver.onEventThread(() -> display.setCurrent(new Form("")));
        GameDriver.waitFor("the pause menu", () -> CardGameCanvas.screenState == 19);
        GameDriver.onEventThread(() -> display.setCurrent(GameDriver.canvas));
        GameDriver.waitFor("the canvas", () -> display.getCurrent() == GameDriver.canvas);
        GameDriver.paintShown();

        GameDriver.press(GameDriver.FIRE);
        // Resume goes back to the state the game was in when it was hidden, the deal, and not to a
        // fixed screen.
        assertEquals("resume goes back to the game", 5, CardGameCanvas.screenState);
        GameDriver.waitFor("the pass prompt", () -> CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 1);
    }
}
