/**
 * Abstract widget base that adds a selected flag, set through setSelected, for selectable
 * subclasses.
 */
abstract class SelectableItem extends Widget implements Selectable {

    boolean selected;

    public SelectableItem(int x, int y, int width, int height) {
        super(x, y, width, height);
        selected = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
