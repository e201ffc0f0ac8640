/*
 * PointConstraint that scrolls by whole pages: setPage turns page n into a horizontal target of n
 * * scale.
 */
import app.engine.Agent;
import app.engine.PointConstraint;

class ScrollArea extends PointConstraint {
    private int scrollOffset = 0;
    /**
     * Static, so setScale changes it for every instance; each constructor uses the value current
     * at that time.
     */
    private static int scale = 81920;

    public ScrollArea(Agent agent) {
        super(agent, 0, 0, 10 * scale);
        setOneDimensional(false);
    }

    public void setPage(int page) {
        scrollOffset = page * scale;
        setTarget(scrollOffset, 0, false);
    }

    public void setScale(int newScale) {
        scale = newScale;
    }

    public void prepare() {
        super.prepare();
    }
}
