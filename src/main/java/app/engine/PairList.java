/*
 * Stores static edges as parallel low and high endpoints with a short flag, kept sorted by the low
 * endpoint's x. World.buildContacts calls updateContacts for each body to append edge contacts to
 * the world's constraints, then calls compact to recycle pending contacts. Pending contacts sit in
 * contactsArr beside their edge numbers in indices; push adds them and findContact finds them by
 * body and edge. World does not link contacts that name the sentinel Agent to either body.
 */
package app.engine;

import app.geom.FixedVec;

public class PairList {
    /**
     * An Agent over an empty Polygon with serial -1. Its flags mask bodies out in updateContacts,
     * and World.removeBody returns at once for negative serials.
     */
    private Agent sentinelBody;
    private Polygon tree;
    protected int count = 0;
    /**
     * lows, highs and flags are parallel arrays indexed by edge number and sorted by lows[i].x.
     * Slots from count upward are unused.
     */
    protected FixedVec[] lows = new FixedVec[128];
    protected FixedVec[] highs = new FixedVec[128];
    protected short[] flags = new short[128];
    public static final short EVENT_START = 0;
    public static final short EVENT_END = 1;
    public static final short EVENT_BOTH = 2;
    private int pendingCount = 0;
    /**
     * indices[i] is the edge number of contactsArr[i], and pendingCount counts the used slots of
     * both arrays.
     */
    Contact[] contactsArr = new Contact[32];
    private int[] indices = new int[32];

    public PairList() {
        this.tree = new Polygon(new FixedVec[0]);
        this.sentinelBody = new Agent(0, 0, this.tree, false);
        --Agent.serialCounter;
        this.sentinelBody.serial = -1;
    }

    public PairList(PairList other) {
        this.tree = new Polygon(new FixedVec[0]);
        this.sentinelBody = new Agent(0, 0, this.tree, false);
        --Agent.serialCounter;
        this.sentinelBody.serial = -1;
        if (other == null) {
            return;
        }

        // Only edge data and the tree's density and restitution are copied, so pending contacts
        // start empty in the copy. Each endpoint becomes a new FixedVec object.
        this.tree.density = other.tree.density;
        this.tree.restitution = other.tree.restitution;
        this.count = other.count;
        // Capacity is count, but never less than 128. When it equals count, the next add grows it
        // by 32.
        this.lows = new FixedVec[Math.max(128, this.count)];
        this.highs = new FixedVec[Math.max(128, this.count)];
        this.flags = new short[Math.max(128, this.count)];

        for (int i = 0; i < this.count; ++i) {
            this.lows[i] = new FixedVec(other.lows[i]);
            this.highs[i] = new FixedVec(other.highs[i]);
            this.flags[i] = other.flags[i];
        }

    }

    public PairList copy() {
        return new PairList(this);
    }

    /**
     * Endpoints are stored by reference. Example: first (5,0), second (2,0) and type 1 store low
     * (2,0), high (5,0) and flag 2. Type 2 becomes 1 and type 0 stays 0. Equal x also counts as
     * swapped, because second then becomes low.
     */
    public void add(FixedVec first, FixedVec second, short type) {
        FixedVec low = first.x >= second.x ? second : first;
        FixedVec high = first.x >= second.x ? first : second;
        // Swapped endpoints flip a directional type.
        short flag = (short) (second.x <= first.x & type != 0 ? type != 2 ? 2 : 1 : type);
        this.lows = World.grow(this.lows, this.count);
        this.highs = World.grow(this.highs, this.count);
        this.flags = World.grow(this.flags, this.count);
        this.lows[this.count] = low;
        this.highs[this.count] = high;
        this.flags[this.count] = flag;
        ++this.count;
        this.sortPairs();
    }

    /**
     * Insertion sort on lows[].x that moves lows, highs and flags together. The strict > keeps
     * edges with equal low x in their existing order.
     */
    protected final void sortPairs() {
        for (int i = 1; i < this.count; ++i) {
            FixedVec low = this.lows[i];
            FixedVec high = this.highs[i];
            short flag = this.flags[i];

            int j;
            for (j = i - 1; j >= 0 && this.lows[j].x > low.x; --j) {
                this.lows[j + 1] = this.lows[j];
                this.highs[j + 1] = this.highs[j];
                this.flags[j + 1] = this.flags[j];
            }

            this.lows[j + 1] = low;
            this.highs[j + 1] = high;
            this.flags[j + 1] = flag;
        }

    }

    protected final void updateContacts(World world, Agent body) {
        if (!body.active) {
            return;
        }

        if ((body.flags & this.sentinelBody.flags) != 0) {
            return;
        }

        for (int i = 0; i < this.count; ++i) {
            // Cheap test for overlap of y-spans before the exact edge test. min and max make it
            // independent of endpoint order, and spans that only touch still pass.
            if (body.minY <= Math.max(this.highs[i].y, this.lows[i].y) && Math.min(this.lows[i].y, this.highs[i].y) <= body.maxY) {
                Contact contact;
                if ((contact = ContactSolver.collideWithEdge(body, this, i)) != null) {
                    world.constraints = World.grow(world.constraints, world.constraintCount);
                    world.constraints[world.constraintCount++] = contact;
                }
            }
        }

    }

    /**
     * Entries whose active flag is false go to the shared World.pool while it has room, with
     * active set back to true, and their slots are cleared either way. Packing then moves entries
     * from the back into holes, so order is not kept, but indices moves with contactsArr.
     */
    protected void compact() {
        for (int i = 0; i < this.pendingCount; ++i) {
            if (this.contactsArr[i] != null && !this.contactsArr[i].active) {
                if (World.poolSize < World.pool.length) {
                    World.pool[World.poolSize++] = this.contactsArr[i];
                    this.contactsArr[i].active = true;
                }

                this.contactsArr[i] = null;
            }
        }

        int newCount = this.pendingCount;
        int low = 0;

        for (int high = this.pendingCount - 1; low < high; --high) {
            while (this.contactsArr[low] != null && low < high) {
                ++low;
            }

            while (this.contactsArr[high] == null && low < high) {
                --high;
            }

            if (low < high) {
                this.contactsArr[low] = this.contactsArr[high];
                this.contactsArr[high] = null;
                this.indices[low] = this.indices[high];
                this.indices[high] = -1;
                newCount = high;
            }
        }

        while (newCount > 0 && this.contactsArr[newCount - 1] == null) {
            --newCount;
        }

        this.pendingCount = newCount;
    }

    /**
     * Appends without checking for an existing entry, so if a pair is pushed twice, findContact
     * returns the earlier one.
     */
    protected void push(Contact contact, int index) {
        this.contactsArr = World.grow(this.contactsArr, this.pendingCount);
        this.indices = World.grow(this.indices, this.pendingCount);
        this.contactsArr[this.pendingCount] = contact;
        this.indices[this.pendingCount] = index;
        ++this.pendingCount;
    }

    public Contact[] getContactsArray() {
        return this.contactsArr;
    }

    protected Contact findContact(Agent body, int index) {
        for (int i = 0; i < this.pendingCount; ++i) {
            if (this.contactsArr[i] != null && (this.contactsArr[i].bodyB == body || this.contactsArr[i].bodyA == body) && index == this.indices[i]) {
                return this.contactsArr[i];
            }
        }

        return null;
    }

    public Agent getSentinelBody() {
        return this.sentinelBody;
    }

    public Polygon getTree() {
        return this.tree;
    }

    public int getCount() {
        return this.count;
    }

    public FixedVec[] getLows() {
        return this.lows;
    }

    public FixedVec[] getHighs() {
        return this.highs;
    }

    public FixedVec getLow(int index) {
        return this.lows[index];
    }

    public FixedVec getHigh(int index) {
        return this.highs[index];
    }
}
