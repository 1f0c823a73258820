/*
 * Checks puzzle mode: each stored puzzle hand waits on the tiles its hint names, a puzzle starts
 * from the menus and is solved, the menu moves to the next puzzle, and an opponent win during a
 * puzzle leaves money and the save untouched. The play tests pause the frame loop with state 4 and
 * a short sleep before editing boards. They then return to state 3 so that presses resume the
 * game. waitForPlayersDraw is the shared step that replaces the player's first drawn tile with a
 * fixed one.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.rms.RecordStore;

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
        // Index 12 is 9 for dots plus 4 minus 1, the same mapping Hands.tiles uses for 4p.
        MahjongGame.localPlayer.pickedTile = 12;
        MahjongGame.localPlayer.state = 0;
        GameCanvas.setGameState(3);
    }

    // from the puzzle choice into a puzzle of the set, to the player's first draw
    private static void playPuzzle(int set, int choice) throws Exception {
        Emulator.start();
        GameCanvas.puzzleSet = set;
        GameCanvas.puzzleIndex = GameCanvas.altPuzzleIndex = choice;
        GameCanvas.setGameState(6);
        Emulator.press('5');
        waitForPlayersDraw();
    }

    @Test
    public void eachPuzzleHandWaitsOnExactlyTheTilesItsHintNames() {
        // One wait string per puzzle, in the order of GameConsts.puzzleHands.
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
                // Adding tile t to the 13 counts must win exactly when t is named. The c[t] <= 4
                // guard keeps a fifth copy from counting, so a puzzle already holding all four of
                // a tile cannot wait on it.
                assertEquals("puzzle " + p + " tile " + t, want[t] == 1, c[t] <= 4 && PlayerBoard.isWin(c, 0));
                c[t]--;
            }
        }
    }

    @Test
    public void aPuzzleStartsFromTheMenuShowsItsHintAndIsSolvedByTheNamedTile() throws Exception {
        Emulator.start();
        GameCanvas.puzzleSet = 0;
        GameCanvas.puzzleIndex = 0;
        GameCanvas.setGameState(1);
        GameCanvas.menuChoice = 1;
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(6, GameCanvas.gameState);
        Emulator.press('5');
        waitForPlayersDraw();
        assertTrue(GameCanvas.bonusMode);
        // The integer division passes for three or four east tiles.
        assertEquals(1, MahjongGame.localPlayer.counts()[27] / 3);
        Emulator.press(-6);
        Emulator.press('5');
        assertTrue(GameCanvas.game.hintFrames < 30);
        Emulator.press(-7);

        GameCanvas.setGameState(4);
        Thread.sleep(200);
        // Puzzle 0 waits on 8p, so this hand, whose last 8p becomes the drawn tile, is the solved
        // hand.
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
        playPuzzle(1, 4);
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(5, GameCanvas.altPuzzleIndex);
        assertTrue(MahjongGame.gameState == 5 || MahjongGame.gameState == 12);
    }

    private static byte[] savedGame() throws Exception {
        // Passing false means the store must already exist, or RecordStoreNotFoundException is
        // thrown; record 1 is read as the saved game.
        RecordStore store = RecordStore.openRecordStore(GameCanvas.STORE, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void theOpponentDrawingItsWinningTileInAPuzzleGoesOnAndLeavesTheSaveAlone() throws Exception {
        playPuzzle(0, 0);
        GameCanvas.money = 2150;
        GameCanvas.saveStats();
        byte[] saved = savedGame();

        GameCanvas.setGameState(4);
        Thread.sleep(200);
        // a tile in neither dealt hand, so the wall still holds it: the opponent waits on it alone
        PlayerBoard o = MahjongGame.opponent;
        int[] held = o.counts();
        int[] pungs = Hands.counts("111m 999m 111p 999p");
        int t = 0;
        // Walks up from tile 0 past every tile held by either player or used in the four pungs, so
        // the first free tile is still in the wall.
        while (held[t] + pungs[t] + MahjongGame.localPlayer.counts()[t] > 0) {
            t++;
        }
        System.arraycopy(Hands.tiles("111m 999m 111p 999p"), 0, o.hand, 0, 12);
        o.hand[12] = t;
        o.sort();
        final int next = t;
        // Only the first nextInt call returns the chosen tile; later calls fall through to the
        // normal sequence.
        GameCanvas.game.random = new Random() {
            boolean drawn;

            public int nextInt() {
                boolean first = !drawn;
                drawn = true;
                return first ? next : super.nextInt();
            }
        };
        GameCanvas.setGameState(3);
        for (int i = 0; i < 40 && GameCanvas.gameState == 3 && MahjongGame.gameState < 16; i++) {
            Emulator.press('5');
        }
        assertTrue(MahjongGame.gameState < 16);
        assertEquals(2150, GameCanvas.money);
        // The record bytes must match the snapshot taken before play.
        assertArrayEquals(saved, savedGame());
    }
}
