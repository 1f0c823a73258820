import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLoadingScreenToMainMenuLevelAndCharacterChoice() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertEquals(61874, LoadingCanvas.keyTable[8]);
        assertEquals(1, GameCanvas.gameState);
        Emulator.press('5');
        assertEquals(2, GameCanvas.gameState);
        Emulator.press('5');
        assertEquals(3, GameCanvas.gameState);
        assertEquals(9, MahjongGame.gameState);
        assertNotNull(SelectionScreen.headImages[8]);
        Emulator.press('4');
        assertEquals(3, SelectionScreen.column);
        Emulator.press('2');
        assertEquals(1, SelectionScreen.row);
        Emulator.press(-7);
        assertEquals(1, GameCanvas.gameState);
    }
}
