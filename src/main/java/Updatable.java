/**
 * Per-tick hook that ScrollingText and TypewriterText implement to advance their animation one
 * step.
 */
interface Updatable {
    void update();
}
