/*
 * Runs the game's MIDlet lifecycle: the constructor records the single instance and tries to load
 * the splash image, startApp shows one shared canvas, and destroyApp stops its music. The static
 * quit lets other code end the application through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /**
     * Set in the constructor; quit depends on it.
     */
    public static MainMidlet instance;
    public static CardGameCanvas screen = null;

    public MainMidlet() {
        System.err.println("MainMidlet.constructor - in");
        instance = this;

        try {
            CardGameCanvas.splashImage = Image.createImage("/l.png");
        }
        catch (Throwable t) {
            // The image is optional; a failed load is ignored.
        }
        System.err.println("MainMidlet.constructor - out");
    }

    public void startApp() {
        // Created only on the first start, so a resume after pause reuses the same canvas and its
        // state.
        if (screen == null) {
            screen = new CardGameCanvas();
        }
        Display.getDisplay(instance).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // If the MIDlet is destroyed before startApp ran, there is no screen yet.
        if (screen != null) {
            screen.stopMusic();
        }
    }

    public static void quit() {
        System.err.println("quit() - in");
        // notifyDestroyed does not call destroyApp itself, so cleanup runs here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        System.err.println("quit() - out");
    }

}
