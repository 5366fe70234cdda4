/*
 * Drives the high score screen inside one emulator started once for the class, so each test
 * inherits the game and table state the previous one leaves. Name-ascending order runs the table
 * test, then the isHighScore check, which restores the five entries it overwrites, and last the
 * name entry test, which needs that table and leaves a record in store B. Vectors and game state
 * are changed on the event thread, where the game's loop and painting run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high-score screen: the table from the main menu, and name entry after a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    static CardGameCanvas canvas;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        canvas = GameDriver.startToMainMenu();
    }

    static Object shown() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    @Test
    public void highScoresShowTheTableAndASoftKeyReturns() throws Exception {
        GameDriver.pressUntil(GameDriver.RIGHT, "High scores", () -> CardGameCanvas.menuIndex == 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the high-score screen", () -> shown() instanceof MenuScreen);
        assertSame(canvas.menu, shown());
        assertEquals(5, canvas.hiscoreNames.size());
        GameDriver.paintShown();

        // Menu index 4 is High scores; going back keeps it selected and drops the canvas's menu
        // reference.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the canvas", () -> shown() == canvas);
        assertEquals(3, CardGameCanvas.screenState);
        assertEquals(4, CardGameCanvas.menuIndex);
        assertNull(canvas.menu);
    }

    @Test
    public void nameEntryAfterAHighScoreStoresAndShowsTheEntry() throws Exception {
        // a lost game at level 2 that scores (100 - 100 + 300 + 200 + 100) * 9 = 5400
        GameDriver.onEventThread(() -> {
            CardGameCanvas.level = 2;
            CardGameCanvas.round = 0;
            int[] totals = {100, 300, 200, 100};
            for (int seat = 0; seat < 4; seat++) {
                CardGameCanvas.scores[seat][0] = totals[seat];
            }
            // Screen state 17 is game over; FIRE there turns the final score into name entry as a
            // high score.
            CardGameCanvas.screenState = 17;
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("name entry", () -> shown() instanceof MenuScreen);
        assertEquals(5400, CardGameCanvas.finalScore);
        MenuScreen menu = (MenuScreen) shown();
        GameDriver.paintShown();

        // The empty name is below the minimum length, so confirm does not run and store B stays
        // empty.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertSame("an empty name keeps the entry open", menu, shown());
        assertEquals(0, GameDriver.records("B").length);

        // A from the first row, N at the end of the second, twice
        GameDriver.press(GameDriver.FIRE);
        // DOWN moves to row 1 column 0 and LEFT wraps to that row's last key; three FIREs type NNN
        // and the left soft key drops one, leaving ANN.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);

        byte[][] records = GameDriver.records("B");
        assertEquals(1, records.length);
        DataInputStream record = GameDriver.read(records[0]);
        assertEquals("ANN", record.readUTF());
        assertEquals(5400, record.readInt());
        // Index 3 means three table scores are at least 5400; the table still holds five entries
        // and none scoring 1000.
        assertEquals("ANN", canvas.hiscoreNames.elementAt(3));
        assertEquals(new Integer(5400), canvas.hiscoreScores.elementAt(3));
        assertEquals(5, canvas.hiscoreNames.size());
        assertFalse(canvas.hiscoreScores.contains(new Integer(1000)));
        GameDriver.paintShown();

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the canvas", () -> shown() == canvas);
        assertEquals(3, CardGameCanvas.screenState);

        // the table as the next start reads it from store "B"
        GameDriver.onEventThread(() -> {
            // Emptying the vectors first lets loadHiscores refill them from store B alone; it is
            // private, hence reflection, and the single record gives a one-entry table.
            canvas.hiscoreNames.removeAllElements();
            canvas.hiscoreScores.removeAllElements();
            java.lang.reflect.Method load = CardGameCanvas.class.getDeclaredMethod("loadHiscores");
            load.setAccessible(true);
            load.invoke(canvas);
        });
        assertEquals(1, canvas.hiscoreNames.size());
        assertEquals("ANN", canvas.hiscoreNames.elementAt(0));
    }

    @Test
    public void isHighScoreAgainstTheLowestOfAFullTable() throws Exception {
        // Copies taken so the later test sees the table unchanged.
        final Object[] names = new Object[5];
        final Object[] scores = new Object[5];
        canvas.hiscoreNames.copyInto(names);
        canvas.hiscoreScores.copyInto(scores);
        GameDriver.onEventThread(() -> {
            // setSize keeps the five names while the scores are replaced by 5000 down to 1000,
            // sorted highest first as isHighScore expects.
            canvas.hiscoreNames.setSize(5);
            canvas.hiscoreScores.setSize(0);
            for (int score = 5; score >= 1; score--) {
                canvas.hiscoreScores.addElement(new Integer(score * 1000));
            }
        });
        // A screen built directly is enough, since isHighScore only reads the canvas's score
        // vector.
        MenuScreen menu = new MenuScreen("Hearts", canvas, CardGameCanvas.font, 6, 7, 1, 16, 80, 448, 380, 480, 780);
        // 999 and 1000 fail against the lowest 1000; only 1001 beats it.
        assertFalse(menu.isHighScore(999));
        assertFalse(menu.isHighScore(1000));
        assertTrue(menu.isHighScore(1001));
        GameDriver.onEventThread(() -> {
            // With four entries any score qualifies, however low.
            canvas.hiscoreNames.setSize(4);
            canvas.hiscoreScores.setSize(4);
        });
        assertTrue("fewer than five entries", menu.isHighScore(10));
        GameDriver.onEventThread(() -> {
            canvas.hiscoreNames.setSize(5);
            canvas.hiscoreScores.setSize(5);
            for (int i = 0; i < 5; i++) {
                canvas.hiscoreNames.setElementAt(names[i], i);
                canvas.hiscoreScores.setElementAt(scores[i], i);
            }
        });
    }
}
