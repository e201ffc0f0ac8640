package app.engine;

/**
 * The World's broad phase; it keeps no state of its own yet.
 */
public class Broadphase {
    public Broadphase copy() {
        return new Broadphase();
    }
}
