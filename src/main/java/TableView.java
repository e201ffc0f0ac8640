/*
 * List menu that shows rows of cells in fixed-width columns and marks the selected row with an
 * icon, a colour or both. setCells copies the data and setLayout fixes the list box and column
 * widths. setLayout must run before any cells are painted, and visibleRows must already be set for
 * the row height to be above zero.
 */
import javax.microedition.lcdui.Graphics;

class TableView extends ListMenu {
    String[][] cells;
    int[] columnWidths;

    public TableView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setCells(String[][] cells) {
        if (cells == null) {
            return;
        }
        // items gets one empty slot per row, so its length matches the row count.
        items = new String[cells.length];
        this.cells = new String[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            this.cells[i] = new String[cells[i].length];
            for (int j = 0; j < cells[i].length; j++) {
                // Every cell must be non-null, since each is copied through toString.
                this.cells[i][j] = cells[i][j].toString();
            }
        }
    }

    public void setLayout(int listX, int listY, int listWidth, int listHeight, int[] columnWidths) {
        itemX = listX;
        itemY = listY;
        itemWidth = listWidth;
        itemHeight = listHeight;
        if (visibleRows > 0) {
            // With a 100-pixel list and 4 visible rows, each row is 25 pixels high.
            rowHeight = itemHeight / visibleRows;
        } else {
            rowHeight = 0;
        }
        this.columnWidths = new int[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            this.columnWidths[i] = columnWidths[i];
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
        if (cells == null) {
            return;
        }
        g.setClip(itemX, itemY, itemWidth, itemHeight);
        // Draws at most visibleRows rows starting at scrollOffset, stopping early at the last data
        // row.
        for (int i = 0; i < visibleRows && i + scrollOffset < cells.length; i++) {
            // Uses normalColor unless this is the selected row and a selected colour is set.
            if (i + scrollOffset != selectedIndex || (selectedIcon == null && selectedColor < 0)) {
                g.setColor(normalColor);
            } else {
                if (selectedIcon != null) {
                    g.drawImage(selectedIcon, itemX, itemY + i * rowHeight + (rowHeight - selectedIcon.getHeight()) / 2,
                            Graphics.LEFT | Graphics.TOP);
                }
                if (selectedColor >= 0) {
                    g.setColor(selectedColor);
                } else {
                    g.setColor(normalColor);
                }
            }
            int xOffset = 0;
            // Column j starts at the sum of the earlier widths: widths {50, 30} put three cells at
            // 0, 50 and 80, and any further cells also start at 80.
            for (int j = 0; j < cells[scrollOffset + i].length; j++) {
                g.drawString(cells[scrollOffset + i][j], itemX + xOffset,
                        itemY + i * rowHeight + (rowHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if (j < columnWidths.length) {
                    xOffset += columnWidths[j];
                }
            }
        }
    }
}
