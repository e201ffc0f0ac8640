/*
 * Drawable item that reports a layer number and paints itself onto a Graphics.
 */
import javax.microedition.lcdui.Graphics;

interface Renderable {
    int getLayer();

    void paint(Graphics g);
}
