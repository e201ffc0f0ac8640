package app.engine;

import app.geom.FixedVec;

public class JointConstraint implements Constraint {
	private Agent bodyA;
	private Agent bodyB;
	private FixedVec anchorA;
	private FixedVec anchorB;
	private int angle;
	private long angleCos;
	private long angleSin;
	private FixedVec resolvedDelta = new FixedVec();
	private int normalA;
	private FixedVec normalB;
	private FixedVec normalRatio;
	private long effectiveMass;
	private int impulse = 0;
	private static FixedVec scratch = new FixedVec();
	protected int strength = 0;

	public JointConstraint(Agent a, Agent b, FixedVec anchorA, FixedVec anchorB, int angle) {
		this.bodyA = a;
		this.bodyB = b;
		this.anchorA = anchorA;
		this.anchorB = anchorB;
		// A negative angle means the current anchor distance is taken as the target. Otherwise
		// whole units are shifted into 12-bit fixed point, so 3 becomes 12288.
		if (angle < 0) computeAngle();
		else this.angle = angle << 12;
	}

	/**
	 * A null world keeps the same bodies. The anchors get fresh vectors, while impulse and the
	 * per-step solve values start over.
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
		this.angle = other.angle;
		this.strength = other.strength;
	}

	public Constraint copyWith(World world) {
		return new JointConstraint(this, world);
	}

	private JointConstraint() {}

	protected void computeAngle() {
		if (bodyA != null && bodyB != null) {
			FixedVec anchorWorldA = bodyA.transformPoint(anchorA);
			FixedVec anchorWorldB = bodyB.transformPoint(anchorB);
			FixedVec delta;
			(delta = new FixedVec(anchorWorldB)).subtract(anchorWorldA);
			angle = delta.approxLength();
		}
	}

	public void setWeight(int weight) {
		// The weight is scaled by 4096, so 2 becomes 8192.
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
		this.normalA = this.resolvedDelta.approxLength();
		// Coincident anchors give no direction, so the rest of the setup is skipped and solve with it.
		if (this.normalA == 0) { this.effectiveMass = 0; return; }
		this.normalB = bodyA.getTransform().apply(anchorA);
		this.normalRatio = bodyB.getTransform().apply(anchorB);
		this.resolvedDelta.divide(this.normalA);
		this.angleCos = -this.resolvedDelta.cross(this.normalB);
		this.angleSin = -this.resolvedDelta.cross(this.normalRatio);
		int cross1 = (int) (bodyA.getInvInertia() * (this.angleCos * this.angleCos >> 12) >> 12);
		int cross2 = (int) (bodyB.getInvInertia() * (this.angleSin * this.angleSin >> 12) >> 12);
		this.effectiveMass = bodyA.getInvMass() + cross1 + bodyB.getInvMass() + cross2;
		// A positive strength turns the joint into a spring that acts once per prepare. solve
		// skips it in that case.
		if (this.strength > 0) {
			// The force is proportional to the stretch (angle - normalA) and divided by
			// World.limit.
			int force = -(int) (((long) this.strength * (this.angle - this.normalA) << 12) / World.limit >> 12);
			FixedVec impulse;
			(impulse = new FixedVec(this.resolvedDelta)).scale(force);
			bodyA.applyImpulse(impulse, this.normalB);
			impulse.scaleInt(-1);
			bodyB.applyImpulse(impulse, this.normalRatio);
		}
	}

	public void solve() {
		if (this.strength > 0 || this.effectiveMass == 0) return;
		long total;
		// Relative velocity along the joint plus a positional correction, divided by the effective
		// mass.
		int delta = -(int) (((total = ((bodyA.velocity.dot(this.resolvedDelta) - (bodyA.angularVelocity * this.angleCos >> 24)) - bodyB.velocity.dot(this.resolvedDelta) + (bodyB.angularVelocity * this.angleSin >> 24)) + ((1024L * (this.angle - this.normalA) >> 12) * World.limit >> 12)) << 24) / this.effectiveMass);
		int i = delta;
		scratch.assign(this.resolvedDelta);
		scratch.scale(i);
		bodyA.applyImpulse(scratch, this.normalB);
		scratch.scaleInt(-1);
		bodyB.applyImpulse(scratch, this.normalRatio);
		this.impulse += i;
	}

	public void reset() {}

	public int getAngleInt() {
		return this.angle >> 12;
	}

	public int getAngleFixed() {
		return this.angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getImpulse() {
		return this.impulse;
	}

	public boolean involves(Agent agent) {
		return this.bodyA == agent || this.bodyB == agent;
	}

	/**
	 * Identity is by body serial and exact anchor coordinates; angle and strength are ignored.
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
		this.anchorA = this.bodyA.applyTransform(anchor);
	}

	protected void setAnchorB(FixedVec anchor) {
		this.anchorB = this.bodyB.applyTransform(anchor);
	}
}
