/*
 * Keeps an ordered list of Selectors and, on each dispatch, has every one match the world in
 * insertion order with one shared handler. addListener and addObserver append to the same list, so
 * both run alike.
 */
package app.engine;

import java.util.Vector;

/**
 * Holds the selectors of a World and runs them against it once a step.
 */
public class Dispatcher {
    private Vector selectors = new Vector();

    public void addListener(Selector selector) {
        this.selectors.addElement(selector);
    }

    public void addObserver(Selector selector) {
        this.selectors.addElement(selector);
    }

    public void dispatch(World world, Handler2 handler) {
        for (int i = 0; i < this.selectors.size(); ++i) {
            ((Selector) this.selectors.elementAt(i)).matchChildren(world, handler);
        }
    }

    public Vector getListeners() {
        return this.selectors;
    }

    /**
     * The new list holds the same Selector objects, so a change made to a selector through one
     * dispatcher also shows through the copy.
     */
    public Dispatcher copy() {
        Dispatcher copy = new Dispatcher();
        for (int i = 0; i < this.selectors.size(); ++i) {
            copy.selectors.addElement(this.selectors.elementAt(i));
        }
        return copy;
    }
}
