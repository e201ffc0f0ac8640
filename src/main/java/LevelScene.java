/*
 * Runs the physics scenes of a shape-stacking game: a menu whose buttons hang from jointed
 * strings, and numbered levels where pieces from a fixed queue are dropped onto a platform.
 * setState clears images, resets the world and calls loadImages, which builds two template shapes
 * and the menu scene for the menu state, or eleven template shapes and their frame images for the
 * play state. startLevel then replaces the world, fills the level's queue and builds either a
 * pinned platform or a driven platform with walls and floor, chosen by levelThreshold. During
 * play, setMoveSpeed and fire steer and release queued pieces, updateWorld steps the world, and
 * isOutOfBounds and isLevelComplete report the outcome, while paint draws whichever scene the
 * state selects.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.engine.Agent;
import app.engine.Collision;
import app.engine.Constraint;
import app.engine.JointConstraint;
import app.engine.PairList;
import app.engine.Polygon;
import app.engine.World;
import app.geom.FixedVec;

/**
 * State is split between statics and instance fields: the drop point, the loss lines and the level
 * limits are shared by every instance, while the world, shapes, queue and images belong to each
 * instance.
 */
public class LevelScene implements Renderable {
    /**
     * State codes are set in the static block and compared in setState, loadImages, paint,
     * isOutOfBounds and isLevelComplete. loadImages builds content only for STATE_MENU and
     * STATE_PLAY, so switching to STATE_IDLE or STATE_LOAD just clears images and resets the
     * world.
     */
    static final byte STATE_IDLE;
    static final byte STATE_MENU;
    static final byte STATE_LOAD;
    static final byte STATE_PLAY;
    /**
     * Spawn point for queued pieces; startLevel copies it into origin at the start of each level.
     */
    static short dropX;
    static short dropY;
    /**
     * Loss line for pinned-platform levels: isOutOfBounds reports a loss once a queued piece's
     * center y is greater than this.
     */
    static short deathY;
    /**
     * Height of the floor segment in driven-platform levels, and the loss line there: a queued
     * piece whose vertical extent reaches it counts as a loss.
     */
    static short floorY;
    private Random random;
    private byte state;
    /**
     * Template shapes shared by every body built from them. paint and drawShapeOutline identify
     * what kind of body they are drawing by comparing its shape with these entries, so a shape's
     * index also selects its image row.
     */
    private Polygon[] shapes;
    /**
     * Menu bodies: entries 0 to 3 are the button boxes, and 4 to 9 are the hanging points.
     * selectedIndex indexes this array.
     */
    private Agent[] bodies;
    /**
     * In the menu this holds eight images: button, highlighted button, overlays and point. In play
     * it holds one ground tile that paint repeats along the floor.
     */
    private Image[] images;
    /**
     * Eighteen rotation frames for each play shape from 0 to 7. The platform shapes 9 and 10
     * borrow rows 0 and 1.
     */
    private Image[][] shapeImages;
    /**
     * Joint that moves the platform in driven levels. Only startLevel's driven branch sets it, and
     * setMoveSpeed steers it.
     */
    private ScrollArea platformDriver;
    /**
     * Index into bodies of the highlighted menu button. Values 0 to 3 highlight a button; values 4
     * to 9 highlight none.
     */
    public byte selectedIndex;
    public static byte lastMenuIndex;
    public static short timeLimit;
    public static byte levelThreshold;
    private static byte maxLevel;
    /**
     * Highest level reached, starting at 1.
     */
    private int peakLevel;
    /**
     * Current level, kept in 1 to maxLevel by setLevelNumber and advanceLevel. It is compared with
     * levelThreshold in several methods to choose the platform mode.
     */
    private int levelNumber;
    /**
     * Pieces of the current level in drop order. Entries before currentIndex are already in the
     * world, and the entry at currentIndex waits at origin.
     */
    private Agent[] queue;
    /**
     * Index of the next piece to fire. When it equals queue.length, the level's pieces are used
     * up.
     */
    private int currentIndex;
    /**
     * Whole units that origin moves sideways on each updateWorld call in pinned levels; 0 holds it
     * still.
     */
    private int moveSpeed;
    /**
     * Current spawn point. It starts at (dropX, dropY) and drifts sideways by moveSpeed.
     */
    private FixedVec origin;
    /**
     * When true, paint draws the waiting piece's first frame at origin.
     */
    private boolean ready;
    /**
     * Physics world stepped by updateWorld and read by paint. startLevel replaces it with a new
     * one, and setState resets it.
     */
    World world;

    /**
     * Creates an empty world and sets the shared layout lines from the given area and the screen
     * size.
     */
    public LevelScene(final int x, final int y, final int width, final int height) {
        this.random = new Random();
        this.images = null;
        this.shapeImages = null;
        this.selectedIndex = 0;
        this.world = new World();
        // These statics are shared by all instances and overwritten by each construction. dropX
        // is the horizontal center of the given area; for example, x = 0 and width = 240 give 120.
        LevelScene.dropX = (short)(x + width / 2);
        // The area height places the spawn line: a height of 320 gives 320 / 7 = 45, plus 55, so
        // 100.
        LevelScene.dropY = (short)(height / 7 + 55);
        // With a 320-high screen, deathY is 280 and floorY is 320 * 9 / 10 = 288.
        LevelScene.deathY = (short)(UiResources.screenHeight - 40);
        LevelScene.floorY = (short)(UiResources.screenHeight * 9 / 10);
        this.peakLevel = 1;
        // state still holds its default 0, which equals STATE_IDLE, so this call returns at once
        // and nothing is loaded until the state changes.
        this.setState(LevelScene.STATE_IDLE);
    }

    /**
     * Builds the shapes and images for the current state. When setState calls it, the world has
     * just been reset, so the menu is built into an empty world.
     */
    public void loadImages() {
        switch (this.state) {
            case 1: {
                // Menu templates: the button box and a point shape built with 4 for the hanging
                // points.
                this.shapes = new Polygon[2];
                this.shapes[0] = Polygon.createBox(80, 32);
                this.shapes[1] = Polygon.createPoint(4);
                this.images = new Image[8];
                int i = 0;
                try {
                    // An IOException stops the loop at the first image that fails to load, leaving
                    // that slot and all later ones null; the menu scene is still built.
                    while (i < this.images.length) {
                        this.images[i] = Image.createImage("/mainMneuRes" + i + ".png");
                        ++i;
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Builds into this.world, which setState has just reset.
                this.buildMenuScene();
                break;
            }
            case 3: {
                // Indices matter: 0 to 7 are the pieces that startLevel queues, and each has an
                // image row; 9 and 10 form the platforms.
                this.shapes = new Polygon[11];
                this.shapes[0] = Polygon.createBox(100, 20);
                this.shapes[0].setScale(7);
                this.shapes[0].setDensity(100);
                this.shapes[1] = Polygon.createBox(150, 20);
                this.shapes[1].setScale(15);
                this.shapes[1].setDensity(100);
                this.shapes[2] = Polygon.createBox(30, 30);
                this.shapes[2].setDensity(100);
                this.shapes[2].setScale(5);
                this.shapes[3] = Polygon.createBox(40, 40);
                this.shapes[3].setDensity(100);
                this.shapes[3].setScale(10);
                this.shapes[4] = Polygon.createPoint(20);
                this.shapes[4].setDensity(50);
                this.shapes[4].setScale(6);
                // Shape 5 is a triangle with its apex up; shapes 6 and 7 are mirror-image right
                // triangles, matching the icons drawShapeOutline draws.
                this.shapes[5] = new Polygon(new FixedVec[] { FixedVec.fromInts(0, -20), FixedVec.fromInts(12, 11), FixedVec.fromInts(-12, 11) });
                this.shapes[5].setDensity(100);
                this.shapes[5].setScale(4);
                this.shapes[6] = new Polygon(new FixedVec[] { FixedVec.fromInts(-25, -15), FixedVec.fromInts(-25, 15), FixedVec.fromInts(25, 15) });
                this.shapes[6].setDensity(100);
                this.shapes[6].setScale(6);
                this.shapes[7] = new Polygon(new FixedVec[] { FixedVec.fromInts(25, -15), FixedVec.fromInts(25, 15), FixedVec.fromInts(-25, 15) });
                this.shapes[7].setDensity(100);
                this.shapes[7].setScale(6);
                this.shapes[8] = Polygon.createBox(48, 8);
                this.shapes[8].setDensity(100);
                this.shapes[8].setScale(20);
                this.shapes[9] = Polygon.createBox(100, 20);
                this.shapes[9].setDensity(100);
                this.shapes[9].setScale(25);
                this.shapes[10] = Polygon.createBox(150, 20);
                this.shapes[10].setDensity(100);
                this.shapes[10].setScale(30);
                // One row for each shape except the last three gives rows 0 to 7. Each row holds
                // eighteen frames loaded from files named by shape index and frame number.
                this.shapeImages = new Image[this.shapes.length - 3][18];
                this.images = new Image[1];
                int j = 0;
                try {
                    // An IOException stops loading at the failing file and skips the ground tile,
                    // leaving the remaining slots null.
                    while (j < this.shapeImages.length) {
                        for (int k = 0; k < this.shapeImages[j].length; ++k) {
                            this.shapeImages[j][k] = Image.createImage("/shape/shape" + j + "_" + k + ".png");
                        }
                        ++j;
                    }
                    // Ground tile that paint repeats along horizontal floor segments.
                    this.images[0] = Image.createImage("/gameBGRes11.png");
                    break;
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the world and builds level n. Call it after the play state has loaded its shapes,
     * because it reads shapes up to index 10. Both the queue and the choice of platform depend on
     * n.
     */
    public void startLevel(final int n) {
        this.world = new World();
        this.world.setDamping(4079);
        this.world.setGravity(85);
        this.world.setWarmStarting(true);
        this.currentIndex = 0;
        // Each branch for n from 1 to 20 lists the level's pieces in drop order. Every branch uses
        // only shapes 0 to 7, and pieces start at (0, 0) until they are placed.
        if (n == 1) {
            this.queue = new Agent[5];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[2], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
        }
        else if (n == 2) {
            this.queue = new Agent[5];
            this.queue[0] = new Agent(0, 0, this.shapes[2], true);
            this.queue[1] = new Agent(0, 0, this.shapes[2], true);
            this.queue[2] = new Agent(0, 0, this.shapes[3], true);
            this.queue[3] = new Agent(0, 0, this.shapes[1], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
        }
        else if (n == 3) {
            this.queue = new Agent[5];
            this.queue[0] = new Agent(0, 0, this.shapes[7], true);
            this.queue[1] = new Agent(0, 0, this.shapes[6], true);
            this.queue[2] = new Agent(0, 0, this.shapes[3], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 4) {
            this.queue = new Agent[6];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[0], true);
            this.queue[2] = new Agent(0, 0, this.shapes[2], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[1], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 5) {
            this.queue = new Agent[5];
            this.queue[0] = new Agent(0, 0, this.shapes[4], true);
            this.queue[1] = new Agent(0, 0, this.shapes[4], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 6) {
            this.queue = new Agent[7];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[1], true);
            this.queue[2] = new Agent(0, 0, this.shapes[2], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
            this.queue[5] = new Agent(0, 0, this.shapes[5], true);
            this.queue[6] = new Agent(0, 0, this.shapes[4], true);
        }
        else if (n == 7) {
            this.queue = new Agent[7];
            this.queue[0] = new Agent(0, 0, this.shapes[4], true);
            this.queue[1] = new Agent(0, 0, this.shapes[4], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[3], true);
            this.queue[5] = new Agent(0, 0, this.shapes[6], true);
            this.queue[6] = new Agent(0, 0, this.shapes[7], true);
        }
        else if (n == 8) {
            this.queue = new Agent[6];
            this.queue[0] = new Agent(0, 0, this.shapes[6], true);
            this.queue[1] = new Agent(0, 0, this.shapes[7], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[5], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
            this.queue[5] = new Agent(0, 0, this.shapes[0], true);
        }
        else if (n == 9) {
            this.queue = new Agent[8];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[3], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
            this.queue[6] = new Agent(0, 0, this.shapes[2], true);
            this.queue[7] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 10) {
            this.queue = new Agent[8];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[3], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[3], true);
            this.queue[5] = new Agent(0, 0, this.shapes[3], true);
            this.queue[6] = new Agent(0, 0, this.shapes[5], true);
            this.queue[7] = new Agent(0, 0, this.shapes[5], true);
        }
        else if (n == 11) {
            this.queue = new Agent[6];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[4], true);
            this.queue[3] = new Agent(0, 0, this.shapes[0], true);
            this.queue[4] = new Agent(0, 0, this.shapes[3], true);
            this.queue[5] = new Agent(0, 0, this.shapes[3], true);
        }
        else if (n == 12) {
            this.queue = new Agent[7];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[0], true);
            this.queue[2] = new Agent(0, 0, this.shapes[0], true);
            this.queue[3] = new Agent(0, 0, this.shapes[1], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
            this.queue[6] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 13) {
            this.queue = new Agent[8];
            this.queue[0] = new Agent(0, 0, this.shapes[5], true);
            this.queue[1] = new Agent(0, 0, this.shapes[5], true);
            this.queue[2] = new Agent(0, 0, this.shapes[5], true);
            this.queue[3] = new Agent(0, 0, this.shapes[0], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
            this.queue[5] = new Agent(0, 0, this.shapes[5], true);
            this.queue[6] = new Agent(0, 0, this.shapes[0], true);
            this.queue[7] = new Agent(0, 0, this.shapes[5], true);
        }
        else if (n == 14) {
            this.queue = new Agent[7];
            this.queue[0] = new Agent(0, 0, this.shapes[4], true);
            this.queue[1] = new Agent(0, 0, this.shapes[4], true);
            this.queue[2] = new Agent(0, 0, this.shapes[4], true);
            this.queue[3] = new Agent(0, 0, this.shapes[1], true);
            this.queue[4] = new Agent(0, 0, this.shapes[5], true);
            this.queue[5] = new Agent(0, 0, this.shapes[5], true);
            this.queue[6] = new Agent(0, 0, this.shapes[3], true);
        }
        else if (n == 15) {
            this.queue = new Agent[6];
            this.queue[0] = new Agent(0, 0, this.shapes[3], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[0], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
        }
        else if (n == 16) {
            this.queue = new Agent[6];
            this.queue[0] = new Agent(0, 0, this.shapes[6], true);
            this.queue[1] = new Agent(0, 0, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[7], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
            this.queue[5] = new Agent(0, 0, this.shapes[5], true);
        }
        else if (n == 17) {
            this.queue = new Agent[8];
            // The first few pieces of levels 17 to 20 are placed in advance above the platform.
            // With a 320-high screen, the three boxes here sit at y 242, 202 and 162, 40 units
            // apart.
            this.queue[0] = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[1] = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100 - 10 - 60, this.shapes[3], true);
            this.queue[2] = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100 - 10 - 100, this.shapes[3], true);
            this.queue[3] = new Agent(0, 0, this.shapes[0], true);
            this.queue[4] = new Agent(0, 0, this.shapes[1], true);
            this.queue[5] = new Agent(0, 0, this.shapes[6], true);
            this.queue[6] = new Agent(0, 0, this.shapes[7], true);
            this.queue[7] = new Agent(0, 0, this.shapes[4], true);
            // currentIndex skips the pieces placed in advance, so the loop below adds them to the
            // world immediately.
            this.currentIndex = 3;
        }
        else if (n == 18) {
            this.queue = new Agent[10];
            // Two point pieces sit side by side, 25 units either side of the center, before any
            // piece is fired.
            this.queue[0] = new Agent(UiResources.screenWidth / 2 - 25, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[4], true);
            this.queue[1] = new Agent(UiResources.screenWidth / 2 + 25, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[4], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[3], true);
            this.queue[4] = new Agent(0, 0, this.shapes[3], true);
            this.queue[5] = new Agent(0, 0, this.shapes[3], true);
            this.queue[6] = new Agent(0, 0, this.shapes[2], true);
            this.queue[7] = new Agent(0, 0, this.shapes[7], true);
            this.queue[8] = new Agent(0, 0, this.shapes[2], true);
            this.queue[9] = new Agent(0, 0, this.shapes[2], true);
            this.currentIndex = 2;
        }
        else if (n == 19) {
            this.queue = new Agent[11];
            this.queue[0] = new Agent(UiResources.screenWidth / 2 - 70, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[1] = new Agent(UiResources.screenWidth / 2 + 70, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[2] = new Agent(0, 0, this.shapes[1], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
            this.queue[6] = new Agent(0, 0, this.shapes[2], true);
            this.queue[7] = new Agent(0, 0, this.shapes[2], true);
            this.queue[8] = new Agent(0, 0, this.shapes[2], true);
            this.queue[9] = new Agent(0, 0, this.shapes[6], true);
            this.queue[10] = new Agent(0, 0, this.shapes[7], true);
            this.currentIndex = 2;
        }
        else if (n == 20) {
            this.queue = new Agent[12];
            this.queue[0] = new Agent(UiResources.screenWidth / 2 - 60, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[1] = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[2] = new Agent(UiResources.screenWidth / 2 + 60, UiResources.screenHeight * 85 / 100 - 10 - 20, this.shapes[3], true);
            this.queue[3] = new Agent(0, 0, this.shapes[2], true);
            this.queue[4] = new Agent(0, 0, this.shapes[2], true);
            this.queue[5] = new Agent(0, 0, this.shapes[2], true);
            this.queue[6] = new Agent(0, 0, this.shapes[2], true);
            this.queue[7] = new Agent(0, 0, this.shapes[2], true);
            this.queue[8] = new Agent(0, 0, this.shapes[2], true);
            this.queue[9] = new Agent(0, 0, this.shapes[5], true);
            this.queue[10] = new Agent(0, 0, this.shapes[5], true);
            this.queue[11] = new Agent(0, 0, this.shapes[5], true);
            this.currentIndex = 3;
        }
        // Pieces before currentIndex start already placed in the world.
        for (int i = 0; i < this.currentIndex; ++i) {
            this.world.addBody(this.queue[i]);
        }
        // origin is rebuilt and moveSpeed cleared for each level, which discards any drift. The
        // first piece to fire waits there.
        this.origin = FixedVec.fromInts(LevelScene.dropX, LevelScene.dropY);
        this.moveSpeed = 0;
        // The piece is positioned but not added to the world; fire adds it.
        this.queue[this.currentIndex].setPosition(new FixedVec(this.origin));
        // setMoveSpeed, fire, updateWorld and isOutOfBounds test levelNumber against the same
        // threshold, so they agree with this branch only while levelNumber equals n. The platform
        // driver exists only once the else branch has run.
        if (n < LevelScene.levelThreshold) {
            // Levels 9, 10 and 12 get two shorter platforms at a quarter and three quarters of the
            // width. Every other pinned level gets one long platform at the center.
            if (n != 9 && n != 10 && n != 12) {
                // An anchor point at the platform's center, joined to the platform by a Collision
                // with zero offsets on both bodies, so the two are linked at their centers.
                final Polygon point = Polygon.createPoint(1);
                final Agent body = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100, point, false);
                this.world.addBody(body);
                body.setFlag(1);
                final Agent body2 = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100, this.shapes[10], true);
                this.world.addBody(body2);
                body2.setFlag(1);
                final Collision constraint = new Collision(body2, body, new FixedVec(0, 0), new FixedVec(0, 0), false);
                this.world.addJoint(constraint);
            }
            else {
                final Polygon point2 = Polygon.createPoint(1);
                final Agent body3 = new Agent(UiResources.screenWidth / 4, UiResources.screenHeight * 85 / 100, point2, false);
                final Agent body4 = new Agent(UiResources.screenWidth * 3 / 4, UiResources.screenHeight * 85 / 100, point2, false);
                this.world.addBody(body3);
                this.world.addBody(body4);
                body3.setFlag(1);
                body4.setFlag(1);
                final Agent body5 = new Agent(UiResources.screenWidth / 4, UiResources.screenHeight * 85 / 100, this.shapes[9], true);
                final Agent body6 = new Agent(UiResources.screenWidth * 3 / 4, UiResources.screenHeight * 85 / 100, this.shapes[9], true);
                this.world.addBody(body5);
                this.world.addBody(body6);
                body5.setFlag(1);
                body6.setFlag(1);
                final Collision constraint2 = new Collision(body5, body3, new FixedVec(0, 0), new FixedVec(0, 0), false);
                final Collision constraint3 = new Collision(body6, body4, new FixedVec(0, 0), new FixedVec(0, 0), false);
                this.world.addJoint(constraint2);
                this.world.addJoint(constraint3);
            }
        }
        else {
            // The platform sits 10 units higher than in pinned levels and is moved by
            // platformDriver, which setMoveSpeed steers.
            final Agent body7 = new Agent(UiResources.screenWidth / 2, UiResources.screenHeight * 85 / 100 - 10, this.shapes[10], true);
            this.world.addBody(body7);
            this.platformDriver = new ScrollArea(body7);
            this.world.addJoint(this.platformDriver);
            // Three segments: a 20-high left wall, the floor from x 0 to screenWidth at floorY,
            // and a 20-high right wall. The floor is the only horizontal segment, so it is the
            // only one paint tiles with the ground image.
            final PairList list = new PairList();
            list.add(FixedVec.fromInts(0, LevelScene.floorY - 20), FixedVec.fromInts(0, LevelScene.floorY), (short)0);
            list.add(FixedVec.fromInts(0, LevelScene.floorY), FixedVec.fromInts(UiResources.screenWidth, LevelScene.floorY), (short)2);
            list.add(FixedVec.fromInts(UiResources.screenWidth, LevelScene.floorY), FixedVec.fromInts(UiResources.screenWidth, LevelScene.floorY - 20), (short)0);
            this.world.setPairs(list);
        }
    }

    /**
     * Hangs the four menu buttons and six decorative points from fixed anchors by
     * JointConstraints, which paint draws as lines.
     */
    public void buildMenuScene() {
        this.world.setDamping(4096);
        this.bodies = new Agent[10];
        // Left buttons sit at a quarter of the width and right buttons at four fifths; the rows
        // sit at two and three fifths of the height. On a 240 by 320 screen that gives x 60 and
        // 192, y 128 and 192.
        this.bodies[0] = new Agent(UiResources.screenWidth / 4, UiResources.screenHeight * 2 / 5, this.shapes[0], true);
        this.bodies[1] = new Agent(UiResources.screenWidth / 4, UiResources.screenHeight * 3 / 5, this.shapes[0], true);
        this.bodies[2] = new Agent(UiResources.screenWidth * 4 / 5, UiResources.screenHeight * 2 / 5, this.shapes[0], true);
        this.bodies[3] = new Agent(UiResources.screenWidth * 4 / 5, UiResources.screenHeight * 3 / 5, this.shapes[0], true);
        this.world.addBody(this.bodies[0]);
        this.world.addBody(this.bodies[1]);
        this.world.addBody(this.bodies[2]);
        this.world.addBody(this.bodies[3]);
        final Polygon point = Polygon.createPoint(1);
        final Agent[] array = new Agent[12];
        // Fixed anchors on the line y 120, two above each button column.
        array[0] = new Agent(35, 120, point, false);
        array[1] = new Agent(90, 120, point, false);
        array[2] = new Agent(150, 120, point, false);
        array[3] = new Agent(210, 120, point, false);
        this.world.addBody(array[0]);
        this.world.addBody(array[1]);
        this.world.addBody(array[2]);
        this.world.addBody(array[3]);
        // Each upper button hangs from its two anchors, attached 10 units either side of its
        // center, with 60 as the joint argument. Each lower button hangs from the upper one by two
        // joints at the same offsets with 40, so each pair swings together.
        final JointConstraint constraint = new JointConstraint(this.bodies[0], array[0], FixedVec.fromInts(-10, 0), FixedVec.fromInts(0, 0), 60);
        final JointConstraint constraint2 = new JointConstraint(this.bodies[0], array[1], FixedVec.fromInts(10, 0), FixedVec.fromInts(0, 0), 60);
        final JointConstraint constraint3 = new JointConstraint(this.bodies[0], this.bodies[1], FixedVec.fromInts(-10, 0), FixedVec.fromInts(-10, 0), 40);
        final JointConstraint constraint4 = new JointConstraint(this.bodies[0], this.bodies[1], FixedVec.fromInts(10, 0), FixedVec.fromInts(10, 0), 40);
        final JointConstraint constraint5 = new JointConstraint(this.bodies[2], array[2], FixedVec.fromInts(-10, 0), FixedVec.fromInts(0, 0), 60);
        final JointConstraint constraint6 = new JointConstraint(this.bodies[2], array[3], FixedVec.fromInts(10, 0), FixedVec.fromInts(0, 0), 60);
        final JointConstraint constraint7 = new JointConstraint(this.bodies[2], this.bodies[3], FixedVec.fromInts(-10, 0), FixedVec.fromInts(-10, 0), 40);
        final JointConstraint constraint8 = new JointConstraint(this.bodies[2], this.bodies[3], FixedVec.fromInts(10, 0), FixedVec.fromInts(10, 0), 40);
        this.world.addJoint(constraint);
        this.world.addJoint(constraint2);
        this.world.addJoint(constraint3);
        this.world.addJoint(constraint4);
        this.world.addJoint(constraint5);
        this.world.addJoint(constraint6);
        this.world.addJoint(constraint7);
        this.world.addJoint(constraint8);
        // Anchors for the decorative points, along the top edge at y 0.
        array[4] = new Agent(UiResources.screenWidth / 10, 0, point, false);
        array[5] = new Agent(UiResources.screenWidth * 3 / 20, 0, point, false);
        array[6] = new Agent(UiResources.screenWidth * 2 / 5, 0, point, false);
        array[7] = new Agent(UiResources.screenWidth * 11 / 20, 0, point, false);
        array[8] = new Agent(UiResources.screenWidth * 2 / 3, 0, point, false);
        array[9] = new Agent(UiResources.screenWidth * 3 / 4, 0, point, false);
        // Points 4 to 9 start on the top edge at screenWidth * (i - 4) / 9; on a 240-wide screen
        // that gives 0, 26, 53, 80, 106 and 133.
        for (int i = 4; i < this.bodies.length; ++i) {
            this.bodies[i] = new Agent(UiResources.screenWidth * (i - 4) / 9, 0, this.shapes[1], true);
            // The joint argument is screenHeight / 8 plus a random amount of either sign up to
            // screenHeight / 12. On a 320-high screen that is 40, plus or minus up to 26.
            int n = Utils.randomInRange(0, UiResources.screenHeight / 12);
            if (Utils.randomInRange(0, 1) > 0) {
                n = -n;
            }
            final JointConstraint constraint9 = new JointConstraint(this.bodies[i], array[i], FixedVec.fromInts(0, 0), FixedVec.fromInts(0, 0), UiResources.screenHeight / 8 + n);
            this.world.addBody(this.bodies[i]);
            this.world.addBody(array[i]);
            this.world.addJoint(constraint9);
        }
    }

    public World getWorld() {
        return this.world;
    }

    /**
     * Moving to a different state drops image references, resets the world and reloads for the new
     * state. Setting the current state again does nothing, so this method cannot force a reload.
     */
    public void setState(final byte b) {
        if (this.state == b) {
            return;
        }
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
        }
        if (this.shapeImages != null) {
            for (int j = 0; j < this.shapeImages.length; ++j) {
                for (int k = 0; k < this.shapeImages[j].length; ++k) {
                    this.shapeImages[j][k] = null;
                }
            }
        }
        if (this.world != null) {
            this.world.reset();
        }
        // state must be assigned before loadImages runs, because loadImages switches on it.
        this.state = b;
        this.loadImages();
    }

    /**
     * Whole-unit coordinates of the spawn point. origin exists only after startLevel.
     */
    public int getOriginX() {
        return this.origin.truncateX();
    }

    public int getOriginY() {
        return this.origin.truncateY();
    }

    /**
     * Ignored once the queue is used up. Pinned levels store the speed for updateWorld; driven
     * levels pass half of it to the platform driver at once, using integer division, so 7 gives 3
     * and -3 gives -1.
     */
    public void setMoveSpeed(final int moveSpeed) {
        if (this.currentIndex < this.queue.length) {
            if (this.levelNumber < LevelScene.levelThreshold) {
                this.moveSpeed = moveSpeed;
            }
            else {
                this.platformDriver.setPage(moveSpeed / 2);
            }
        }
    }

    /**
     * Releases the waiting piece: it is placed at origin, added to the world, and the next piece
     * moves to origin. Nothing happens when the queue is used up.
     */
    public void fire() {
        if (this.currentIndex < this.queue.length) {
            final FixedVec fixedVec = new FixedVec(this.origin);
            if (this.levelNumber < LevelScene.levelThreshold) {
                // Pinned levels add a small random horizontal offset of randomInRange(0, 4) minus
                // 2 whole units.
                fixedVec.add(FixedVec.fromInts(Utils.randomInRange(0, 4) - 2, 0));
            }
            this.queue[this.currentIndex].setPosition(fixedVec);
            this.world.addBody(this.queue[this.currentIndex]);
            ++this.currentIndex;
            if (this.currentIndex < this.queue.length) {
                // origin keeps changing in updateWorld, so each piece receives a new FixedVec
                // built from origin rather than origin itself.
                this.queue[this.currentIndex].setPosition(new FixedVec(this.origin));
            }
        }
    }

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    public int getPeakLevel() {
        return this.peakLevel;
    }

    public void setPeakLevel(final int n) {
        // Only raises the peak, and only to values in 1 to maxLevel.
        if (n > 0 && n <= LevelScene.maxLevel && n > this.peakLevel) {
            this.peakLevel = n;
        }
    }

    public void advanceLevel() {
        // Counts 1 to maxLevel and wraps from 20 back to 1. A value above maxLevel is left as it
        // is.
        if (this.levelNumber == LevelScene.maxLevel) {
            this.levelNumber = 1;
        }
        else if (this.levelNumber < LevelScene.maxLevel) {
            ++this.levelNumber;
        }
        // peakLevel follows levelNumber upward only, so after a wrap back to 1 it keeps its higher
        // value.
        if (this.peakLevel < this.levelNumber) {
            this.peakLevel = this.levelNumber;
        }
    }

    /**
     * Values outside 1 to maxLevel become 1; for example, 0 and 21 both give level 1.
     */
    public void setLevelNumber(final int levelNumber) {
        if (levelNumber > 0 && levelNumber <= LevelScene.maxLevel) {
            this.levelNumber = levelNumber;
        }
        else {
            this.levelNumber = 1;
        }
    }

    public int getLevelNumber() {
        return this.levelNumber;
    }

    /**
     * Applies randomizePosition to the first getBodyCount entries of the world's body array, which
     * includes anchors and platforms as well as pieces.
     */
    public void randomizePositions() {
        final Agent[] bodies = this.world.getBodies();
        for (int i = 0; i < this.world.getBodyCount(); ++i) {
            this.randomizePosition(bodies[i]);
        }
    }

    private void randomizePosition(final Agent body) {
        final int range = 1024;
        // Java's % keeps the sign of the dividend, so each raw component lies in -1023 to 1023.
        // The offset is added to the body's position in place.
        body.getPosition().add(new FixedVec(this.random.nextInt() % range, this.random.nextInt() % range));
    }

    public int getLayer() {
        return 0;
    }

    public void updateWorld() {
        if (this.levelNumber < LevelScene.levelThreshold && this.moveSpeed != 0 && this.currentIndex < this.queue.length) {
            // origin moves moveSpeed whole units per step and the waiting piece follows it. A
            // nonzero value keeps the piece moving until the value is set back to 0.
            this.origin.add(FixedVec.fromInts(this.moveSpeed, 0));
            this.queue[this.currentIndex].setPosition(new FixedVec(this.origin));
        }
        // The world steps on every call, whatever the state or level.
        this.world.step();
    }

    /**
     * Draws the joint lines first, then the scene for the current state. In states other than play
     * and menu, only the joint lines are drawn.
     */
    public void paint(final Graphics graphics) {
        final int bodyCount = this.world.getBodyCount();
        final Agent[] bodies = this.world.getBodies();
        final int jointCount = this.world.getJointCount();
        final Constraint[] joints = this.world.getJoints();
        graphics.setClip(0, 0, UiResources.screenWidth, UiResources.screenHeight);
        graphics.setColor(0, 0, 0);
        // Only joints that are JointConstraint instances get a line, drawn between their resolved
        // attachment points; in the menu these lines are the strings.
        for (int i = 0; i < jointCount; ++i) {
            if (joints[i] instanceof JointConstraint) {
                final JointConstraint constraint = (JointConstraint)joints[i];
                graphics.drawLine(constraint.getResolvedBodyA().truncateX(), constraint.getResolvedBodyA().truncateY(), constraint.getResolvedBodyB().truncateX(), constraint.getResolvedBodyB().truncateY());
            }
        }
        if (this.state == LevelScene.STATE_PLAY) {
            // A 240-wide bar, 5 high, sits 60 units above the drop line.
            graphics.setColor(0x150101);
            // Draws a 240-wide bar 60 units above the drop line, then a 238x3 inner fill one
            // pixel in, which leaves a border.
            graphics.fillRect(0, LevelScene.dropY - 60, 240, 5);
            graphics.setColor(0x62686c);
            graphics.fillRect(1, LevelScene.dropY - 59, 238, 3);
            graphics.setColor(0, 0, 0);
            // Each body is matched to a template by its shape. Shapes 9 and 10 reuse the image
            // rows of shapes 0 and 1, which have the same box proportions, and any other shape
            // falls back to an outline.
            for (int j = 0; j < bodyCount; ++j) {
                if (bodies[j].getShape().equals(this.shapes[0])) {
                    // getAngle() is passed as the rotation angle in the units drawAnimFrame
                    // expects.
                    this.drawAnimFrame(graphics, this.shapeImages[0], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[1])) {
                    this.drawAnimFrame(graphics, this.shapeImages[1], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[2])) {
                    this.drawAnimFrame(graphics, this.shapeImages[2], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[3])) {
                    this.drawAnimFrame(graphics, this.shapeImages[3], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[4])) {
                    this.drawAnimFrame(graphics, this.shapeImages[4], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[5])) {
                    this.drawAnimFrame(graphics, this.shapeImages[5], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[6])) {
                    this.drawAnimFrame(graphics, this.shapeImages[6], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[7])) {
                    this.drawAnimFrame(graphics, this.shapeImages[7], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[9])) {
                    this.drawAnimFrame(graphics, this.shapeImages[0], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else if (bodies[j].getShape().equals(this.shapes[10])) {
                    this.drawAnimFrame(graphics, this.shapeImages[1], bodies[j].getPosition().truncateX(), bodies[j].getPosition().truncateY(), bodies[j].getAngle());
                }
                else {
                    this.drawEntity(graphics, bodies[j]);
                }
            }
            // Ground segments are drawn as lines in black.
            final PairList pairs = this.world.getPairs();
            graphics.setColor(0);
            for (int n = 0; n < pairs.getCount(); ++n) {
                graphics.drawLine(pairs.getLow(n).truncateX(), pairs.getLow(n).truncateY(), pairs.getHigh(n).truncateX(), pairs.getHigh(n).truncateY());
                // Horizontal segments are tiled with the ground image.
                if (pairs.getLow(n).truncateY() == pairs.getHigh(n).truncateY()) {
                    // One extra tile covers the remainder; for example, a 240-wide segment with a
                    // 32-wide tile draws 8 tiles. The tiles sit one
                    // pixel below the line.
                    for (int n2 = (pairs.getHigh(n).truncateX() - pairs.getLow(n).truncateX()) / this.images[0].getWidth() + 1, k = 0; k < n2; ++k) {
                        graphics.drawImage(this.images[0], pairs.getLow(n).truncateX() + k * this.images[0].getWidth(), pairs.getLow(n).truncateY() + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // A preview of the waiting piece at (15, 23) and, when there is one, the next piece at
            // (40, 23), with a short line drawn between them, all in white.
            if (this.currentIndex < this.queue.length) {
                graphics.setColor(0xffffff);
                this.drawShapeOutline(graphics, 15, 23, this.queue[this.currentIndex].getShape());
                graphics.drawLine(25, 28, 30, 17);
                if (this.currentIndex + 1 < this.queue.length) {
                    this.drawShapeOutline(graphics, 40, 23, this.queue[this.currentIndex + 1].getShape());
                }
            }
            // Only queue shapes 0 to 7 can match in this loop, so only image rows 0 to 7 are read.
            if (this.ready && this.currentIndex < this.queue.length) {
                for (int n3 = 0; n3 < this.shapes.length; ++n3) {
                    if (this.queue[this.currentIndex].getShape().equals(this.shapes[n3])) {
                        graphics.drawImage(this.shapeImages[n3][0], this.origin.truncateX(), this.origin.truncateY(), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        else if (this.state == LevelScene.STATE_MENU) {
            for (int n4 = 0; n4 < bodyCount; ++n4) {
                if (bodies[n4].getShape().equals(this.shapes[0])) {
                    // The button that selectedIndex points at gets the highlighted base image 1,
                    // and the others get image 0. Each of the four buttons then gets its own
                    // overlay drawn on top.
                    if (this.bodies[this.selectedIndex].sameSerial(bodies[n4])) {
                        this.drawEntityImage(graphics, bodies[n4], this.images[1]);
                    }
                    else {
                        this.drawEntityImage(graphics, bodies[n4], this.images[0]);
                    }
                    if (bodies[n4].sameSerial(this.bodies[0])) {
                        this.drawEntityImage(graphics, bodies[n4], this.images[2]);
                    }
                    else if (bodies[n4].sameSerial(this.bodies[1])) {
                        // Settings.musicOn swaps the second box's overlay from image 3 to
                        // image 4.
                        if (Settings.musicOn) {
                            this.drawEntityImage(graphics, bodies[n4], this.images[4]);
                        }
                        else {
                            this.drawEntityImage(graphics, bodies[n4], this.images[3]);
                        }
                    }
                    else if (bodies[n4].sameSerial(this.bodies[2])) {
                        this.drawEntityImage(graphics, bodies[n4], this.images[5]);
                    }
                    else if (bodies[n4].sameSerial(this.bodies[3])) {
                        this.drawEntityImage(graphics, bodies[n4], this.images[6]);
                    }
                }
                else if (bodies[n4].getShape().equals(this.shapes[1])) {
                    // Hanging points are drawn with image 7, centered on their position.
                    this.drawEntityImage(graphics, bodies[n4], this.images[7]);
                }
            }
        }
    }

    /**
     * Draws a body as an outline: a circle for a one-vertex shape, otherwise a closed polygon
     * through its current vertices.
     */
    public void drawEntity(final Graphics graphics, final Agent agent) {
        final FixedVec[] computeVertices = agent.computeVertices();
        // The clip here is a fixed 240 by 320 area, unlike paint's screen-sized clip, and it
        // remains in effect for whatever is drawn afterwards.
        graphics.setClip(0, 0, 240, 320);
        if (computeVertices.length == 1) {
            // Single vertex: draw as a circle; the radius is stored in 12-bit fixed point.
            final int n = agent.getShape().getRadiusFixed() >> 12;
            graphics.setColor(0);
            graphics.drawArc(agent.getPosition().truncateX() - n, agent.getPosition().truncateY() - n, n * 2, n * 2, 0, 360);
        }
        else {
            graphics.setColor(0);
            // Joins each vertex to the next one; the line after the loop joins the last vertex
            // back to the first.
            for (int i = 0; i < computeVertices.length - 1; ++i) {
                graphics.drawLine(computeVertices[i].truncateX(), computeVertices[i].truncateY(), computeVertices[i + 1].truncateX(), computeVertices[i + 1].truncateY());
            }
            graphics.drawLine(computeVertices[computeVertices.length - 1].truncateX(), computeVertices[computeVertices.length - 1].truncateY(), computeVertices[0].truncateX(), computeVertices[0].truncateY());
        }
    }

    /**
     * Centers the image on the body's position and ignores the body's angle.
     */
    public void drawEntityImage(final Graphics graphics, final Agent agent, final Image image) {
        graphics.drawImage(image, agent.getPosition().truncateX(), agent.getPosition().truncateY(), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Uses the same angle-to-frame arithmetic as drawAnimFrame, but the frames sit side by side in
     * one image rather than in an array.
     */
    public void drawSpriteFrame(final Graphics graphics, final Image image, final int x, final int y, final int frameCount, int angle) {
        // The fixed-point angle picks a quarter-turn transform and a frame inside that quarter.
        angle += 52707178 / (4 * frameCount);
        if (angle > 105414356) {
            angle -= 105414356;
        }
        final int quarter = angle / 26353589;
        final int frame = (angle - quarter * 26353589) / (52707178 / (2 * frameCount));
        int transform = Sprite.TRANS_NONE;
        switch (quarter) {
            case 0: {
                transform = Sprite.TRANS_NONE;
                break;
            }
            case 1: {
                transform = Sprite.TRANS_ROT90;
                break;
            }
            case 2: {
                transform = Sprite.TRANS_ROT180;
                break;
            }
            case 3: {
                transform = Sprite.TRANS_ROT270;
                break;
            }
        }
        // Frames are squares as wide as the image is high, and a frame starts at x = frame * height.
        // It is centered on (x, y).
        graphics.drawRegion(image, frame * image.getHeight(), 0, image.getHeight(), image.getHeight(), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawAnimFrame(final Graphics graphics, final Image[] frames, final int x, final int y, int angle) {
        // Returns without drawing when the frame array is null or empty.
        if (frames == null || frames.length <= 0) {
            return;
        }
        // The fixed-point angle picks a quarter-turn transform and a frame inside that quarter.
        angle += 52707178 / (4 * frames.length);
        // The added amount is half a frame width, so the angle rounds to the nearest frame instead
        // of down. The range wraps once by subtracting 105414356, which equals four quarters of
        // 26353589.
        if (angle > 105414356) {
            angle -= 105414356;
        }
        // With 18 frames, the shift is 52707178 / 72 = 732044 and a frame spans 52707178 / 36 =
        // 1464088. Angle 0 becomes 732044, giving quarter 0 and frame 0, drawn untransformed;
        // angle 26353589 becomes 27085633, giving quarter 1, frame 0, turned 90 degrees.
        final int quarter = angle / 26353589;
        final int frame = (angle - quarter * 26353589) / (52707178 / (2 * frames.length));
        int transform = Sprite.TRANS_NONE;
        // One quarter's frames serve all four quarters, turned by a Sprite transform.
        switch (quarter) {
            case 0: {
                transform = Sprite.TRANS_NONE;
                break;
            }
            case 1: {
                transform = Sprite.TRANS_ROT90;
                break;
            }
            case 2: {
                transform = Sprite.TRANS_ROT180;
                break;
            }
            case 3: {
                transform = Sprite.TRANS_ROT270;
                break;
            }
        }
        // The frame is centered on (x, y).
        graphics.drawRegion(frames[frame], 0, 0, frames[frame].getWidth(), frames[frame].getHeight(), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a small icon of a template shape centered on (n, n2), in the current color and roughly
     * in the shape's proportions. A shape outside 0 to 7 draws nothing.
     */
    private void drawShapeOutline(final Graphics graphics, final int n, final int n2, final Polygon shape) {
        if (shape.equals(this.shapes[0])) {
            graphics.drawRect(n - 8, n2 - 3, 16, 6);
        }
        else if (shape.equals(this.shapes[1])) {
            graphics.drawRect(n - 12, n2 - 3, 24, 6);
        }
        else if (shape.equals(this.shapes[2])) {
            graphics.drawRect(n - 5, n2 - 5, 10, 10);
        }
        else if (shape.equals(this.shapes[3])) {
            graphics.drawRect(n - 8, n2 - 8, 16, 16);
        }
        else if (shape.equals(this.shapes[4])) {
            graphics.drawArc(n - 8, n2 - 8, 16, 16, 0, 360);
        }
        else if (shape.equals(this.shapes[5])) {
            graphics.drawLine(n, n2 - 12, n + 7, n2 + 4);
            graphics.drawLine(n, n2 - 12, n - 7, n2 + 4);
            graphics.drawLine(n - 7, n2 + 4, n + 7, n2 + 4);
        }
        else if (shape.equals(this.shapes[6])) {
            graphics.drawLine(n - 6, n2 - 4, n - 6, n2 + 4);
            graphics.drawLine(n - 6, n2 - 4, n + 6, n2 + 4);
            graphics.drawLine(n - 6, n2 + 4, n + 6, n2 + 4);
        }
        else if (shape.equals(this.shapes[7])) {
            graphics.drawLine(n + 6, n2 - 4, n + 6, n2 + 4);
            graphics.drawLine(n + 6, n2 - 4, n - 6, n2 + 4);
            graphics.drawLine(n + 6, n2 + 4, n - 6, n2 + 4);
        }
    }

    /**
     * Reports a loss during play: in pinned levels when any queued piece's center goes below
     * deathY, and in driven levels when any queued piece's vertical extent spans floorY. Every
     * queue entry is checked, including unfired ones, which sit at origin or (0, 0). With a
     * 320-high screen and area, origin's y is 100, well above deathY 280 and floorY 288.
     */
    public boolean isOutOfBounds() {
        if (this.state != LevelScene.STATE_PLAY) {
            return false;
        }
        for (int i = 0; i < this.queue.length; ++i) {
            if (this.levelNumber < LevelScene.levelThreshold) {
                if (this.queue[i].getPosition().truncateY() > LevelScene.deathY) {
                    return true;
                }
            }
            // The vertical extent is in 12-bit fixed point; touching the floor line counts.
            else if (this.queue[i].getMinY() >> 12 <= LevelScene.floorY && this.queue[i].getMaxY() >> 12 >= LevelScene.floorY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true during play once every queued piece has left the queue, counting pieces placed
     * in advance through currentIndex. Where the pieces have ended up is not checked here.
     */
    public boolean isLevelComplete() {
        if (this.state != LevelScene.STATE_PLAY) {
            return false;
        }
        if (this.currentIndex >= this.queue.length) {
            return true;
        }
        return false;
    }

    static {
        STATE_IDLE = 0;
        STATE_MENU = 1;
        STATE_LOAD = 2;
        STATE_PLAY = 3;
        LevelScene.dropX = 0;
        LevelScene.dropY = 0;
        LevelScene.deathY = 0;
        LevelScene.floorY = 0;
        LevelScene.lastMenuIndex = 3;
        LevelScene.timeLimit = 4500;
        // levelThreshold splits the pinned-platform levels from the driven-platform levels. maxLevel
        // bounds both levelNumber and peakLevel.
        LevelScene.levelThreshold = 15;
        LevelScene.maxLevel = 20;
    }
}
