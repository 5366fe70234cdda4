/*
 * Opens Options (state 9) from main menu item 3 and changes every row: vibration off, music on at
 * 55, sound effects on at 20. The right soft key must return to the main menu and write one record
 * to store "A", whose fields are read back in order. The test then changes values again and leaves
 * with the left soft key, which must reload the stored values rather than keep the new ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Options from the main menu: the right soft key stores them, the left soft key brings back the stored ones. */
public class OptionsTest {

    @Test
    public void optionsAreStoredAndTheStoredOnesComeBack() throws Exception {
        GameDriver.startToMainMenu();
        assertFalse(CardGameCanvas.musicEnabled || CardGameCanvas.sfxEnabled);
        GameDriver.pressUntil(GameDriver.RIGHT, "Options", () -> CardGameCanvas.menuIndex == 3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, CardGameCanvas.screenState);
        GameDriver.paintShown();

        // The cursor starts on the vibration row, and down moves to music and then to sound
        // effects. Left and right change the volume on those rows in steps of 5, as the later
        // change from 20 to 25 shows.
        GameDriver.press(GameDriver.RIGHT);
        assertFalse("vibration switched off", CardGameCanvas.vibrationEnabled);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("music switched on", CardGameCanvas.musicEnabled);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(55, CardGameCanvas.musicVolume);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(CardGameCanvas.sfxEnabled);
        assertEquals(20, CardGameCanvas.sfxVolume);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, CardGameCanvas.screenState);
        assertEquals(3, CardGameCanvas.menuIndex);
        // Record layout: sound effects on, its volume, music on, its volume, vibration on. The
        // reads must follow this exact order.
        DataInputStream stored = GameDriver.read(GameDriver.records("A")[0]);
        assertTrue(stored.readBoolean());
        assertEquals(20, stored.readByte());
        assertTrue(stored.readBoolean());
        assertEquals(55, stored.readByte());
        assertFalse(stored.readBoolean());

        // changed again, then left with the left soft key
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(25, CardGameCanvas.sfxVolume);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(CardGameCanvas.vibrationEnabled);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, CardGameCanvas.screenState);
        assertEquals(20, CardGameCanvas.sfxVolume);
        assertFalse(CardGameCanvas.vibrationEnabled);
    }
}
