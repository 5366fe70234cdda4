/*
 * Starts a new game and walks through each item of the pause menu, which the right soft key opens.
 * Resume (item 0) goes back to play, and restart (item 1) shows the level introduction with the
 * round reset to -1. Options (item 2) opens state 20, and the left soft key returns from it to the
 * menu. Save and quit (item 3) writes one record to store "C" and returns to the main menu with
 * Continue selected. Before saving, the test sets known scores and snapshots the hands, scores and
 * turn fields. It then scrambles them in memory, and Continue must restore every snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu: resume, restart, options and save and quit; Continue restores the saved game. */
public class PauseTest {

    /**
     * Copies each seat's score row, so later writes to the live arrays leave the snapshot
     * unchanged.
     */
    static int[][] scoreRows() {
        int[][] rows = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            rows[seat] = CardGameCanvas.scores[seat].clone();
        }
        return rows;
    }

    /**
     * Each opening of the pause menu must start on item 0, resume.
     */
    static void openPauseMenu() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(19, CardGameCanvas.screenState);
        assertEquals(0, CardGameCanvas.menuIndex);
    }

    @Test
    public void pauseMenuItemsAndContinue() throws Exception {
        GameDriver.startToMainMenu();
        // With no saved game the menu starts on item 1, and moving left then right must skip item
        // 0 and land on 1 again.
        assertEquals("no save: Continue is skipped", 1, CardGameCanvas.menuIndex);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, CardGameCanvas.menuIndex);
        GameDriver.newGameToPassPrompt();

        openPauseMenu();
        GameDriver.paintShown();
        GameDriver.press(GameDriver.FIRE);
        assertEquals("resume", 6, CardGameCanvas.screenState);

        openPauseMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("restart shows the level introduction", 23, CardGameCanvas.screenState);
        assertEquals(-1, CardGameCanvas.round);
        GameDriver.introToPassPrompt();

        openPauseMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("options", 20, CardGameCanvas.screenState);
        GameDriver.paintShown();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(19, CardGameCanvas.screenState);

        // scores of the first and the fourteenth round, then save and quit
        GameDriver.onEventThread(() -> {
            for (int seat = 0; seat < 4; seat++) {
                CardGameCanvas.scores[seat][0] = 7 * seat + 3;
                CardGameCanvas.scores[seat][13] = 7 * seat + 40;
            }
        });
        final int[][] hands = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            hands[seat] = CardGameCanvas.hands[seat].clone();
        }
        int[][] scores = scoreRows();
        int round = CardGameCanvas.round;
        int leadPlayer = CardGameCanvas.leadPlayer;
        int turnPlayer = CardGameCanvas.turnPlayer;
        int currentPlayer = CardGameCanvas.currentPlayer;
        GameDriver.pressUntil(GameDriver.DOWN, "save and quit", () -> CardGameCanvas.menuIndex == 3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, CardGameCanvas.screenState);
        assertEquals("Continue is offered", 0, CardGameCanvas.menuIndex);
        assertEquals(1, GameDriver.records("C").length);

        // a new deal in memory, then Continue
        GameDriver.onEventThread(() -> {
            CardGameCanvas.round = 5;
            CardGameCanvas.leadPlayer = (CardGameCanvas.leadPlayer + 1) % 4;
            CardGameCanvas.hands[0][0] = -1979;
            CardGameCanvas.scores[1][0] = 0;
            CardGameCanvas.scores[1][13] = 0;
        });
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, CardGameCanvas.screenState);
        assertEquals(1, CardGameCanvas.selectMode);
        for (int seat = 0; seat < 4; seat++) {
            assertArrayEquals(hands[seat], CardGameCanvas.hands[seat]);
            assertArrayEquals(scores[seat], scoreRows()[seat]);
        }
        assertEquals(round, CardGameCanvas.round);
        assertEquals(leadPlayer, CardGameCanvas.leadPlayer);
        assertEquals(turnPlayer, CardGameCanvas.turnPlayer);
        assertEquals(currentPlayer, CardGameCanvas.currentPlayer);
        GameDriver.paintShown();
    }
}
