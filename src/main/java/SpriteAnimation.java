import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws frames in sequence while moving the widget by a list of per-step x/y deltas. update
 * advances both by one tick of 1000 / GameCanvas.fps milliseconds.
 */
class SpriteAnimation extends Widget implements Updatable {

    /**
     * Each entry holds an x delta in [0] and a y delta in [1], added to the widget position once
     * per step.
     */
    byte[][] pathOffsets;
    boolean pathLoop;    // If true, path offsets will loop.
    int pathIndex;       // Current index in the path. 0 <= pathIndex
    int pathDuration;    // Time between each path step, in milliseconds.
    int pathElapsed;     // How many milliseconds the step has elapsed.
    Image frames[];
    /**
     * Per-frame x/y drawing offsets, indexed like frames. Frames past the end of this array are
     * drawn with no offset.
     */
    byte[][] frameOffsets;
    boolean frameLoop;   // If true, frames will loop.
    int frameIndex;      // Current index in the frame array. 0 <= frameIndex
    int frameDuration;   // Time between each animation frame, in milliseconds.
    int frameElapsed;    // How many milliseconds the frame has elapsed.
    boolean running;

    public SpriteAnimation(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_SPRITE_ANIMATION;
        running = true;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getFrameCount() {
        if (frames != null) {
            return frames.length;
        }
        return 0;
    }

    public void setPathIndex(int pathIndex) {
        this.pathIndex = pathIndex;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public void setPath(byte[][] pathOffsets, int pathDuration, boolean pathLoop) {
        this.pathOffsets = pathOffsets;
        this.pathIndex = 0;
        this.pathDuration = pathDuration;
        this.pathLoop = pathLoop;

        this.pathIndex = 0;
        this.pathElapsed = 0;
    }

    public void setFrames(Image img[], int frameDuration, boolean frameLoop) {
        this.frames = img;
        this.frameIndex = 0;
        this.frameDuration = frameDuration;
        this.frameLoop = frameLoop;

        this.frameIndex = 0;
        this.frameElapsed = 0;
    }

    public void setFramesWithOffsets(Image img[], byte[][] frameOffsets,
            int frameDuration, boolean frameLoop) {
        this.frames = img;
        this.frameOffsets = frameOffsets;
        this.frameIndex = 0;
        this.frameDuration = frameDuration;
        this.frameLoop = frameLoop;

        this.frameIndex = 0;
        this.frameElapsed = 0;
    }

    public void paint(Graphics g) {
        int offsetX, offsetY;

        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Draw current sprite animation frame.
        if (frames == null || frames.length <= 0) {
            return;
        }
        offsetX = 0;
        offsetY = 0;
        // frameIndex may equal frames.length after a non-looping run ends, so the offset lookup is
        // bounds checked.
        if (this.frameOffsets != null && this.frameIndex < this.frameOffsets.length) {
            offsetX = this.frameOffsets[this.frameIndex][0];
            offsetY = this.frameOffsets[this.frameIndex][1];
        }
        // Extend the clip region in order not to interrupt sprites in the
        // update rectangle that may animate out of bound.
        g.setClip(x, y, width + offsetX + 125, height + offsetY + 125);
        // After a non-looping animation finishes, frameIndex equals frames.length and the last
        // frame stays on screen.
        if (this.frameIndex >= this.frames.length &&
                this.frames[this.frames.length - 1] != null) {
            g.drawImage(this.frames[this.frames.length - 1], x + offsetX,
                    y + offsetY, Graphics.TOP | Graphics.LEFT);
        } else if (this.frameIndex < frames.length && frames[this.frameIndex] !=
                null) {
            g.drawImage(frames[this.frameIndex], x + offsetX, y + offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void update() {
        if (!running) {
            return;
        }

        // Animate according to path.
        if (pathOffsets != null && pathOffsets.length > 0) {
            // A step fires only once more than pathDuration has elapsed, and at most one step
            // fires per update. The surplus time is carried over rather than dropped.
            if (pathElapsed > pathDuration && pathIndex < pathOffsets.length) {
                x += pathOffsets[pathIndex][0];
                y += pathOffsets[pathIndex][1];
                pathElapsed -= pathDuration;

                if (pathIndex < pathOffsets.length) {
                    pathIndex++;
                }

                // Note that the index is now out of bound.
                if (pathIndex >= pathOffsets.length && pathLoop) {
                    pathIndex = 0;
                }
            }
            // Once a non-looping path has run out, time stops accumulating and pathIndex stays at
            // pathOffsets.length.
            if (pathIndex < pathOffsets.length) {
                // Milliseconds per tick; e.g. 20 fps adds 50. Integer division means 30 fps adds
                // 33.
                pathElapsed += 1000 / GameCanvas.fps;
            }
        }

        // Animate image frames.
        if (frames != null && frames.length > 0) {
            // Increment frame index after designated number of milliseconds.
            if (frameElapsed > frameDuration && frameIndex < frames.length) {
                // Time beyond frameDuration carries into the next frame.
                frameElapsed -= frameDuration;

                if (frameIndex < frames.length) {
                    frameIndex++;
                }
                // Note that the index is now out of bound.
                if (frameIndex >= frames.length && frameLoop) {
                    frameIndex = 0;
                }
            }
            // As with the path, a finished non-looping animation stops counting time.
            if (frameIndex < frames.length) {
                frameElapsed += 1000 / GameCanvas.fps;
            }
        }
    }
}
