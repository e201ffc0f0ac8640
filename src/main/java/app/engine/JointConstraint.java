/*
 * Distance joint holding two bodies' anchor points at a set length, in 12-bit fixed point. prepare
 * must run before solve each step: it measures the anchor separation, builds the unit direction,
 * the lever arms and the mass term, and caches them in fields. With a positive strength the joint
 * acts as a spring, applying a stretch-proportional impulse in prepare, and solve does nothing.
 * Otherwise solve applies velocity impulses along the cached direction with a bias that removes
 * part of the length error each step, and adds each one to impulse.
 */
package app.engine;

import app.geom.FixedVec;

public class JointConstraint implements Constraint {
	private Agent bodyA;
	private Agent bodyB;
	private FixedVec anchorA;
	private FixedVec anchorB;
	/**
	 * Rest length in 12-bit fixed point, so 4096 is one unit.
	 */
	private int length;
	private long crossA;
	private long crossB;
	private FixedVec resolvedDelta = new FixedVec();
	private int distance;
	private FixedVec armA;
	private FixedVec armB;
	private long effectiveMass;
	private int impulse = 0;
	private static FixedVec scratch = new FixedVec();
	/**
	 * 0 selects the rigid solve; any positive value selects the spring in prepare.
	 */
	protected int strength = 0;

	public JointConstraint(Agent a, Agent b, FixedVec anchorA, FixedVec anchorB, int length) {
		this.bodyA = a;
		this.bodyB = b;
		this.anchorA = anchorA;
		this.anchorB = anchorB;
		// A negative length means the current anchor distance is taken as the length. Otherwise
		// whole units are shifted into 12-bit fixed point, so 3 becomes 12288.
		if (length < 0) computeLength();
		else this.length = length << 12;
	}

	/**
	 * With a World, the bodies are looked up there by findBody; anchors are copied and the
	 * accumulated impulse starts at 0.
	 */
	protected JointConstraint(JointConstraint other, World world) {
		if (world == null) {
			this.bodyA = other.bodyA;
			this.bodyB = other.bodyB;
		} else {
			this.bodyA = world.findBody(other.bodyA);
			this.bodyB = world.findBody(other.bodyB);
		}
		this.anchorA = new FixedVec(other.anchorA);
		this.anchorB = new FixedVec(other.anchorB);
		this.length = other.length;
		this.strength = other.strength;
	}

	public Constraint copyWith(World world) {
		return new JointConstraint(this, world);
	}

	private JointConstraint() {}

	/**
	 * Stores the measured anchor distance unshifted; if either body is null, length is left as it
	 * was.
	 */
	protected void computeLength() {
		if (bodyA != null && bodyB != null) {
			FixedVec anchorWorldA = bodyA.transformPoint(anchorA);
			FixedVec anchorWorldB = bodyB.transformPoint(anchorB);
			FixedVec delta;
			(delta = new FixedVec(anchorWorldB)).subtract(anchorWorldA);
			length = delta.approxLength();
		}
	}

	public void setWeight(int weight) {
		// Converts whole units to 12-bit fixed point, so weight 2 gives 8192.
		this.strength = weight * 256 * 16;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public int getStrength() {
		return strength;
	}

	public void setFlag(int force) {
		bodyA.setFlag(force);
		bodyB.setFlag(force);
	}

	public FixedVec getResolvedBodyA() {
		return bodyA.transformPoint(anchorA);
	}

	public FixedVec getResolvedBodyB() {
		return bodyB.transformPoint(anchorB);
	}

	public FixedVec getAnchorA() {
		return anchorA;
	}

	public FixedVec getAnchorB() {
		return anchorB;
	}

	public Agent getBodyA() {
		return bodyA;
	}

	public Agent getBodyB() {
		return bodyB;
	}

	public void prepare() {
		FixedVec anchorWorldA = bodyA.transformPoint(anchorA);
		FixedVec anchorWorldB = bodyB.transformPoint(anchorB);
		this.resolvedDelta.setDifference(anchorWorldB, anchorWorldA);
		this.distance = this.resolvedDelta.approxLength();
		// Coincident anchors give no direction, so the rest of the setup is skipped and solve with it.
		if (this.distance == 0) { this.effectiveMass = 0; return; }
		// Lever arms from each body's transform to its anchor, used for the rotational mass terms
		// and for applying impulses.
		this.armA = bodyA.getTransform().apply(anchorA);
		this.armB = bodyB.getTransform().apply(anchorB);
		// resolvedDelta becomes the unit direction from A's anchor to B's anchor.
		this.resolvedDelta.divide(this.distance);
		this.crossA = -this.resolvedDelta.cross(this.armA);
		this.crossB = -this.resolvedDelta.cross(this.armB);
		// Each product is shifted right by 12 to keep 12-bit fixed-point scale; this is the
		// rotational share of the mass term.
		int cross1 = (int) (bodyA.getInvInertia() * (this.crossA * this.crossA >> 12) >> 12);
		int cross2 = (int) (bodyB.getInvInertia() * (this.crossB * this.crossB >> 12) >> 12);
		// Sum of inverse masses and rotational terms; solve divides by it, so it must be nonzero
		// there.
		this.effectiveMass = bodyA.getInvMass() + cross1 + bodyB.getInvMass() + cross2;
		if (this.strength > 0) {
			// The force is proportional to the stretch (length - distance) and divided by the
			// inverse time step.
			int force = -(int) (((long) this.strength * (this.length - this.distance) << 12) / World.inverseTimeStep >> 12);
			FixedVec impulse;
			(impulse = new FixedVec(this.resolvedDelta)).scale(force);
			// Equal and opposite impulses keep the pair's total momentum unchanged.
			bodyA.applyImpulse(impulse, this.armA);
			impulse.scaleInt(-1);
			bodyB.applyImpulse(impulse, this.armB);
		}
	}

	public void solve() {
		if (this.strength > 0 || this.effectiveMass == 0) return;
		// Relative velocity along the direction plus a bias of 1024/4096, a quarter of the length
		// error, scaled by the inverse time step; the <<24 restores fixed-point scale before
		// dividing by the mass term.
		int delta = -(int) (((((bodyA.velocity.dot(this.resolvedDelta) - (bodyA.angularVelocity * this.crossA >> 24)) - bodyB.velocity.dot(this.resolvedDelta) + (bodyB.angularVelocity * this.crossB >> 24)) + ((1024L * (this.length - this.distance) >> 12) * World.inverseTimeStep >> 12)) << 24) / this.effectiveMass);
		scratch.assign(this.resolvedDelta);
		scratch.scale(delta);
		bodyA.applyImpulse(scratch, this.armA);
		scratch.scaleInt(-1);
		bodyB.applyImpulse(scratch, this.armB);
		// Running sum of every impulse solve has applied; getImpulse reports it.
		this.impulse += delta;
	}

	public void reset() {}

	public int getLengthInt() {
		return this.length >> 12;
	}

	public int getLengthFixed() {
		return this.length;
	}

	/**
	 * Takes a raw fixed-point value, unlike the constructor, which shifts whole units.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	public int getImpulse() {
		return this.impulse;
	}

	public boolean involves(Agent agent) {
		return this.bodyA == agent || this.bodyB == agent;
	}

	/**
	 * Identity is by body serial and exact anchor coordinates; length and strength are ignored.
	 */
	public boolean isSameAs(Constraint other) {
		return other instanceof JointConstraint &&
			((JointConstraint) other).bodyA.sameSerial(this.bodyA) &&
			((JointConstraint) other).bodyB.sameSerial(this.bodyB) &&
			((JointConstraint) other).anchorA.x == this.anchorA.x &&
			((JointConstraint) other).anchorA.y == this.anchorA.y &&
			((JointConstraint) other).anchorB.x == this.anchorB.x &&
			((JointConstraint) other).anchorB.y == this.anchorB.y;
	}

	protected void setBodyA(Agent body) {
		this.bodyA = body;
	}

	protected void setBodyB(Agent body) {
		this.bodyB = body;
	}

	protected void setAnchorA(FixedVec anchor) {
		// Passes the anchor through bodyA's applyTransform, so bodyA must be set first.
		this.anchorA = this.bodyA.applyTransform(anchor);
	}

	protected void setAnchorB(FixedVec anchor) {
		this.anchorB = this.bodyB.applyTransform(anchor);
	}
}
