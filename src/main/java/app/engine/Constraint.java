/*
 * Common contract for constraints: per-step prepare and solve, an impulse readout, copying into
 * another World, and identity checks.
 */
package app.engine;

public interface Constraint {
	int KIND_PIN = 0;
	int KIND_SLIDER = 1;
	int KIND_HINGE = 2;
	int KIND_WELD = 3;

	void prepare();
	void solve();
	void reset();
	int getImpulse();
	Constraint copyWith(World world);
	boolean involves(Agent agent);
	boolean isSameAs(Constraint other);
}
