/*
 * Checks what follows a settled round: picture unlocks against the stage prices, the move into the
 * next level, game over with the save removed, the slot machine's stake and payout, and resuming a
 * save from the main menu. Each test rewrites the shared static game fields, calls
 * Hands.settleRound or presses keys through Emulator, then asserts on the static state. The game's
 * own thread changes some of that state after a call returns, so the tests use Emulator.waitFor
 * where the thread's order of steps matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BetweenRoundsTest {

    /**
     * targetLeft is the level's full stageTargets entry less progress, so progress is what has
     * already been earned in this level. The other fields give every test the same start, whatever
     * the previous test left behind.
     */
    private static void level(int level, int stage, int progress) throws Exception {
        Hands.parkTable();
        GameCanvas.money = 5000;
        GameCanvas.level = level;
        GameCanvas.stage = stage;
        GameCanvas.pictureCounts = new int[3];
        GameCanvas.unlocked = new boolean[]{true, false, false};
        GameCanvas.targetLeft = GameCanvas.stageTargets[level] - progress;
    }

    @Test
    public void aStagePictureUnlocksWhenTheProgressReachesThePricesAndNotBefore() throws Exception {
        // FanTest.settle shows value 7 moving 350, or 50 per value, so a value-1 win turns 100
        // short into 50 short: no unlock, stage stays -1, and state 17 follows.
        level(0, -1, GameCanvas.prices[0] - 100);
        Hands.settleRound(0, 1);
        assertEquals(17, MahjongGame.gameState);
        assertEquals(-1, GameCanvas.stage);

        // Stage 2 with level 1 means no level-1 picture yet, and the next price is prices[3];
        // being 50 short plus the 50 won reaches it exactly, so the equal case already unlocks.
        level(1, 2, GameCanvas.prices[3] - 50);
        Hands.settleRound(0, 1);
        assertEquals(7, MahjongGame.gameState);
        assertEquals(3, GameCanvas.stage);
        assertEquals(1, GameCanvas.pictureCounts[1]);
    }

    @Test
    public void theThirdPictureFinishesTheLevelIntoTheNextOnesIntro() throws Exception {
        // Prices add up within a level, so the third picture needs prices[0]+prices[1]+prices[2];
        // reaching that also sets unlocked[1].
        level(0, 1, GameCanvas.prices[0] + GameCanvas.prices[1] + GameCanvas.prices[2] - 50);
        Hands.settleRound(0, 1);
        assertEquals(7, MahjongGame.gameState);
        assertEquals(2, GameCanvas.stage);
        assertTrue(GameCanvas.unlocked[1]);
        Emulator.press('5');
        assertEquals(8, MahjongGame.gameState);
        assertEquals(1, GameCanvas.level);
        assertEquals(GameCanvas.stageTargets[1], GameCanvas.targetLeft);
        for (int i = 0; i < 5 && MahjongGame.gameState == 8; i++) {
            Emulator.press('5');
        }
        assertTrue(MahjongGame.gameState == 5 || MahjongGame.gameState == 12);
    }

    @Test
    public void losingTheLastMoneyEndsTheGameAndDeletesTheSave() throws Exception {
        level(0, -1, 0);
        GameCanvas.money = 100;
        GameCanvas.saveStats();
        // A value-10 loss is 500 against the 100 held; money stops at 0 rather than -400.
        Hands.settleRound(1, 10);
        assertEquals(0, GameCanvas.money);
        assertEquals(16, MahjongGame.gameState);
        // the game thread goes to the menu a step before it deletes the save: wait for both
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                return GameCanvas.gameState == 1 && !GameCanvas.hasSave;
            }
        });
        assertFalse(GameCanvas.loadRecords(false));
    }

    @Test
    public void theSlotMachineTakesAStakeSpinsPaysByTheReelsAndLeaves() throws Exception {
        level(0, -1, 0);
        Hands.settleRound(1, 1);
        assertEquals(17, MahjongGame.gameState);
        // the game thread sets the state a step before it loads the slot machine's backdrop
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                return GameCanvas.images[38] != null;
            }
        });
        int money = GameCanvas.money;
        // Each '2' raises the stake by 100 and takes it from money at once, before any spin.
        Emulator.press('2');
        Emulator.press('2');
        assertEquals(200, GameCanvas.stake);
        assertEquals(money - 200, GameCanvas.money);
        Emulator.press('5');
        assertFalse(GameCanvas.idle);
        // the game thread sets idle a step before it pays: wait for the pay too
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                // The payout is 800, 400 or 0 and never 200, so a stake other than 200 means the
                // pay has been written.
                return GameCanvas.idle && GameCanvas.stake != 200;
            }
        });
        int[] r = GameCanvas.reels;
        // Three equal reels pay 800, any two equal reels pay 400, and anything else pays 0; for
        // example, reels 3,3,5 pay 400.
        int pays = r[0] == r[1] && r[1] == r[2] ? 800 : r[0] == r[1] || r[1] == r[2] || r[0] == r[2] ? 400 : 0;
        assertEquals(pays, GameCanvas.stake);
        Emulator.press(-7);
        assertEquals(money - 200 + pays, GameCanvas.money);
        assertEquals(0, GameCanvas.stake);
        assertTrue(MahjongGame.gameState == 5 || MahjongGame.gameState == 12);
    }

    @Test
    public void aSavedGameIsGoneOnWithFromTheMainMenu() throws Exception {
        level(2, 6, 500);
        GameCanvas.money = 4321;
        GameCanvas.purchaseCounts = new int[]{1, 0, 2, 0, 3};
        GameCanvas.unlocked = new boolean[]{true, true, true};
        GameCanvas.saveStats();
        // These fields are overwritten after saving, so the asserts on them below pass only if
        // menu entry 0 reads the save back.
        GameCanvas.money = 0;
        GameCanvas.level = 0;
        GameCanvas.stage = -1;
        GameCanvas.purchaseCounts = new int[5];
        GameCanvas.unlocked = new boolean[]{true, false, false};
        GameCanvas.setGameState(1);
        GameCanvas.menuChoice = 0;
        Emulator.press('5');
        assertEquals(3, GameCanvas.gameState);
        assertEquals(4321, GameCanvas.money);
        assertEquals(2, GameCanvas.level);
        assertEquals(6, GameCanvas.stage);
        assertEquals(GameCanvas.stageTargets[2] - 500, GameCanvas.targetLeft);
        assertEquals(3, GameCanvas.purchaseCounts[4]);
        assertTrue(GameCanvas.unlocked[2]);
    }
}
