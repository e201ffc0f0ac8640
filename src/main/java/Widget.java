/*
 * Base for the screen widgets: holds the widget rectangle, a type tag returned by getLayer, a
 * background image and one or two background colours. Subclasses paint their background from color
 * and image. drawGradient instead blends color into color2 one line at a time and then draws the
 * image, and contains tests a point against the widget rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Widget implements Renderable {

    int type;
    int x, y;    // Widget position.
    int width, height;
    Image image;
    /**
     * A negative colour means no fill; both colours start at -1.
     */
    int color = -1;
    int color2 = -1;
    boolean vertical;

    public Widget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setImage(Image img, int color) {
        this.image = img;
        this.color = color;
    }

    public void setImageGradient(Image img, int color, int color2,
            boolean verticalGradient) {
        this.image = img;
        this.color = color;
        this.color2 = color2;
        this.vertical = verticalGradient;
    }

    public int getLayer() {
        return type;
    }

    public Image getImage() {
        return this.image;
    }

    public void drawGradient(Graphics g) {
        // A gradient needs two non-negative colours that differ; otherwise a single non-negative
        // colour fills the rectangle.
        if (color >= 0 && color2 >= 0 && color != color2) {
            // Decompose RGB components of begin and end colors.
            int r = color >>> 16 & 255;
            int gr = color >>> 8 & 255;
            int b = color >>> 0 & 255;
            int rEnd = color2 >>> 16 & 255;
            int gEnd = color2 >>> 8 & 255;
            int bEnd = color2 >>> 0 & 255;
            // Determine range.
            int rRange = rEnd - r;
            int gRange = gEnd - gr;
            int bRange = bEnd - b;
            // Paint horizontal/vertical line using corresponding colors.
            if (vertical) {
                for (int h = 0; h < height; h++) {
                    // Each channel moves linearly and never quite reaches the end colour: from
                    // 0x000000 to 0x0000FF over a height of 4, blue runs 0, 63, 127, 191. A zero
                    // height or width skips the loop, so it never divides by zero.
                    g.setColor(r + rRange * h / height, gr + gRange * h / height,
                            b + bRange * h / height);
                    g.fillRect(x, y + h, width, 1);
                }
            } else {
                for (int w = 0; w < width; w++) {
                    g.setColor(r + rRange * w / width, gr + gRange * w / width,
                            b + bRange * w / width);
                    g.fillRect(x + w, y, 1, height);
                }
            }
        } else if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            // The image is drawn over the gradient or fill.
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean contains(Point p) {
        return Point.contains(p, this.x, this.y, this.width, this.height);
    }
}
