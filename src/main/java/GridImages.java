/*
 * Grid of images laid out in equal cells, with an optional background image per cell and a focus
 * image on the selected one. setCellImages fixes the column and row counts from the cell size, and
 * setImages copies the items and resets the selection, so both run before painting. The selection
 * moves by keys or pointer, and firstRow scrolls the visible window a row at a time so the
 * selected item stays among the visible rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GridImages extends SelectableItem {
    byte columns = 0;
    byte rows = 0;
    Image[] images;
    /**
     * Kept in a byte, so selection indices reach at most 127.
     */
    byte selectedIndex;
    Image focusImage;
    Image cellImage;
    int startIndex;
    boolean focusOnTop;
    /**
     * Grid row shown at the top; item index = (row on screen + firstRow) * columns + column.
     */
    byte firstRow;

    public GridImages(int x, int y, int width, int height) {
        super(x, y, width, height);
        type = UiResources.TYPE_GRID;
    }

    public void setCellImages(Image focusImg, Image cellImg, boolean focusOnTop) {
        focusImage = focusImg;
        cellImage = cellImg;
        if (cellImg != null) {
            columns = (byte) (width / cellImg.getWidth());
            rows = (byte) (height / cellImg.getHeight());
        }
        // The focus image wins when both are given: in a 120-pixel-wide widget with 40-pixel cells
        // there are 120 / 40 = 3 columns.
        if (focusImg != null) {
            columns = (byte) (width / focusImg.getWidth());
            rows = (byte) (height / focusImg.getHeight());
        }
        // Forcing at least one keeps the later divisions by columns and rows off zero when an
        // image is larger than the widget.
        if (columns <= 0) {
            columns = 1;
        }
        if (rows <= 0) {
            rows = 1;
        }
        this.focusOnTop = focusOnTop;
    }

    public void setImages(Image[] images, int startIndex) {
        if (images == null) {
            this.images = new Image[0];
            return;
        }
        this.images = new Image[images.length];
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = images[i];
        }
        // Only reached when no cell images set the grid; the first image's size is used then, so
        // the array must not be empty here.
        if (columns <= 0) {
            columns = (byte) (width / this.images[0].getWidth());
        }
        if (rows <= 0) {
            rows = (byte) (height / this.images[0].getHeight());
        }
        this.startIndex = startIndex;
        selectedIndex = 0;
        firstRow = 0;
    }

    public void setImageAt(Image image, int index) {
        if (images != null && images.length > index && index >= 0) {
            images[index] = image;
        }
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
        int okRows = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // With 3 columns and firstRow 2, the cell in screen row 0, column 1 shows item (0
                // + 2) * 3 + 1 = 7.
                int idx = (i + firstRow) * columns + j;
                // The first index past the last item ends the whole paint, leaving the remaining
                // cells blank.
                if (idx > images.length - 1) {
                    return;
                }
                int cellWidth = width / columns;
                int cellHeight = height / rows;
                int yPos = y + cellHeight * i;
                int xPos = x + cellWidth * j;
                // focusOnTop decides whether the focus image goes under the item, in place of the
                // cell background, or over it after the item is drawn.
                if (idx == selectedIndex && selected && focusImage != null && !focusOnTop) {
                    g.drawImage(focusImage, xPos + (cellWidth - focusImage.getWidth()) / 2,
                            yPos + (cellHeight - focusImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else if (cellImage != null) {
                    g.drawImage(cellImage, xPos + (cellWidth - cellImage.getWidth()) / 2,
                            yPos + (cellHeight - cellImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                g.drawImage(images[idx], xPos + (cellWidth - images[idx].getWidth()) / 2,
                        yPos + (cellHeight - images[idx].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if (idx == selectedIndex && selected && focusImage != null && focusOnTop) {
                    g.drawImage(focusImage, xPos + (cellWidth - focusImage.getWidth()) / 2,
                            yPos + (cellHeight - focusImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public boolean contains(Point pt) {
        // The hit area covers only rows holding items: 7 items in 3 columns give 7 / 3 = 2 rows
        // plus one for the remainder, so 3 rows.
        byte grRows = (byte) (images.length / columns);
        if (images.length % columns > 0) {
            grRows++;
        }
        byte grCols;
        if (grRows > 0) {
            grCols = columns;
        } else {
            grCols = (byte) (images.length % columns);
        }
        if (images != null && images.length >= 0) {
            return Point.contains(pt, x, y, width / columns * grCols, height / rows * grRows);
        }
        return false;
    }

    public boolean handlePointer(Point pt) {
        // Maps the point to a cell and then to an item index through firstRow; any valid hit
        // selects the grid and returns true, even when that item was already selected.
        int col = (pt.posX - x) / (width / columns);
        int row = (pt.posY - y) / (height / rows);
        int index = (firstRow + row) * columns + col;
        if (contains(pt) && index >= 0 && index < images.length) {
            if (!selected) {
                selected = true;
            }
            if (index != selectedIndex) {
                setSelectedIndex((byte) index);
                return true;
            }
            return true;
        }
        return false;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getCount() {
        if (images != null) {
            return images.length;
        }
        return 0;
    }

    public void setSelectedIndex(byte index) {
        if (images != null && index >= 0 && index < images.length) {
            selectedIndex = index;
            selected = true;
            // Moving past the last visible cell scrolls one row: with 3 columns, 2 rows and
            // firstRow 0 the last visible item is (0 + 2) * 3 - 1 = 5, so selecting 6 sets
            // firstRow to 1.
            if (selectedIndex > (firstRow + rows) * columns - 1) {
                firstRow++;
            }
            if (selectedIndex < firstRow * columns) {
                firstRow = (byte) index;
            }
        }
    }

    public boolean selectNext() {
        // Returns false and changes nothing unless the grid is selected and a next item exists;
        // the window scrolls by at most one row per step.
        if (selectedIndex < images.length - 1 && selected) {
            selectedIndex++;
            if (selectedIndex > (firstRow + rows) * columns - 1) {
                firstRow++;
            }
            return true;
        }
        return false;
    }

    public boolean selectPrevious() {
        if (selectedIndex > 0 && selected) {
            selectedIndex--;
            if (selectedIndex < firstRow * columns) {
                firstRow--;
            }
            return true;
        }
        return false;
    }

    public void pageDown() {
        if (selected) {
            // Jumps one row down, clamped to the last item, and scrolls the window one row if the
            // item falls below it.
            selectedIndex += columns;
            if (selectedIndex >= images.length) {
                selectedIndex = (byte) (images.length - 1);
            }
            if (selectedIndex > (firstRow + rows) * columns - 1) {
                firstRow++;
            }
        }
    }

    public void pageUp() {
        if (selected) {
            // Mirror of pageDown: one row up, clamped to the first item.
            selectedIndex -= columns;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            if (selectedIndex < firstRow * columns) {
                firstRow--;
            }
        }
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Gaining selection always restarts at the first item.
        if (selected) {
            setSelectedIndex((byte) 0);
        }
    }
}
