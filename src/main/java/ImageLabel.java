/*
 * Text label with a background colour or image that can also show an overlay image and switch its
 * text colour while focused. The overlay takes effect only after setOverlay has enabled it. Until
 * then setFocused is ignored and the label paints as plain text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageLabel extends TextWidget {
    Image overlayImage;
    int focusColor;
    boolean focused;
    boolean overlayEnabled;

    public ImageLabel(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_IMAGE_LABEL;
        overlayEnabled = false;
        focused = false;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            // MIDP treats an anchor of 0 as TOP | LEFT.
            g.drawImage(image, x, y, 0);
        }
        if (overlayEnabled && focused && overlayImage != null) {
            g.drawImage(overlayImage, x, y, 0);
        }
        if (text != null) {
            // The colour chosen here also reaches the outline call through g.getColor(), so
            // outlined text takes the focus colour while focused.
            if (overlayEnabled && focused) {
                g.setColor(focusColor);
            } else {
                g.setColor(textColor);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            int xOffset = 0;
            int yOffset = 0;
            if (anchor == Graphics.RIGHT) {
                xOffset = clipW;
            } else if (anchor == Graphics.HCENTER) {
                xOffset = clipW / 2;
            }
            if (alignment == Graphics.BOTTOM) {
                yOffset = clipH;
            } else if (alignment == Graphics.VCENTER) {
                yOffset = 0;
                alignment = Graphics.TOP;
            }
            if (outlineColor >= 0) {
                UiResources.drawOutlinedString(g, text, g.getColor(), outlineColor, clipX + xOffset, clipY + yOffset, anchor | alignment);
            } else {
                g.drawString(text, clipX + xOffset, clipY + yOffset, anchor | alignment);
            }
        }
    }

    public void setOverlay(Image img, int focusColor) {
        if (img != null || focusColor >= 0) {
            overlayEnabled = true;
        }
    }

    public void setFocused(boolean focused) {
        // Focus is only recorded once the overlay is enabled, so focused stays false before that.
        if (overlayEnabled) {
            this.focused = focused;
        }
    }
}
