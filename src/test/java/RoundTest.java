/*
 * Plays one full round as seat 0. It passes three cards and checks the exchange with seat 1, then
 * presses fire through every trick until the score table (state 22) appears. Before each play it
 * checks that the card under the cursor is legal. The round's scores must add up to 26, or to 78
 * with one zero after a moon shot. Finally it sets the pass counter to 3, so the next deal must
 * skip the pass and carry seat 0's total into the next score column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round: three cards passed, thirteen tricks played with fire, the score table, the next deal. */
public class RoundTest {

    static boolean contains(int[] cards, int card) {
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == card) {
                return true;
            }
        }
        return false;
    }

    /** The card under the cursor may be played: card 39 first, the suit led if held, no heart led before hearts are broken. */
    static void assertLegal() {
        // A card divided by 13 gives its suit, with suit 2 for hearts, and -1979 marks an empty
        // slot in a hand or in the trick.
        int[] hand = CardGameCanvas.hands[0];
        int card = hand[CardGameCanvas.cursorIndex];
        int lead = CardGameCanvas.trick[CardGameCanvas.leadPlayer];
        assertTrue("the cursor is on a card", card != -1979);
        boolean hasLeadSuit = false;
        boolean hasOtherThanHearts = false;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] != -1979) {
                hasLeadSuit |= lead != -1979 && hand[i] / 13 == lead / 13;
                hasOtherThanHearts |= hand[i] / 13 != 2;
            }
        }
        if (contains(hand, 39)) {
            assertEquals("the two of clubs leads", 39, card);
        } else if (lead == -1979) {
            assertTrue("no heart led before hearts are broken", CardGameCanvas.heartsBroken || !hasOtherThanHearts || card / 13 != 2);
        } else if (hasLeadSuit) {
            assertEquals("follows suit", lead / 13, card / 13);
        }
    }

    @Test
    public void aRoundIsPassedPlayedAndScored() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToPassPrompt();
        assertEquals("the first deal passes to the left", 1, CardGameCanvas.turnPlayer);
        final int[] hand = CardGameCanvas.hands[0].clone();
        final int[] left = CardGameCanvas.hands[1].clone();
        // Fire marks the first card, and each move right followed by fire marks the next one.
        // After the third mark the exchange runs and the received cards are shown.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the received cards", () -> CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 2);
        int gone = 0;
        int arrived = 0;
        // Each original card that is gone from seat 0 must now be in seat 1's hand. Each new card
        // in seat 0 must come from seat 1's original hand. Exactly three cards must move each way.
        for (int i = 0; i < 13; i++) {
            if (!contains(CardGameCanvas.hands[0], hand[i])) {
                gone++;
                assertTrue("a passed card is in the left hand", contains(CardGameCanvas.hands[1], hand[i]));
            }
            if (!contains(hand, CardGameCanvas.hands[0][i])) {
                arrived++;
                assertTrue("a received card came from the left hand", contains(left, CardGameCanvas.hands[0][i]));
            }
        }
        assertEquals(3, gone);
        assertEquals(3, arrived);

        // A one-element array lets the event-thread lambda raise the count, which it could not do
        // with a plain local variable.
        final int[] played = new int[1];
        long end = System.currentTimeMillis() + 120000;
        while (CardGameCanvas.screenState != 22) {
            assertTrue("the round ends", System.currentTimeMillis() < end);
            // selectMode 0 means seat 0 must play, and a selectMode 2 screen only needs
            // dismissing. Any other state is waited out in 20 ms steps until the two-minute limit.
            if (CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 0) {
                GameDriver.onEventThread(() -> {
                    assertLegal();
                    played[0]++;
                });
                GameDriver.press(GameDriver.FIRE);
            } else if (CardGameCanvas.screenState == 6 && CardGameCanvas.selectMode == 2) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(13, played[0]);
        GameDriver.paintShown();
        int sum = 0;
        int zeros = 0;
        for (int seat = 0; seat < 4; seat++) {
            sum += CardGameCanvas.scores[seat][0];
            zeros += CardGameCanvas.scores[seat][0] == 0 ? 1 : 0;
        }
        // Thirteen hearts at one point each plus the queen of spades at 13 make 26. After a moon
        // shot the shooter has 0 and each of the other three has 26, which makes 78.
        assertTrue("26 points, or 26 to each of the others after a moon shot", sum == 26 || sum == 78 && zeros == 1);

        // the fourth deal of a game has no pass
        GameDriver.onEventThread(() -> CardGameCanvas.turnPlayer = 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the next deal", () -> CardGameCanvas.round == 1 && CardGameCanvas.screenState == 6);
        assertEquals(0, CardGameCanvas.turnPlayer);
        assertEquals("no pass prompt", 0, CardGameCanvas.selectMode);
        assertEquals(CardGameCanvas.scores[0][0], CardGameCanvas.scores[0][1]);
    }
}
