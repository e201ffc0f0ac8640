package yzcg;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor SDK's entry point, which cannot be had here. It shows no splash or ad and
 * uses no network: it starts the game at once.
 */
public class Cgs {
    public static void cg(MIDlet midlet, CL listener, int arg2, String arg3, boolean arg4) {
        listener.onGS();
    }
}
