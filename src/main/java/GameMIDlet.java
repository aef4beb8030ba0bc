/*
 * Starts the game once and runs a thread that, each frame, bumps the shared frame count, paints
 * the view and waits for that paint, then sleeps out the rest of an 80 ms frame. The tests' frame
 * waits rely on that count and that sleep.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the phone starts: it shows the one GameView and runs its frame loop. */
public final class GameMIDlet extends MIDlet implements Runnable {

    private static final int FRAME_MILLIS = 80;

    public static GameMIDlet instance;
    /** Frames since the start; animations and blinking read it. */
    public static int frameCounter;

    private GameView view;
    private boolean running;

    protected void startApp() {
        instance = this;
        // The null check means a later startApp after a pause only shows the view again, with no
        // second view or loop thread.
        if (view == null) {
            view = new GameView();
            GameView.setState((byte) 19);
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frameCounter++;
            view.repaint();
            view.serviceRepaints();
            // Paint time counts against the frame: 30 ms of work leaves 50 ms of sleep, and a
            // frame over 80 ms starts the next one at once.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
