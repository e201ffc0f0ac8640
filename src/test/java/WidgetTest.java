/*
 * Paints single widgets onto off-screen images on the running emulator and reads their pixels
 * back, to check that a horizontal gradient begins with its start colour, that centred text keeps
 * its place when its anchor is set twice, and that a selected table row with an icon still shows
 * its text. Each image is WIDTH by HEIGHT pixels, read row by row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class WidgetTest {
    /**
     * Every test image has this size, so pixel (x, y) sits at index y * WIDTH + x.
     */
    static final int WIDTH = 120, HEIGHT = 60;

    @Before
    public void startThePhone() throws InterruptedException {
        Phone.start();
    }

    // Paints the widget onto a white image and gives its pixels, row by row.
    private static int[] paint(Widget widget) {
        Image image = Image.createImage(WIDTH, HEIGHT);
        widget.paint(image.getGraphics());
        int[] rgb = new int[WIDTH * HEIGHT];
        image.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // Masking drops the alpha byte, so pixels compare as plain 0xRRGGBB.
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /**
     * Gives the row of the first pixel with exactly this colour, or -1 if there is none; for
     * example index 250 is row 2.
     */
    private static int firstRowWith(int[] rgb, int color) {
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == color) {
                return i / WIDTH;
            }
        }
        return -1;
    }

    @Test
    public void aHorizontalGradientStartsAtItsFirstColumn() {
        Panel panel = new Panel(0, 0, 50, 10);
        panel.setImageGradient(null, 0x000000, 0x0000ff, false);
        // Index 5 * WIDTH is column 0 of row 5, the gradient's first column, which must hold the
        // start colour.
        assertEquals(0x000000, paint(panel)[5 * WIDTH]);
    }

    @Test
    public void aVerticallyCentredTextStaysWhereItIsWhenItsAnchorIsSetAgain() {
        TextWidget label = new TextWidget(0, 0, WIDTH, HEIGHT);
        label.setText("Level");
        label.setAnchor(Graphics.LEFT, Graphics.VCENTER);
        int first = firstRowWith(paint(label), 0x000000);
        // A first black row below 10 shows the centring moved the text down; setting the same
        // anchor again must not move it further.
        assertTrue(first > 10);
        label.setAnchor(Graphics.LEFT, Graphics.VCENTER);
        assertEquals(first, firstRowWith(paint(label), 0x000000));
    }

    @Test
    public void aSelectedTableRowWithAnIconAndNoSelectedColourShowsItsText() {
        TableView table = new TableView(0, 0, WIDTH, HEIGHT);
        table.setImage(null, 0x00ff00);
        table.setStyle((byte) 2, 0x000000, -1, Image.createImage(1, 1), null, false);
        table.setCells(new String[][] { { "Box", "40" }, { "Ball", "20" } });
        table.setLayout(0, 0, WIDTH, HEIGHT, new int[] { 60, 60 });
        // Black text in the top half means the first row's label was drawn over the selected
        // style.
        int row = firstRowWith(paint(table), 0x000000);
        assertTrue(row >= 0 && row < HEIGHT / 2);
    }
}
