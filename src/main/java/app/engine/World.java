/*
 * Advances Agent bodies by a fixed time step. Bodies stay sorted by minX, and the awake window
 * from firstAwake to activeCount decides which bodies are integrated, damped and given gravity.
 * Contact search in buildContacts covers every body, testing it against the PairList edges and
 * against every later body. step() runs in a fixed order: integrate and damp, rebuild contacts, a
 * first constraint pass, gravity, warm start, joint preparation, sensor steps, iterations rounds
 * of joint then contact solving, joint reset, and finally listener dispatch. Sensors reach bodies
 * through the parallel contact arrays, whose slots are cleared to null on removal rather than
 * packed.
 */
package app.engine;

import app.geom.FixedVec;
import java.util.Vector;

/**
 * Owns bodies, joints, sensors and sensor contacts, and rebuilds the contact constraints between
 * them on every step(). timeStep, inverseTimeStep, iterations, step, pool and warmStarting are
 * static, so every World shares them.
 */
public class World {
    /**
     * When null, step() skips dispatch.
     */
    private Handler2 listener;
    /**
     * Same as setGravity(100): 100 << 12 = 0x64000.
     */
    private FixedVec gravity = new FixedVec(0, 0x64000);
    /**
     * 4096 is 1 << 12, the same fixed-point scale that setGravity and setAwakeRange apply.
     */
    private int damping = 4096;
    /**
     * Passed to integrate and accelerate on every step.
     */
    static int timeStep = 204;
    /**
     * Kept in step with timeStep by setTimeStep and configure. With timeStep 204: 16777216 / 204 =
     * 82241 (integer division).
     */
    static long inverseTimeStep = 0x01000000 / timeStep;
    /**
     * Rounds of the joint and contact loop in step(). Only configure changes it.
     */
    private static int iterations = 10;
    public static final int DEFAULT_ITERATIONS = 12;
    protected Broadphase broadphase = new Broadphase();
    protected Dispatcher dispatcher = new Dispatcher();
    /**
     * The full int range counts every body as awake until setAwakeRange narrows it.
     */
    private int minAwakeX = Integer.MIN_VALUE;
    private int maxAwakeX = Integer.MAX_VALUE;
    int bodyCount = 0;
    /**
     * Starts with room for 128 bodies; addBody grows it.
     */
    Agent[] bodies = new Agent[128];
    /**
     * firstAwake is the first awake index and activeCount is one past the last. Only sortBodies
     * recomputes them, and it runs on addBody and removeBody.
     */
    private int firstAwake = 0;
    private int activeCount = bodyCount;
    private PairList pairs = new PairList();
    int constraintCount = 0;
    /**
     * Rebuilt from nothing in every buildContacts. Only the first constraintCount entries are
     * live.
     */
    Contact[] constraints = new Contact[128];
    static int poolSize = 0;
    /**
     * Recycled Contact objects that PairList.compact fills, with poolSize counting the filled
     * slots. The pool never grows, so extra contacts are simply dropped.
     */
    static Contact[] pool = new Contact[32];
    int jointCount = 0;
    Constraint[] joints = new Constraint[32];
    Script[] sensors = new Script[32];
    int sensorCount = 0;
    /**
     * contacts, contactSensorIndices, contactFlags and contactMasks are parallel arrays indexed by
     * contact slot. addContact and Script.attach grow them.
     */
    Agent[] contacts = new Agent[32];
    int[] contactSensorIndices = new int[32];
    int[] contactFlags = new int[32];
    int[] contactMasks = new int[32];
    int contactCount = 0;
    /**
     * Round counter of the solving loop in step(). Because it is static, every World shares it,
     * and it is left equal to iterations after the loop.
     */
    static int step;
    /**
     * Each constructor except the copy constructor sets it to false. The copy constructor leaves
     * it unchanged.
     */
    static boolean warmStarting = false;

    public World() {
        warmStarting = false;
    }

    protected World(Broadphase broadphase) {
        this.broadphase = broadphase;
        warmStarting = false;
    }

    public World(World other) {
        warmStarting = World.warmStarting;
        if (other == null) {
            return;
        }
        this.broadphase = other.broadphase.copy();
        this.gravity.assign(other.gravity);
        this.damping = other.damping;
        this.minAwakeX = other.minAwakeX;
        this.maxAwakeX = other.maxAwakeX;
        // The counter is restored after the loop, so copying bodies leaves Agent.serialCounter
        // where it was. Each copy takes its original's serial, so findBody can pair bodies across
        // the two worlds.
        int savedSerial = Agent.serialCounter;

        int index;
        for (index = 0; index < other.bodyCount; ++index) {
            Agent body = other.bodies[index].copy();
            this.addBody(body);
            body.serial = other.bodies[index].serial;
        }

        Agent.serialCounter = savedSerial;

        for (index = 0; index < other.jointCount; ++index) {
            this.addJoint(other.joints[index].copyWith(this));
        }

        for (index = 0; index < other.sensorCount; ++index) {
            this.addSensor(other.sensors[index].copy());
        }

        for (index = 0; index < other.contactCount; ++index) {
            // Maps the original's contact body to this world's copy by serial. Flags and masks are
            // written at slot index right after attach, which relies on attach having filled that
            // slot.
            Agent body = this.findBody(other.contacts[index]);
            this.sensors[other.contactSensorIndices[index]].attach(body, this);
            this.contactFlags[index] = other.contactFlags[index];
            this.contactMasks[index] = other.contactMasks[index];
        }

        // Edges come last. A PairList copy brings edge data but no pending contacts.
        this.dispatcher = other.dispatcher.copy();
        if (other.pairs != null) {
            this.setPairs(other.pairs.copy());
        }

    }

    /**
     * Settings are kept: gravity, awake range, damping, broadphase, dispatcher, listener and the
     * static values.
     */
    public void reset() {
        this.bodyCount = 0;
        // Arrays are replaced rather than cleared, so arrays handed out earlier by the getters
        // keep their old contents.
        this.bodies = new Agent[128];
        this.firstAwake = 0;
        this.activeCount = this.bodyCount;
        this.pairs = new PairList();
        this.constraintCount = 0;
        this.constraints = new Contact[128];
        this.jointCount = 0;
        this.joints = new Constraint[32];
        this.sensors = new Script[32];
        this.sensorCount = 0;
        this.contacts = new Agent[32];
        this.contactSensorIndices = new int[32];
        this.contactFlags = new int[32];
        this.contactMasks = new int[32];
        this.contactCount = 0;
    }

    public static int getTimeStep() {
        return timeStep;
    }

    public static long getInverseTimeStep() {
        return inverseTimeStep;
    }

    public static void setTimeStep(int newTimeStep) {
        timeStep = newTimeStep;
        // A newTimeStep of 0 throws ArithmeticException.
        inverseTimeStep = 0x01000000 / newTimeStep;
    }

    public void setListener(Handler2 listener) {
        this.listener = listener;
    }

    public void setAwakeRange(int minAwakeX, int maxAwakeX) {
        // Takes whole units and shifts them to the 12-bit fixed-point scale, so (-10, 300) becomes
        // (-40960, 1228800). Values outside -524288 to 524287 overflow int. The window itself
        // moves only at the next sortBodies.
        this.minAwakeX = minAwakeX << 12;
        this.maxAwakeX = maxAwakeX << 12;
    }

    public Broadphase getBroadphase() {
        return this.broadphase;
    }

    public void addBody(Agent body) {
        if (body != null) {
            // Null is ignored. Each add re-sorts all bodies and recomputes the awake window.
            this.bodies = grow(this.bodies, this.bodyCount);
            this.bodies[this.bodyCount++] = body;
            this.sortBodies();
        }

    }

    public void setPairs(PairList pairs) {
        this.pairs = pairs;
    }

    public PairList getPairs() {
        return this.pairs;
    }

    public void removeBody(Agent body) {
        int i;
        // Negative serials, such as the PairList sentinel's -1, are never removed.
        if (body.serial < 0) {
            return;
        }

        for (i = 0; i < this.bodyCount; ++i) {
            if (this.bodies[i] == body) {
                this.bodies[i] = null;
                break;
            }
        }

        // compact does not keep order, so the bodies must be sorted again.
        this.bodyCount = compact(this.bodies, this.bodyCount);
        this.sortBodies();

        // Slots are nulled rather than packed, because their positions also index
        // contactSensorIndices, contactFlags and contactMasks. step() skips null slots.
        for (i = 0; i < this.contactCount; ++i) {
            if (this.contacts[i] == body) {
                this.contacts[i] = null;
            }
        }

        i = this.jointCount;

        int j;
        for (j = 0; j < i; ++j) {
            // involves decides the match, and every matching joint and constraint is removed, not
            // only the first.
            if (this.joints[j].involves(body)) {
                this.joints[j] = null;
            }
        }

        this.jointCount = compact(this.joints, this.jointCount);
        i = this.constraintCount;

        for (j = 0; j < i; ++j) {
            if (this.constraints[j].involves(body)) {
                this.constraints[j] = null;
            }
        }

        this.constraintCount = compact(this.constraints, this.constraintCount);
    }

    public void removeJoint(Constraint joint) {
        // Matches by identity, unlike indexOfJoint, and clears every slot holding this instance
        // before packing.
        int count = this.jointCount;

        for (int i = 0; i < count; ++i) {
            if (this.joints[i] == joint) {
                this.joints[i] = null;
            }
        }

        this.jointCount = compact(this.joints, this.jointCount);
    }

    public void removeSensor(Script sensor) {
        // Only the first matching slot is removed. removedIndex stays -1 when the sensor is
        // absent.
        int removedIndex = -1;

        int i;
        for (i = 0; i < this.sensorCount; ++i) {
            if (this.sensors[i] == sensor) {
                this.sensors[i] = null;
                removedIndex = i;
                --this.sensorCount;

                // sensorCount was already decremented, so j + 1 reaches at most the old last slot.
                for (int j = i; j < this.sensorCount; ++j) {
                    this.sensors[j] = this.sensors[j + 1];
                }
                break;
            }
        }

        // Frees every body the removed sensor drove, and renumbers the contacts of the sensors
        // that moved down.
        for (i = 0; i < this.contactCount; ++i) {
            if (this.contactSensorIndices[i] == removedIndex) {
                this.contacts[i] = null;
            } else if (removedIndex >= 0 && this.contactSensorIndices[i] > removedIndex) {
                --this.contactSensorIndices[i];
            }
        }

    }

    public void addObserver(Selector selector) {
        this.dispatcher.addObserver(selector);
    }

    /**
     * Each grow overload adds 32 slots when required is not a valid index, then copies the old
     * entries. Callers pass the count, which is the index about to be written, so one call is
     * enough. For example, length 32 with required 32 gives length 64, while required 31 returns
     * the same array.
     */
    static int[] grow(int[] array, int required) {
        if (array.length <= required) {
            int[] grown = new int[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    static short[] grow(short[] array, int required) {
        if (array.length <= required) {
            short[] grown = new short[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    static Contact[] grow(Contact[] array, int required) {
        if (array.length <= required) {
            Contact[] grown = new Contact[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    protected static Script[] grow(Script[] array, int required) {
        if (array.length <= required) {
            Script[] grown = new Script[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    static FixedVec[] grow(FixedVec[] array, int required) {
        if (array.length <= required) {
            FixedVec[] grown = new FixedVec[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    static Agent[] grow(Agent[] array, int required) {
        if (array.length <= required) {
            Agent[] grown = new Agent[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    static Constraint[] grow(Constraint[] array, int required) {
        if (array.length <= required) {
            Constraint[] grown = new Constraint[array.length + 32];

            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }

            array = grown;
        }

        return array;
    }

    public Agent getBody(int serial) {
        int index;
        // Linear search by serial. Returns null when no body has that serial.
        return (index = this.indexOfBody(serial)) < 0 ? null : this.bodies[index];
    }

    protected Agent findBody(Agent body) {
        if (body == null) {
            return null;
        } else {
            int index;
            // Maps a body, possibly from another World, to the body here with the same serial.
            return (index = this.indexOfBody(body.serial)) < 0 ? null : this.bodies[index];
        }
    }

    public int indexOfBody(int serial) {
        for (int i = 0; i < this.bodyCount; ++i) {
            if (this.bodies[i].serial == serial) {
                return i;
            }
        }

        return -1;
    }

    protected Constraint findJoint(Constraint joint) {
        int index;
        return (index = this.indexOfJoint(joint)) < 0 ? null : this.joints[index];
    }

    public int indexOfJoint(Constraint joint) {
        if (joint == null) {
            return -1;
        } else {
            for (int i = 0; i < this.jointCount; ++i) {
                // Matches with isSameAs, not ==.
                if (this.joints[i].isSameAs(joint)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public void addJoint(Constraint joint) {
        if (joint != null) {
            this.joints = grow(this.joints, this.jointCount);
            this.joints[this.jointCount++] = joint;
        }

    }

    public void addSensor(Script sensor) {
        if (sensor != null) {
            this.sensors = grow(this.sensors, this.sensorCount);
            this.sensors[this.sensorCount++] = sensor;
        }

    }

    protected void addContact(int sensorIndex, Agent body) {
        // The new slot's flag and mask are not written here. They keep whatever the slot already
        // holds, which is 0 for slots created by grow or reset.
        if (body != null) {
            this.growContacts();
            this.contactSensorIndices[this.contactCount] = sensorIndex;
            this.contacts[this.contactCount++] = body;
        }

    }

    // Makes room for one more slot in the parallel contact arrays.
    void growContacts() {
        this.contacts = grow(this.contacts, this.contactCount);
        this.contactSensorIndices = grow(this.contactSensorIndices, this.contactCount);
        this.contactFlags = grow(this.contactFlags, this.contactCount);
        this.contactMasks = grow(this.contactMasks, this.contactCount);
    }

    public void addListener(Selector selector) {
        this.dispatcher.addListener(selector);
    }

    /**
     * A newTimeStep of 0 throws before iterations is set.
     */
    public static void configure(int newTimeStep, int newIterations) {
        timeStep = newTimeStep;
        inverseTimeStep = 0x01000000 / newTimeStep;
        iterations = newIterations;
    }

    public void step() {
        Agent[] bodies = this.bodies;
        Constraint[] joints = this.joints;

        int i;
        // Only bodies inside the awake window are integrated and accelerated.
        for (i = this.firstAwake; i < this.activeCount; ++i) {
            // Only bodies in the awake window from sortBodies are integrated and damped here.
            bodies[i].integrate(timeStep);
            bodies[i].damp(this.damping);
        }

        // Every constraint pass below uses the list that this rebuild produces.
        this.buildContacts();

        int k;
        // solveStep runs once for each constraint before gravity is applied.
        for (k = 0; k < this.constraintCount; ++k) {
            this.constraints[k].solveStep();
        }

        for (i = this.firstAwake; i < this.activeCount; ++i) {
            bodies[i].accelerate(this.gravity, timeStep);
        }

        for (k = 0; k < this.constraintCount; ++k) {
            this.constraints[k].applyWarmStart();
        }

        for (i = 0; i < this.jointCount; ++i) {
            joints[i].prepare();
        }

        // Null slots belong to removed bodies or sensors and are skipped. The slot index i is
        // handed to the sensor.
        for (i = 0; i < this.contactCount; ++i) {
            if (this.contacts[i] != null) {
                this.sensors[this.contactSensorIndices[i]].applyStep(i, this);
            }
        }

        // Iteratively solve joints and contacts.
        for (step = 0; step < iterations; ++step) {
            // In each round, all joints are solved before any contact.
            for (k = 0; k < this.jointCount; ++k) {
                joints[k].solve();
            }

            for (k = 0; k < this.constraintCount; ++k) {
                this.constraints[k].solveIterative();
            }
        }

        for (k = 0; k < this.jointCount; ++k) {
            joints[k].reset();
        }

        // Dispatch runs once per step, after the joints are reset.
        if (this.listener != null) {
            this.dispatcher.dispatch(this, this.listener);
        }

    }

    /**
     * For each body in minX order, its edge contacts from pairs come first, followed by a test
     * against every later body. A pair is tested only when at least one body is active and their
     * flags share no bit, and ContactSolver returns null for no contact. This checks all n(n-1)/2
     * pairs across every body, not just the awake window.
     */
    protected void buildContacts() {
        int first;
        for (first = 0; first < this.constraintCount; ++first) {
            // Old entries are nulled so that no stale contacts remain in the array past the new
            // constraintCount.
            this.constraints[first] = null;
        }

        this.constraintCount = 0;
        first = this.constraintCount;

        int i;
        int j;
        for (i = 0; i < this.bodyCount; ++i) {
            this.pairs.updateContacts(this, this.bodies[i]);

            for (j = i + 1; j < this.bodyCount; ++j) {
                Agent outer = this.bodies[i];
                Agent inner = this.bodies[j];
                World world = this;
                Contact contact;
                if ((outer.active || inner.active) && (outer.flags & inner.flags) == 0 && (contact = ContactSolver.collide(outer, inner)) != null) {
                    world.constraints = grow(world.constraints, world.constraintCount);
                    world.constraints[world.constraintCount] = contact;
                    ++world.constraintCount;
                }
            }
        }

        // Recycles pending edge contacts whose active flag is still false, before this build's
        // contacts are marked below.
        this.pairs.compact();

        for (i = this.firstAwake; i < this.activeCount; ++i) {
            // Clears the link lists of awake bodies before the new contacts are linked.
            this.bodies[i].flushLinks();
        }

        Agent sentinel = this.pairs.getSentinelBody();

        for (j = first; j < this.constraintCount; ++j) {
            Contact contact = this.constraints[j];
            // Every new contact starts with active false. Contacts naming the pairs sentinel are
            // not linked, so a body's links hold only contacts between two bodies.
            contact.active = false;
            if (contact.bodyA != sentinel && contact.bodyB != sentinel) {
                contact.bodyA.addLink(contact);
                contact.bodyB.addLink(contact);
            }
        }

    }

    public void setGravity(int y) {
        // x is always 0 here. For example, setGravity(100) gives y 409600.
        this.gravity = new FixedVec(0, y << 12);
    }

    public void setGravityVector(FixedVec gravity) {
        // The vector is held by reference, not copied.
        this.gravity = gravity;
    }

    public void setDamping(int damping) {
        this.damping = damping;
    }

    public void setWarmStarting(boolean enabled) {
        // Static, so this changes the setting for every World.
        warmStarting = enabled;
    }

    public FixedVec getGravity() {
        return this.gravity;
    }

    public int getDamping() {
        return this.damping;
    }

    protected Vector getListeners() {
        return this.dispatcher.getListeners();
    }

    protected int getMinAwakeX() {
        return this.minAwakeX;
    }

    protected int getMaxAwakeX() {
        return this.maxAwakeX;
    }

    public int getBodyCount() {
        return this.bodyCount;
    }

    public Agent[] getBodies() {
        // Live array sorted by minX. Only the first getBodyCount entries are bodies.
        return this.bodies;
    }

    public int getFirstAwake() {
        return this.firstAwake;
    }

    public int getActiveCount() {
        return this.activeCount;
    }

    public int getJointCount() {
        return this.jointCount;
    }

    public Constraint[] getJoints() {
        return this.joints;
    }

    public int getConstraintCount() {
        return this.constraintCount;
    }

    public Contact[] getConstraints() {
        return this.constraints;
    }

    public int getSensorCount() {
        return this.sensorCount;
    }

    public Script[] getSensors() {
        return this.sensors;
    }

    public Script getSensor(int index) {
        return this.sensors[index];
    }

    protected int[] getContactSensors() {
        return this.contactSensorIndices;
    }

    public Contact[] findContacts(Agent body) {
        // Starts with the body's own links up to the first null, then adds the pending PairList
        // contacts that involve the body, scanning up to the first null there, which compact keeps
        // as the end of the live entries. The result has trailing null slots, so readers stop at
        // the first null.
        Contact[] result = new Contact[8];
        int count = 0;
        Contact[] source = body.getLinks();

        int i;
        for (i = 0; i < source.length && source[i] != null; ++i) {
            result[count++] = source[i];
        }

        source = this.pairs.contactsArr;

        for (i = 0; i < source.length && source[i] != null; ++i) {
            if (source[i].involves(body)) {
                result = grow(result, count);
                result[count++] = source[i];
            }
        }

        return result;
    }

    protected int getContactCount() {
        return this.contactCount;
    }

    protected Agent[] getContacts() {
        return this.contacts;
    }

    public boolean isWarmStarting() {
        return warmStarting;
    }

    // Moves non-null entries to the front and returns the new count.
    private static int compact(Object[] items, int count) {
        // Example: [A, null, B, null, C] with count 5 moves C into slot 1 and returns 3, leaving
        // [A, C, B], so order is not kept.
        int result = count;
        int low = 0;

        for (int high = count - 1; low < high; --high) {
            while (items[low] != null && low < high) {
                ++low;
            }

            while (items[high] == null && low < high) {
                --high;
            }

            if (low < high) {
                items[low] = items[high];
                items[high] = null;
            }

            if (items[high] == null) {
                result = high;
            }
        }

        while (result > 0 && items[result - 1] == null) {
            --result;
        }

        return result;
    }

    /**
     * Insertion sort by minX, followed by the awake window. firstAwake is the first index whose
     * maxX exceeds minAwakeX, and activeCount is one past the last index whose minX is below
     * maxAwakeX. Example: minX 0, 10, 20, maxX 5, 15, 25 and range 8 to 18 give firstAwake 1 and
     * activeCount 2.
     */
    private final void sortBodies() {
        int i;
        int j;
        Agent body;
        for (i = 1; i < this.bodyCount; ++i) {
            body = this.bodies[i];

            for (j = i - 1; j >= 0 && this.bodies[j].minX > body.minX; --j) {
                this.bodies[j + 1] = this.bodies[j];
            }

            this.bodies[j + 1] = body;
        }

        this.firstAwake = -1;
        this.activeCount = this.bodyCount;

        for (i = 0; i < this.bodyCount; ++i) {
            // maxX is not sorted, so bodies after firstAwake may still lie below minAwakeX.
            if (this.firstAwake < 0 && this.bodies[i].maxX > this.minAwakeX) {
                this.firstAwake = i;
            }

            // Bodies with minX below maxAwakeX form a prefix of the sorted array. If no body
            // qualifies, activeCount stays bodyCount.
            if (this.bodies[i].minX < this.maxAwakeX) {
                this.activeCount = i + 1;
            }
        }

        // If no body reaches past minAwakeX, firstAwake falls back to 0, so the window then starts
        // at the first body.
        if (this.firstAwake < 0) {
            this.firstAwake = 0;
        }

    }
}
