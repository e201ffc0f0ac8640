/**
 * Holds the current scene code in static fields, packed one part per byte, plus the value it
 * replaced, so the scene left can be restored. A code is { scene, sub-scene, parameter }; the
 * sub-scenes are those of the game scene.
 */
public class ColorCodec {

    static final byte SCENE_START = 0;
    static final byte SCENE_LOGO = 1;
    static final byte SCENE_MUSIC_PROMPT = 2;
    static final byte SCENE_MENU = 10;
    static final byte SCENE_RULES = 11;
    static final byte TWELVE = 12;
    static final byte SCENE_LEVEL_SELECT = 15;
    static final byte SCENE_STORY = 18;
    static final byte SCENE_GAME = 20;
    static final byte GAME_PLAY = 0;
    static final byte GAME_SUCCEEDED = 1;
    static final byte GAME_FAILED = 2;
    static final byte ALT_THREE = 3;
    static final byte GAME_TIMER = 4;
    static final byte GAME_PAUSED = 12;
    static final byte GAME_PAUSE_HELP = 13;
    static final byte FOURTEEN = 14;
    static final byte GAME_CONFIRM = 15;

    /**
     * Packed scene code. The low byte is the scene, the next one the sub-scene and the byte after
     * that the parameter.
     */
    public static int packedCode = 0;
    /**
     * Stays -1 until the first call to pack.
     */
    public static int previousCode = -1;
    public static int savedCode = 0;

    /**
     * Parts are ORed in without masking, so each must be within 0..255 or it spills into the
     * neighbouring byte. The old value moves to previousCode.
     */
    public static void pack(int[] sceneCode) {
        previousCode = packedCode;
        packedCode = sceneCode[0];
        packedCode |= sceneCode[1] << 8;
        packedCode |= sceneCode[2] << 16;
    }

    public static int getScene() {
        return packedCode & 255;
    }

    public static int getSubScene() {
        return packedCode >> 8 & 255;
    }

    public static int getParameter() {
        return packedCode >> 16 & 255;
    }

    public static int[] unpackPrevious() {
        int code = ColorCodec.previousCode;
        return new int[]{code & 255, code >> 8 & 255, code >> 16 & 255};
    }

    public static int[] emptyCode() {
        return new int[]{SCENE_START, GAME_PLAY, 0};
    }

    /**
     * Only one level is kept; calling this again restores the same value.
     */
    public static void restorePrevious() {
        packedCode = previousCode;
    }
}
