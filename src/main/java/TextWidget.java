/*
 * Base text widget that fills its bounds with a colour or image, then draws one string inside a
 * separate clip area. The string is placed by a horizontal anchor and a vertical alignment. The
 * clip area starts equal to the bounds with left, top placement, and setTextArea can narrow it.
 */
import javax.microedition.lcdui.Graphics;

class TextWidget extends Widget {
    int textColor;
    /**
     * Negative means no outline, so the text is drawn plainly.
     */
    int outlineColor = -1;
    String text;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int anchor;
    int alignment;

    public TextWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_TEXT;
        setTextArea(x, y, width, height);
        setAnchor(Graphics.LEFT, Graphics.TOP);
    }

    public void setTextArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        textColor = color;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setAnchor(int anchor, int alignment) {
        this.anchor = anchor;
        this.alignment = alignment;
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
            int xOffset = 0;
            int yOffset = 0;
            // A copy, so the stored alignment stays VCENTER for the next paint. MIDP does not
            // accept VCENTER as a text anchor, so the text is drawn from TOP with a computed
            // offset.
            int vertical = alignment;
            if (anchor == Graphics.RIGHT) {
                xOffset = clipW;
            } else if (anchor == Graphics.HCENTER) {
                xOffset = clipW / 2;
            }
            if (alignment == Graphics.BOTTOM) {
                yOffset = clipH;
            } else if (alignment == Graphics.VCENTER) {
                // Centres the font in the clip: with clipH 40 and a 14-pixel font the text starts
                // (40 - 14) / 2 = 13 pixels down.
                yOffset = (clipH - g.getFont().getHeight()) / 2;
                vertical = Graphics.TOP;
            }
            if (outlineColor >= 0) {
                UiResources.drawOutlinedString(g, text, textColor, outlineColor, clipX + xOffset, clipY + yOffset, anchor | vertical);
            } else {
                g.drawString(text, clipX + xOffset, clipY + yOffset, anchor | vertical);
            }
        }
    }
}
