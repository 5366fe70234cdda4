import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's end: totals near 100 before the last trick, the result, the level unlocked or the game over. */
public class GameEndTest {

    /**
     * The emulator is started once for the class, so both tests share one running game and each
     * starts from the pass prompt.
     */
    @BeforeClass
    public static void startToMainMenu() throws Exception {
        GameDriver.startToMainMenu();
    }

    /**
     * From the pass prompt, the last trick of the round: you lead card 0, seat 1 takes it with
     * card 12 and the heart seat 2 plays, seat 3 plays card 13; the totals are set before it.
     */
    static void playLastTrick(final int[] totals) throws Exception {
        GameDriver.newGameToPassPrompt();
        GameDriver.onEventThread(() -> {
            int[] cards = {0, 12, 26, 13};
            for (int seat = 0; seat < 4; seat++) {
                // Every slot is emptied first; -1979 marks an empty slot, so no other card is left
                // to play.
                java.util.Arrays.fill(CardGameCanvas.hands[seat], -1979);
                CardGameCanvas.hands[seat][0] = cards[seat];
                // The totals go into the current round's column, the one the end of the game is
                // judged on.
                CardGameCanvas.scores[seat][CardGameCanvas.round] = totals[seat];
            }
            CardGameCanvas.leadPlayer = 0;
            CardGameCanvas.cursorIndex = 0;
            CardGameCanvas.subState = 2;
            CardGameCanvas.screenState = 5;
        });
        GameDriver.waitFor("your lead", () -> CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.pressUntil(GameDriver.FIRE, "the score table", () -> CardGameCanvas.screenState == 22);
        // Seat 1 takes one point for the heart, card 26; card 13 is a spade and costs nothing.
        // With 99 this makes 100 and ends the game.
        assertEquals(totals[1] + 1, CardGameCanvas.scores[1][CardGameCanvas.round]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the result", () -> CardGameCanvas.screenState == 23);
        GameDriver.paintShown();
    }

    @Test
    public void aWinAtLevelZeroUnlocksLevelOne() throws Exception {
        // Seat 1 reaches 100 while you, at 10, have the fewest points, so the game is won.
        playLastTrick(new int[] {10, 99, 50, 60});
        assertEquals("won at level 0", 1, CardGameCanvas.infoIndex);
        GameDriver.pressUntil(GameDriver.FIRE, "the next level", () -> CardGameCanvas.level == 1);
        assertEquals(1, CardGameCanvas.savedLevel);
        assertEquals("the level 1 introduction", 2, CardGameCanvas.infoIndex);

        // back to the main menu through the pause menu's save and quit; New game offers the levels
        GameDriver.pressUntil(GameDriver.FIRE, "the ready prompt", () -> CardGameCanvas.screenState == 15);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the pass prompt", () -> CardGameCanvas.screenState == 6);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.pressUntil(GameDriver.DOWN, "save and quit", () -> CardGameCanvas.menuIndex == 3);
        GameDriver.press(GameDriver.FIRE);
        // Save and quit lands straight on the main menu.
        assertEquals(3, CardGameCanvas.screenState);
        GameDriver.pressUntil(GameDriver.RIGHT, "New game", () -> CardGameCanvas.menuIndex == 1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the level menu", 13, CardGameCanvas.screenState);
        GameDriver.paintShown();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, CardGameCanvas.screenState);
    }

    @Test
    public void aLossEndsOnGameOverWithTheFinalScore() throws Exception {
        // You start above 100, so the game is lost whoever takes the trick.
        playLastTrick(new int[] {101, 9, 20, 30});
        assertEquals("lost at level 0", 6, CardGameCanvas.infoIndex);
        GameDriver.pressUntil(GameDriver.FIRE, "game over", () -> CardGameCanvas.screenState == 17);
        GameDriver.paintShown();
        GameDriver.press(GameDriver.FIRE);
        // (100 - 101 + 10 + 20 + 30) * 3
        assertEquals(177, CardGameCanvas.finalScore);
        assertEquals("below the table, back to the main menu", 3, CardGameCanvas.screenState);
    }
}
