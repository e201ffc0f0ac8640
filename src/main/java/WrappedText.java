/*
 * Shows text broken into lines at a divider character and at a maximum line length in characters.
 * setText and setLineMetrics both rewrap through wrapText. paint falls back to the single-line
 * TextWidget painting until a positive wrapWidth is set, and also when the text has fewer than two
 * lines. Lines are stacked lineHeight pixels apart inside the clip area, centred vertically when
 * they fit, and outlined when outlineColor is set.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class WrappedText extends TextWidget {

    String lines[];
    byte wrapWidth;
    byte lineHeight;

    public WrappedText(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_WRAPPED_TEXT;
        wrapWidth = 0;
        lineHeight = 0;
    }

    public void setText(String text) {
        super.setText(text);
        // While wrapWidth is still 0, wrapText returns null and lines stays null.
        lines = WrappedText.wrapText(text, '^', wrapWidth);
    }

    public void setLineMetrics(byte wrapWidth, byte lineHeight) {
        // Non-positive arguments keep the current setting, and the current text is rewrapped in
        // either case.
        if (wrapWidth > 0) {
            this.wrapWidth = wrapWidth;
        }
        if (lineHeight > 0) {
            this.lineHeight = lineHeight;
        }
        lines = WrappedText.wrapText(text, '^', this.wrapWidth);
    }

    public void paint(Graphics g) {
        if (lines == null || lineHeight <= 0 || lines.length < 2) {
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
        // Centring applies only when all lines fit and alignment is not TOP: clipH 100 and 3 lines
        // of 20 pixels give a 20-pixel top margin.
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
                // A non-negative outlineColor switches to the four-offset outline drawing.
                if (outlineColor >= 0) {
                    UiResources.drawOutlinedString(g, lines[i], textColor,
                            outlineColor, clipX + offsetX, clipY + space + i * lineHeight,
                            anchor | Graphics.TOP);
                } else {
                    g.drawString(lines[i], clipX + offsetX, clipY + space + i *
                            lineHeight, anchor | Graphics.TOP);
                }
            }
        }
    }

    public static String[] wrapText(String text, char div, int maxLength) {
        // User error.
        if (text == null || maxLength <= 0) {
            return null;
        }
        // Create temporary vector for wrapped text.
        Vector lines1 = new Vector();
        // Wrap the text with newline.
        int beginIndex = 0;
        // Breaks go by character count and may split words: "ab^cdef" with maxLength 3 gives ab,
        // cde and f. The divider test comes first, so a divider ends the line even at the length
        // limit. A text that ends in a divider, or ends exactly at the limit, gets no empty last
        // line.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == div) {
                lines1.addElement(text.substring(beginIndex, i));
                // +1 to exclude divider.
                beginIndex = i + 1;
                // Wrap the text with excess length.
            } else if (i - beginIndex + 1 == maxLength) {
                lines1.addElement(text.substring(beginIndex, i + 1));
                // +1 to include acutal letter.
                beginIndex = i + 1;
            } else if (i == text.length() - 1) {
                lines1.addElement(text.substring(beginIndex));
            }
        }

        // Copy wrapped text from Vector to String array.
        String[] lines2 = new String[lines1.size()];
        Enumeration e = lines1.elements();
        int counter = 0;
        while (e.hasMoreElements()) {
            lines2[counter] = (String) e.nextElement();
            counter++;
        }
        // An empty text gives an empty array, which paint treats like a single line.
        return lines2;
    }


}
