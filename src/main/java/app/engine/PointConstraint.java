/*
 * Drives one body's velocity toward a target using clamped, accumulated impulses. In
 * one-dimensional mode only angular velocity is driven toward targetX; otherwise linear velocity
 * is driven toward (targetX, targetY). prepare reapplies the whole accumulated impulse, and solve
 * adds a correction, clamps the total to ±maxForce and applies only the change.
 */
package app.engine;

import app.geom.FixedVec;

public class PointConstraint implements Constraint {
	private Agent body;
	private int targetX;
	private int targetY;
	private boolean oneDimensional;
	private int maxForce;
	private static FixedVec scratchA = new FixedVec();
	private static FixedVec scratchB = new FixedVec();
	/**
	 * Running impulse total kept across steps; one-dimensional mode uses only its x.
	 */
	private FixedVec accumulated = new FixedVec();

	public PointConstraint(Agent body, int targetX, int maxForce) {
		this.body = body;
		this.targetX = targetX;
		this.oneDimensional = true;
		this.maxForce = maxForce;
	}

	public PointConstraint(Agent body, int targetX, int targetY, int maxForce) {
		this.body = body;
		this.targetX = targetX;
		this.targetY = targetY;
		this.oneDimensional = false;
		this.maxForce = maxForce;
	}

	public PointConstraint(PointConstraint other, World world) {
		if (world != null)
			this.body = world.findBody(other.body);
		else
			this.body = other.body;
		this.targetX = other.targetX;
		this.targetY = other.targetY;
		this.oneDimensional = other.oneDimensional;
		this.maxForce = other.maxForce;
	}

	public void setTarget(int targetX, int targetY, boolean oneDimensional) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.oneDimensional = oneDimensional;
		// Clearing the total stops prepare from reapplying impulses built up for the old target.
		accumulated.set(0, 0);
	}

	public Constraint copyWith(World world) {
		return new PointConstraint(this, world);
	}

	private PointConstraint() {}

	public void prepare() {
		if (oneDimensional) {
			body.applyAngularImpulse(accumulated.x);
		} else {
			body.applyLinearImpulse(accumulated);
		}
	}

	public void solve() {
		if (oneDimensional) {
			// Error between angular velocity and target, times mass, shifted right by 24 to return
			// to fixed point.
			int impulse = (int) ((long) (body.angularVelocity - targetX) * body.shape.massValue >> 24);
			scratchB.x = accumulated.x;
			// Clamping the total, not the step, bounds the whole impulse: total 900, step 300 and
			// maxForce 1000 give 1000, so only 100 is applied.
			accumulated.x = Math.max(Math.min(accumulated.x + impulse, maxForce), -maxForce);
			body.applyAngularImpulse(accumulated.x - scratchB.x);
		} else {
			FixedVec target = new FixedVec();
			// A zero target component leaves that axis undriven rather than driving it to zero
			// velocity.
			target.set(targetX == 0 ? 0 : targetX - body.velocity.x, targetY == 0 ? 0 : targetY - body.velocity.y);
			target.scale(body.shape.scaledMass);
			scratchB.assign(accumulated);
			accumulated.add(target);
			// Both components are clamped separately to ±maxForce.
			accumulated.clampMax(maxForce);
			accumulated.clampMin(-maxForce);
			scratchA.setDifference(accumulated, scratchB);
			body.applyLinearImpulse(scratchA);
		}
	}

	public void reset() {}

	public boolean involves(Agent agent) {
		// Matches by serial, so a copy's body placed in another World still counts.
		return agent.sameSerial(this.body);
	}

	public boolean isSameAs(Constraint other) {
		return other instanceof PointConstraint &&
			this.body.sameSerial(((PointConstraint) other).body) &&
			this.targetX == ((PointConstraint) other).targetX &&
			this.targetY == ((PointConstraint) other).targetY &&
			this.oneDimensional == ((PointConstraint) other).oneDimensional &&
			this.maxForce == ((PointConstraint) other).maxForce;
	}

	public int getImpulse() {
		// Approximate length of the accumulated vector, not a per-step value.
		return accumulated.approxLength();
	}

	public Agent getBody() {
		return this.body;
	}

	public boolean isOneDimensional() {
		return this.oneDimensional;
	}

	public int getMaxForce() {
		return this.maxForce;
	}

	protected int getTargetX() {
		return this.targetX;
	}

	protected int getTargetY() {
		return this.targetY;
	}

	protected void setTargetX(int targetX) {
		this.targetX = targetX;
	}

	protected void setTargetY(int targetY) {
		this.targetY = targetY;
	}

	protected void setMaxForce(int maxForce) {
		this.maxForce = maxForce;
	}

	protected void setOneDimensional(boolean oneDimensional) {
		this.oneDimensional = oneDimensional;
	}
}
