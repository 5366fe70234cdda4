import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game headless and in-process as the README's start command does, and plays it
 * through its own key and pointer handlers on the emulator's event thread.
 */
public final class GameDriver {
    /**
     * UP to DOWN equal Canvas.KEY_NUM2, 4, 5, 6 and 8, the ASCII codes of those digits.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    static CardGameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    /** Starts the emulator with the game on its first-run prompt. */
    static CardGameCanvas start() throws Exception {
        return start("device480/device.xml");
    }

    /** Starts the emulator in the given device profile with the game on its first-run prompt. */
    static CardGameCanvas start(String device) throws Exception {
        // The system class loader lets the test read the same static fields the game sets.
        Headless.main(new String[] {"--usesystemclassloader", "--device", device, "EmulatorMidlet"});
        // The test also waits for the canvas to be current, so keys are sent to it and not to an
        // earlier screen.
        waitFor("the first-run prompt", () -> MainMidlet.screen != null && CardGameCanvas.screenState == 21
                && Display.getDisplay(MainMidlet.instance).getCurrent() == MainMidlet.screen);
        canvas = MainMidlet.screen;
        return canvas;
    }

    /** Starts the game and answers the prompt and the splash screens up to the main menu. */
    static CardGameCanvas startToMainMenu() throws Exception {
        start();
        press(SOFT_RIGHT);
        waitFor("the splash screen", () -> CardGameCanvas.screenState == 1);
        // The loading screen may pass before it is seen, so reaching the main menu also ends the
        // presses.
        pressUntil(FIRE, "the loading screen", () -> CardGameCanvas.screenState == 18 || CardGameCanvas.screenState == 3);
        waitFor("the main menu", () -> CardGameCanvas.screenState == 3);
        return canvas;
    }

    /** Runs the action on the emulator's event thread, where the game's loop and keys run, and waits for it. */
    static void onEventThread(final Action action) throws Exception {
        // One-element arrays act as holders that the Runnable can write to.
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                // done is set even when the action throws, so the waiting thread never waits out
                // the full timeout for that reason.
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                // The short wait re-checks done, covering a notify sent before this thread waits.
                done.wait(100);
            }
        }
        if (!done[0]) {
            throw new AssertionError("the event thread did not run the action");
        }
        if (failure[0] != null) {
            // Rethrown on the test thread, so a failure inside the action fails the test.
            throw failure[0];
        }
    }

    /** Presses a key on the screen that is shown, holds it across a tick and releases it. */
    static void press(final int keyCode) throws Exception {
        // The screen is taken before the press, so the release goes to the same Canvas even if the
        // press changed the display.
        final Canvas shown = (Canvas) Display.getDisplay(MainMidlet.instance).getCurrent();
        onEventThread(() -> invoke(shown, "keyPressed", new Class<?>[] {int.class}, keyCode));
        // The key is held long enough for the game loop to see it down.
        Thread.sleep(100);
        onEventThread(() -> invoke(shown, "keyReleased", new Class<?>[] {int.class}, keyCode));
        Thread.sleep(50);
    }

    /** A touch at (x, y) on the screen that is shown, as the emulator sends it. */
    static void tap(final int x, final int y) throws Exception {
        final Canvas shown = (Canvas) Display.getDisplay(MainMidlet.instance).getCurrent();
        onEventThread(() -> invoke(shown, "pointerPressed", new Class<?>[] {int.class, int.class}, x, y));
        Thread.sleep(100);
    }

    /** Calls one of Canvas's event methods, protected on Canvas, on the screen that is shown. */
    private static void invoke(Canvas shown, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method method = Canvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Invoking Canvas's Method still runs the subclass's override.
        method.invoke(shown, args);
    }

    /** Paints the screen that is shown into an image of the canvas's size, as the emulator would. */
    static Image paintShown() throws Exception {
        final Canvas shown = (Canvas) Display.getDisplay(MainMidlet.instance).getCurrent();
        final Image image = Image.createImage(shown.getWidth(), shown.getHeight());
        onEventThread(() -> invoke(shown, "paint", new Class<?>[] {Graphics.class}, image.getGraphics()));
        return image;
    }

    /** From the main menu, New game (level 0 where the level menu shows) up to the pass prompt. */
    static void newGameToPassPrompt() throws Exception {
        waitFor("the main menu", () -> CardGameCanvas.screenState == 3);
        pressUntil(RIGHT, "New game", () -> CardGameCanvas.menuIndex == 1);
        press(FIRE);
        // Screen 13 is the level menu, which does not always appear.
        if (CardGameCanvas.screenState == 13) {
            pressUntil(UP, "level 0", () -> CardGameCanvas.levelIndex == 0);
            press(FIRE);
        }
        introToPassPrompt();
    }

    /** From a level's introduction through the ready prompt to the pass prompt. */
    static void introToPassPrompt() throws Exception {
        waitFor("the level introduction", () -> CardGameCanvas.screenState == 23);
        // The introduction may take several presses to get through.
        pressUntil(FIRE, "the end of the introduction", () -> CardGameCanvas.screenState != 23);
        waitFor("the ready prompt", () -> CardGameCanvas.screenState == 15);
        press(FIRE);
        waitFor("the pass prompt", () -> CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 1);
    }

    /** Presses the key, a press at a time, until the condition holds. */
    static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        for (int i = 0; !condition.holds(); i++) {
            // The cap stops a screen that ignores the key from hanging the test.
            if (i == 40) {
                throw new AssertionError("no " + what + " after 40 presses (screenState " + CardGameCanvas.screenState + ")");
            }
            press(keyCode);
            Thread.sleep(50);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + CardGameCanvas.screenState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** The records of a store, each read as bytes, in the order the store enumerates them. */
    static byte[][] records(final String storeName) throws Exception {
        final byte[][][] result = new byte[1][][];
        onEventThread(() -> {
            String[] names = RecordStore.listRecordStores();
            boolean exists = false;
            // listRecordStores gives null when there are no stores.
            for (int i = 0; names != null && i < names.length; i++) {
                exists |= names[i].equals(storeName);
            }
            // The store is opened without create, so a missing store would throw; this returns an
            // empty array instead.
            if (!exists) {
                result[0] = new byte[0][];
                return;
            }
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // With no filter or comparator, the order is whatever the store enumerates.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[][] all = new byte[records.numRecords()][];
            for (int i = 0; i < all.length; i++) {
                all[i] = records.nextRecord();
            }
            store.closeRecordStore();
            result[0] = all;
        });
        return result[0];
    }

    static DataInputStream read(byte[] record) {
        return new DataInputStream(new ByteArrayInputStream(record));
    }
}
