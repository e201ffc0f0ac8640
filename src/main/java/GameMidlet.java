/*
 * MIDlet whose start-up runs through the CL callbacks it hands to Cgs.cg from the no-argument
 * constructor, since startApp and pauseApp do nothing. cgconstart creates the GameCanvas,
 * cgappstart and cgpau resume and pause it, and onGS runs start-up and then resume; the int
 * constructor builds the canvas directly.
 */
import javax.microedition.midlet.MIDlet;

import yzcg.CL;
import yzcg.Cgs;

public class GameMidlet extends MIDlet implements CL {
    static GameMidlet instance;
    public static GameCanvas canvas;

    public GameMidlet(int arg) {
        instance = this;
        canvas = new GameCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) {
        notifyDestroyed();
    }

    public GameMidlet() {
        Cgs.cg(this, this, 8, "shadow", true);
    }

    public void cgappstart() {
        canvas.resume();
    }

    public void cgpau() {
        canvas.pause();
    }

    public void cgdes(boolean arg0) {
        GameCanvas.hideDisplay();
        notifyDestroyed();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void cgconstart() {
        instance = this;
        canvas = new GameCanvas();
    }

    public void onGS() {
        cgconstart();
        cgappstart();
    }

    public void onEx() {
        destroyApp(false);
        notifyDestroyed();
    }
}
