import javax.microedition.lcdui.Graphics;

/**
 * A plain widget: its fill colour or gradient, then its image.
 */
class Panel extends Widget {

    public Panel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        drawGradient(g);
    }
}
