import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorCodecTest {
    @Test
    public void eachCodePartKeepsItsOwnByte() {
        // 3 is no scene, so a screen switched to later releases nothing.
        ColorCodec.pack(new int[] { 3, 5, 7 });
        assertEquals(3, ColorCodec.getScene());
        assertEquals(5, ColorCodec.getSubScene());
        assertEquals(7, ColorCodec.getParameter());
    }
}
