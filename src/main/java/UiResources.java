/*
 * Holds the screen size and font metrics used for layout, the widget type tags, and one instance's
 * shared widgets and string table. The constructor anchors the two soft-key labels at the bottom
 * corners and loads the string table from a bundled resource. Static helpers split a string on a
 * separator character and draw text with a one-pixel outline; WrappedText uses the outline helper.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen layout constants and the shared widget instances. The TYPE_ values are widget type tags,
 * returned by getLayer.
 */
public class UiResources {

    static final byte TYPE_NONE = 0;
    static final byte TYPE_TEXT = 1;
    static final byte MODE_TWO = 2;
    static final byte TYPE_IMAGE_LABEL = 3;
    static final byte TYPE_LIST_MENU = 4;
    static final byte TYPE_PROGRESS_BAR = 5;
    static final byte TYPE_WRAPPED_TEXT = 6;
    static final byte TYPE_SCROLL_TEXT = 7;
    static final byte TYPE_BOTTOM_BAR = 8;
    static final byte TYPE_GRID = 9;
    static final byte TYPE_SCROLLING_TEXT = 100;
    static final byte TYPE_PAUSABLE_PROGRESS_BAR = 101;
    static final byte TYPE_SPRITE_ANIMATION = 102;
    static final byte TYPE_TIMED_TEXT = 103;
    static final byte TYPE_TYPEWRITER_TEXT = 110;
    static final byte MODE_X = 1;

    /**
     * Defaults of 240 by 320 pixels; the soft keys are placed from these values when they are
     * created, so later changes do not move them.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static byte orientation = 0;
    public static Font font = Font.
            getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of a wide character in font; text wrapped by character count uses it.
     */
    static int charWidth = font.charWidth('W');
    static byte headerHeight = 22;
    static byte rowHeight = 22;
    /**
     * Built at field initialisation: with the defaults it sits at y = 320 - 22 - 4 = 294, 45
     * pixels wide and 26 high, in the bottom-left corner.
     */
    public ImageLabel leftSoftKey = new ImageLabel(0, screenHeight -
            rowHeight - 4, 45, rowHeight + 4);
    public ImageLabel rightSoftKey;
    public GridImages menu;
    public Image[] images;
    public SpriteAnimation animation;
    public PausableProgressBar progressBar;
    public TypewriterText story;
    public GridImages levelGrid;
    public ListMenu listMenu;
    public TableView cursor;
    public WrappedText textBox;
    public TableView secondCursor;
    public ScrollTextList scrollText;
    public ImageLabel upArrow;
    public ImageLabel downArrow;
    public String[] strings;

    public UiResources() {
        leftSoftKey.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
        // The right soft key mirrors the left one, 45 pixels in from the right edge, at x 195 with
        // the default width.
        rightSoftKey = new ImageLabel(screenWidth - 45, screenHeight -
                rowHeight - 4, 45, rowHeight + 4);
        rightSoftKey.setAnchor(Graphics.HCENTER, Graphics.VCENTER);

        loadStrings();
    }

    public void loadStrings() {

        try {
            // The resource holds an unsigned 16-bit count followed by that many strings in the
            // modified UTF-8 form that DataInputStream.readUTF reads.
            DataInputStream dis = new DataInputStream(getClass().
                    getResourceAsStream("/s.bin"));
            // Get number of strings.
            int numStrings = dis.readUnsignedShort();
            strings = new String[numStrings];
            // Load strings.
            for (int i = 0; i < numStrings; i++) {
                // If reading fails part-way, the IOException is swallowed and the entries from the
                // failing index onwards stay null.
                strings[i] = dis.readUTF();
            }
            dis.close();
        } catch (IOException ex) {
        }
    }

    // Split a string into an array of substrings.
    public static String[] splitString(String literal, char d) {
        // Every separator ends a token, empty ones included: "a,b,,c" on ',' gives a, b, an empty
        // string and c, and "a," gives a and an empty string.
        char[] chars = literal.toCharArray();

        // Records where in the array the current token begins.
        int lastTokenIndex = 0;

        // The result Vector
        Vector result = null;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == d) {
                if (result == null) {
                    result = new Vector();
                }

                result.addElement(new String(chars, lastTokenIndex, i -
                        lastTokenIndex));

                // + 1 for the separator.. we don't want to get stuck
                // on that token
                lastTokenIndex = i + 1;
            }
        }

        // With no separator found, the literal itself comes back as a one-element array; this also
        // covers the empty string.
        if (result == null) {
            return new String[]{literal};
        } else {
            result.addElement(new String(chars, lastTokenIndex, chars.length -
                    lastTokenIndex));
            String[] res = new String[result.size()];
            result.copyInto(res);

            return res;
        }
    }

    public static void drawOutlinedString(Graphics g, String s, int fillColor,
            int outlineColor, int x, int y, int anchor) {
        // draw the outline first
        g.setColor(outlineColor);
        // The outline is four copies shifted one pixel left, up, right and down; the fill colour
        // is drawn last so it stays on top.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);

        // now draw the inner text
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }
}
