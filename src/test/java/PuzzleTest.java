import static org.junit.Assert.*;

import org.junit.Test;

public class PuzzleTest {

    // the player's first draw, made a 4 of dots, which neither wins nor makes a kong in these puzzles
    private static void waitForPlayersDraw() throws InterruptedException {
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                return MahjongGame.gameState == 1 && MahjongGame.turn == 0 && MahjongGame.localPlayer.pickedTile != -1;
            }
        });
        GameCanvas.setGameState(4);
        Thread.sleep(200);
        MahjongGame.localPlayer.pickedTile = 12;
        MahjongGame.localPlayer.state = 0;
        GameCanvas.setGameState(3);
    }

    @Test
    public void eachPuzzleHandWaitsOnExactlyTheTilesItsHintNames() {
        String[] waits = {"8p", "3m", "6z", "123456789m", "7s", "19m 19p 19s 1234567z",
                "3m", "4m 7z", "7z", "6z", "9p", "9p"};
        for (int p = 0; p < 12; p++) {
            int[] c = new int[34];
            for (int i = 0; i < 13; i++) {
                c[GameConsts.puzzleHands[p][i]]++;
            }
            int[] want = Hands.counts(waits[p]);
            for (int t = 0; t < 34; t++) {
                c[t]++;
                assertEquals("puzzle " + p + " tile " + t, want[t] == 1, c[t] <= 4 && PlayerBoard.isWin(c, 0));
                c[t]--;
            }
        }
    }

    @Test
    public void aPuzzleStartsFromTheMenuShowsItsHintAndIsSolvedByTheNamedTile() throws Exception {
        Emulator.start();
        GameCanvas.textVariant = 0;
        GameCanvas.textIndex = 0;
        GameCanvas.setGameState(1);
        GameCanvas.gameStage = 1;
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(6, GameCanvas.gameState);
        Emulator.press('5');
        waitForPlayersDraw();
        assertTrue(GameCanvas.bonusMode);
        assertEquals(1, MahjongGame.localPlayer.counts()[27] / 3);
        Emulator.press(-6);
        Emulator.press('5');
        assertTrue(GameCanvas.game.pendingCoins < 30);
        Emulator.press(-7);

        GameCanvas.setGameState(4);
        Thread.sleep(200);
        PlayerBoard b = Hands.board(0, "123m 456m 789s 111z 8p 8p", new int[0][]);
        b.state = 3;
        GameCanvas.setGameState(3);
        for (int i = 0; i < 20 && GameCanvas.gameState == 3; i++) {
            Emulator.press('5');
        }
        assertEquals(10, GameCanvas.gameState);
        assertEquals(3, GameCanvas.phase);
        Emulator.press('5');
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void theMenuMovesToTheNextPuzzle() throws Exception {
        Emulator.start();
        GameCanvas.textVariant = 1;
        GameCanvas.textRow = 4;
        GameCanvas.setGameState(6);
        Emulator.press('5');
        waitForPlayersDraw();
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(5, GameCanvas.textRow);
        assertTrue(MahjongGame.gameState == 5 || MahjongGame.gameState == 12);
    }
}
