/*
 * Launches the game: the first startApp shows the LoadingCanvas splash, which later calls
 * pauseGame and resumeGame, while later startApp calls go straight to showGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MaJiang extends MIDlet {

    public static GameCanvas gameThread;
    public Display display;
    public static int launchCount=0;

    public MaJiang() {
        super();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startApp() {
        // launchCount is static, so the splash appears only on the first start while the class
        // stays loaded.
        if (launchCount==0) {
            new LoadingCanvas(this).startThread();
            launchCount++;
            return;
        }
        showGame();
    }


    public void onHide() {
    }

    public void showGame() {
        // One GameCanvas and its thread are created once; later calls only make it the current
        // screen again.
        if (gameThread==null) {
            gameThread = new GameCanvas(this);
            new Thread(gameThread).start();
        }
        if (display==null) display=Display.getDisplay(this);
        display.setCurrent(gameThread);
    }


    public void pauseGame() {
        onHide();
    }


    public void resumeGame() {
        showGame();
    }

}
