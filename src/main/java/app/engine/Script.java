/*
 * Runs a keyframe timeline on agents through World's parallel arrays. attach registers an agent in
 * world.contacts along with this script's sensor index, a keyframe index in contactFlags and a
 * tick counter in contactMasks. Each applyStep call advances the counter, moves to the next
 * keyframe once its duration is exceeded, and then applies that keyframe's kind to the agent.
 * After the last keyframe a looping script restarts from the first, while a non-looping one
 * detaches the agent by nulling its slot.
 */
package app.engine;

import java.util.Vector;

public class Script {
   public static final int KIND_NONE = 0;
   public static final int KIND_POSITION = 1;
   public static final int KIND_VELOCITY = 2;
   public static final int KIND_VELOCITY_SCALED = 3;
   public static final int KIND_ANGLE = 4;
   public static final int KIND_ANGULAR_VELOCITY = 5;
   public static final int KIND_ANGULAR_VELOCITY_SCALED = 6;
   protected Vector steps;
   protected boolean looping = false;

   public Script(boolean looping) {
      this.steps = new Vector();
      this.looping = looping;
   }

   public Script(Script other) {
      this.steps = new Vector();
      this.looping = other.looping;

      for (int i = 0; i < other.steps.size(); i++) {
         this.addStepCopy((Keyframe)other.steps.elementAt(i));
      }
   }

   public Script copy() {
      return new Script(this);
   }

   /**
    * If this script isn't among world.sensors, the sensor index slot is left as it was.
    */
   public void attach(Agent agent, World world) {
      world.growContacts();
      world.contacts[world.contactCount] = agent;

      for (int i = 0; i < world.sensorCount; i++) {
         if (world.sensors[i] == this) {
            world.contactSensorIndices[world.contactCount] = i;
            break;
         }
      }

      world.contactFlags[world.contactCount] = 0;
      world.contactMasks[world.contactCount] = 0;
      world.contactCount++;
   }

   /**
    * Kinds outside the six listed add nothing. Position kinds store x = 5 as 20480, and angle
    * kinds convert degrees with a long product to avoid int overflow.
    */
   public void addStep(int kind, int x, int y, int duration) {
      switch (kind) {
         case KIND_POSITION:
         case 2:
         case KIND_VELOCITY_SCALED:
            // Positions and velocities are stored in 12-bit fixed point.
            this.steps.addElement(new Keyframe(kind, x << 12, y << 12, duration));
            break;
         case KIND_ANGLE:
         case 5:
         case KIND_ANGULAR_VELOCITY_SCALED:
            // x is given in degrees and stored as a fixed-point angle
            this.steps.addElement(new Keyframe(kind, (int)((x << 1) * 52707178L / 360), 0, duration));
      }
   }

   public void addStepAt(int kind, int x, int duration) {
      this.addStep(kind, x, 0, duration);
   }

   public void addStepCopy(Keyframe keyframe) {
      this.steps.addElement(new Keyframe(keyframe));
   }

   /**
    * With duration 3, the first keyframe is applied on three calls. On the fourth call the counter
    * passes 3, resets to 0, and the next keyframe is applied instead. A duration of 0 or less
    * never advances.
    */
   protected void applyStep(int index, World world) {
      if (world.contactFlags[index] < this.steps.size()) {
         Keyframe current = (Keyframe)this.steps.elementAt(world.contactFlags[index]);
         if (current.duration > 0) {
            world.contactMasks[index]++;
            if (world.contactMasks[index] > current.duration) {
               world.contactFlags[index]++;
               world.contactMasks[index] = 0;
            }
         }
      } else {
         if (!this.looping) {
            world.contacts[index] = null;
            return;
         }

         // The restart applies keyframe 0 within this same call.
         world.contactFlags[index] = 0;
      }

      if (world.contactFlags[index] < this.steps.size()) {
         Keyframe apply = (Keyframe)this.steps.elementAt(world.contactFlags[index]);
         Agent agent = world.contacts[index];
         switch (apply.kind) {
            case KIND_POSITION:
               agent.position.x = apply.x;
               agent.position.y = apply.y;
               break;
            case KIND_VELOCITY:
               agent.velocity.set(apply.x, apply.y);
               break;
            case KIND_VELOCITY_SCALED:
               // world.timeStep is 12-bit fixed point.
               agent.velocity.addScaledXY(apply.x, apply.y, world.timeStep);
               break;
            case KIND_ANGLE:
               agent.setAngle(apply.x);
               break;
            case KIND_ANGULAR_VELOCITY:
               agent.angularVelocity = apply.x;
               break;
            case KIND_ANGULAR_VELOCITY_SCALED:
               agent.angularVelocity += (int)((long)apply.x * world.timeStep >> 12);
         }
      }
   }
}
