package yzcg;

/**
 * Stand-in for the vendor SDK's listener, which cannot be had here: the six callbacks that the SDK
 * makes to the game.
 */
public interface CL {
    void cgappstart();

    void cgpau();

    void cgdes(boolean arg0);

    void cgconstart();

    void onGS();

    void onEx();
}
