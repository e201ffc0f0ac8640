/*
 * Drives the physics engine directly, with no screen: boxes settling on an edge and on each other,
 * a body held by a jointed rope, scripts that move or turn bodies and free their slots, sensor
 * removal, growth past the first capacity, shape areas and centres, selectors that report bodies,
 * copied worlds, a deep contact point, the rotation table and angle wrapping. Positions and
 * lengths are fixed-point with 4096 per pixel, and one turn of angle is 105414356 units. Each test
 * builds its own world, so no state is shared between them.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import app.geom.FixedVec;
import app.geom.Transform2;

public class EngineTest {

    /**
     * Builds a fresh world with the damping, gravity and warm starting that the stacking and copy
     * tests share.
     */
    private static World levelWorld() {
        World world = new World();
        world.setDamping(4079);
        world.setGravity(85);
        world.setWarmStarting(true);
        return world;
    }

    /**
     * A square of the given side, so box(40) reaches 20 pixels above and below its centre.
     */
    private static Polygon box(int size) {
        Polygon shape = Polygon.createBox(size, size);
        shape.setDensity(100);
        shape.setScale(10);
        return shape;
    }

    private static void steps(World world, int count) {
        for (int i = 0; i < count; i++) {
            world.step();
        }
    }

    @Test
    public void boxesComeToRestOnAnEdgeAndOnEachOther() {
        World world = levelWorld();
        PairList edges = new PairList();
        // A single edge along y = 288 across the whole 240-pixel width.
        edges.add(FixedVec.fromInts(0, 288), FixedVec.fromInts(240, 288), (short) 2);
        world.setPairs(edges);
        Agent lower = new Agent(120, 200, box(40), true);
        world.addBody(lower);
        steps(world, 150);
        // Resting on the edge, the centre sits half a side above it: 288 - 20 = 268, within 2.
        assertEquals(268, lower.getPosition().truncateY(), 2);

        Agent upper = new Agent(120, 120, box(40), true);
        world.addBody(upper);
        steps(world, 300);
        assertEquals(268, lower.getPosition().truncateY(), 2);
        // The upper box rests on the lower one: 268 - 40 = 228; x is allowed 4 pixels of sideways
        // drift.
        assertEquals(228, upper.getPosition().truncateY(), 2);
        assertEquals(120, upper.getPosition().truncateX(), 4);
    }

    @Test
    public void aBoxHangsAtTheRopesLengthBelowItsAnchor() {
        World world = new World();
        Agent anchor = new Agent(120, 50, Polygon.createPoint(1), false);
        Agent hanging = new Agent(120, 80, box(20), true);
        world.addBody(anchor);
        world.addBody(hanging);
        // Both ends are fixed at the bodies' centres, with a rope length of 60.
        world.addJoint(new JointConstraint(hanging, anchor, FixedVec.fromInts(0, 0), FixedVec.fromInts(0, 0), 60));
        steps(world, 300);
        // Shifting by 12 turns the fixed-point distance into pixels; the box settles straight
        // below the anchor at 50 + 60 = 110.
        assertEquals(60, hanging.getPosition().distanceTo(anchor.getPosition()) >> 12, 2);
        assertEquals(120, hanging.getPosition().truncateX(), 3);
        assertEquals(110, hanging.getPosition().truncateY(), 3);
    }

    @Test
    public void aScriptMovesItsBodyStepByStepAndFreesItsSlotWhenDone() {
        World world = new World();
        world.setGravity(0);
        Agent body = new Agent(0, 0, box(10), true);
        world.addBody(body);
        Script script = new Script(false);
        // The first world step puts the body at the first step's point and two more reach the
        // second; the body holds contact slot 0 while the script runs, and four steps later that
        // slot is empty.
        script.addStep(Script.KIND_POSITION, 30, 40, 2);
        script.addStep(Script.KIND_POSITION, 50, 60, 2);
        world.addSensor(script);
        script.attach(body, world);

        world.step();
        assertEquals(30, body.getPosition().truncateX());
        assertEquals(40, body.getPosition().truncateY());
        steps(world, 2);
        assertEquals(50, body.getPosition().truncateX());
        assertEquals(60, body.getPosition().truncateY());
        assertTrue(world.getContacts()[0] == body);
        steps(world, 4);
        assertNull(world.getContacts()[0]);
    }

    @Test
    public void aScriptTurnsItsBodyByTheDegreesOfItsStep() {
        World world = new World();
        world.setGravity(0);
        Agent body = new Agent(0, 0, box(10), true);
        world.addBody(body);
        Script script = new Script(false);
        script.addStep(Script.KIND_ANGLE, 90, 0, 2);
        world.addSensor(script);
        script.attach(body, world);
        world.step();
        // Ninety degrees is a quarter of a full turn of 105414356, allowed an error of 1.
        assertEquals(105414356 / 4, body.getAngle(), 1);
    }

    @Test
    public void removingASensorFreesItsOwnBodiesAndKeepsTheOthersOnTheirScripts() {
        World world = new World();
        world.setGravity(0);
        Agent kept = new Agent(0, 0, box(10), true);
        Agent freed = new Agent(100, 0, box(10), true);
        world.addBody(kept);
        world.addBody(freed);
        Script removed = new Script(true);
        removed.addStep(Script.KIND_POSITION, 200, 200, 5);
        Script other = new Script(true);
        other.addStep(Script.KIND_POSITION, 30, 40, 5);
        world.addSensor(removed);
        world.addSensor(other);
        other.attach(kept, world);
        removed.attach(freed, world);

        // The sensor is removed before any step, so its body stays at (100, 0) while the other
        // script still moves its own body to (30, 40).
        world.removeSensor(removed);
        world.step();
        assertEquals(30, kept.getPosition().truncateX());
        assertEquals(40, kept.getPosition().truncateY());
        assertEquals(100, freed.getPosition().truncateX());
        assertEquals(0, freed.getPosition().truncateY());
    }

    @Test
    public void theWorldTakesMoreBodiesAndScriptedBodiesThanItFirstHasRoomFor() {
        World world = new World();
        world.setGravity(0);
        Script script = new Script(true);
        script.addStep(Script.KIND_POSITION, 7, 9, 5);
        world.addSensor(script);
        Agent last = null;
        // After 130 bodies are added and attached, the body count and the last body's move to (7,
        // 9) show that both the body and script storage grew to hold them.
        for (int i = 0; i < 130; i++) {
            last = new Agent(i * 20, 0, box(10), true);
            world.addBody(last);
            script.attach(last, world);
        }
        world.step();
        assertEquals(130, world.getBodyCount());
        assertEquals(7, last.getPosition().truncateX());
        assertEquals(9, last.getPosition().truncateY());
    }

    @Test
    public void shapesTakeTheirRealAreaAndCentre() {
        // A point shape of radius 10 has the area of its circle, pi * 100, about 314, in
        // fixed-point units.
        assertEquals(Math.PI * 100, Polygon.createPoint(10).getArea() / 4096.0, 1);
        // The same triangle in both windings has its centroid at (10, 10), so recentring moves the
        // first vertex from (0, 0) to (-10, -10).
        FixedVec[][] windings = {
            { FixedVec.fromInts(0, 0), FixedVec.fromInts(0, 30), FixedVec.fromInts(30, 0) },
            { FixedVec.fromInts(0, 0), FixedVec.fromInts(30, 0), FixedVec.fromInts(0, 30) } };
        for (int i = 0; i < windings.length; i++) {
            Polygon triangle = new Polygon(windings[i]);
            triangle.recenter();
            FixedVec[] vertices = triangle.getVertices();
            assertEquals(-10, vertices[0].x / 4096.0, 0.5);
            assertEquals(-10, vertices[0].y / 4096.0, 0.5);
        }
        Agent body = new Agent(0, 0, box(10), true);
        body.setShape(Polygon.createRegular(10, 6));
        // After the shape is swapped for a regular hexagon, the body's computed vertices number 6.
        assertEquals(6, body.computeVertices().length);
    }

    @Test
    public void anAngleSelectorReportsTheBodiesTurnedIntoItsRange() {
        World world = new World();
        world.setGravity(0);
        Agent turned = new Agent(10, 10, box(4), true);
        turned.setAngleDegrees(90);
        world.addBody(turned);
        world.addBody(new Agent(50, 10, box(4), true));
        // The range 80 to 100 catches the body turned 90 degrees and not the unturned one, so
        // exactly that body is reported.
        world.addListener(Selector.createForNode(null, null, Selector.TYPE_SCALAR_A, 80, 100, 0, 0));
        final Vector seen = new Vector();
        world.setListener(new Handler2() {
            public void handle(Selector sensor, Object data) {
                seen.addElement(data);
            }
        });
        world.step();
        assertEquals(1, seen.size());
        assertTrue(seen.elementAt(0) == turned);
    }

    @Test
    public void aCollectingListenerReportsABodyOnceEachTimeItEntersItsRange() {
        World world = new World();
        world.setGravity(0);
        Agent inside = new Agent(10, 10, box(4), true);
        Agent outside = new Agent(100, 10, box(4), true);
        world.addBody(inside);
        world.addBody(outside);
        // The region from (0, 0) to (20, 20) holds the body at (10, 10) but not the one at x =
        // 100.
        Selector selector = Selector.createForNode(null, null, Selector.TYPE_POINT, 0, 0, 20, 20);
        selector.setCollect(true);
        world.addListener(selector);
        final Vector seen = new Vector();
        world.setListener(new Handler2() {
            public void handle(Selector sensor, Object data) {
                seen.addElement(data);
            }
        });

        steps(world, 3);
        // With collecting on, a body that stays inside for three steps is reported only once;
        // moving it out to x = 50 and back in reports it a second time.
        assertEquals(1, seen.size());
        assertTrue(seen.elementAt(0) == inside);
        inside.setPosition(FixedVec.fromInts(50, 10));
        world.step();
        inside.setPosition(FixedVec.fromInts(10, 10));
        world.step();
        assertEquals(2, seen.size());
        assertTrue(seen.elementAt(1) == inside);
    }

    @Test
    public void aCopiedWorldHoldsTheSameThingsAndMovesOnItsOwn() {
        World world = levelWorld();
        Agent anchor = new Agent(120, 50, Polygon.createPoint(1), false);
        Agent hanging = new Agent(150, 60, box(20), true);
        world.addBody(anchor);
        world.addBody(hanging);
        world.addJoint(new JointConstraint(hanging, anchor, FixedVec.fromInts(0, 0), FixedVec.fromInts(0, 0), 60));
        world.addSensor(new Script(true));
        PairList edges = new PairList();
        edges.add(FixedVec.fromInts(0, 288), FixedVec.fromInts(240, 288), (short) 2);
        world.setPairs(edges);

        // The copy must hold separate body objects, found by the same serials, plus matching
        // joints, sensors and edges.
        World copy = new World(world);
        assertEquals(2, copy.getBodyCount());
        assertTrue(copy.getBody(hanging.getSerial()) != hanging);
        assertTrue(copy.getBody(anchor.getSerial()) != null);
        assertEquals(1, copy.getJointCount());
        assertTrue(copy.getJoints()[0].isSameAs(world.getJoints()[0]));
        assertEquals(1, copy.getSensorCount());
        assertEquals(1, copy.getPairs().getCount());

        // Stepping only the copy leaves the original box at (150, 60) while the copy's box falls
        // below y = 60.
        steps(copy, 20);
        assertEquals(150, hanging.getPosition().truncateX());
        assertEquals(60, hanging.getPosition().truncateY());
        assertTrue(copy.getBody(hanging.getSerial()).getPosition().truncateY() > 60);
    }

    @Test
    public void aCornerDeepInAnotherPieceIsPushedFromThatPiecesOwnCorner() {
        Polygon wide = new Polygon(new FixedVec[] { FixedVec.fromInts(-25, -15), FixedVec.fromInts(-25, 15), FixedVec.fromInts(25, 15) });
        Polygon tall = new Polygon(new FixedVec[] { FixedVec.fromInts(0, -20), FixedVec.fromInts(12, 11), FixedVec.fromInts(-12, 11) });
        Agent fixed = new Agent(100, 100, tall, false);
        fixed.setAngle(27817677);
        Agent moving = new Agent(104, 107, wide, true);
        moving.setAngle(19033147);
        // The contact point reported for this deep overlap must lie within the fixed piece's
        // bounding box.
        FixedVec point = ContactSolver.collide(moving, fixed).getScratchA();
        assertTrue(point.x >= fixed.getMinX() && point.x <= fixed.getMaxX());
        assertTrue(point.y >= fixed.getMinY() && point.y <= fixed.getMaxY());
    }

    @Test
    public void aQuarterTurnFromTheSineTableTurnsXIntoY() {
        // Rotating one unit along x by a quarter turn must give one unit along y, within 8
        // fixed-point units of rounding.
        FixedVec turned = Transform2.fromAngle(105414356 / 4).apply(new FixedVec(4096, 0));
        assertEquals(0, turned.x, 8);
        assertEquals(4096, turned.y, 8);
    }

    @Test
    public void negativeAnglesWrapIntoOneTurn() {
        Agent body = new Agent(0, 0, box(10), true);
        // A negative quarter turn wraps to the full turn minus a quarter, and two full turns plus
        // 5 wrap down to 5.
        body.setAngle(-105414356 / 4);
        assertEquals(105414356 - 105414356 / 4, body.getAngle());
        body.setAngle(105414356 * 2 + 5);
        assertEquals(5, body.getAngle());
    }
}
