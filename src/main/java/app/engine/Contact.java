/*
 * Keeps the solver state for one or two contact points between two agents that share a contact
 * normal (anchor) and its perpendicular (direction). A constructor or reset sets the bodies and
 * normal, and applyDepthA and applyDepthB place the points. prepare clears the accumulated
 * impulses, and solveStep builds the normal mass matrix, the restitution target and the
 * position-correction target that solveIterative then reads. In every per-point vector, x belongs
 * to the first point and y to the second; linearOnly says whether the second point is in use. The
 * static scratch vectors are shared by all contacts, so only one contact may be inside these
 * methods at a time.
 */
package app.engine;

import app.geom.FixedVec;
import app.geom.Transform2;

public class Contact
{
  /**
   * Contact normal. The two-point constructor normalizes it, while the other constructor and reset
   * copy it as given; impulses along it push bodyA forward and bodyB back.
   */
  FixedVec anchor = new FixedVec();
  /**
   * anchor turned a quarter turn; tangential impulses act along it.
   */
  private FixedVec direction = new FixedVec();
  /**
   * World position of the first contact point on bodyA's side; scratchB is the same for the second
   * point.
   */
  FixedVec scratchA = new FixedVec();
  private FixedVec scratchB = new FixedVec();

  Agent bodyA;
  Agent bodyB;
  /**
   * Separation along the normal at the first point; solveStep turns it into limit.x.
   */
  private int depthA = 0;

  private int depthB = 0;
  /**
   * Running normal impulse per point, reapplied by applyWarmStart and cleared by prepare.
   */
  private FixedVec accumulatedA = new FixedVec();
  /**
   * Running tangential impulse per point, kept within the bound that solveIterative derives from
   * the normal impulse.
   */
  private FixedVec accumulatedB = new FixedVec();
  /**
   * Target normal speed per point from restitution; limit holds the position-correction target and
   * limitTemp its running bias impulse.
   */
  private FixedVec impulse = new FixedVec();
  private FixedVec limit = new FixedVec();
  private FixedVec limitTemp = new FixedVec();
  private static FixedVec scratch = new FixedVec();
  private static final FixedVec tmp = new FixedVec();

  boolean active = true;
  /**
   * Starts true; applyDepthB clears it, and solveStep sets it again when the two-point matrix is
   * too ill-conditioned.
   */
  private boolean linearOnly = true;
  /**
   * Offsets from each body's position to the first point; angularA and angularB do the same for
   * the second point.
   */
  private FixedVec linearA = new FixedVec();
  private FixedVec linearB = new FixedVec();
  private FixedVec angularA = new FixedVec();
  private FixedVec angularB = new FixedVec();

  /**
   * After solveStep this holds either the inverted two-point matrix, or, in one-point mode, an
   * uninverted m00 that solveIterative divides by.
   */
  private Transform2 solver = new Transform2();
  private FixedVec effectiveMass = new FixedVec();
  /**
   * Scales the normal impulse into the tangential bound.
   */
  private int combinedMass = 0;

  private static FixedVec tempVec = new FixedVec();
  private static FixedVec solverMatrix = new FixedVec();
  private static FixedVec angularSolver = new FixedVec();
  private static FixedVec tempPoint = new FixedVec();
  private static FixedVec tempAxis = new FixedVec();
  private static FixedVec offsetA = new FixedVec();
  private static FixedVec offsetB = new FixedVec();
  private static FixedVec targetVel = new FixedVec();
  private static FixedVec tempImpulse = new FixedVec();
  private static FixedVec tempVelocity = new FixedVec();
  private static FixedVec tempDelta = new FixedVec();
  private static FixedVec tempSum = new FixedVec();

  protected Contact (FixedVec anchor, Agent bodyA, Agent bodyB)
  {
    this.bodyA = bodyA;
    this.bodyB = bodyB;
    this.anchor.assign(anchor);
    direction.assign(this.anchor);
    direction.rotate90();
    // Example: both shapes at the default density 0x400 give 1024*1024>>12 = 256.
    combinedMass = (bodyA.shape.density*bodyB.shape.density)>>12;
  }

  protected Contact (FixedVec fixedVec, FixedVec fixedVec2, Agent a, Agent b)
  {
    bodyA = a;
    bodyB = b;
    anchor.assign(fixedVec2);
    anchor.subtract(fixedVec);
    // The separation length becomes depthA and the anchor is divided by it, so anchor turns into a
    // unit normal from the first point to the second.
    depthA = anchor.approxLength();
    anchor.divide(depthA);
    // With true, fixedVec is bodyB's point, and bodyA's point lies depthA along the normal, which
    // is fixedVec2.
    applyDepthA(fixedVec, depthA, true);
    direction.assign(anchor);
    direction.rotate90();
    combinedMass = (bodyA.shape.density*bodyB.shape.density)>>12;
  }

  /**
   * Changes the normal and bodies only; points, depths and accumulated impulses stay as they were.
   */
  public final void reset (FixedVec fixedVec, Agent a, Agent b)
  {
    anchor.assign(fixedVec);
    direction.assign(anchor);
    direction.rotate90();
    bodyA = a;
    bodyB = b;
    combinedMass = (bodyA.shape.density*bodyB.shape.density)>>12;
  }

  public final void enableAll()
  {
    active = true;
    linearOnly = true;
  }

  public final void prepare ()
  {
    enableAll();
    accumulatedA.set(0, 0);
    accumulatedB.set(0, 0);
  }

  /**
   * With b false, fixedVec is bodyA's point and bodyB's lies depth back against the normal. With b
   * true, fixedVec is bodyB's point and bodyA's lies depth along it. Either way scratchA ends on
   * bodyA's side.
   */
  public final void applyDepthA (FixedVec fixedVec, int i, boolean b)
  {
    depthA = i;
    if (!b)
    {
      scratchA.assign(fixedVec);
      linearA.setDifference(scratchA, bodyA.position);
      tmp.assign(scratchA);
      tmp.addScaled(anchor, -depthA);
      linearB.setDifference(tmp, bodyB.position);
    }
    else
    {
      tmp.assign(fixedVec);
      tmp.addScaled(anchor, depthA);
      scratchA.assign(tmp);
      linearA.setDifference(tmp, bodyA.position);
      linearB.setDifference(fixedVec, bodyB.position);
    }
  }

  /**
   * Same placement as applyDepthA for the second point, and it also switches the contact into
   * two-point mode.
   */
  public final void applyDepthB (FixedVec fixedVec, int i, boolean b)
  {
    depthB = i;
    if (!b)
    {
      scratchB.assign(fixedVec);
      angularA.setDifference(scratchB, bodyA.position);
      tmp.assign(scratchB);
      tmp.addScaled(anchor, -depthB);
      angularB.setDifference(tmp, bodyB.position);
    }
    else
    {
      tmp.assign(fixedVec);
      tmp.addScaled(anchor, depthB);
      scratchB.assign(tmp);
      angularA.setDifference(tmp, bodyA.position);
      angularB.setDifference(fixedVec, bodyB.position);
    }
    linearOnly = false;
  }

  public boolean getLinearOnly ()     {   return linearOnly;               }
  public FixedVec getScratchA ()      {   return scratchA;                 }
  public FixedVec getScratchB ()      {   return scratchB;                 }
  public FixedVec getAnchor ()        {   return anchor;                   }
  public Agent getBodyA ()            {   return bodyA;                    }
  public Agent getBodyB ()            {   return bodyB;                    }
  public int getDepthA ()             {   return depthA;                   }
  public int getDepthB ()             {   return depthB;                   }

  /**
   * Re-applies the impulses stored from earlier solving, with normal impulses along anchor and
   * tangential ones along direction.
   */
  protected final void applyWarmStart ()
  {
    accumulate(accumulatedA, anchor);
    accumulate(accumulatedB, direction);
  }

  protected final void solveStep ()
  {
    long massA, massB, inertiaA, inertiaB;

    massA = bodyA.getInvMass();
    massB = bodyB.getInvMass();
    inertiaA = bodyA.getInvInertia();
    inertiaB = bodyB.getInvInertia();

    // The cast binds before the shift, so the summed inverse mass is truncated to int and then
    // shifted.
    int geometryA = (int) (massA+massB)>>9;
    long crossA = linearA.cross(anchor);
    long crossB = linearB.cross(anchor);
    // Effective normal mass at the first point: the inverse masses plus each inverse inertia times
    // the squared lever arm (r cross n), with the shifts returning the products to the solver's
    // scale.
    solver.m00 = geometryA + (int) ((((crossA*crossA)>>12)*inertiaA + ((crossB*crossB)>>12)*inertiaB)>>21);

    effectiveMass.x = (int) (massA + massB);
    // |r|^2 minus (r cross n)^2 is the squared part of r along the normal, which is the lever arm
    // for an impulse along direction.
    effectiveMass.x += (int) ((((inertiaA*((linearA.dot(linearA) - ((crossA*crossA)>>12)))>>12))
                              +((inertiaB*((linearB.dot(linearB) - ((crossB*crossB)>>12)))>>12))));

    if (!linearOnly)
    {
      long crossA2 = angularA.cross(anchor);
      long crossB2 = angularB.cross(anchor);
      solver.m10 = 0;
      solver.m01 = solver.m10;
      // Both off-diagonal entries are zero, so the two rows stay decoupled.
      solver.m11 = geometryA + (int) ((((crossA2*crossA2)>>12)*inertiaA + ((crossB2*crossB2)>>12)*inertiaB)>>21);

      // condition estimate of the 2x2 block: decouple or drop the second point when it is ill-conditioned
      long norm = solver.normInf();
      solver.invert();
      // norm(M) times norm(M inverse) in 12-bit fixed point, so 5*4096 means a condition estimate
      // of 5.
      long ratio = (int) ((norm*solver.normInf())>>18);

      // Above 5, m00 is rebuilt uninverted. Below 200 the decoupled matrix is inverted again; at
      // 200 or more the second point is dropped and the plain m00 is kept for the one-point path.
      // Example: 10*4096 inverts again, while 300*4096 sets linearOnly.
      if (ratio>5*4096)
      {
        solver.m00 = geometryA + (int) ((((crossA*crossA)>>12)*inertiaA + ((crossB*crossB)>>12)*inertiaB)>>21);
        if (ratio<200*4096)
        {
          solver.m10 = 0;
          solver.m01 = 0;
          solver.m11 = geometryA + (int) ((((crossA2*crossA2)>>12)*inertiaA + ((crossB2*crossB2)>>12)*inertiaB)>>21);
          solver.invert();
        }
        else
        {
          linearOnly = true;
        }
      }
      effectiveMass.y = (int) (massA + massB);
      effectiveMass.y += (int) ((((inertiaA*((angularA.dot(angularA) - ((crossA2*crossA2)>>12)))>>12))
                               +((inertiaB*((angularB.dot(angularB) - ((crossB2*crossB2)>>12)))>>12))));
    }

    // Product of both restitutions in 12-bit fixed point: 2048 and 2048 give 1024, a quarter.
    int ratio = (int) (((bodyA.shape.restitution*bodyB.shape.restitution))>>(2*6));

    // Relative velocity of A minus B at the first point; the negated normal part is the approach
    // speed.
    solverMatrix.setDifference(bodyA.velocityAt(linearA, offsetA), bodyB.velocityAt(linearB, offsetB));
    long dot = -solverMatrix.dot(anchor);
    long tmp = 0;
    if (!linearOnly)
    {
      angularSolver.setDifference(bodyA.velocityAt(angularA, offsetA), bodyB.velocityAt(angularB, offsetB));
      tmp = -angularSolver.dot(anchor);
    }
    impulse.set((int) (((ratio * dot))>>(2*6)), (int) (((ratio * tmp))>>(2*6)));

    // Targets under 256 scaled by the inverse time step drop to zero, so slow approaches get no
    // bounce.
    if (impulse.x<(256L*World.inverseTimeStep)>>12) impulse.x = 0;
    if (impulse.y<(256L*World.inverseTimeStep)>>12) impulse.y = 0;

    // Position correction is set only when the bounce target is smaller than the speed that would
    // close depthA in one step.
    if (impulse.x < ((World.inverseTimeStep*depthA)>>12))
    {
      // The first 256 (1/16) of depth is left uncorrected. The rest is scaled by 0.375 and the
      // inverse time step. Example: depth 1280 gives 1024, then 384 before that scaling.
      limit.x = Math.max(depthA - 256, 0);
      limit.x = (int)((((6*256L)*limit.x)>>12)*World.inverseTimeStep>>12);
    }
    else
    {
      limit.x = 0;
    }

    if (!linearOnly)
    {
      if (impulse.y < ((World.inverseTimeStep*depthB)>>12))
      {
        limit.y = Math.max(depthB - 256, 0);
        limit.y = (int)((((6*256L)*limit.y)>>12)*World.inverseTimeStep>>12);
      }
      else
      {
        limit.y = 0;
      }
    }
  }

  protected void solveIterative()
  {
    solverMatrix.setDifference(bodyA.velocityAt(linearA, offsetA), bodyB.velocityAt(linearB, offsetB));
    if (!linearOnly)
    {
      angularSolver.setDifference(bodyA.velocityAt(angularA, offsetA), bodyB.velocityAt(angularB, offsetB));
    }

    // One-point mode: change = (target minus current normal speed) shifted by 15 and divided by
    // m00. Two-point mode multiplies the residual pair by the inverted matrix.
    if (linearOnly)
    {
      targetVel.x = accumulatedA.x;
      accumulatedA.x += (int) (((impulse.x - solverMatrix.dot(anchor))<<15)/solver.m00);
    }
    else
    {
      scratch.set(-(int)solverMatrix.dot(anchor), -(int)angularSolver.dot(anchor));
      scratch.add(impulse);
      targetVel.assign(accumulatedA);
      accumulatedA.add(solver.apply(scratch));
    }

    // The running total is clamped, and only the difference from the old total is applied, so a
    // clamp also limits this step's impulse.
    accumulatedA.clampMin(0);
    tempImpulse.setDifference(accumulatedA, targetVel);
    accumulate(tempImpulse, anchor);

    // position correction runs every other step
    if ((World.step % 2) == 0)
    {
      // No bias impulse when there is no correction target.
      if (limit.x != 0)
      {
        tempPoint.setDifference(bodyA.biasVelocityAt(linearA), bodyB.biasVelocityAt(linearB));
        if (!linearOnly)
        {
          tempAxis.setDifference(bodyA.biasVelocityAt(angularA), bodyB.biasVelocityAt(angularB));
        }

        if (linearOnly)
        {
          tempVelocity.x = limitTemp.x;
          limitTemp.x += (int) (((limit.x - tempPoint.dot(anchor))<<15)/solver.m00);
        }
        else
        {
          scratch.set((int) (-tempPoint.dot(anchor)), (int) (-tempAxis.dot(anchor)));
          scratch.add(limit);
          tempVelocity.assign(limitTemp);
          limitTemp.add(solver.apply(scratch));
        }

        limitTemp.clampMin(0);
        tempDelta.setDifference(limitTemp, tempVelocity);
        FixedVec newVel = tempVec;
        FixedVec normal = anchor;
        FixedVec delta = tempDelta;
        newVel.assign(normal);
        newVel.scale(delta.x);
        // Bias impulses go only to active bodies; bodyB gets the negated vector.
        if (bodyA.active)
        {
          bodyA.applyBiasImpulse(newVel, linearA);
        }
        if (bodyB.active)
        {
          newVel.scaleInt(-1);
          bodyB.applyBiasImpulse(newVel, linearB);
        }
        if (!linearOnly)
        {
          newVel.assign(normal);
          newVel.scale(delta.y);
          if (bodyA.active)
          {
            bodyA.applyBiasImpulse(newVel, angularA);
          }
          if (bodyB.active)
          {
            newVel.scaleInt(-1);
            getBodyB().applyBiasImpulse(newVel, angularB);
          }
        }
      }
    }

    // tangential impulse runs every fourth step
    if ((World.step & 3)!=2) return;

    // Both values zero mean no tangential impulse, and effectiveMass.x would otherwise be a
    // divisor.
    if ((combinedMass == 0) || (effectiveMass.x==0))
    {
      return;
    }

    // Per-point tangential bound: the running normal impulse scaled by combinedMass.
    FixedVec k = accumulatedA.scaled(combinedMass);

    targetVel.assign(accumulatedB);
    solverMatrix.setDifference(bodyA.velocityAt(linearA, offsetA), bodyB.velocityAt(linearB, offsetB));
    // Relative velocity crossed with the normal is the tangential slip; dividing by the effective
    // mass gives the impulse that would cancel it.
    accumulatedB.x -= (int) (((solverMatrix.cross(anchor) << (15 + 9)))/effectiveMass.x);

    if (accumulatedB.x < -k.x) accumulatedB.x = -k.x;
    if (accumulatedB.x >  k.x) accumulatedB.x =  k.x;

    if (!linearOnly)
    {
      angularSolver.setDifference(bodyA.velocityAt(angularA, offsetA), bodyB.velocityAt(angularB, offsetB));
      accumulatedB.y -= (int) ((angularSolver.cross(anchor) << (15 + 9))/effectiveMass.y);
      if (accumulatedB.y < -k.y) accumulatedB.y = -k.y;
      if (accumulatedB.y >  k.y) accumulatedB.y =  k.y;
    }

    // Only the change in the clamped total is applied, along direction.
    tempSum.setDifference(accumulatedB, targetVel);
    accumulate(tempSum, direction);
  }

   /**
    * Applies v.x along the normal at the first point and, in two-point mode, v.y at the second,
    * with bodyA taking it positive and bodyB negated. Inactive bodies are skipped.
    */
   private final void accumulate(FixedVec v, FixedVec normal)
    {
      tempVec.assign(normal);
      tempVec.scale(v.x);
      if (bodyA.active)
      {
        bodyA.applyImpulse(tempVec, linearA);
      }
      if (bodyB.active)
      {
        tempVec.scaleInt(-1);
        bodyB.applyImpulse(tempVec, linearB);
      }
      if (!linearOnly)
      {
        tempVec.assign(normal);
        tempVec.scale(v.y);
        if (bodyA.active)
        {
          bodyA.applyImpulse(tempVec, angularA);
        }
        if (bodyB.active)
        {
          tempVec.scaleInt(-1);
          bodyB.applyImpulse(tempVec, angularB);
        }
      }
    }
    
   public boolean involves(Agent a)
   {
	   // Compares references, not contents.
	   return bodyA == a || bodyB == a;
   }
}
