/*
 * Calls the canvas's private static rule methods through reflection, on hands, tricks and score
 * tables built for each case. The emulator is started once, before any test in the class. A card
 * divided by 13 gives its suit: 0 is diamonds, 1 spades, 2 hearts and 3 clubs, as the cards named
 * in the tests show. The remainder gives the rank counting up from the two. Scores are running
 * totals, kept one column per round. The cursor checks call setupPlayPhase on the event thread
 * against the live canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, reached by reflection on the canvas's private static methods. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    /**
     * Asks for one int parameter per argument, so this can only reach methods whose parameters are
     * all ints. A void or non-Integer result comes back as 0.
     */
    static int call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method method = CardGameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(null, args);
        return result instanceof Integer ? (Integer) result : 0;
    }

    /** Gives each seat its cards; the rest of each hand is empty. */
    static void deal(int[]... cards) {
        for (int seat = 0; seat < 4; seat++) {
            Arrays.fill(CardGameCanvas.hands[seat], -1979);
            System.arraycopy(cards[seat], 0, CardGameCanvas.hands[seat], 0, cards[seat].length);
        }
    }

    /**
     * Writes the four totals into column round and makes that the current round; for example,
     * setTotals(1, 10, 31, 0, 3) fills scores[s][1] and sets round to 1.
     */
    static void setTotals(int round, int... totals) {
        CardGameCanvas.round = round;
        for (int seat = 0; seat < 4; seat++) {
            CardGameCanvas.scores[seat][round] = totals[seat];
        }
    }

    @Test
    public void theTrickGoesToTheHighestCardOfTheSuitLed() throws Exception {
        CardGameCanvas.leadPlayer = 1;
        // seat 1 leads the 7 of diamonds; the ace of spades is off suit; the 10 of diamonds wins
        CardGameCanvas.trick = new int[] {2, 5, 25, 8};
        assertEquals(3, call("findTrickWinner"));
        CardGameCanvas.trick = new int[] {2, 5, 25, 1};
        assertEquals(1, call("findTrickWinner"));
    }

    @Test
    public void heartsCostOneAndTheQueenOfSpadesThirteen() throws Exception {
        // Two hearts (26 and 30) at one point each plus the queen of spades (23) at 13 make 15.
        // The two of diamonds adds nothing.
        CardGameCanvas.trick = new int[] {26, 30, 23, 0};
        assertEquals(15, call("countTrickPenalty"));
        CardGameCanvas.trick = new int[] {22, 24, 0, 39};
        assertEquals(0, call("countTrickPenalty"));
    }

    @Test
    public void aMoonShotIsFoundAndScored() throws Exception {
        // Seat 1 goes from 5 to 31, a gain of 26, while the other seats gain nothing, so seat 1 is
        // the shooter.
        setTotals(0, 10, 5, 0, 3);
        setTotals(1, 10, 31, 0, 3);
        assertEquals(1, call("findMoonShooter"));
        // The result keeps seat 1 at its round 0 total of 5 and adds 26 to each other seat: 10+26,
        // 0+26 and 3+26.
        call("applyMoonScore", 1);
        int[] totals = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            totals[seat] = CardGameCanvas.scores[seat][1];
        }
        assertArrayEqualsInt(new int[] {36, 5, 26, 29}, totals);
        // Gains of 10, 6, 10 and 9 mean no seat took all 26 points, so there is no shooter.
        setTotals(1, 20, 11, 10, 12);
        assertEquals(-1979, call("findMoonShooter"));
    }

    static void assertArrayEqualsInt(int[] expected, int[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void theGameEndsWhenSomeoneHasOneHundred() throws Exception {
        setTotals(2, 40, 99, 30, 50);
        assertEquals(-1979, call("checkGameEnd"));
        setTotals(2, 40, 100, 30, 50);
        // Each result is one plus the number of opponents with fewer points than seat 0. Only 30
        // is under 40, which gives 2; nothing is under 10, which gives 1; all three are under 100,
        // which gives 4.
        assertEquals("one opponent has fewer points", 2, call("checkGameEnd"));
        setTotals(2, 10, 100, 30, 50);
        assertEquals(1, call("checkGameEnd"));
        setTotals(2, 100, 10, 30, 50);
        assertEquals(4, call("checkGameEnd"));
    }

    @Test
    public void theComputerLeadsTheTwoOfClubsAndNoHeartBeforeHeartsAreBroken() throws Exception {
        CardGameCanvas.level = 0;
        CardGameCanvas.heartsBroken = false;
        deal(new int[] {1, 14}, new int[] {5, 27, 39}, new int[] {2, 15}, new int[] {3, 16});
        assertEquals(2, call("chooseCardToPlay", 1));

        deal(new int[] {1, 14}, new int[] {27, 28, 20}, new int[] {2, 15}, new int[] {3, 16});
        // Since hearts are not broken, hearts 27 and 28 are passed over for the spade 20.
        assertEquals("not a heart", 20, CardGameCanvas.hands[1][call("chooseCardToPlay", 1)]);

        deal(new int[] {1, 14}, new int[] {27, 28}, new int[] {2, 15}, new int[] {3, 16});
        assertEquals("only hearts left", 2, CardGameCanvas.hands[1][call("chooseCardToPlay", 1)] / 13);
    }

    @Test
    public void aComputerThatCanFollowSuitDoes() throws Exception {
        CardGameCanvas.leadPlayer = 0;
        CardGameCanvas.trick = new int[] {4, -1979, -1979, -1979};
        // a lower diamond to play under the 6 of diamonds
        deal(new int[] {}, new int[] {26, 2, 50}, new int[] {23, 12, 40}, new int[] {9, 10, 45});
        assertEquals(2, CardGameCanvas.hands[1][call("chooseBotCard", 1)]);
        // only a higher diamond
        assertEquals(12, CardGameCanvas.hands[2][call("chooseBotCard", 2)]);
        assertEquals(0, CardGameCanvas.hands[3][call("chooseBotCard", 3)] / 13);
        // void in diamonds: the queen of spades goes
        deal(new int[] {}, new int[] {23, 27, 40}, new int[] {}, new int[] {});
        assertEquals(23, CardGameCanvas.hands[1][call("chooseBotCard", 1)]);
    }

    @Test
    public void theExchangePicksThreeDistinctCards() throws Exception {
        int[][] hands = {
            {23, 24, 25, 36, 37, 38, 0, 1, 2, 3, 4, 5, 6},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 14, 15},
            {10, 11, 12, 22, 23, 24, 25, 35, 36, 37, 38, 48, 49},
        };
        for (int[] hand : hands) {
            deal(hand, hand, hand, hand);
            Method method = CardGameCanvas.class.getDeclaredMethod("chooseExchange", int.class);
            method.setAccessible(true);
            // The result holds hand indices, not cards. Each index must lie in 0 to 12, and
            // comparing each one with the next, modulo 3, covers all three pairs.
            int[] picked = (int[]) method.invoke(null, 2);
            assertEquals(3, picked.length);
            for (int i = 0; i < 3; i++) {
                assertTrue(picked[i] >= 0 && picked[i] < 13);
                assertNotEquals(picked[i], picked[(i + 1) % 3]);
            }
        }
    }

    @Test
    public void yourCursorSkipsTheCardsYouMayNotPlay() throws Exception {
        // a spade is led: the cursor moves only between your spades
        deal(new int[] {0, 14, 20, 27, 30, 41}, new int[] {}, new int[] {}, new int[] {});
        CardGameCanvas.heartsBroken = false;
        final Method setup = CardGameCanvas.class.getDeclaredMethod("setupPlayPhase", int.class, int.class);
        setup.setAccessible(true);
        GameDriver.onEventThread(() -> setup.invoke(GameDriver.canvas, 0, 1));
        // In the hand 0, 14, 20, 27, 30, 41 the spades sit at indices 1 and 2. The cursor
        // therefore starts on 1, and moving on from 2 wraps back to 1.
        assertEquals(1, CardGameCanvas.cursorIndex);
        call("moveCursorNext", 6);
        assertEquals(2, CardGameCanvas.cursorIndex);
        call("moveCursorNext", 6);
        assertEquals(1, CardGameCanvas.cursorIndex);

        // your lead before hearts are broken: the hearts are skipped
        GameDriver.onEventThread(() -> setup.invoke(GameDriver.canvas, 0, -1979));
        for (int i = 0; i < 6; i++) {
            call("moveCursorNext", 6);
            assertNotEquals(2, CardGameCanvas.hands[0][CardGameCanvas.cursorIndex] / 13);
        }

        // void in the suit led, after playing the last card of the hand: the cursor is on a card
        deal(new int[] {14, 20, 30}, new int[] {}, new int[] {}, new int[] {});
        CardGameCanvas.cursorIndex = 3;
        GameDriver.onEventThread(() -> setup.invoke(GameDriver.canvas, 0, 0));
        assertTrue(CardGameCanvas.cursorIndex >= 0 && CardGameCanvas.cursorIndex < 3);
        GameDriver.onEventThread(() -> CardGameCanvas.screenState = 21);
    }
}
