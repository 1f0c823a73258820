
// Starts MaJiang once in MicroEmulator without a window, its classes on this JVM's class path,
// and presses keys on the canvas the MIDlet shows.
public class Emulator {

    // the screen the canvas showed first, once the loading screen was done
    public static int firstScreen;

    public static GameCanvas start() throws Exception {
        if (MaJiang.gameThread == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "MaJiang"});
            waitFor(new Check() {
                public boolean done() {
                    return MaJiang.gameThread != null && MaJiang.gameThread.isShown();
                }
            });
            firstScreen = GameCanvas.gameState;
        }
        return MaJiang.gameThread;
    }

    public interface Check {
        boolean done();
    }

    public static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.done(); i++) {
            Thread.sleep(50);
        }
        if (!check.done()) {
            throw new AssertionError("timed out");
        }
    }

    // from wherever the canvas is, through the main menu and the character choice to a round in play
    public static void toTable() throws InterruptedException {
        GameCanvas.setGameState(1);
        GameCanvas.menuChoice = 1;
        press('5');
        press('5');
        press('5');
        waitFor(new Check() {
            public boolean done() {
                return MahjongGame.gameState == 1;
            }
        });
    }

    public static void press(int keyCode) throws InterruptedException {
        MaJiang.gameThread.keyPressed(keyCode);
        Thread.sleep(150);
        MaJiang.gameThread.keyReleased(keyCode);
        Thread.sleep(50);
    }
}
