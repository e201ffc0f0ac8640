/*
 * Marquee text: each update advances scrollX by scrollSpeed, and paint draws the text that many
 * pixels left of the clip's right edge, so it enters from the right and moves left. At the default
 * speed of 0 it stays still.
 */
import javax.microedition.lcdui.Graphics;

class ScrollingText extends TextWidget implements Updatable {
    int scrollX;
    byte scrollSpeed;

    public ScrollingText(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_SCROLLING_TEXT;
        scrollSpeed = 0;
    }

    public void setSpeed(byte speed) {
        scrollSpeed = speed;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
        if (text != null) {
            g.setColor(textColor);
            g.setClip(clipX, clipY, clipW, clipH);
            // Restarts once the text has fully left the clip: with clipW 100 and a 60-pixel
            // string, after scrollX passes 160.
            if (scrollX > g.getFont().stringWidth(text) + clipW) {
                scrollX = 0;
            }
            g.drawString(text, clipX + clipW - scrollX, clipY, anchor | alignment);
        }
    }

    public void update() {
        scrollX += scrollSpeed;
    }
}
