/*
 * Draws a progress bar inside a widget. It first paints the widget's own background colour and
 * image, then shows value out of maxValue in one of three ways: as a red rectangle, as one image
 * picked from several frames, or as a single image that is tiled or clipped in one of four
 * directions. setBounds places the bar rectangle and setFrames picks the drawing style. setMax and
 * setValue set the filled share, which paint reads on each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageProgressBar extends Widget {

    // Below is the definition of a progress bar.
    int barX, barY, barWidth, barHeight;
    /**
     * maxValue starts at 0, and paint sets it to 1 while it is not positive, so until setMax runs
     * the bar length is value times the full bar size.
     */
    int maxValue = 0, value;

    // The array of images. If size is 1, the image is tiled or clipped to
    // compose the progress bar. Otherwise images in the array are animation
    // frames used in place of the progress bar.
    Image frames[];

    // How the image is being filled to compose the bar.
    // 0 - from left to right, 1 - from right to left, 2 - from bottom to top,
    // 3 - from top to bottom.
    byte fillMode = 0;

    // If true, the images are tiled to compose the bar.
    // Otherwise it is a clipped image that is drawn.
    boolean tiled;

    public ImageProgressBar(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_PROGRESS_BAR;

        setBounds(x, y, width, height);
    }

    public void paint(Graphics g) {
        int tileNo, tileCount;

        // This clip keeps the background fill and image inside the widget rectangle; each later
        // setClip call replaces it rather than narrowing it.
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Progress bar.
        if (maxValue <= 0 || frames == null) {
            // This branch runs when there are no frames or no positive maximum; the maximum is
            // written back as 1, so the divisions here and in later paints never divide by zero.
            if (maxValue <= 0) {
                maxValue = 1;
            }

            if (fillMode == 0) {
                // Filled width is proportional: barWidth 100, value 30 and maxValue 60 give a clip
                // 50 pixels wide from the left edge.
                int barFrameW = barWidth * value / maxValue;
                g.setClip(barX, barY, barFrameW, barHeight);
            } else if (fillMode == 1) {
                int barFrameW = barWidth * value / maxValue;
                // Right-to-left keeps the clip against the right edge by starting it barWidth -
                // barFrameW pixels in; the vertical modes below do the same with heights.
                g.setClip(barX + barWidth - barFrameW, barY,
                        barFrameW, barHeight);
            } else if (fillMode == 2) {
                int barFrameH = barHeight * value / maxValue;
                g.setClip(barX, barY + barHeight - barFrameH, barWidth,
                        barFrameH);
            } else {
                int barFrameH = barHeight * value / maxValue;
                g.setClip(barX, barY, barWidth, barFrameH);
            }
            // The whole bar is filled in red, and the clip set above leaves only the filled share
            // visible.
            g.setColor(0xFF0000);
            g.fillRect(barX, barY, barWidth, barHeight);
        } else if (frames.length > 1) {
            // Frames split the range evenly: with 4 frames and maxValue 100, value 50 picks frame
            // 2, while value 100 gives 4, which the clamp turns into the last frame, 3.
            int barFrame = value * frames.length / maxValue;
            if (barFrame < 0) {
                barFrame = 0;
            }
            if (barFrame > frames.length - 1) {
                barFrame = frames.length - 1;
            }
            g.drawImage(frames[barFrame], barX, barY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (frames.length == 1 && frames[0] != null) {
            // Only a non-null single image is used; an empty array or a null image draws no bar.
            if (tiled) {
                // If tiled, value is compared to the number of tiles.
                if (fillMode == 0) {
                    // Only whole tiles are drawn: value 50, barWidth 100, maxValue 100 and a
                    // 10-pixel tile give 5000 / 1000 = 5 tiles, and a partly earned tile is
                    // dropped by the integer division.
                    tileCount = value * barWidth / (maxValue * frames[0].
                            getWidth());
                    for (tileNo = 1; tileNo <= tileCount; tileNo++) {
                        g.drawImage(frames[0], barX + (tileNo - 1) * frames[0].
                                getWidth(), barY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (fillMode == 1) {
                    tileCount = value * barWidth / (maxValue * frames[0].
                            getWidth());
                    for (tileNo = 1; tileNo <= tileCount; tileNo++) {
                        // Tiles are laid from the right edge leftwards, tile n starting n tile
                        // widths before barX + barWidth.
                        g.drawImage(frames[0], barX + barWidth - tileNo *
                                frames[0].getWidth(), barY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (fillMode == 2) {
                    tileCount = value * barHeight / (maxValue * frames[0].
                            getHeight());
                    for (tileNo = 1; tileNo <= tileCount; tileNo++) {
                        g.drawImage(frames[0], barX, barY + barHeight - tileNo *
                                frames[0].getHeight(), Graphics.TOP |
                                Graphics.LEFT);

                    }
                } else {
                    tileCount = value * barHeight / (maxValue * frames[0].
                            getHeight());
                    for (tileNo = 1; tileNo <= tileCount; tileNo++) {
                        g.drawImage(frames[0], barX, barY + (tileNo - 1) *
                                frames[0].getHeight(), Graphics.TOP |
                                Graphics.LEFT);
                    }
                }
            } else {  // Otherwise a clipped image is drawn.
                // The clip follows the same rules as the red bar, and the image is drawn at the
                // bar origin, so only its part inside the clip shows.
                if (fillMode == 0) {
                    int barFrameW = barWidth * value / maxValue;
                    g.setClip(barX, barY, barFrameW, barHeight);
                } else if (fillMode == 1) {
                    int barFrameW = barWidth * value / maxValue;
                    g.setClip(barX + barWidth - barFrameW, barY,
                            barFrameW, barHeight);
                } else if (fillMode == 2) {
                    int barFrameH = barHeight * value / maxValue;
                    g.setClip(barX, barY + barHeight - barFrameH, barWidth,
                            barFrameH);
                } else {
                    int barFrameH = barHeight * value / maxValue;
                    g.setClip(barX, barY, barWidth, barFrameH);
                }
                g.drawImage(frames[0], barX, barY, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    // Sets progress bar rectangle.
    public void setBounds(int barX, int barY, int barWidth, int barHeight) {
        this.barX = barX;
        this.barY = barY;
        this.barWidth = barWidth;
        this.barHeight = barHeight;
    }

    // Resets maximum value, and progress bar.
    public void setMax(int max) {
        // A non-positive max keeps the previous maximum, but value is reset to 0 either way, which
        // empties the bar.
        if (max > 0) {
            this.maxValue = max;
        }
        value = 0;
    }

    /**
     * Any fillMode other than 0, 1 or 2 behaves as top-to-bottom.
     */
    public void setFrames(Image f[], boolean tiled, byte fillMode) {
        this.frames = f;
        this.tiled = tiled;
        this.fillMode = fillMode;
    }

    public void setValue(int value) {
        // Negative values become 0, and there is no upper clamp, so only the multi-frame style
        // limits a value above maxValue.
        if (value < 0) {
            this.value = 0;
        } else {
            this.value = value;
        }
    }

    public int getValue() {
        return value;
    }
}
