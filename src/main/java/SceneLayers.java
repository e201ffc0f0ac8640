import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The current screen's renderables, painted in the order they were added, so the first one added
 * is the background.
 */
class SceneLayers {
    Vector layers = new Vector();

    public void add(Renderable item) {
        layers.addElement(item);
    }

    public void remove(Renderable item) {
        layers.removeElement(item);
    }

    public void clear() {
        layers.removeAllElements();
    }

    public void update() {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.elementAt(i) instanceof Updatable) {
                ((Updatable) layers.elementAt(i)).update();
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < layers.size(); i++) {
            ((Renderable) layers.elementAt(i)).paint(g);
        }
    }
}
