import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Stand-in start class for MicroEmulator, not part of the game: MicroEmulator's
 * Display.serviceRepaints() throws a NullPointerException when it runs inside the first
 * displayable's showNotify(), before there is a current displayable, and CardGameCanvas.showNotify()
 * calls it. So a blank Form is shown first, then MainMidlet starts as on a phone.
 */
public class EmulatorMidlet extends MainMidlet {

    public void startApp() {
        if (screen == null) {
            Display.getDisplay(instance).setCurrent(new Form(""));
        }
        super.startApp();
    }
}
