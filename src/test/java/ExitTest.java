import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit question: any key but the left soft key goes back; the left soft key stores the options and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitQuestion() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.press(GameDriver.LEFT);
        // The menu wraps, so one press left from the starting item reaches Exit at index 5.
        assertEquals("left wraps to Exit", 5, CardGameCanvas.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(25, CardGameCanvas.screenState);
        GameDriver.paintShown();
        // Right soft key answers no and returns to the main menu.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, CardGameCanvas.screenState);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(25, CardGameCanvas.screenState);
        // Changed just before quitting, so the stored value shows the options were written at
        // exit.
        GameDriver.onEventThread(() -> CardGameCanvas.vibrationEnabled = false);
        // the MIDlet ends on the press, so there is no release to send
        GameDriver.onEventThread(() -> GameDriver.canvas.keyPressed(GameDriver.SOFT_LEFT));
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(MainMidlet.instance));
        RecordStore store = RecordStore.openRecordStore("A", false);
        DataInputStream stored = GameDriver.read(store.getRecord(1));
        // These four fields are read only to skip them, in the order store "A" is written.
        stored.readBoolean();
        stored.readByte();
        stored.readBoolean();
        stored.readByte();
        assertFalse("the options are stored", stored.readBoolean());
    }
}
