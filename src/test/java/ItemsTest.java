/*
 * Drives the item bar, the shop and the in-game menu with simulated key presses on a live table.
 * Each test first calls onTurn. It parks a fresh table, gives 1000 money and one of each of the
 * five items, and leaves the local player on turn with a drawn tile. It then restores game state 3
 * so that the frame loop handles the presses. useItem opens the bar with '#', steps right with '6'
 * and confirms with '5', so item indexes follow the bar's order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {

    // the player on turn with a drawn tile, owning one of each item, the frame loop running
    private static PlayerBoard onTurn() throws Exception {
        Hands.parkTable();
        GameCanvas.money = 1000;
        GameCanvas.purchaseCounts = new int[]{1, 1, 1, 1, 1};
        // The 13 digits before z all map to honours 27 to 31, and board takes the last one as the
        // drawn tile, so clearing it leaves the opponent twelve honours with east first after
        // sorting.
        Hands.board(1, "1112223334445z", new int[0][]).pickedTile = -1;
        PlayerBoard b = Hands.board(0, "123m 456m 789p 11s 5z 6z 7z", new int[0][]);
        b.hasDrawn = true;
        MahjongGame.turn = 0;
        GameCanvas.setGameState(3);
        return b;
    }

    private static void useItem(int item) throws Exception {
        Emulator.press('#');
        for (int i = 0; i < item; i++) {
            Emulator.press('6');
        }
        Emulator.press('5');
    }

    @Test
    public void eachItemDoesWhatItSaysAndIsUsedUp() throws Exception {
        PlayerBoard b = onTurn();
        useItem(0);
        assertTrue(GameCanvas.game.actionFlags[1]);
        Emulator.press('5');
        // The item is expected to trade a tile: the opponent's lowest slot becomes 1m and the
        // local hand gains one east.
        assertEquals(0, MahjongGame.opponent.hand[0]);
        assertEquals(1, b.counts()[27]);
        assertEquals(0, GameCanvas.purchaseCounts[0]);

        int[] theirs = MahjongGame.opponent.hand;
        useItem(1);
        Emulator.press('5');
        // The local player is expected to end up with the very array the opponent held, not a
        // copy.
        assertSame(theirs, MahjongGame.localPlayer.hand);
        assertEquals(0, GameCanvas.purchaseCounts[1]);

        useItem(2);
        assertTrue(GameCanvas.game.actionFlags[3]);
        Emulator.press('6');
        // '6' moves the draw choice, and the confirmed choice must become the drawn tile.
        int chosen = MahjongGame.drawIndex;
        Emulator.press('5');
        assertEquals(chosen, MahjongGame.localPlayer.pickedTile);
        assertEquals(0, GameCanvas.purchaseCounts[2]);

        useItem(3);
        assertTrue(GameCanvas.game.doubleStake);
        Emulator.press('5');
        assertEquals(0, GameCanvas.purchaseCounts[3]);

        useItem(4);
        assertTrue(GameCanvas.game.actionFlags[0]);
        assertEquals(0, GameCanvas.purchaseCounts[4]);
    }

    @Test
    public void theShopSellsForMoneyAndShowsThePromptWhenItIsShort() throws Exception {
        onTurn();
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('5');
        assertTrue(GameCanvas.game.shopOpen);
        Emulator.press('5');
        assertEquals(1000 - GameCanvas.itemPrices[1], GameCanvas.money);
        assertEquals(2, GameCanvas.purchaseCounts[1]);
        // With what is left after one purchase, a second buy of the same item is expected to fail
        // and open the prompt, leaving money and count unchanged.
        Emulator.press('5');
        assertTrue(GameCanvas.game.noMoneyOpen);
        assertEquals(1000 - GameCanvas.itemPrices[1], GameCanvas.money);
        assertEquals(2, GameCanvas.purchaseCounts[1]);
        Emulator.press(-7);
        assertFalse(GameCanvas.game.noMoneyOpen);
    }

    @Test
    public void theMenuOpensHelpClosesAndGoesToTheMainMenuWithASave() throws Exception {
        onTurn();
        Emulator.press(-6);
        for (int i = 0; i < 4; i++) {
            Emulator.press('8');
        }
        Emulator.press('5');
        assertEquals(4, GameCanvas.gameState);
        Emulator.press(-7);
        assertEquals(3, GameCanvas.gameState);
        Emulator.press('8');
        Emulator.press('5');
        assertFalse(MahjongGame.menuOpen);
        Emulator.press(-6);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(1, GameCanvas.gameState);
        assertTrue(GameCanvas.hasSave);
        assertTrue(GameCanvas.loadRecords(false));
    }
}
