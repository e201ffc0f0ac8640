/*
 * Narrow-phase collision between Agents, built on the separating axis test. collide and
 * collideWithEdge dispatch by shape: an agent with more than one vertex is treated as a polygon,
 * and one with a single vertex as a round body of radius radiusFixed. Edges come from a PairList
 * as endpoint pairs. Each test projects both shapes onto candidate axes, returns null on any gap,
 * and keeps the axis of least penetration. selectNearest then picks up to two vertices per side,
 * and resolveContacts or resolveSingle turns them into contact points. All intermediate values
 * live in static fields, so each call overwrites the last call's axis, depth and candidates.
 */
package app.engine;

import app.geom.FixedVec;
import java.util.Random;

public class ContactSolver {
	/**
	 * Scratch vectors shared by every collision routine; bestA ends each test holding the chosen
	 * axis, and bestB the contact normal.
	 */
	private static FixedVec scratchA = new FixedVec();
	private static FixedVec scratchB = new FixedVec();
	private static FixedVec scratchC = new FixedVec();
	private static FixedVec scratchD = new FixedVec();
	private static FixedVec bestA = new FixedVec();
	private static FixedVec bestB = new FixedVec();
	private static FixedVec bestC = new FixedVec();

	/**
	 * Projection intervals from the most recent axis test; resolveContacts reuses the same fields
	 * for tangent spans.
	 */
	private static long minA = 0, maxA = 0, minB = 0, maxB = 0;
	/**
	 * Smallest penetration found so far, with -1 meaning no axis tested yet; selectNearest also
	 * uses it as its selection tolerance.
	 */
	private static int bestScore = 0;
	private static int pendingCount = 0;
	/**
	 * Up to two vertices per side chosen by selectNearest, with each vertex's distance from the
	 * deepest projection in the matching offsets array.
	 */
	private static FixedVec[] candidatesA = new FixedVec[2];
	private static FixedVec[] candidatesB = new FixedVec[2];
	private static int[] offsetsA = new int[2];
	private static int[] offsetsB = new int[2];
	/**
	 * selectNearest stores one projection per vertex here, so a shape may have at most 12
	 * vertices.
	 */
	private static long[] projections = new long[12];
	/**
	 * Wraps an edge's two endpoints as a vertex array so the polygon routines can project it.
	 */
	private static FixedVec[] pairBuffer = new FixedVec[2];

	public static Contact collide(Agent agentA, Agent agentB) {
		Contact cached = agentA.findLink(agentB);
		// A cached link that is still active makes the call return null, so the pair is not
		// collided again.
		if (cached != null && cached.active) return null;
		if (agentA.shape.vertices.length > 1) {
			return agentB.shape.vertices.length > 1
					? collideSweep(agentA, agentB, cached)
					: collideSingleAxis(agentA, agentB, cached);
		} else {
			return agentB.shape.vertices.length > 1
					? collideSingleAxis(agentB, agentA, cached)
					: collideAxisAligned(agentA, agentB, cached);
		}
	}

	/**
	 * Tests an agent against the edge stored at offset, using the PairList's sentinel body as the
	 * other side of any contact.
	 */
	protected static Contact collideWithEdge(Agent agent, PairList pairs, int offset) {
		Contact cached = pairs.findContact(agent, offset);
		if (cached != null && cached.active) return null;
		Contact result;
		if (agent.shape.vertices.length > 1)
			result = collideWithFlags(agent, pairs.getSentinelBody(), pairs.lows[offset], pairs.highs[offset], pairs.flags[offset], cached);
		else
			result = collideRotated(agent, pairs.getSentinelBody(), pairs.lows[offset], pairs.highs[offset], pairs.flags[offset], cached);
		// Pushes whenever the result is not the cached object, which includes null when a cached
		// contact has separated.
		if (result != cached) pairs.push(result, offset);
		if (result == null && cached != null) cached.active = false;
		return result;
	}

	/**
	 * Polygon against polygon: axes from both shapes are tested, and any negative overlap means a
	 * separating axis, so null is returned.
	 */
	private static Contact collideSweep(Agent agentA, Agent agentB, Contact cached) {
		FixedVec[] partsA = agentA.computeVertices();
		FixedVec[] partsB = agentB.computeVertices();
		FixedVec[] jointsA = agentA.computeAxes();
		FixedVec[] jointsB = agentB.computeAxes();
		int countA = 0, countB = 0, countC = 0;
		long overlap;
		bestScore = -1;
		overlap = 0L;
		for (int i = 0; i < jointsA.length; i++) {
			overlap = axisOverlap(partsA, partsA.length, partsB, partsB.length, jointsA[i]);
			if (overlap < 0) return null;
			if (overlap < bestScore || bestScore == -1) {
				bestA.assign(jointsA[i]);
				bestScore = (int) overlap;
			}
		}
		for (int i = 0; i < jointsB.length; i++) {
			overlap = axisOverlap(partsA, partsA.length, partsB, partsB.length, jointsB[i]);
			if (overlap < 0) return null;
			// No -1 test is needed here as long as A has at least one axis, because the first loop
			// has already set bestScore.
			if (overlap < bestScore) {
				bestA.assign(jointsB[i]);
				bestScore = (int) overlap;
			}
		}
		scratchA.setDifference(agentB.getPosition(), agentA.getPosition());
		// Orients the axis so it does not point from A's position toward B's. After this flip,
		// each selectNearest call picks the vertices reaching furthest toward the other body.
		if (bestA.dot(scratchA) > 0) bestA.scaleInt(-1);
		countA = selectNearest(partsA, partsA.length, bestA, candidatesA, offsetsA);
		bestA.scaleInt(-1);
		// After the flip the axis points toward B, so the minimum projections of B are its
		// vertices reaching furthest toward A.
		countB = selectNearest(partsB, partsB.length, bestA, candidatesB, offsetsB);
		// A single vertex on each side gives a point contact built straight from the two
		// candidates.
		if (countA == 1 && countB == 1)
			return new Contact(candidatesA[0], candidatesB[0], agentA, agentB);
		// bestB takes the axis as it was before the second flip and becomes the contact normal;
		// bestA, still pointing toward B, is the tangent reference for resolveContacts.
		bestB.assign(bestA);
		bestB.scaleInt(-1);
		return resolveContacts(obtainContact(cached, bestB, agentA, agentB), bestA, countA, countB);
	}

	/**
	 * Polygon against round body; multi must be the polygon. The polygon's axes are tested along
	 * with one extra axis.
	 */
	private static Contact collideSingleAxis(Agent multi, Agent single, Contact cached) {
		FixedVec[] parts = multi.computeVertices();
		FixedVec[] joints = multi.computeAxes();
		int dist = 0, best = -1, countA = 0;
		long overlap = 0;
		bestScore = -1;
		for (int i = 0; i < joints.length; i++) {
			overlap = axisOverlapPoint(parts, parts.length, single.position, single.shape.radiusFixed, joints[i]);
			if (overlap < 0) return null;
			if (overlap < bestScore || bestScore == -1) {
				bestA.assign(joints[i]);
				bestScore = (int) overlap;
			}
		}
		// Starts the nearest-vertex search at the sum of both shapes' maxWidth, so only vertices
		// closer than that can replace bestC.
		dist = single.shape.maxWidth + multi.shape.maxWidth;
		// Also test the axis towards the vertex closest to the round body
		for (int i = 0; i < parts.length; i++) {
			scratchC.setDifference(parts[i], single.position);
			int len = scratchC.approxLength();
			if (len < dist) {
				dist = len;
				bestC.assign(scratchC);
			}
		}
		bestC.normalize();
		overlap = axisOverlapPoint(parts, parts.length, single.position, single.shape.radiusFixed, bestC);
		if (overlap < 0) return null;
		if (overlap < bestScore || bestScore == -1) {
			bestA.assign(bestC);
			bestScore = (int) overlap;
		}
		scratchA.setDifference(single.getPosition(), multi.getPosition());
		if (bestA.dot(scratchA) > 0) bestA.scaleInt(-1);
		bestB.assign(bestA);
		// The contact is obtained before selectNearest runs, so bestB keeps the normal while
		// resolveSingle may later flip bestA in place.
		Contact result = obtainContact(cached, bestB, multi, single);
		countA = selectNearest(parts, parts.length, bestA, candidatesA, offsetsA);
		return resolveSingle(result, single, bestA, countA);
	}

	/**
	 * Round body against round body: overlap is the centre distance minus both radii, so a
	 * positive value means a gap.
	 */
	private static Contact collideAxisAligned(Agent a, Agent b, Contact cached) {
		long overlap = 0;
		int dist = 0;
		scratchC.assign(a.position);
		scratchC.subtract(b.position);
		dist = scratchC.approxLength();
		overlap = dist - a.shape.radiusFixed - b.shape.radiusFixed;
		// A zero distance is rejected because scratchC is divided by it below. Coincident centres
		// therefore give no contact.
		if (overlap > 0 || dist == 0) return null;
		// scratchC becomes the unit direction from b to a, and scratchB the point on a's surface
		// that faces b.
		scratchC.divide(dist);
		scratchB.assign(a.position);
		scratchB.addScaled(scratchC, -a.shape.radiusFixed);
		Contact result = obtainContact(cached, scratchC, a, b);
		if (World.warmStarting)
			scratchB.add(FixedVec.fromInts((randomInt(0, 2) - 1) * 4096 / 900, (randomInt(0, 2) - 1) * 4096 / 900));
		// The depth is -overlap, so it is positive for penetrating bodies.
		result.applyDepthA(scratchB, (int) -overlap, true);
		return result;
	}

	/**
	 * Round body against the edge p-q. Flag 0 orients the edge normal by the side on which a's
	 * centre lies, flag 1 always flips it, and other values keep the rotate90 direction.
	 */
	private static Contact collideRotated(Agent a, Agent b, FixedVec p, FixedVec q, short flag, Contact cached) {
		FixedVec[] edge;
		long overlap = 0;
		int dist = 0;
		pairBuffer[0] = p;
		pairBuffer[1] = q;
		edge = pairBuffer;
		// Edge normal, flipped to face the body as the flag requires
		scratchD.assign(q);
		scratchD.subtract(p);
		scratchD.normalize();
		scratchD.rotate90();
		if ((flag == 0 && !a.position.isOnSide(p, q)) || flag == 1) scratchD.scaleInt(-1);
		bestScore = -1;
		overlap = 0;
		// Both endpoints project equally onto the edge normal, so only the first one is passed.
		overlap = axisOverlapPoint(edge, 1, a.position, a.shape.radiusFixed, scratchD);
		if (overlap < 0) return null;
		bestA.assign(scratchD);
		bestScore = (int) overlap;
		// Search bound for the nearest endpoint: the normal's approximate norm plus the body's
		// maxWidth.
		dist = scratchD.approxNorm() + a.shape.maxWidth;
		for (int i = 0; i < edge.length; i++) {
			scratchC.setDifference(edge[i], a.position);
			int len = scratchC.approxLength();
			if (len < dist) {
				dist = len;
				bestC.assign(scratchC);
			}
		}
		bestC.normalize();
		overlap = axisOverlapPoint(edge, edge.length, a.position, a.shape.radiusFixed, bestC);
		if (overlap < 0) return null;
		if (overlap < bestScore || bestScore == -1) {
			bestA.assign(bestC);
			bestScore = (int) overlap;
		}
		bestB.assign(bestA);
		// The sentinel body b is passed first, so the edge side takes the first-body role in the
		// contact.
		Contact result = obtainContact(cached, bestB, b, a);
		int count = selectNearest(edge, edge.length, bestA, candidatesA, offsetsA);
		return resolveSingle(result, a, bestA, count);
	}

	/**
	 * Polygon against the edge p-q. The polygon's axes and the edge normal are tested, and the
	 * flag then fixes which way the chosen axis points.
	 */
	private static Contact collideWithFlags(Agent a, Agent b, FixedVec p, FixedVec q, short flag, Contact cached) {
		FixedVec[] pa = a.computeVertices();
		FixedVec[] pb;
		int countA = 0, countB = 0, i;
		int best = -1;
		long overlap = 0;
		pairBuffer[0] = p;
		pairBuffer[1] = q;
		pb = pairBuffer;
		FixedVec[] joints = a.computeAxes();
		scratchD.assign(q);
		scratchD.subtract(p);
		scratchD.normalize();
		scratchD.rotate90();
		if ((flag == 0 && !a.position.isOnSide(p, q)) || flag == 1) scratchD.scaleInt(-1);
		bestScore = -1;
		overlap = 0;
		for (i = 0; i < joints.length; i++) {
			overlap = axisOverlap(pa, pa.length, pb, pb.length, joints[i]);
			if (overlap < 0) return null;
			if (overlap < bestScore || bestScore == -1) {
				bestA.assign(joints[i]);
				bestScore = (int) overlap;
			}
		}
		// As for a round body, one endpoint gives the edge's projection on its own normal.
		overlap = axisOverlap(pa, pa.length, pb, 1, scratchD);
		if (overlap < 0) return null;
		// Plain comparison is enough here because the polygon axes have already set bestScore.
		if (overlap < bestScore) {
			bestA.assign(scratchD);
			bestScore = (int) overlap;
		}
		// Flag 0 turns the axis away from the edge midpoint, flag 1 against the flipped edge
		// normal, and flag 2 along the edge normal; other values keep it as found.
		switch (flag) {
			case 0:
				scratchB.assign(p);
				scratchB.add(q);
				scratchB.divideInt(2);
				scratchA.setDifference(scratchB, a.getPosition());
				if (bestA.dot(scratchA) > 0) bestA.scaleInt(-1);
				break;
			case 1:
				if (bestA.dot(scratchD) > 0) bestA.scaleInt(-1);
				break;
			case 2:
				if (bestA.dot(scratchD) < 0) bestA.scaleInt(-1);
				break;
		}
		countA = selectNearest(pa, pa.length, bestA, candidatesA, offsetsA);
		bestA.scaleInt(-1);
		countB = selectNearest(pb, pb.length, bestA, candidatesB, offsetsB);
		if (countA == 1 && countB == 1)
			return new Contact(candidatesA[0], candidatesB[0], a, b);
		bestB.assign(bestA);
		bestB.scaleInt(-1);
		return resolveContacts(obtainContact(cached, bestB, a, b), bestA, countA, countB);
	}

	/**
	 * Builds contact points from the candidate counts. A 1-2 split means a single vertex presses
	 * into a face, and the boolean tells which body owns the point. A 2-2 split means face against
	 * face: each candidate's projection across the axis is compared, and the overlap of the two
	 * spans is kept. For example, spans A [0,10] and B [4,15] give the upper point from A at 10
	 * and the lower point from B at 4. Any other split returns null.
	 */
	private static Contact resolveContacts(Contact result, FixedVec axis, int countA, int countB) {
		if (countA == 1 && countB == 2) {
			result.applyDepthA(candidatesA[0], bestScore, true);
			return result;
		}
		if (countA == 2 && countB == 1) {
			result.applyDepthA(candidatesB[0], bestScore, false);
			return result;
		}
		if (countA == 2 && countB == 2) {
			long m1 = 0, m2 = 0;
			int w1 = 0, w2 = 0;
			// w1 and w2 record which index holds the smaller tangent projection, so 1-w1 and 1-w2
			// are the larger ones.
			minA = maxA = candidatesA[0].cross(axis);
			m1 = candidatesA[1].cross(axis);
			if (minA > m1) {
				minA = m1;
				w1 = 1;
			} else if (maxA < m1) maxA = m1;
			minB = maxB = candidatesB[0].cross(axis);
			m2 = candidatesB[1].cross(axis);
			if (minB > m2) {
				minB = m2;
				w2 = 1;
			} else if (maxB < m2) maxB = m2;
			if (maxA < maxB)
				result.applyDepthA(candidatesA[1 - w1], bestScore - offsetsA[1 - w1], true);
			else
				result.applyDepthA(candidatesB[1 - w2], bestScore - offsetsB[1 - w2], false);
			if (minA < minB)
				result.applyDepthB(candidatesB[w2], bestScore - offsetsB[w2], false);
			else
				result.applyDepthB(candidatesA[w1], bestScore - offsetsA[w1], true);
			return result;
		}
		return null;
	}

	// Reuses the cached contact, a pooled one, or creates a new one
	private static Contact obtainContact(Contact cached, FixedVec normal, Agent a, Agent b) {
		Contact contact;
		if (cached == null) {
			if (World.poolSize > 0) {
				// Takes the top pooled contact and clears its slot, so the pool no longer
				// references a contact now in use.
				contact = World.pool[--World.poolSize];
				World.pool[World.poolSize] = null;
				contact.prepare();
				contact.reset(normal, a, b);
			} else {
				contact = new Contact(normal, a, b);
			}
		} else {
			contact = cached;
			contact.prepare();
			contact.reset(normal, a, b);
		}
		return contact;
	}

	/**
	 * Finishes a round-body contact. A count of 1 puts the point on the polygon or edge vertex. A
	 * count of 2 flips the caller's axis in place to face the round body and puts the point on its
	 * surface, radiusFixed back along that axis.
	 */
	private static Contact resolveSingle(Contact result, Agent single, FixedVec axis, int count) {
		if (count == 1) {
			result.applyDepthA(candidatesA[0], bestScore, true);
			return result;
		}
		if (count == 2) {
			axis.scaleInt(-1);
			scratchB.assign(single.position);
			scratchB.addScaled(axis, -single.shape.radiusFixed);
			result.applyDepthA(scratchB, bestScore, false);
			return result;
		}
		return null;
	}

	// Penetration depth of the vertices against a circle along the axis, or -1 if separated
	private static long axisOverlapPoint(FixedVec[] verts, int vertCount, FixedVec center, int radius, FixedVec axis) {
		minA = maxA = verts[0].dot(axis);
		for (int i = 1; i < vertCount; i++) {
			long proj = verts[i].dot(axis);
			if (proj < minA) minA = proj;
			else if (proj > maxA) maxA = proj;
		}
		minB = (center.dot(axis) - radius);
		maxB = (center.dot(axis) + radius);
		long forward = minA - maxB;
		long backward = minB - maxA;
		// Both differences are at most 0 when the intervals overlap, and the one nearer zero is
		// the penetration. For example, [0,10] against [8,20] gives forward -20 and backward -2,
		// so the result is 2. Touching intervals return 0, not -1.
		return forward > 0 || backward > 0 ? -1 : (forward > backward ? -forward : -backward);
	}

	// Penetration depth of two vertex sets along the axis, or -1 if separated
	private static long axisOverlap(FixedVec[] a, int countA, FixedVec[] b, int countB, FixedVec axis) {
		minA = maxA = a[0].dot(axis);
		for (int i = 1; i < countA; i++) {
			long proj = a[i].dot(axis);
			if (proj < minA) minA = proj;
			else if (proj > maxA) maxA = proj;
		}
		minB = maxB = b[0].dot(axis);
		for (int i = 1; i < countB; i++) {
			long proj = b[i].dot(axis);
			if (proj < minB) minB = proj;
			else if (proj > maxB) maxB = proj;
		}
		long forward = minA - maxB;
		long backward = minB - maxA;
		return forward > 0 || backward > 0 ? -1 : (forward > backward ? -forward : -backward);
	}

	// Picks up to two vertices lying deepest along the axis
	private static int selectNearest(FixedVec[] verts, int count, FixedVec axis, FixedVec[] selected, int[] depths) {
		int total = 0;
		long min = 0;
		min = projections[0] = verts[0].dot(axis);
		for (int i = 1; i < count; i++) {
			projections[i] = verts[i].dot(axis);
			if (projections[i] < min) min = projections[i];
		}
		int threshold = (int) min + Math.max(1024, bestScore);
		for (int i = 0; i < count; i++) {
			if (projections[i] < threshold) {
				depths[total] = (int) (projections[i] - min);
				selected[total] = verts[i];
				total++;
				if (total == 2) return total;
			}
		}
		return total;
	}

	/**
	 * Created on first use and seeded from the clock.
	 */
	static Random rng;

	/**
	 * Returns a value in [min, max] inclusive, 0 when either bound is negative, and min when min
	 * >= max; >>> 1 keeps the dividend non-negative, so randomInt(0,2) yields 0, 1 or 2.
	 */
	public static int randomInt(int min, int max) {
		if (min < 0 || max < 0) return 0;
		if (min >= max) return min;
		if (rng == null)
			rng = new Random(System.currentTimeMillis());
		return min + (rng.nextInt() >>> 1) % (max - min + 1);
	}
}
