/*
 * Paints wrapped text that may hold more lines than its clip area, shifting every line up by
 * scrollOffset rows; scrollUp and scrollDown move the offset one line at a time. When the lines
 * fit the visible rows, painting is left to WrappedText.
 */
import javax.microedition.lcdui.Graphics;

class ScrollTextList extends WrappedText {

    int scrollOffset;

    public ScrollTextList(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_SCROLL_TEXT;
    }

    public void paint(Graphics g) {
        // The visible row count is clipH / lineHeight; fewer lines than that go to the WrappedText
        // painting instead.
        if (lines == null || lineHeight <= 0 || lines.length < clipH / lineHeight) {
            super.paint(g);
            return;
        }
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(textColor);
        int space;
        if (lineHeight * lines.length > clipH) {
            space = 0;
        } else if (alignment == Graphics.TOP) {
            space = 0;
        } else {
            space = (clipH - lineHeight * lines.length) / 2;
        }

        int offsetX;
        if (anchor == Graphics.RIGHT) {
            offsetX = clipW;
        } else if (anchor == Graphics.HCENTER) {
            offsetX = clipW / 2;
        } else {
            offsetX = 0;
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                // Every line is drawn, and lines shifted above or below the clip area are cut off
                // by the clip.
                g.drawString(lines[i], clipX + offsetX, clipY + space + (i -
                        scrollOffset) * lineHeight, anchor | Graphics.TOP);
            }
        }
    }

    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset -= 1;
        }
    }

    public void scrollDown() {
        // Scrolling stops once the last line is in view: clipH 100 and lineHeight 20 give 5 rows,
        // so 8 lines allow offsets up to 3. lines must be set and lineHeight nonzero.
        if (scrollOffset + clipH / lineHeight < lines.length) {
            scrollOffset += 1;
        }
    }
}
