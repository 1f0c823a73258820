/*
 * Starts the emulator and checks that loading left the key table and first screen as expected. It
 * then walks the main menu into level and character choice, checks that '4' moves the column from
 * 0 to 3 and '2' moves the row from 0 to 1, and backs out with -7.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLoadingScreenToMainMenuLevelAndCharacterChoice() throws Exception {
        Emulator.start();
        assertEquals(61874, LoadingCanvas.keyTable[8]);
        assertEquals(1, Emulator.firstScreen);
        GameCanvas.setGameState(1);
        GameCanvas.menuChoice = 1;
        Emulator.press('5');
        assertEquals(2, GameCanvas.gameState);
        Emulator.press('5');
        assertEquals(3, GameCanvas.gameState);
        assertEquals(9, MahjongGame.gameState);
        assertNotNull(SelectionScreen.headImages[8]);
        SelectionScreen.column = 0;
        SelectionScreen.row = 0;
        Emulator.press('4');
        assertEquals(3, SelectionScreen.column);
        Emulator.press('2');
        assertEquals(1, SelectionScreen.row);
        Emulator.press(-7);
        assertEquals(1, GameCanvas.gameState);
    }
}
