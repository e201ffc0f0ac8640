/*
 * Text that appears one character at a time: update reveals one more character every charDelay
 * ticks. paint wraps the revealed characters by hand, one line per lineHeight, within the text
 * area. When a new line would pass the bottom before all text is out, paint raises scrollLines so
 * later paints skip the top lines; scrolling thus advances through painting, not through update.
 * Without a line height, or with a delay of 0, it paints as plain TextWidget text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TypewriterText extends TextWidget implements Updatable {
    byte charDelay;
    int visibleChars;
    byte delayCounter;
    byte lineMargin;
    byte lineHeight;
    boolean finished;
    byte scrollLines;

    public TypewriterText(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_TYPEWRITER_TEXT;
        charDelay = 1;
        // Starts at 1, so the first character shows as soon as text is set.
        visibleChars = 1;
        delayCounter = 0;
        lineMargin = 0;
        lineHeight = 0;
        finished = false;
    }

    public void setText(String text) {
        this.text = text;
        visibleChars = 1;
        finished = false;
        scrollLines = 0;
    }

    public void setCharDelay(byte delay) {
        charDelay = delay;
    }

    public void setSpacing(byte margin, byte height) {
        // Non-positive values are ignored, so a spacing once set stays set.
        if (margin > 0) {
            lineMargin = margin;
        }
        if (height > 0) {
            lineHeight = height;
        }
    }

    public void paint(Graphics g) {
        if (lineHeight <= 0 || charDelay == 0) {
            super.paint(g);
        } else if (text != null) {
            g.setClip(x, y, width, height);
            if (color >= 0) {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            }
            if (image != null) {
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            g.setColor(textColor);
            int curX = clipX;
            int curY = clipY;
            int charCount = 0;
            int nextCharWidth = 0;
            int scroll = 0;
            Font font = g.getFont();
            // Needs non-empty text, because the first character's width is read before the loop.
            int charWidth = font.charWidth(text.charAt(0));
            while (charCount < visibleChars) {
                char ch = text.charAt(charCount);
                // Lines above scrollLines are still measured and wrapped but not drawn.
                if (scroll >= scrollLines) {
                    g.drawChar(ch, curX, curY, anchor | Graphics.TOP);
                }
                curX += charWidth;
                // after the last visible char the width falls back to the line's char count
                charWidth = nextCharWidth++;
                charCount++;
                if (charCount < visibleChars) {
                    charWidth = font.charWidth(text.charAt(charCount));
                }
                // Wraps when the next character would cross the clip's right edge.
                if (curX + charWidth > clipX + clipW) {
                    nextCharWidth = 0;
                    curX = clipX;
                    if (scroll >= scrollLines) {
                        curY += lineHeight;
                        if (!finished && curY + lineHeight > clipY + clipH) {
                            scrollLines = (byte) (scrollLines + 1);
                        }
                    }
                    scroll++;
                }
            }
        }
    }

    public void update() {
        if (text != null) {
            int textLen = text.length();
            if (visibleChars < textLen) {
                delayCounter = (byte) (delayCounter + 1);
                // With charDelay 3 a character appears every third update, which at 20 fps is one
                // every 150 ms.
                if (delayCounter >= charDelay) {
                    visibleChars = visibleChars + 1;
                    delayCounter = 0;
                    if (visibleChars >= textLen) {
                        finished = true;
                    }
                }
            } else {
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
