package app.engine;

import app.geom.FixedMath;
import app.geom.FixedVec;
import app.geom.Transform2;

public class Agent {
   protected FixedVec position = new FixedVec();
   protected FixedVec shift = new FixedVec();
   protected FixedVec target = new FixedVec();
   protected int angle = 0;
   protected int energy = 0;
   protected int heat = 0;
   private Transform2 transform = Transform2.fromAngle(0);
   private boolean solid = true;
   boolean active = true;
   private boolean overBudget = false;
   protected Polygon settings;
   private FixedVec[] parts;
   private boolean computed = false;
   private FixedVec[] joints;
   private boolean jointsComputed = false;
   int minX = 0;
   int maxX = 0;
   int minY = 0;
   int maxY = 0;
   int flags = 0;
   private int linkCount = 0;
   private Contact[] links = new Contact[8];
   private boolean ghost = false;
   protected int serial = -1;
   protected static int serialCounter = 0;

   public Agent(int x, int y, Polygon settings, boolean active) {
      // Whole-unit coordinates become 12-bit fixed point, so x = 3 is stored as 12288.
      this.position = new FixedVec(x << 12, y << 12);
      this.settings = settings;
      this.allocateParts();
      this.active = active;
      // An inactive agent starts as a ghost. Ghosts ignore shifts, drag, heat and fuel until
      // setAngle clears the flag.
      this.ghost = !active;
      this.updateBounds();
      this.serial = serialCounter++;
   }

   public Agent(Agent other) {
      this.settings = other.settings;
      this.allocateParts();
      this.position = new FixedVec(other.position);
      this.shift = new FixedVec(other.shift);
      this.setAngle(other.angle);
      this.energy = other.energy;
      this.flags = other.flags;
      this.active = other.active;
      this.solid = other.solid;
      this.serial = serialCounter++;
   }

   private Agent() {
      this.serial = serialCounter++;
   }

   public Agent copy() {
      return new Agent(this);
   }

   public boolean sameSerial(Agent other) {
      // A serial of -1 never matches, not even on the same agent.
      return other.serial == this.serial && this.serial != -1;
   }

   protected void allocateParts() {
      int i = 0;
      this.parts = new FixedVec[this.settings.vertices.length];

      for (i = 0; i < this.parts.length; i++) {
         this.parts[i] = new FixedVec();
      }

      // pairs holds two vertex indices per joint, so there is one joint for every two entries.
      this.joints = new FixedVec[this.settings.pairCount / 2];

      for (i = 0; i < this.joints.length; i++) {
         this.joints[i] = new FixedVec();
      }
   }

   public int getSerial() {
      return this.serial;
   }

   public boolean isActive() {
      return this.active;
   }

   public boolean isGhost() {
      return this.ghost;
   }

   public boolean isSolid() {
      return this.solid;
   }

   public void setSolid(boolean solid) {
      this.solid = solid;
   }

   public void setFlag(int index) {
      this.flags |= 1 << index;
   }

   public void clearFlag(int index) {
      this.flags &= ~(1 << index);
   }

   /**
    * An inactive agent reports 0 here and in getRestTime, so it acts as immovable.
    */
   public final long getStepTime() {
      return this.active ? (long)this.settings.invMass : 0L;
   }

   public final long getRestTime() {
      return this.active ? (long)this.settings.invInertia : 0L;
   }

   public final FixedVec transformPoint(FixedVec p) {
      FixedVec result = this.transform.apply(p);
      result.add(this.position);
      return result;
   }

   /**
    * This is the inverse of transformPoint. It subtracts the position, then applies the inverted
    * rotation to a copy so the agent's own transform is untouched.
    */
   public final FixedVec applyTransform(FixedVec p) {
      FixedVec rel = new FixedVec(p);
      rel.subtract(this.getPosition());
      Transform2 inv = new Transform2(this.getTransform());
      inv.invert();
      return inv.apply(rel);
   }

   public FixedVec shiftPoint(FixedVec p) {
      FixedVec result = new FixedVec(p);
      result.rotate24((long)this.energy);
      result.add(this.shift);
      return result;
   }

   protected FixedVec heatPoint(FixedVec p) {
      FixedVec result = new FixedVec(p);
      result.rotate24((long)this.heat);
      result.add(this.target);
      return result;
   }

   public FixedVec shiftInto(FixedVec p, FixedVec result) {
      result.assign(p);
      result.rotate24((long)this.energy);
      result.add(this.shift);
      return result;
   }

   public FixedVec heatInto(FixedVec p, FixedVec result) {
      result.assign(p);
      result.rotate24((long)this.heat);
      result.add(this.target);
      return result;
   }

   public Polygon getSettings() {
      return this.settings;
   }

   public void setSettings(Polygon settings) {
      this.settings = settings;
      this.allocateParts();
      this.computed = false;
      this.jointsComputed = false;
   }

   public final boolean isOverBudget() {
      return this.shift.approxNorm() > this.settings.threshold;
   }

   /**
    * The cached vertices stay valid until the angle, position or settings change.
    */
   public final FixedVec[] computeParts() {
      if (!this.computed) {
         this.settings.transformVertices(this.position, this.transform, this.parts);
         this.computed = true;
      }

      return this.parts;
   }

   public final FixedVec[] computeJoints() {
      if (!this.jointsComputed) {
         this.computeParts();

         // A negative index in pairs ends the joint list early, so later joints keep their old
         // values.
         for (int i = 0; i < this.joints.length && this.settings.pairs[i << 1] >= 0; i++) {
            // The normalized edge direction between the two vertices, turned 90 degrees, gives a
            // unit vector perpendicular to that edge.
            this.joints[i].setDifference(this.parts[this.settings.pairs[i << 1]], this.parts[this.settings.pairs[(i << 1) + 1]]);
            this.joints[i].normalize();
            this.joints[i].rotate90();
         }

         this.jointsComputed = true;
      }

      return this.joints;
   }

   public int getAngle() {
      return this.angle;
   }

   public int getEnergy() {
      return this.energy;
   }

   public Transform2 getTransform() {
      return this.transform;
   }

   public FixedVec getPosition() {
      return this.position;
   }

   public FixedVec getShift() {
      return this.shift;
   }

   public int getEnergyLevel() {
      return this.energy;
   }

   public void setAngle(int value) {
      this.angle = FixedMath.normalizeAngle(value);
      this.transform.setAngle(this.angle);
      this.computed = false;
      this.jointsComputed = false;
      // Any angle set through here also ends the ghost state. setAngleDegrees does not.
      this.ghost = false;
      this.updateBounds();
   }

   /**
    * 52707178 units equal 180 degrees, so one full turn is 105414356 and 90 degrees gives
    * 26353589. A value of exactly one full turn is left unwrapped.
    */
   public void setAngleDegrees(int degrees) {
      // degrees to fixed-point angle units, wrapped into one full turn
      this.angle = (int)(degrees * 52707178L / 180L);

      while (this.angle < 0) {
         this.angle += 105414356;
      }

      while (this.angle > 105414356) {
         this.angle -= 105414356;
      }

      this.transform.setAngle(this.angle);
      this.computed = false;
      this.jointsComputed = false;
      this.updateBounds();
   }

   public void setPosition(FixedVec position) {
      // Keeps the caller's vector itself rather than a copy. Joints are not marked for
      // recomputation.
      this.position = position;
      this.computed = false;
      this.updateBounds();
   }

   public void applyShift(FixedVec offset, int amount) {
      if (this.active && !this.ghost) {
         this.shift.addScaled(offset, amount);
      }
   }

   public final void applyDrag(FixedVec force, FixedVec arm) {
      if (this.active && !this.ghost) {
         if (this.solid) {
            // Only solid agents turn. Torque is arm × force scaled by invInertia in 12-bit fixed
            // point.
            this.energy -= (int)((long)arm.cross(force) * (long)this.settings.invInertia >> 12);
         }

         this.shift.addScaled24(force, this.settings.invMass);
      }
   }

   /**
    * heat and target hold a one-step correction. updateEnergy consumes them and then clears them,
    * while shift and energy persist.
    */
   public final void applyHeat(FixedVec force, FixedVec arm) {
      if (this.active && !this.ghost) {
         if (this.solid) {
            this.heat -= (int)((long)arm.cross(force) * (long)this.settings.invInertia >> 12);
         }

         this.target.addScaled24(force, this.settings.invMass);
      }
   }

   public final void applyTarget(FixedVec force) {
      if (this.active && !this.ghost) {
         this.shift.addScaled24(force, this.settings.invMass);
      }
   }

   public final void burnFuel(int amount) {
      if (this.active && this.solid && !this.ghost) {
         this.energy -= (int)((long)this.settings.invInertia * (long)amount >> 12);
      }
   }

   /**
    * Over budget, the step is halved, for example dt 4096 becomes 2048.
    */
   public final void updateEnergy(int dt) {
      if (this.active && !this.ghost) {
         this.overBudget = this.isOverBudget();
         if (this.overBudget) {
            dt /= 2;
         }

         this.position.addScaled(this.shift, dt);
         this.position.addScaled(this.target, dt);
         // With energy + heat = 8192 and dt = 4096, the angle drops by 8192.
         this.setAngle(this.angle - (int)((long)(this.energy + this.heat) * (long)dt >> 12));
         this.heat = 0;
         this.target.set(0, 0);
      }
   }

   /**
    * With two or more vertices, the box covers the transformed vertices. Otherwise it is a square
    * of radiusFixed around the position.
    */
   private final void updateBounds() {
      this.computeParts();
      if (this.parts.length > 1) {
         this.minX = this.maxX = this.parts[0].x;
         this.minY = this.maxY = this.parts[0].y;

         for (int i = 1; i < this.parts.length; i++) {
            if (this.minX > this.parts[i].x) {
               this.minX = this.parts[i].x;
            }

            if (this.maxX < this.parts[i].x) {
               this.maxX = this.parts[i].x;
            }

            if (this.minY > this.parts[i].y) {
               this.minY = this.parts[i].y;
            }

            if (this.maxY < this.parts[i].y) {
               this.maxY = this.parts[i].y;
            }
         }
      } else {
         this.minX = this.position.x - this.settings.radiusFixed;
         this.minY = this.position.y - this.settings.radiusFixed;
         this.maxX = this.position.x + this.settings.radiusFixed;
         this.maxY = this.position.y + this.settings.radiusFixed;
      }
   }

   /**
    * factor is 12-bit fixed point, and values of 4096 (1.0) or more are ignored. For example, 2048
    * turns an energy of 1000 into 500.
    */
   protected final void scaleEnergy(int factor) {
      if (factor < 4096) {
         this.shift.scale((long)factor);
         this.energy = (int)((long)this.energy * (long)factor) >> 12;
      }
   }

   /**
    * Inactive links go back to World.pool while it has room and are marked active again. Every
    * slot is cleared either way.
    */
   protected void flushLinks() {
      for (int i = 0; i < this.linkCount; i++) {
         if (!this.links[i].active && World.poolSize < World.pool.length) {
            World.pool[World.poolSize++] = this.links[i];
            this.links[i].active = true;
         }

         this.links[i] = null;
      }

      this.linkCount = 0;
   }

   protected void addLink(Contact link) {
      // At most eight links are kept, and extra links are dropped.
      if (this.linkCount < 8) {
         this.links[this.linkCount] = link;
         this.linkCount++;
      }
   }

   public Contact[] getLinks() {
      return this.links;
   }

   protected Contact findLink(Agent other) {
      // The scan stops at the first empty slot, so links must stay packed from index 0.
      for (int i = 0; i < this.links.length && this.links[i] != null; i++) {
         if (this.links[i].bodyB == other || this.links[i].bodyA == other) {
            return this.links[i];
         }
      }

      return null;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public int getMinX() {
      return this.minX;
   }

   public int getMaxX() {
      return this.maxX;
   }

   public int getMinY() {
      return this.minY;
   }

   public int getMaxY() {
      return this.maxY;
   }

   public int getFlags() {
      return this.flags;
   }
}
