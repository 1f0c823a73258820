/*
 * Tests the hand rules directly: PlayerBoard.isWin and shanten on count arrays built by
 * Hands.counts, then claims on a discard and kongs from the drawn tile on boards set up by
 * Hands.board after parkTable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

    /**
     * melds is the number of groups already declared, so fewer tiles are needed to win.
     */
    private static boolean wins(String hand, int melds) {
        return PlayerBoard.isWin(Hands.counts(hand), melds);
    }

    @Test
    public void completeShapesWinAndHandsOneTileShortDoNot() {
        assertTrue(wins("123m 456m 789p 111s 55z", 0));
        assertTrue(wins("11m 22m 33p 44p 55s 66s 77z", 0));
        // Each terminal and honour once, plus a second east.
        assertTrue(wins("19m 19p 19s 1234567z 1z", 0));
        assertTrue(wins("147m 258p 369s 12345z", 0));
        assertTrue(wins("147m 258p 369s 123m 55z", 0));
        assertTrue(wins("456m 11z", 3));
        assertFalse(wins("123m 456m 789p 111s 5z", 0));
        assertFalse(wins("11m 22m 33p 44p 55s 66s 7z", 0));
        assertFalse(wins("19m 19p 19s 1234567z", 0));
        assertFalse(wins("147m 258p 369s 1234z", 0));
        // The same fourteen tiles that win with no melds fail once a meld is counted.
        assertFalse(wins("147m 258p 369s 12345z", 1));
    }

    @Test
    public void shantenCountsTilesFromReady() {
        assertEquals(-1, PlayerBoard.shanten(Hands.counts("123m 456m 789p 111s 55z"), 0));
        assertEquals(0, PlayerBoard.shanten(Hands.counts("123m 456m 789p 111s 5z"), 0));
        assertEquals(1, PlayerBoard.shanten(Hands.counts("123m 456m 78p 111s 5z 7z"), 0));
    }

    @Test
    public void theDiscardIsClaimedAsPungChowKongOrWin() throws Exception {
        Hands.parkTable();
        MahjongGame game = GameCanvas.game;
        String[] hands = {"55m 123p 456p 789s 11z", "34m 123p 456p 789s 11z", "555m 12p 456p 789s 11z", "5m 123p 456p 789s 111z"};
        int[] kinds = {2, 3, 1, 0};
        for (int i = 0; i < 4; i++) {
            game.startGame();
            PlayerBoard b = Hands.board(0, hands[i], new int[0][]);
            // Moves the drawn tile into the hand, so the board holds thirteen tiles and waits on
            // the discard, index 4, which is 5m.
            b.hand[b.handSize++] = b.pickedTile;
            b.pickedTile = -1;
            b.sort();
            b.hasDrawn = false;
            game.pushDiscard(4);
            MahjongGame.turn = 0;
            b.takeTurn();
            assertEquals(1, b.state);
            b.claim(kinds[i]);
            if (kinds[i] == 0) {
                assertEquals(4, b.state);
                continue;
            }
            assertEquals(5, b.state);
            assertEquals(1, b.groupCount);
            assertEquals(kinds[i] == 3 ? 2 : 4, b.groups[0]);
            // Claim kinds map to group kinds: 1 kong to 3, 2 pung to 2, 3 chow to 1. A chow's
            // group is its lowest tile, 3m at index 2.
            assertEquals(new int[]{0, 3, 2, 1}[kinds[i]], b.groupKinds[0]);
            assertTrue(b.opened[0]);
            assertEquals(10, b.handSize);
            assertTrue(b.pickedTile != -1);
            assertEquals(-1, game.lastDiscard);
        }
    }

    @Test
    public void theDrawnTileMakesAConcealedOrAddedKong() throws Exception {
        Hands.parkTable();
        PlayerBoard b = Hands.board(0, "555m 123p 456p 789s 1z 5m", new int[0][]);
        b.state = 3;
        b.takeTurn();
        assertEquals(1, b.state);
        b.claim(4);
        assertEquals(4, b.groupKinds[0]);
        assertFalse(b.opened[0]);
        assertEquals(10, b.handSize);
        // Starts from an open pung of 5m, so drawing the fourth 5m and claiming 5 is expected to
        // turn it into group kind 3 without shrinking the ten-tile hand.
        b = Hands.board(0, "23m 456p 789s 11z 5m", new int[][]{{4, 2, 1}});
        b.state = 3;
        b.takeTurn();
        b.claim(5);
        assertEquals(3, b.groupKinds[0]);
        assertEquals(10, b.handSize);
    }
}
