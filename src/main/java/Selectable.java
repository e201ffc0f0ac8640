/**
 * Items whose selected state is set from outside.
 */
interface Selectable {
    void setSelected(boolean selected);
}
