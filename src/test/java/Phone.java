import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once on MicroEmulator's headless device, as the README's headless command does,
 * then holds the frame loop and drives the screens as it would: keys through handleKey, frames
 * through update, and paints into an off-screen image.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static int firstScene = -1;
    static SeesawGameCanvas screen;

    static synchronized SeesawGameCanvas start() throws InterruptedException {
        if (screen == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameMidlet" });
            for (int i = 0; i < 200 && (GameMidlet.canvas == null || !GameMidlet.canvas.isShown()); i++) {
                Thread.sleep(50);
            }
            synchronized (GameMidlet.canvas) {
                firstScene = ColorCodec.getScene();
                GameCanvas.paused = true;
            }
            // lets a frame that was already waiting for the canvas finish
            Thread.sleep(200);
            screen = GameMidlet.canvas.screen;
        }
        return screen;
    }

    static void press(int key) {
        screen.handleKey(key, true);
        screen.handleKey(key, false);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.update();
        }
    }

    static void tap(int x, int y) {
        screen.setTouchPoint(x, y, true);
        screen.update();
    }

    static int scene() {
        return ColorCodec.getScene();
    }

    static int subScene() {
        return ColorCodec.getSubScene();
    }

    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
