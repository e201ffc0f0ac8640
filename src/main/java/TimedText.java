/*
 * Wrapped text that shows for a set time: showFor makes it visible and starts the countdown, each
 * update subtracts 1000 / GameCanvas.fps, and the text hides once timeLeft reaches 0. paint draws
 * nothing while the text is hidden.
 */
import javax.microedition.lcdui.Graphics;

class TimedText extends WrappedText implements Updatable {

    int timeLeft;
    boolean visible;

    public TimedText(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_TIMED_TEXT;
        visible = false;
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }

        super.paint(g);
    }

    public void showFor(int timeLength) {
        // Calling this again restarts the countdown; a length of 0 or less hides the text on the
        // next update.
        timeLeft = timeLength;
        visible = true;
    }

    public void update() {
        if (!visible) {
            return;
        }

        timeLeft -= 1000 / GameCanvas.fps;
        if (timeLeft <= 0) {
            visible = false;
        }
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }
}
