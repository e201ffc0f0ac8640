/**
 * Holds one packed colour in static fields, plus the value it replaced, so one earlier colour can
 * be restored.
 */
public class ColorCodec {

    static final byte ZERO = 0;
    static final byte ONE = 1;
    static final byte TWO = 2;
    static final byte TEN = 10;
    static final byte ELEVEN = 11;
    static final byte TWELVE = 12;
    static final byte FIFTEEN = 15;
    static final byte EIGHTEEN = 18;
    static final byte TWENTY = 20;
    static final byte ALT_ZERO = 0;
    static final byte ALT_ONE = 1;
    static final byte ALT_TWO = 2;
    static final byte ALT_THREE = 3;
    static final byte FOUR = 4;
    static final byte ALT_TWELVE = 12;
    static final byte THIRTEEN = 13;
    static final byte FOURTEEN = 14;
    static final byte ALT_FIFTEEN = 15;

    /**
     * Packed colour value. The low byte is the R component, the next one the
     * G component and the byte after that the B component.
     */
    public static int packedRgb = 0;
    /**
     * Stays -1 until the first call to pack.
     */
    public static int previousRgb = -1;
    public static int savedRgb = 0;

    /**
     * Components are ORed in without masking, so each must be within 0..255 or it spills into the
     * neighbouring byte. The old value moves to previousRgb.
     */
    public static void pack(int[] argb) {
        int alpha = 0;
        previousRgb = packedRgb;
        packedRgb = alpha | argb[0];
        packedRgb |= argb[1] << 8;
        packedRgb |= argb[2] << 16;
    }

    public static int getRed() {
        return packedRgb & 255;
    }

    public static int getGreen() {
        return packedRgb >> 8 & 255;
    }

    public static int getBlue() {
        return packedRgb >> 16 & 255;
    }

    public static int[] unpackPrevious() {
        int rgb = ColorCodec.previousRgb;
        return new int[]{rgb & 255, rgb >> 8 & 255, rgb >> 16 & 255};
    }

    public static int[] emptyRgb() {
        return new int[]{ALT_ZERO, ALT_ZERO, ALT_ZERO};
    }

    /**
     * Only one level is kept; calling this again restores the same value.
     */
    public static void restorePrevious() {
        packedRgb = previousRgb;
    }
}
