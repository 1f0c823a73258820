/*
 * Scores hand layouts built by Hands.board, checking both the set of fans and the total, then
 * checks that settling a round moves money and the remaining target by the round's value. The fans
 * helper compares all 81 fan flags, so a hand passes only with exactly the listed fans. That exact
 * match is how the second test shows that implied fans stay unset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FanTest {

    private static void fans(String hand, int[][] melds, boolean selfDrawn, int[] expected, int total) {
        PlayerBoard b = Hands.board(0, hand, melds);
        b.score(selfDrawn);
        // want marks only the expected indices, so every other index must be false in result.fans.
        // The failure message names the hand and the fan index that differ.
        boolean[] want = new boolean[81];
        for (int i = 0; i < expected.length; i++) {
            want[expected[i]] = true;
        }
        for (int i = 0; i < 81; i++) {
            assertEquals(hand + " fan " + i, want[i], b.result.fans[i]);
        }
        assertEquals(hand, total, b.result.total);
    }

    @Test
    public void winningHandsScoreTheirFansByGroup() throws Exception {
        Hands.parkTable();
        int[][] none = new int[0][];
        // 88
        fans("222z 333z 444z 5m 5m", new int[][]{{27, 2, 1}}, false, new int[]{0, 32, 48, 78}, 111);
        fans("19m 19p 19s 1234567z 1z", none, true, new int[]{6, 55}, 92);
        // Fan 5 alone gives this hand its 88, while the first hand's 111 comes from four fans
        // together.
        fans("11223344556677p", none, false, new int[]{5}, 88);
        // 64 and 48
        fans("123m 123m 789m 789m 5m 5m", none, false, new int[]{12, 61, 78}, 67);
        fans("234p 234p 234p 234p 7z 7z", none, false, new int[]{13, 39, 48, 61, 78}, 65);
        // 24, 16, 12
        fans("11m 22m 33p 44p 55s 77z 66s", none, false, new int[]{18}, 24);
        fans("123m 345m 678m 9m 9m", new int[][]{{4, 2, 1}}, false, new int[]{21, 63, 70}, 27);
        fans("123m 456m 789m 1z 1z", new int[][]{{9, 1, 1}}, false, new int[]{27, 69, 74, 78}, 19);
        fans("147m 258p 369s 1234z 5z", none, true, new int[]{33, 55}, 16);
        fans("147m 258p 369s 123m 5z 5z", none, false, new int[]{34, 61, 78}, 15);
        // 8, 6, 4, 2, 1 and the chicken hand
        fans("123m 456p 78s 1z 1z 9s", new int[][]{{29, 2, 1}}, false, new int[]{38, 72}, 9);
        fans("444m 777p 5s 5s", new int[][]{{29, 2, 1}, {20, 2, 1}}, false, new int[]{47, 65, 72, 78}, 10);
        fans("123m 789p 99s 11z 1z", new int[][]{{9, 2, 1}}, false, new int[]{54, 59, 60, 72}, 9);
        fans("123m 456p 67s 22m 8s", new int[][]{{2, 1, 1}}, true, new int[]{62, 79}, 3);
        fans("345p 678s 11z 45m 6m", new int[][]{{1, 2, 1}}, false, new int[]{42}, 1);
    }

    @Test
    public void fansImpliedByAHigherOneAreNotSetAgain() throws Exception {
        Hands.parkTable();
        // big three dragons hides dragon pung, two dragon pungs and little three dragons
        fans("123m 55p 567z 567z 567z", new int[0][], false, new int[]{1, 61, 65, 74}, 93);
        // kongs: three kongs hides the two melded kongs and the concealed kong
        fans("5s 5s", new int[][]{{0, 3, 1}, {10, 3, 1}, {30, 4, 0}, {12, 2, 1}}, false, new int[]{16, 47, 72, 78}, 40);
    }

    private static void settle(int winner, boolean doubled) throws Exception {
        Hands.parkTable();
        GameCanvas.money = 1000;
        GameCanvas.targetLeft = 3000;
        GameCanvas.level = 0;
        GameCanvas.stage = -1;
        // doubleStake is assigned on every call, so the true from one settle does not carry into
        // the next.
        GameCanvas.game.doubleStake = doubled;
        Hands.settleRound(winner, 7);
        // Value 7 at 50 each is 350, or 700 when doubled. A win from 1000 ends at 1350 with
        // targetLeft 2650, and a loss ends at 650 with targetLeft 3350, so a loss raises the
        // remaining target.
        int change = (winner == 0 ? 350 : -350) * (doubled ? 2 : 1);
        assertEquals(1000 + change, GameCanvas.money);
        assertEquals(3000 - change, GameCanvas.targetLeft);
    }

    @Test
    public void theLastResultPageSettlesOnceByValueTimesFifty() throws Exception {
        settle(0, false);
        settle(0, true);
        settle(1, false);
    }
}
