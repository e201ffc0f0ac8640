/*
 * Bottom bar that, while active, paints its wrapped description through WrappedText. If an icon is
 * set, it then paints that same icon in the bottom-left and bottom-right screen corners, with a
 * label centred on each. setLabels supplies the text and labels and turns the bar on; hide turns
 * it off without clearing them. isOnLeft and isOnRight hit-test those two corner boxes, whose size
 * comes from the icon, so setIcon must be called before them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BottomBar extends WrappedText {
    String leftText;
    String rightText;
    Image icon;
    /**
     * Starts false, so nothing is painted until setLabels has been called.
     */
    boolean active = false;

    public BottomBar(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_BOTTOM_BAR;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setLabels(String description, String leftLabel, String rightLabel) {
        setText(description);
        leftText = leftLabel;
        rightText = rightLabel;
        active = true;
    }

    public void hide() {
        active = false;
    }

    public void paint(Graphics g) {
        if (!active) {
            return;
        }
        super.paint(g);
        if (icon != null) {
            // A textColor of 0 or below leaves the current colour in place for the labels.
            if (textColor > 0) {
                g.setColor(textColor);
            }
            // Each corner is clipped to start at its own box before the icon and label are drawn
            // there.
            g.setClip(0, UiResources.screenHeight - icon.getHeight(), icon.getWidth(), UiResources.screenHeight);
            g.drawImage(icon, 0, UiResources.screenHeight - icon.getHeight(), Graphics.LEFT | Graphics.TOP);
            // The label is centred in the icon: with a 40-pixel icon and a 20-pixel label, x = (40
            // - 20) / 2 = 10, and y likewise centres the font height in the icon height.
            g.drawString(leftText, (icon.getWidth() - g.getFont().stringWidth(leftText)) / 2,
                    UiResources.screenHeight - icon.getHeight() + (icon.getHeight() - g.getFont().getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            g.setClip(UiResources.screenWidth - icon.getWidth(), UiResources.screenHeight - icon.getHeight(),
                    UiResources.screenWidth, UiResources.screenHeight);
            g.drawImage(icon, UiResources.screenWidth - icon.getWidth(), UiResources.screenHeight - icon.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(rightText, UiResources.screenWidth - icon.getWidth() + (icon.getWidth() - g.getFont().stringWidth(rightText)) / 2,
                    UiResources.screenHeight - icon.getHeight() + (icon.getHeight() - g.getFont().getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public boolean isOnLeft(Point pt) {
        // Uses the icon's size as the box, so an icon must already be set.
        return Point.contains(pt, 0, UiResources.screenHeight - icon.getHeight(), icon.getWidth(), icon.getHeight());
    }

    public boolean isOnRight(Point pt) {
        return Point.contains(pt, UiResources.screenWidth - icon.getWidth(), UiResources.screenHeight - icon.getHeight(),
                icon.getWidth(), icon.getHeight());
    }

    public boolean isActive() {
        return active;
    }
}
