/*
 * Bar that counts down: setMax fills it to the maximum and unpauses it, and each update lowers
 * value by 1000 / GameCanvas.fps (40 at 25 frames per second) until it reaches 0. Setting bit 0 of
 * flags pauses the count.
 */
import javax.microedition.lcdui.Graphics;

/**
 * This is a variant of progress bar that can be paused.
 */
class PausableProgressBar extends ImageProgressBar implements Updatable {

    byte flags;    // Bit 0 set - paused.

    public PausableProgressBar(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_PAUSABLE_PROGRESS_BAR;
        flags = 0;
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void setMax(int max) {
        super.setMax(max);
        super.setValue(maxValue);
        flags = 0;
    }

    public void setPaused(boolean paused) {
        if (paused) {
            flags |= 1;
        } else {
            // -2 has every bit set except bit 0, so this clears only the pause bit.
            flags &= -2;
        }
    }

    public void update() {
        if ((flags & 1) != 0) {
            return;
        }

        if (value > 0) {
            value -= 1000 / GameCanvas.fps;
        }
        if (value < 0) {
            value = 0;
        }
    }
}
