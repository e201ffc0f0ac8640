package app.engine;

import app.geom.FixedVec;

/**
 * Pin joint: keeps one anchor of each body at the same world point, so the bodies stay together
 * there and turn freely about it. Anchors are in each body's own frame. Each axis is solved on its
 * own, like a JointConstraint along x and one along y.
 */
public class Collision implements Constraint {
	private Agent bodyA;
	private Agent bodyB;
	private FixedVec anchorA;
	private FixedVec anchorB;
	private FixedVec armA = new FixedVec();
	private FixedVec armB = new FixedVec();
	private FixedVec bias = new FixedVec();
	private long massX;
	private long massY;
	private FixedVec accumulated = new FixedVec();
	private static FixedVec velocityA = new FixedVec();
	private static FixedVec velocityB = new FixedVec();
	private static FixedVec scratch = new FixedVec();

	/**
	 * The last argument is accepted as the callers pass it and changes nothing.
	 */
	public Collision(Agent a, Agent b, FixedVec anchorA, FixedVec anchorB, boolean flag) {
		this.bodyA = a;
		this.bodyB = b;
		this.anchorA = anchorA;
		this.anchorB = anchorB;
	}

	/**
	 * A null world keeps the same bodies, as in JointConstraint.
	 */
	protected Collision(Collision other, World world) {
		if (world == null) {
			this.bodyA = other.bodyA;
			this.bodyB = other.bodyB;
		} else {
			this.bodyA = world.findBody(other.bodyA);
			this.bodyB = world.findBody(other.bodyB);
		}
		this.anchorA = new FixedVec(other.anchorA);
		this.anchorB = new FixedVec(other.anchorB);
	}

	public Constraint copyWith(World world) {
		return new Collision(this, world);
	}

	public void prepare() {
		bodyA.getTransform().applyTo(anchorA, this.armA);
		bodyB.getTransform().applyTo(anchorB, this.armB);
		// The gap between the two anchors is closed by a quarter each step, as JointConstraint
		// closes its stretch.
		this.bias.setDifference(bodyA.transformPoint(anchorA), bodyB.transformPoint(anchorB));
		this.bias.set((int) ((1024L * this.bias.x >> 12) * World.inverseTimeStep >> 12), (int) ((1024L * this.bias.y >> 12) * World.inverseTimeStep >> 12));
		long stepTime = bodyA.getInvMass() + bodyB.getInvMass();
		this.massX = stepTime + turnMass(bodyA, armA.y) + turnMass(bodyB, armB.y);
		this.massY = stepTime + turnMass(bodyA, armA.x) + turnMass(bodyB, armB.x);
		this.accumulated.set(0, 0);
	}

	private static long turnMass(Agent body, long arm) {
		return body.getInvInertia() * (arm * arm >> 12) >> 12;
	}

	public void solve() {
		// Relative velocity of the anchors plus the positional correction, divided by the
		// effective mass, first along x, then along y with the velocities that x left.
		bodyA.velocityAt(armA, velocityA);
		bodyB.velocityAt(armB, velocityB);
		if (this.massX != 0) {
			int impulse = -(int) (((long) (velocityA.x - velocityB.x + this.bias.x) << 24) / this.massX);
			scratch.set(impulse, 0);
			push(scratch);
			this.accumulated.x += impulse;
		}
		bodyA.velocityAt(armA, velocityA);
		bodyB.velocityAt(armB, velocityB);
		if (this.massY != 0) {
			int impulse = -(int) (((long) (velocityA.y - velocityB.y + this.bias.y) << 24) / this.massY);
			scratch.set(0, impulse);
			push(scratch);
			this.accumulated.y += impulse;
		}
	}

	// Equal and opposite impulses at the two anchors.
	private void push(FixedVec impulse) {
		bodyA.applyImpulse(impulse, this.armA);
		impulse.scaleInt(-1);
		bodyB.applyImpulse(impulse, this.armB);
	}

	public void reset() {}

	public int getImpulse() {
		return this.accumulated.approxLength();
	}

	public boolean involves(Agent agent) {
		return this.bodyA == agent || this.bodyB == agent;
	}

	/**
	 * Identity is by body serial and exact anchor coordinates, as in JointConstraint.
	 */
	public boolean isSameAs(Constraint other) {
		return other instanceof Collision &&
			((Collision) other).bodyA.sameSerial(this.bodyA) &&
			((Collision) other).bodyB.sameSerial(this.bodyB) &&
			((Collision) other).anchorA.x == this.anchorA.x &&
			((Collision) other).anchorA.y == this.anchorA.y &&
			((Collision) other).anchorB.x == this.anchorB.x &&
			((Collision) other).anchorB.y == this.anchorB.y;
	}
}
