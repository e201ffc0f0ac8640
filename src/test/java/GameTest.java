/*
 * Drives the whole game end to end on a simulated phone. Each test starts the phone with music off
 * and jumps to a screen by passing a three-part code to setScene. It then presses keys, taps and
 * runs frames through Phone, and checks scene and sub-scene numbers, widget text, pixels, bodies
 * in the physics world, music players and the saved record store. The scenes used are 2 music
 * prompt, 10 menu, 11 rules, 15 level select, 18 story and 20 play; in play, sub-scene 0 is
 * playing, 1 success, 2 failure, 12 pause and 13 help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import app.engine.Agent;
import app.engine.World;

public class GameTest {
    SeesawGameCanvas screen;

    @Before
    public void startThePhone() throws InterruptedException {
        screen = Phone.start();
        Settings.setMusic(false);
    }

    /**
     * The sub-scene and parameter parts of the code are left 0.
     */
    private void open(int scene) {
        screen.setScene(new int[] { scene, 0, 0 });
    }

    /**
     * The level number is set before scene 20 opens, so that screen builds this level.
     */
    private void play(int levelNumber) {
        screen.level.setLevelNumber(levelNumber);
        open(20);
    }

    /**
     * A track with no player, as when music was off or its stream could not be played, counts as
     * not playing.
     */
    private static boolean playing(int track) {
        return Settings.players[track] != null && Settings.players[track].getState() == Player.STARTED;
    }

    /**
     * Matches whole-pixel positions exactly and returns the first match in body order, or null
     * when no body sits there.
     */
    private static Agent bodyAt(World world, int x, int y) {
        for (int i = 0; i < world.getBodyCount(); i++) {
            Agent body = world.getBodies()[i];
            if (body.getPosition().truncateX() == x && body.getPosition().truncateY() == y) {
                return body;
            }
        }
        return null;
    }

    // Frames until every piece is placed and the timer bar runs out, or something falls.
    private void framesUntilTheLevelEnds() {
        // The 600-frame cap keeps a level that never ends from hanging the test; the loop stops at
        // sub-scene 1 or 2.
        for (int i = 0; i < 600 && Phone.subScene() != 1 && Phone.subScene() != 2; i++) {
            Phone.frames(1);
        }
    }

    private void dropAt(int x) {
        // The drop point moves 4 pixels per held frame, so from origin 120 a target of 20 gives 25
        // frames to the left; the division truncates, and a zero result presses RIGHT for no
        // frames.
        int steps = (screen.level.getOriginX() - x) / 4;
        screen.handleKey(steps > 0 ? Phone.LEFT : Phone.RIGHT, true);
        Phone.frames(Math.abs(steps));
        screen.handleKey(Phone.LEFT, false);
        Phone.press(Phone.FIRE);
        // 45 frames pass after the drop before the caller's next drop or check.
        Phone.frames(45);
    }

    @Test
    public void startsAtTheMusicPromptOnA240x320Canvas() {
        assertEquals(2, Phone.firstScene);
        assertSame(GameMidlet.canvas, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertEquals(240, GameMidlet.canvas.getWidth());
        assertEquals(320, GameMidlet.canvas.getHeight());
    }

    @Test
    public void theMusicPromptSetsTheMusicAndOpensTheMenu() {
        open(2);
        assertEquals("Yes", screen.resources.leftSoftKey.text);
        assertEquals("No", screen.resources.rightSoftKey.text);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, Phone.scene());
        assertTrue(Settings.musicOn);
        // The prompt is opened again to check that No turns the music off and still leads to the
        // menu.
        open(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.scene());
        assertFalse(Settings.musicOn);
    }

    @Test
    public void theMenuSwingsItsBoxesMovesTheHighlightAndOpensItsScreens() {
        open(10);
        World world = screen.level.getWorld();
        // The box drawn at (60, 192) belongs to menu entry 1; firing it turns music on, which
        // setUp left off, and changes its pixel.
        Agent soundBox = bodyAt(world, 60, 192);
        int before = Phone.pixel(60, 192);
        screen.level.selectedIndex = 1;
        Phone.press(Phone.FIRE);
        assertTrue(Settings.musicOn);
        assertNotEquals(before, Phone.pixel(60, 192));

        int y = soundBox.getPosition().y;
        // Two frames are enough for the box to move, showing that it swings under the physics.
        Phone.frames(2);
        assertNotEquals(y, soundBox.getPosition().y);

        // Five presses each way show the highlight stops at 3 and at 0 rather than wrapping, so
        // the menu has four entries.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, screen.level.selectedIndex);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, screen.level.selectedIndex);
        // Entry 0 opens level select (15) and entry 2 the rules (11); entry 3 exits, as the next
        // test shows.
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.scene());
        open(10);
        screen.level.selectedIndex = 2;
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.scene());
    }

    @Test
    public void exitFromTheMenuEndsTheLoopThatDestroysTheMidlet() throws InterruptedException {
        Thread loop = null;
        // The thread running GameCanvas.run is found by its stack before the exit, then joined
        // with a five-second limit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    loop = thread;
                }
            }
        }
        open(10);
        screen.level.selectedIndex = 3;
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.running);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void rulesScrollAndGoBack() {
        open(11);
        assertEquals(0x0f3660, Phone.pixel(120, 0));
        // Each DOWN scrolls one line and each UP one back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, screen.resources.scrollText.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(1, screen.resources.scrollText.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.scene());
    }

    @Test
    public void levelSelectMovesInTheGridAndOpensOnlyReachedLevels() {
        open(15);
        GridImages grid = screen.resources.levelGrid;
        // The grid is five cells wide and moves clamp at the edges: RIGHT then DOWN reaches 6, and
        // four DOWN-RIGHT pairs from 0 end at row 3 column 4, index 19, because the fourth DOWN
        // cannot leave the last row.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(6, grid.getSelectedIndex());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(0, grid.getSelectedIndex());

        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.RIGHT);
        }
        assertEquals(19, grid.getSelectedIndex());
        // Level 20 is not reached, so FIRE shows the locked message instead of opening it, and
        // LEFT only closes the popup.
        Phone.press(Phone.FIRE);
        assertTrue(screen.popup.isVisible());
        assertEquals(screen.resources.strings[31], screen.popup.text);
        Phone.press(Phone.LEFT);
        assertFalse(screen.popup.isVisible());
        assertEquals(19, grid.getSelectedIndex());
        assertEquals(15, Phone.scene());

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.scene());
        open(15);
        // Index 0 opens the story (18) for level 1, while with peak level 2, index 1 opens play
        // (20) directly with level number 2.
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.scene());
        screen.level.setPeakLevel(2);
        open(15);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.scene());
        assertEquals(2, screen.level.getLevelNumber());
    }

    @Test
    public void theStoryTypesItselfOutOrIsSkipped() {
        screen.level.setLevelNumber(1);
        open(18);
        // After 5 frames the story is still showing; after 200 more it has moved on to play.
        Phone.frames(5);
        assertEquals(18, Phone.scene());
        Phone.frames(200);
        assertEquals(20, Phone.scene());
        open(18);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(20, Phone.scene());
        assertEquals(0, Phone.subScene());

        String story = screen.resources.strings[17];
        // Tripling the text and allowing about three frames per original character checks that the
        // typing time follows the text length; the text is put back before the assertion, so a
        // failure still leaves it restored.
        screen.resources.strings[17] = story + story + story;
        open(18);
        Phone.frames(3 * story.length() + 10);
        screen.resources.strings[17] = story;
        assertEquals(20, Phone.scene());
    }

    @Test
    public void playingMovesTheDropPointAndDropsThePiece() {
        play(1);
        int x = screen.level.getOriginX();
        screen.handleKey(Phone.LEFT, true);
        // Five held frames move the drop point 20 pixels, 4 per frame, and the two frames after
        // release add nothing.
        Phone.frames(5);
        screen.handleKey(Phone.LEFT, false);
        Phone.frames(2);
        assertEquals(x - 20, screen.level.getOriginX());
        int bodies = screen.level.getWorld().getBodyCount();
        Phone.press(Phone.FIRE);
        assertEquals(bodies + 1, screen.level.getWorld().getBodyCount());
    }

    @Test
    public void holdingADirectionWhileTheLastPieceDropsLeavesTheNextStartStill() {
        play(1);
        int start = screen.level.getOriginX();
        // fire() drops pieces without running any frames; the FIRE press then drops the piece
        // that, per the test name, is the last, while LEFT is held.
        for (int i = 0; i < 4; i++) {
            screen.level.fire();
        }
        screen.handleKey(Phone.LEFT, true);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        screen.handleKey(Phone.LEFT, false);
        // Re-entering sub-scene 0 restarts the level; the held direction must not have moved the
        // new start.
        screen.enterSubScene(new int[] { 20, 0, 0 });
        Phone.frames(5);
        assertEquals(start, screen.level.getOriginX());
    }

    @Test
    public void aPieceThatFallsOffTheSeesawFailsTheLevel() {
        // Music is turned on so that track 5 starts with the level and track 2 plays on failure.
        Settings.setMusic(true);
        play(1);
        assertTrue(playing(5));
        // A piece dropped at x = 20 falls off; the left soft key, labelled strings[7], retries the
        // same level at sub-scene 0, and the right soft key leaves for the menu.
        dropAt(20);
        framesUntilTheLevelEnds();
        assertEquals(2, Phone.subScene());
        assertTrue(playing(2));
        assertEquals(screen.resources.strings[7], screen.resources.leftSoftKey.text);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.subScene());
        assertEquals(1, screen.level.getLevelNumber());
        dropAt(20);
        framesUntilTheLevelEnds();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.scene());
    }

    @Test
    public void placingEveryPieceUntilTheTimerRunsOutSucceedsAndUnlocksTheNextLevel() throws Exception {
        Settings.setMusic(true);
        int peak = screen.level.getPeakLevel();
        play(15);
        // Six drops at x = 120 place the pieces of level 15 and reach sub-scene 4, before the
        // timer ends in success (1) with track 1.
        for (int i = 0; i < 6; i++) {
            dropAt(120);
        }
        assertEquals(4, Phone.subScene());
        framesUntilTheLevelEnds();
        assertEquals(1, Phone.subScene());
        assertTrue(playing(1));
        assertEquals(Math.max(peak, 16), screen.level.getPeakLevel());
        // The saved peak level is read from byte 1 of record 1.
        RecordStore progress = RecordStore.openRecordStore("SeesawGame", false);
        assertEquals(Math.max(peak, 16), progress.getRecord(1)[1]);
        progress.closeRecordStore();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.subScene());
        assertEquals(16, screen.level.getLevelNumber());
        // Entering success on level 16 raises the peak to 17; success on level 2 afterwards leaves
        // it there, so the peak only rises.
        screen.enterSubScene(new int[] { 20, 1, 0 });
        screen.level.setLevelNumber(2);
        screen.enterSubScene(new int[] { 20, 1, 0 });
        assertEquals(Math.max(peak, 17), screen.level.getPeakLevel());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.scene());
    }

    @Test
    public void onTheLastLevelsTheKeysDriveThePlatformAndTheFloorFails() {
        play(19);
        // On level 19 the body at (120, 262) is the platform: LEFT moves it below x = 100 while
        // the drop point stays put.
        Agent platform = bodyAt(screen.level.getWorld(), 120, 262);
        int origin = screen.level.getOriginX();
        screen.handleKey(Phone.LEFT, true);
        Phone.frames(20);
        assertEquals(origin, screen.level.getOriginX());
        assertTrue(platform.getPosition().truncateX() < 100);
        // Keys alternate every 20 frames, at most 20 times, until sub-scene 2, a failure, is
        // reached.
        for (int i = 0; i < 20 && Phone.subScene() == 0; i++) {
            screen.handleKey(i % 2 == 0 ? Phone.RIGHT : Phone.LEFT, true);
            Phone.frames(20);
        }
        assertEquals(2, Phone.subScene());
    }

    @Test
    public void pauseResumesShowsHelpAndLeavesForTheMenu() {
        play(1);
        // The left soft key pauses (12); FIRE on the first entry resumes, the second entry opens
        // help (13), whose right soft key returns to the pause menu, and the entry two presses
        // further down leaves for the menu.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, Phone.subScene());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.subScene());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.subScene());
        Phone.press(Phone.DOWN);
        assertEquals(1, screen.resources.scrollText.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, Phone.subScene());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.scene());
    }

    @Test
    public void tapsActAsTheKeysTheyCover() {
        open(2);
        // Taps act as keys: (10, 300) is the left soft key, (190, 250) scrolls down and (190, 116)
        // up, a tap on the popup closes it without leaving, and (40, 126) lands in the first grid
        // cell.
        Phone.tap(10, 300);
        assertEquals(10, Phone.scene());
        assertTrue(Settings.musicOn);

        open(11);
        Phone.tap(190, 250);
        assertEquals(1, screen.resources.scrollText.scrollOffset);
        Phone.tap(190, 116);
        assertEquals(0, screen.resources.scrollText.scrollOffset);

        open(15);
        screen.popup.setText(screen.resources.strings[31]);
        screen.popup.showFor(1500);
        Phone.tap(120, 160);
        assertFalse(screen.popup.isVisible());
        assertEquals(15, Phone.scene());
        Phone.tap(40, 126);
        assertEquals(18, Phone.scene());
    }

    @Test
    public void musicFollowsTheScreensWhenOn() {
        open(2);
        Phone.press(Phone.LEFT_SOFT);
        // Yes starts menu track 0, and opening level select from entry 0 stops it.
        assertTrue(playing(0));
        screen.level.selectedIndex = 0;
        Phone.press(Phone.FIRE);
        assertFalse(playing(0));
    }

    @Test
    public void noMusicWhenOffUntilTheMenusSoundBoxTurnsItOn() {
        open(2);
        Phone.press(Phone.RIGHT_SOFT);
        // With music off no track plays; entry 1 turns it on and starts track 0, and firing it
        // again turns music off and stops the track.
        for (int i = 0; i < Settings.trackCount; i++) {
            assertFalse(playing(i));
        }
        screen.level.selectedIndex = 1;
        Phone.press(Phone.FIRE);
        assertTrue(playing(0));
        Phone.press(Phone.FIRE);
        assertFalse(Settings.musicOn);
        assertFalse(playing(0));
    }

    @Test
    public void progressIsReadBackAtTheNextStart() {
        screen.level.setPeakLevel(5);
        screen.saveProgress();
        // A new canvas reads the saved peak level back in initialize.
        SeesawGameCanvas next = new SeesawGameCanvas(GameMidlet.canvas);
        next.initialize();
        assertEquals(5, next.level.getPeakLevel());
        next.setScene(new int[] { 15, 0, 0 });
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        next.paint(image.getGraphics());
        int[] lockArea = new int[2];
        // Cells are 40 pixels apart starting at (20, 106); these sample (200, 138) in index 4,
        // level 5, which is reached, and (40, 178) in index 5, level 6, which is not, so their
        // colours differ.
        image.getRGB(lockArea, 0, 1, 20 + 4 * 40 + 20, 106 + 32, 1, 1);
        image.getRGB(lockArea, 1, 1, 20 + 20, 106 + 40 + 32, 1, 1);
        assertNotEquals(lockArea[0] & 0xffffff, lockArea[1] & 0xffffff);
    }
}
