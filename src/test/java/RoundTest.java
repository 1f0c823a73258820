/*
 * Plays one round purely by pressing '5' while the table stays in state 1 or 12, capped at 600
 * presses. It then expects an end in state 2, 3 or 4 and, except for 3, a board in state 4. Up to
 * 100 more presses must then reach a follow-on state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {

    @Test
    public void aRoundPlaysThroughTheLoopToAWinOrADrawAndOnToWhatFollows() throws Exception {
        Emulator.start();
        Emulator.toTable();
        for (int i = 0; i < 600 && (MahjongGame.gameState == 1 || MahjongGame.gameState == 12); i++) {
            Emulator.press('5');
        }
        int end = MahjongGame.gameState;
        assertTrue("ended in " + end, end == 2 || end == 3 || end == 4);
        if (end != 3) {
            assertTrue(MahjongGame.localPlayer.state == 4 || MahjongGame.opponent.state == 4);
        }
        for (int i = 0; i < 100 && end >= 2 && end <= 4; i++) {
            Emulator.press('5');
            end = MahjongGame.gameState;
        }
        assertTrue("went on to " + end, end == 5 || end == 7 || end == 12 || end == 16 || end == 17);
    }
}
