import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Utils {
    static Random random;

    /**
     * Both bounds are inclusive: (3, 7) gives 3 to 7. A negative bound gives 0, and min >= max
     * gives min.
     */
    public static int randomInRange(int min, int max) {
        if (min >= 0 && max >= 0) {
            if (min >= max) {
                return min;
            }
            if (random == null) {
                random = new Random(System.currentTimeMillis());
            }
            // The unsigned shift clears the sign bit, so the modulo is never negative.
            int absRand = random.nextInt() >>> 1;
            int rangeSize = max - min;
            int randVal = absRand % (rangeSize + 1);
            return min + randVal;
        }
        return 0;
    }

    public static void drawBorder(int startX, int startY, int width, int height, int thickness, Graphics g) {
        g.setClip(startX, startY, width, height);
        // Each pass draws a rectangle one pixel further inside the last. drawRect covers one
        // pixel more than its size, so the sizes are one less to stay inside the clip.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(startX + i, startY + i, width - i * 2 - 1, height - i * 2 - 1);
        }
    }

    public static int[] gather(int[] source, int[] indices) {
        int[] result;
        if (source.length > 0 && indices.length > 0) {
            result = new int[indices.length];
            for (int i = 0; i < indices.length; i++) {
                // Out-of-range indices leave 0 in that slot. An empty source or empty index list
                // gives an empty array.
                if (indices[i] >= 0 && indices[i] < source.length) {
                    result[i] = source[indices[i]];
                }
            }
        } else {
            result = new int[0];
        }
        return result;
    }
}
