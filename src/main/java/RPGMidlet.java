import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main MIDlet

public class RPGMidlet extends MIDlet implements Runnable {
    /**
     * Shared frame counter used for animation. It wraps to 0 after 10000, so logic that uses
     * frameCount % 8 sees only a brief jump.
     */
    public static int frameCount = 0;
    public static Display display;

    private static RPGMidlet instance;
    private GameScreen gameCanvas;
    public Thread gameThread;
    private long frameStart, frameTime;

    public RPGMidlet() {
        gameCanvas = new GameScreen();
        instance = this;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        // startApp runs again when the phone resumes the MIDlet; the loop started first goes on.
        if (gameThread != null) return;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears the instance after notifying, so calling this a second time throws
     * NullPointerException.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Repaints only when GameScreen.needRepaint is set. State 43, and state 50 except with
     * battleState 103, cap the loop at about 12.5 frames per second (80 ms). Every other state caps
     * it at 25 (40 ms). Any exception, including an interrupt, ends the loop silently.
     */
    public void run() {
        try {
            for (;;) {
                frameStart = System.currentTimeMillis();
                if (GameScreen.needRepaint) {
                    GameScreen.needRepaint = false;
                    gameCanvas.repaint();
                    frameCount++;
                    if (frameCount > 10000) frameCount = 0;
                }
                frameTime = System.currentTimeMillis() - frameStart;
                if (gameCanvas.game.state == 43) {
                    if (frameTime < 80) Thread.sleep(80 - frameTime);
                } else if (gameCanvas.game.state == 50 && gameCanvas.game.battleState != 103) {
                    if (frameTime < 80) Thread.sleep(80 - frameTime);
                } else {
                    if (frameTime < 40) Thread.sleep(40 - frameTime);
                }
            }
        } catch (Exception e) {
        }
    }
}
