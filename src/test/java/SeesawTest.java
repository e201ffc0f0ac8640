/*
 * Boots the emulated phone, builds a level screen and plays seesaw levels by steering the drop
 * point and firing, then steps the level's world and checks that each plank has tipped towards the
 * piece that fell on it while its centre stays on its pivot. Each test restarts the level it
 * needs, so no plank or piece carries over from one case to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.engine.Agent;
import app.engine.World;

public class SeesawTest {
    /**
     * Angles in engine units, where FULL_TURN is one whole turn; the checks below split the turn
     * at HALF_TURN to tell which way a plank has tipped.
     */
    static final int HALF_TURN = 52707178, FULL_TURN = 105414356;
    LevelScene level;

    @Before
    public void startTheLevelScreen() throws InterruptedException {
        // Only the first call boots the emulator, so every test reuses the same running phone.
        Phone.start();
        level = new LevelScene(0, 0, 240, 320);
        level.setState((byte) 3);
    }

    /**
     * Finds the active body whose truncated centre is at (x, 272); it gives null if no plank is
     * there, so the test then fails at its first use.
     */
    private Agent plankAt(int x) {
        World world = level.getWorld();
        for (int i = 0; i < world.getBodyCount(); i++) {
            Agent body = world.getBodies()[i];
            if (body.isActive() && body.getPosition().truncateX() == x && body.getPosition().truncateY() == 272) {
                return body;
            }
        }
        return null;
    }

    private void start(int levelNumber) {
        level.setLevelNumber(levelNumber);
        level.startLevel(levelNumber);
    }

    /**
     * The sign of the speed moves the origin towards x, and the loop stops once the gap is under
     * 4, the size of that speed, before the piece is fired.
     */
    private void dropAt(int x) {
        level.setMoveSpeed(x < level.getOriginX() ? -4 : 4);
        while (Math.abs(level.getOriginX() - x) >= 4) {
            level.updateWorld();
        }
        level.setMoveSpeed(0);
        level.fire();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            level.updateWorld();
        }
    }

    /**
     * Positions are fixed-point with 4096 per pixel, so dividing gives pixels, checked to within
     * 2.
     */
    private static void assertOnPivot(Agent plank, int x) {
        assertEquals(x, plank.getPosition().x / 4096.0, 2);
        assertEquals(272, plank.getPosition().y / 4096.0, 2);
    }

    @Test
    public void thePlankTipsTowardsAPieceDroppedOffCentreAndStaysOnItsPivot() {
        start(1);
        Agent plank = plankAt(120);
        dropAt(80);
        frames(60);
        // A drop left of centre puts the angle in the upper half of the turn, and the margin of
        // 1000000 rules out a plank still near level.
        assertTrue(plank.getAngle() > HALF_TURN && plank.getAngle() < FULL_TURN - 1000000);
        assertOnPivot(plank, 120);
        // Restarting the level sets up a fresh plank, so the second drop is checked without the
        // first piece on it.
        start(1);
        plank = plankAt(120);
        dropAt(160);
        frames(60);
        assertTrue(plank.getAngle() > 1000000 && plank.getAngle() < HALF_TURN);
        assertOnPivot(plank, 120);
    }

    @Test
    public void twoPlanksEachHoldTheirOwnPivot() {
        int[] twoPlankLevels = { 9, 10, 12 };
        for (int i = 0; i < twoPlankLevels.length; i++) {
            start(twoPlankLevels[i]);
            Agent left = plankAt(60);
            Agent right = plankAt(180);
            dropAt(40);
            // The frames between drops let the first piece fall before the second is steered.
            frames(30);
            dropAt(200);
            frames(60);
            assertTrue(left.getAngle() > HALF_TURN);
            assertTrue(right.getAngle() < HALF_TURN && right.getAngle() > 0);
            assertOnPivot(left, 60);
            assertOnPivot(right, 180);
        }
    }
}
