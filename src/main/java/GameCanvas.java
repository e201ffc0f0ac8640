/*
 * Full-screen canvas that runs the game loop on its own thread and passes drawing and input to a
 * SeesawGameCanvas. The constructor records the screen size in UiResources, then builds and
 * initializes the screen, makes the canvas current and only then starts the thread, so the first
 * update finds the screen ready. Each frame calls update and requests a repaint unless paused.
 * showNotify and hideNotify clear and set that pause flag, and key and pointer events are dropped
 * while it is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    static int fps = 20;
    public static long startTime = 0L;
    static int maxTicks = 62;
    static int idleCount = 0;
    static boolean running = false;
    static boolean paused = false;
    static int frameCount = 0;
    SeesawGameCanvas screen;

    public GameCanvas() {
        setFullScreenMode(true);
        initScreen();
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        Thread t = new Thread(this);
        t.start();
    }

    void initScreen() {
        UiResources.screenHeight = getHeight();
        UiResources.screenWidth = getWidth();
        // orientation is 0 for portrait; square and landscape screens both get 1.
        if (UiResources.screenHeight > UiResources.screenWidth) {
            UiResources.orientation = 0;
        } else {
            UiResources.orientation = 1;
        }
        screen = new SeesawGameCanvas(this);
        screen.initialize();
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        if (paused) {
            paused = false;
        }
        repaint();
    }

    public static final void hideDisplay() {
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
    }

    private final void setVisible(boolean visible) {
    }

    protected synchronized void paint(Graphics g) {
        screen.paint(g);
    }

    public final void run() {
        Thread.yield();
        running = true;
        startTime = System.currentTimeMillis();
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (!paused) {
                update();
                redraw();
            }
            // Busy-waits with yields until the frame's time slice has passed: at 20 fps each frame
            // lasts 1000 / 20 = 50 ms, counting the time update took.
            while (System.currentTimeMillis() - frameStart < 1000 / fps) {
                Thread.yield();
            }
            // Checked after the wait, so the loop leaves only at a frame boundary and destroys the
            // app itself.
            if (!running) {
                GameMidlet.instance.destroyApp(true);
                return;
            }
            // Counts paused frames as well, since it runs whether or not update did.
            frameCount++;
        }
    }

    /**
     * The loop's thread updates while the phone's thread paints and delivers keys, so these take
     * turns on the canvas: a key never switches the screen in the middle of an update or a paint.
     */
    final synchronized void update() {
        screen.update();
    }

    final void redraw() {
        repaint();
    }

    protected synchronized void keyPressed(int keyCode) {
        if (!paused) {
            screen.handleKey(keyCode, true);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (!paused) {
            screen.handleKey(keyCode, false);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (!paused) {
            screen.setTouchPoint(x, y, true);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (!paused) {
            screen.setTouchPoint(x, y, false);
        }
    }
}
