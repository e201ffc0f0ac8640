/*
 * Models a rigid body in 12-bit fixed point: integer constructor coordinates are shifted into
 * position, and velocity, angle and angular velocity drive its motion. Impulses go into velocity
 * and into a separate bias velocity, and integrate then advances position and angle by both and
 * clears the bias. World-space vertices and edge-normal axes are cached from the Polygon shape and
 * rebuilt lazily after setAngle, setPosition or setShape mark them stale, and the bounding box is
 * refreshed along with them. Inactive or ghost agents ignore accelerations, impulses and
 * integration. Up to eight Contact links are kept per agent and handed back to World.pool when
 * flushed.
 */
package app.engine;

import app.geom.FixedMath;
import app.geom.FixedVec;
import app.geom.Transform2;

public class Agent {
   protected FixedVec position = new FixedVec();
   protected FixedVec velocity = new FixedVec();
   protected FixedVec biasVelocity = new FixedVec();
   protected int angle = 0;
   protected int angularVelocity = 0;
   protected int biasAngularVelocity = 0;
   private Transform2 transform = Transform2.fromAngle(0);
   private boolean solid = true;
   boolean active = true;
   private boolean tooFast = false;
   protected Polygon shape;
   private FixedVec[] vertices;
   private boolean computed = false;
   private FixedVec[] axes;
   private boolean axesComputed = false;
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

   public Agent(int x, int y, Polygon shape, boolean active) {
      // Shifting by 12 converts whole units to fixed point, so x = 3 is stored as 12288.
      this.position = new FixedVec(x << 12, y << 12);
      this.shape = shape;
      // The vertex buffer must exist before updateBounds runs, because updateBounds writes
      // transformed vertices into it.
      this.allocateParts();
      this.active = active;
      // An inactive agent starts as a ghost. Ghosts ignore accelerations and impulses until
      // setAngle clears the flag.
      this.ghost = !active;
      this.updateBounds();
      this.serial = serialCounter++;
   }

   /**
    * Copies the shape, motion state, flags, active and solid, but not the bias velocities or
    * links, and takes a fresh serial, so sameSerial with the original is false. allocateParts must
    * come before setAngle, which fills the vertex buffer while recomputing bounds. Position is
    * copied first so those bounds use it, and setAngle also leaves the copy non-ghost.
    */
   public Agent(Agent other) {
      this.shape = other.shape;
      this.allocateParts();
      this.position = new FixedVec(other.position);
      this.velocity = new FixedVec(other.velocity);
      this.setAngle(other.angle);
      this.angularVelocity = other.angularVelocity;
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

   /**
    * A serial of -1 counts as unassigned and matches nothing, not even itself.
    */
   public boolean sameSerial(Agent other) {
      return other.serial == this.serial && this.serial != -1;
   }

   /**
    * Replaces the vertex and axis buffers with fresh vectors sized from the shape, so cached
    * geometry is lost and callers such as setShape must mark both caches stale.
    */
   protected void allocateParts() {
      int i = 0;
      this.vertices = new FixedVec[this.shape.vertices.length];

      for (i = 0; i < this.vertices.length; i++) {
         this.vertices[i] = new FixedVec();
      }

      // pairs holds two vertex indices per axis, so there is one axis for every two entries.
      this.axes = new FixedVec[this.shape.pairCount / 2];

      for (i = 0; i < this.axes.length; i++) {
         this.axes[i] = new FixedVec();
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
    * An inactive agent reports 0 here and in getInvInertia, so it acts as immovable.
    */
   public final long getInvMass() {
      return this.active ? this.shape.invMass : 0L;
   }

   public final long getInvInertia() {
      return this.active ? this.shape.invInertia : 0L;
   }

   public final FixedVec transformPoint(FixedVec p) {
      FixedVec result = this.transform.apply(p);
      result.add(this.position);
      return result;
   }

   /**
    * Inverse of transformPoint: removes position, then rotates back with an inverted copy so that
    * the agent's own transform is left unchanged.
    */
   public final FixedVec applyTransform(FixedVec p) {
      FixedVec rel = new FixedVec(p);
      rel.subtract(this.getPosition());
      Transform2 inv = new Transform2(this.getTransform());
      inv.invert();
      return inv.apply(rel);
   }

   /**
    * Combines the angular velocity, applied to the offset p through rotate24, with the linear
    * velocity. The two-argument forms below write into a vector the caller supplies instead of
    * allocating.
    */
   public FixedVec velocityAt(FixedVec p) {
      FixedVec result = new FixedVec(p);
      result.rotate24(this.angularVelocity);
      result.add(this.velocity);
      return result;
   }

   protected FixedVec biasVelocityAt(FixedVec p) {
      FixedVec result = new FixedVec(p);
      result.rotate24(this.biasAngularVelocity);
      result.add(this.biasVelocity);
      return result;
   }

   public FixedVec velocityAt(FixedVec p, FixedVec result) {
      result.assign(p);
      result.rotate24(this.angularVelocity);
      result.add(this.velocity);
      return result;
   }

   public FixedVec biasVelocityAt(FixedVec p, FixedVec result) {
      result.assign(p);
      result.rotate24(this.biasAngularVelocity);
      result.add(this.biasVelocity);
      return result;
   }

   public Polygon getShape() {
      return this.shape;
   }

   public void setShape(Polygon shape) {
      this.shape = shape;
      this.allocateParts();
      this.computed = false;
      this.axesComputed = false;
   }

   public final boolean isTooFast() {
      return this.velocity.approxNorm() > this.shape.maxSpeed;
   }

   /**
    * The cached vertices stay valid until the angle, position or shape change.
    */
   public final FixedVec[] computeVertices() {
      if (!this.computed) {
         this.shape.transformVertices(this.position, this.transform, this.vertices);
         this.computed = true;
      }

      return this.vertices;
   }

   /**
    * Each axis is the edge between a pair of transformed vertices, normalized and turned 90
    * degrees into an edge normal. setPosition leaves this cache alone because translation doesn't
    * change edge directions.
    */
   public final FixedVec[] computeAxes() {
      if (!this.axesComputed) {
         this.computeVertices();

         // A negative index in pairs ends the axis list early, so later axes keep their old
         // values.
         for (int i = 0; i < this.axes.length && this.shape.pairs[i << 1] >= 0; i++) {
            this.axes[i].setDifference(this.vertices[this.shape.pairs[i << 1]], this.vertices[this.shape.pairs[(i << 1) + 1]]);
            this.axes[i].normalize();
            this.axes[i].rotate90();
         }

         this.axesComputed = true;
      }

      return this.axes;
   }

   public int getAngle() {
      return this.angle;
   }

   public int getAngularVelocity() {
      return this.angularVelocity;
   }

   public Transform2 getTransform() {
      return this.transform;
   }

   public FixedVec getPosition() {
      return this.position;
   }

   public FixedVec getVelocity() {
      return this.velocity;
   }

   public int getSpin() {
      return this.angularVelocity;
   }

   /**
    * Every angle change invalidates both caches, clears ghost and recomputes bounds, including the
    * change integrate makes on each step.
    */
   public void setAngle(int value) {
      this.angle = FixedMath.normalizeAngle(value);
      this.transform.setAngle(this.angle);
      this.computed = false;
      this.axesComputed = false;
      this.ghost = false;
      this.updateBounds();
   }

   /**
    * Unlike setAngle, this keeps the ghost flag and skips FixedMath.normalizeAngle. The long
    * product keeps large degree values from overflowing int. A negative result, as from -90, gets
    * full turns added until it is non-negative, and a value exactly equal to one full turn is
    * kept.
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
      this.axesComputed = false;
      this.updateBounds();
   }

   /**
    * The vector is stored by reference rather than copied.
    */
   public void setPosition(FixedVec position) {
      this.position = position;
      this.computed = false;
      this.updateBounds();
   }

   public void accelerate(FixedVec acceleration, int dt) {
      if (this.active && !this.ghost) {
         this.velocity.addScaled(acceleration, dt);
      }
   }

   /**
    * The turn is the cross product of arm and force, scaled by invInertia and shifted down 12
    * bits, then subtracted. A cross of 8192 with invInertia 4096 lowers angularVelocity by 8192.
    * Non-solid agents take only the linear part.
    */
   public final void applyImpulse(FixedVec force, FixedVec arm) {
      if (this.active && !this.ghost) {
         if (this.solid) {
            this.angularVelocity -= (int)(arm.cross(force) * this.shape.invInertia >> 12);
         }

         this.velocity.addScaled24(force, this.shape.invMass);
      }
   }

   /**
    * biasAngularVelocity and biasVelocity hold a one-step correction. integrate consumes them and
    * then clears them, while velocity and angularVelocity persist.
    */
   public final void applyBiasImpulse(FixedVec force, FixedVec arm) {
      if (this.active && !this.ghost) {
         if (this.solid) {
            this.biasAngularVelocity -= (int)(arm.cross(force) * this.shape.invInertia >> 12);
         }

         this.biasVelocity.addScaled24(force, this.shape.invMass);
      }
   }

   public final void applyLinearImpulse(FixedVec force) {
      if (this.active && !this.ghost) {
         this.velocity.addScaled24(force, this.shape.invMass);
      }
   }

   /**
    * For example, invInertia 2048 and amount 100 lower angularVelocity by 50.
    */
   public final void applyAngularImpulse(int amount) {
      if (this.active && this.solid && !this.ghost) {
         this.angularVelocity -= (int)(this.shape.invInertia * amount >> 12);
      }
   }

   /**
    * Too fast, the step is halved, for example dt 4096 becomes 2048.
    */
   public final void integrate(int dt) {
      if (this.active && !this.ghost) {
         this.tooFast = this.isTooFast();
         if (this.tooFast) {
            dt /= 2;
         }

         // Moving position in place doesn't mark the caches stale. The setAngle call below does,
         // and it also refreshes the bounds, so it must follow these additions.
         this.position.addScaled(this.velocity, dt);
         this.position.addScaled(this.biasVelocity, dt);
         // With both angular velocities adding up to 8192 and dt = 4096, the angle drops by 8192.
         this.setAngle(this.angle - (int)((long)(this.angularVelocity + this.biasAngularVelocity) * dt >> 12));
         this.biasAngularVelocity = 0;
         this.biasVelocity.set(0, 0);
      }
   }

   /**
    * Shapes with more than one vertex get the box that spans their transformed vertices. Other
    * shapes are treated as a circle of radiusFixed around position.
    */
   private final void updateBounds() {
      this.computeVertices();
      if (this.vertices.length > 1) {
         this.minX = this.maxX = this.vertices[0].x;
         this.minY = this.maxY = this.vertices[0].y;

         for (int i = 1; i < this.vertices.length; i++) {
            if (this.minX > this.vertices[i].x) {
               this.minX = this.vertices[i].x;
            }

            if (this.maxX < this.vertices[i].x) {
               this.maxX = this.vertices[i].x;
            }

            if (this.minY > this.vertices[i].y) {
               this.minY = this.vertices[i].y;
            }

            if (this.maxY < this.vertices[i].y) {
               this.maxY = this.vertices[i].y;
            }
         }
      } else {
         this.minX = this.position.x - this.shape.radiusFixed;
         this.minY = this.position.y - this.shape.radiusFixed;
         this.maxX = this.position.x + this.shape.radiusFixed;
         this.maxY = this.position.y + this.shape.radiusFixed;
      }
   }

   /**
    * factor is 12-bit fixed point, and values of 4096 (1.0) or more are ignored. For example, 2048
    * turns an angular velocity of 1000 into 500.
    */
   protected final void damp(int factor) {
      if (factor < 4096) {
         this.velocity.scale(factor);
         this.angularVelocity = (int)((long)this.angularVelocity * factor) >> 12;
      }
   }

   /**
    * Contacts marked inactive go back to World.pool while it has room and are reactivated there.
    * Active contacts, and any that arrive when the pool is full, are only dropped. Every slot up
    * to linkCount is cleared.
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

   /**
    * Links beyond the eighth are silently ignored.
    */
   protected void addLink(Contact link) {
      if (this.linkCount < 8) {
         this.links[this.linkCount] = link;
         this.linkCount++;
      }
   }

   public Contact[] getLinks() {
      return this.links;
   }

   /**
    * Scans until the first empty slot and matches the other agent on either side of the contact.
    */
   protected Contact findLink(Agent other) {
      for (int i = 0; i < this.links.length && this.links[i] != null; i++) {
         if (this.links[i].bodyB == other || this.links[i].bodyA == other) {
            return this.links[i];
         }
      }

      return null;
   }

   /**
    * Unlike the constructor, this leaves the ghost flag unchanged.
    */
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
