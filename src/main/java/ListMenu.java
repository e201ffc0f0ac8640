/*
 * Shows a vertically scrolling list of text items in a fixed number of rows, with optional per-row
 * icons, a marker icon and colour for the selected row, and optional row numbers. setStyle fixes
 * the row count and colours, and setBounds fixes the item area and text alignment. Both recompute
 * rowHeight as itemHeight divided by the row count, so they may be called in either order.
 * selectNext, selectPrevious, setSelectedIndex and onTouch move the selection, keeping
 * scrollOffset such that the selected item stays inside the visible rows that paint draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListMenu extends Widget {

    Image selectedIcon, normalIcon;
    int selectedColor, normalColor;
    int itemX, itemY, itemWidth, itemHeight;
    int rowHeight;
    int textX, textAlign;
    /**
     * scrollOffset is the item index shown in the top visible row; selectedIndex is an item index,
     * not a row number.
     */
    byte selectedIndex, visibleRows, scrollOffset;
    String items[];
    boolean numbered;
    int iconAlign;
    byte iconIndices[];

    Image icons[];

    // Whether icons are drawn beside the items.
    boolean showIcons = false;

    public ListMenu(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_LIST_MENU;
        // visibleRows is still 0 here, so rowHeight stays 0 until setStyle gives a positive row
        // count.
        setBounds(x, y, width, height, Graphics.LEFT);
        visibleRows = 0;
        scrollOffset = 0;
        numbered = false;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Draw each item
        if (items == null) {
            return;
        }
        // Rows are clipped to the item area, so text or icons that reach past it are cut off.
        g.setClip(itemX, itemY, itemWidth, itemHeight);
        // The loop stops at the last visible row or the last item, whichever comes first, so a
        // short list leaves the remaining rows empty.
        for (int i = 0; i < visibleRows && i + scrollOffset < items.length;
                i++) {
            if (i + scrollOffset == selectedIndex) {
                if (selectedIcon != null) {
                    // The marker icon sits at the left of the row, centred vertically: a 22-pixel
                    // row and a 10-pixel icon put it 6 pixels down.
                    g.drawImage(selectedIcon, itemX, itemY + i * rowHeight +
                            (rowHeight - selectedIcon.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                // A negative selectedColor keeps the normal colour.
                if (selectedColor >= 0) {
                    g.setColor(selectedColor);
                } else {
                    g.setColor(normalColor);
                }
            } else {
                if (normalIcon != null) {
                    g.drawImage(normalIcon, itemX, itemY + i * rowHeight +
                            (rowHeight - normalIcon.getHeight()) / 2, Graphics.TOP |
                            Graphics.LEFT);
                }
                g.setColor(normalColor);
            }
            if (numbered) {
                // The prefix is the visible row number i + 1, so after scrolling the top row is
                // numbered 1 whatever item it shows.
                g.drawString(i + 1 + " " + items[scrollOffset + i], textX,
                        itemY + i * rowHeight + (rowHeight - g.getFont().getHeight()) /
                        2, textAlign | Graphics.TOP);
            } else {
                g.drawString(items[scrollOffset + i], textX, itemY + i *
                        rowHeight + (rowHeight - g.getFont().getHeight()) / 2, textAlign
                        | Graphics.TOP);
            }

            // Paint icon for current row.
            if (showIcons == true && iconIndices != null && icons != null && i <
                    iconIndices.length && iconIndices[i] >= 0 && iconIndices[i] <
                    icons.length && icons[iconIndices[i]] != null) {
                // Icons are looked up by visible row i, not by item index; an index outside icons,
                // a null entry or a short iconIndices array skips that row's icon.
                int iconOffsetX;
                if (iconAlign == Graphics.LEFT) {
                    iconOffsetX = itemX;
                } else if (iconAlign == Graphics.RIGHT) {
                    iconOffsetX = itemX + (itemWidth - icons[iconIndices[i]].
                            getWidth());
                } else {
                    // Any alignment other than LEFT or RIGHT centres the icon in the item width.
                    iconOffsetX = itemX + (itemWidth - icons[iconIndices[i]].
                            getWidth()) / 2;
                }
                g.drawImage(icons[iconIndices[i]], iconOffsetX, itemY + i *
                        rowHeight + (rowHeight - icons[iconIndices[i]].getHeight()) /
                        2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void setStyle(byte visibleRows, final int normalColor,
            final int selectedColor, Image selectedIcon, Image normalIcon, boolean numbered) {
        this.visibleRows = visibleRows;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.selectedIcon = selectedIcon;
        this.normalIcon = normalIcon;
        if (this.visibleRows > 0) {
            // rowHeight is the integer share of itemHeight per row: 100 pixels over 3 rows gives
            // 33.
            this.rowHeight = itemHeight / this.visibleRows;
        } else {
            this.rowHeight = 0;
        }
        this.numbered = numbered;
    }

    public void setBounds(int itemX, int itemY, int itemWidth, int itemHeight,
            int textAlign) {
        this.itemX = itemX;
        this.itemY = itemY;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        if (this.visibleRows > 0) {
            this.rowHeight = itemHeight / this.visibleRows;
        } else {
            this.rowHeight = 0;
        }
        this.textAlign = textAlign;

        // Set item text initial position using alignment.
        if (Graphics.RIGHT == textAlign) {
            // textX is the anchor point given to drawString, so right-aligned text is anchored at
            // the right edge and centred text at the middle.
            this.textX = itemX + itemWidth;
        } else if (Graphics.HCENTER == textAlign) {
            this.textX = itemX + itemWidth / 2;
        } else {
            this.textX = itemX;
        }
    }

    public void setItems(String[] items) {
        if (items == null) {
            return;
        }
        // Each element is copied through toString, so every element must be non-null; a null array
        // keeps the old items.
        this.items = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i].toString();
        }
        // New items reset scrolling and selection and switch icons off, so setShowIcons(true) must
        // follow setItems for icons to show again.
        showIcons = false;
        scrollOffset = 0;
        selectedIndex = 0;
    }

    public void setItem(int index, String item) {
        if (items != null && index >= 0 && index < items.length) {
            items[index] = item;
        }
    }

    public void setIcons(Image[] icons, int iconAlign) {
        if (icons == null) {
            return;
        }
        this.icons = icons;
        this.iconAlign = iconAlign;
        // Setting icons also turns them off until setShowIcons(true) is called.
        showIcons = false;
    }

    public void setIconIndices(byte[] iconIndices) {
        this.iconIndices = iconIndices;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    public void setSelectedIndex(byte selectedIndex) {
        // Set index, only if is within range of items.
        if (items != null && selectedIndex >= 0 && selectedIndex < items.length) {
            this.selectedIndex = selectedIndex;

            // Scroll menu down if current selection is under visible area.
            if (selectedIndex > scrollOffset + visibleRows - 1) {
                // With 4 visible rows at offset 0, selecting item 6 gives 6 > 3 and a new offset
                // of 3, so items 3 to 6 are shown.
                scrollOffset = (byte) (selectedIndex - visibleRows + 1);
            }

            // Scroll menu up if current selection is over visible area.
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
        }
    }

    public boolean contains(final Point point) {
        // Checks only the item area of the ListMenu.
        return Point.contains(point, this.itemX, this.itemY, this.itemWidth,
                this.itemHeight);
    }

    public boolean onTouch(final Point point) {
        if (contains(point)) {
            // The row comes from the distance below itemY: itemY 40, rowHeight 20, posY 85 and
            // offset 2 give 2 + 45 / 20 = 4. rowHeight must be nonzero here, which needs setStyle
            // with a positive row count first.
            int row = scrollOffset + (point.posY - itemY) / this.rowHeight;

            // New item selection.
            if (row != selectedIndex) {
                // A row past the last item fails the range check in setSelectedIndex and changes
                // nothing. True comes back only for a touch on the item that is already selected.
                setSelectedIndex((byte) (row));
                return false;
            }
            // Original item selection.
            return true;
        }
        // No selection.
        return false;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getItemCount() {
        if (this.items != null) {
            return this.items.length;
        }
        return 0;
    }

    public String getItem(int i) {
        if (this.items != null && i >= 0 && i < this.items.length) {
            return this.items[i];
        } else {
            return null;
        }
    }

    public void selectNext() {
        // items must be set before this call; at the last item the selection stays where it is.
        if (this.selectedIndex < this.items.length - 1) {
            this.selectedIndex += 1;
        }

        // Scroll menu down if current selection is under visible area.
        if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
            this.scrollOffset = (byte) (this.selectedIndex - this.visibleRows +
                    1);
        }
    }

    public void selectPrevious() {
        // At the first item the selection stays at 0.
        if (this.selectedIndex > 0) {
            this.selectedIndex -= 1;
        }

        // Scroll menu up if current selection is over visible area.
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }
    }
}
