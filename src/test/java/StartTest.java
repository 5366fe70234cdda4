/*
 * Starts the game fresh and answers the first-run prompt twice. The first answer uses the left
 * soft key for sound on; the second, after the prompt state 21 is forced, uses the right soft key
 * for sound off. Each answer must lead to the splash screen (state 1) and rewrite the single
 * options record in store "A". In that record the first field is sound effects and the third is
 * music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The program starts in the emulator and the first-run prompt stores the sound choice. */
public class StartTest {

    @Test
    public void firstRunPromptStoresTheSoundChoice() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the splash screen", () -> CardGameCanvas.screenState == 1);
        DataInputStream options = GameDriver.read(GameDriver.records("A")[0]);
        assertTrue("sound on", options.readBoolean());
        options.readByte();
        assertTrue("music on", options.readBoolean());

        // the prompt again, answered with the right soft key
        GameDriver.onEventThread(() -> CardGameCanvas.screenState = 21);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the splash screen", () -> CardGameCanvas.screenState == 1);
        assertEquals(1, GameDriver.records("A").length);
        options = GameDriver.read(GameDriver.records("A")[0]);
        assertFalse("sound off", options.readBoolean());
        options.readByte();
        assertFalse("music off", options.readBoolean());
    }
}
