package app.geom;

// 2D vector in fixed point with 12 fractional bits
public class FixedVec
{
	public int x = 0;
	public int y = 0;
	
	// Temporary vectors for calulations
	// These variables are not thread safe. They can be used for
	// (1) instantaneous, non-atomic events, e.g. temporary vectors used by a function
	// or (2) persistent vars, only used between functions called by the same thread.
	// XXX interacting functions can corrupt state. Touch them only if all code paths
	// XXX are known and thread safety is maintained
	private static FixedVec tmpA = new FixedVec();
	private static FixedVec tmpB = new FixedVec();

	public FixedVec()
	{
	}

	public FixedVec(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public FixedVec(FixedVec orig)
	{
		x = orig.x;
		y = orig.y;
	}

	public static FixedVec fromInts(int x, int y)
	{
		return new FixedVec(x << 12, y << 12);
	}

	// Assignment
	public final void assign(FixedVec rhs)
	{
		x = rhs.x;
		y = rhs.y;
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// in-place vector calculations
	public final void setDifference(FixedVec lhs, FixedVec rhs)
	{
		x = lhs.x - rhs.x;
		y = lhs.y - rhs.y;
	}
	
	public final void add(FixedVec rhs)
	{
		x += rhs.x;
		y += rhs.y;
	}

	// s must have the base of 4096
	public final void addScaled(FixedVec rhs, long s)
	{
		// The product is taken in long, so only the result must fit an int; s = 2048 adds half of
		// rhs.
		x += (int)((s * rhs.x) >> 12);
		y += (int)((s * rhs.y) >> 12);
	}
	
	public final void addScaledXY(int x, int y, long s)
	{
		this.x += (int)((s * x) >> 12);
		this.y += (int)((s * y) >> 12);
	}

	// s must have the base of 4096*4096
	public final void addScaled24(FixedVec rhs, long s)
	{
		// For factors carrying 24 fractional bits, such as the product of two 12-bit values.
		x += (int)((s * rhs.x) >> 24);
		y += (int)((s * rhs.y) >> 24);
	}

	public final void subtract(FixedVec rhs)
	{
		x -= rhs.x;
		y -= rhs.y;
	}

	// s must have the base of 4096
	public final void scale(long s)
	{
		x = (int)((s * x) >> 12);
		y = (int)((s * y) >> 12);
	}

	public final void scaleInt(int s)
	{
		// Plain integer factor with no shift, so int overflow wraps.
		x *= s;
		y *= s;
	}
	
	// out-of-place vector calculations
	// Scale a vector with s given in 4096 base.
	public final FixedVec scaled(long s)
	{
		FixedVec v = new FixedVec();
		v.x = (int)((s * x) >> 12);
		v.y = (int)((s * y) >> 12);
		return v;
	}

	public final FixedVec multiplied(int v)
	{
		FixedVec u = new FixedVec();
		u.x = x * v;
		u.y = y * v;
		return u;
	}

	public final FixedVec divided(int v)
	{
		FixedVec u = new FixedVec();
		// x is widened and shifted before dividing, so v carries 12 fractional bits: 8192 halves.
		// A zero v throws ArithmeticException.
		u.x = (int)((((long)x) << 12) / v);
		u.y = (int)((((long)y) << 12) / v);
		return u;
	}

	public final void divide(int v)
	{
		x = (int)((((long)x) << 12) / v);
		y = (int)((((long)y) << 12) / v);
	}

	public final void divideInt(int v)
	{
		// Plain integer divisor, truncating toward zero.
		x /= v;
		y /= v;
	}

	// Some other operations
	public final void swapXY()
	{
		x ^= y;
		y = x ^ y;
		x ^= y;
	}

	public final void rotate90()
	{
		int tmp = x;
		x = y;
		// (1, 0) becomes (0, -1).
		y = -tmp;
	}

	// squared length without fractional bits
	public final int lengthSquared()
	{
		// (3 << 12, 4 << 12) gives 25, and lengthSquaredFixed gives 25 << 12. The fixed form wraps
		// above about 724 units.
		int r2 = (int)(((long)x * x + (long)y * y) >> 24);
		return r2;
	}

	// squared length with 12 fractional bits
	public final int lengthSquaredFixed()
	{
		int r2 = (int)(((long)x * x + (long)y * y) >> 12);
		return r2;
	}

	// alpha max plus beta min estimate, refined by one Newton step
	public final int approxLength()
	{
		int ax;
		if (x >= 0)
		{
			ax = x;
		}
		else
		{
			ax = -x;
		}
		int ay;
		if (y >= 0)
		{
			ay = y;
		}
		else
		{
			ay = -y;
		}
		if (ax < ay)
		{
			ax ^= ay;
			ay = ax ^ ay;
			ax ^= ay;
		}
		// _ay is 1.5 min, so its /4 and /64 terms add 3/8 and 3/128 of min. The estimate is about
		// 0.961 max + 0.398 min; (12288, 16384), i.e. (3, 4), gives 20640.
		int _ay = ay+(ay >> 1);
		
		// max - max/32 - max/128 + 3/8 min + 3/128 min
		ax = (ax - (ax >> 5) - (ax >> 7) + (_ay >> 2) + (_ay >> 6));
		if (ax == 0)
		{
			return 0;
		}
		else
		{
			// One Newton step for the square root: (419430400 / 20640 + 20640) / 2 = 20480,
			// exactly 5 << 12. Only the zero vector gives a zero estimate.
			return (int)(((long)x * x + (long)y * y) / ax + ax) / 2;
		}
	}

	/**
	 * Same estimate as approxLength without the Newton step; for (3, 4) it returns 20640 against
	 * the exact 20480.
	 */
	public final static int approxHypot(int x, int y)
	{
		int ax;
		if (x >= 0)
		{
			ax = x;
		}
		else
		{
			ax = -x;
		}
		int ay;
		if (y >= 0)
		{
			ay = y;
		}
		else
		{
			ay = -y;
		}
		if (ax < ay)
		{
			ax ^= ay;
			ay = ax ^ ay;
			ax ^= ay;
		}
		int _ay = ay+(ay >> 1);
		
		// max - max/32 - max/128 + 3/8 min + 3/128 min
		return ax - (ax >> 5) - (ax >> 7) + (_ay >> 2) + (_ay >> 6);
	}
	
	/**
	 * Identical to approxHypot on this vector's own components.
	 */
	public final int approxNorm()
	{
		int ax;
		if (x >= 0)
		{
			ax = x;
		}
		else
		{
			ax = -x;
		}
		int ay;
		if (y >= 0)
		{
			ay = y;
		}
		else
		{
			ay = -y;
		}
		if (ax < ay)
		{
			ax ^= ay;
			ay = ax ^ ay;
			ax ^= ay;
		}
		int _ay = ay+(ay >> 1);
		
		// max - max/32 - max/128 + 3/8 min + 3/128 min
		return ax - (ax >> 5) - (ax >> 7) + (_ay >> 2) + (_ay >> 6);
	}

	// use with care... large values overflow as well as small ones (rounding errors)
	// XXX no check if precise vector is small for exact length
	public final int distanceTo(FixedVec v)
	{
		// Uses the shared tmpA, so any other use of tmpA in progress is overwritten.
		tmpA.setDifference(v, this);
		
		return tmpA.approxLength();
	}
	
	// Approximate length, but exact direction
	public final void normalize()
	{
		int len = approxLength();
		// A zero vector stays zero.
		if (len == 0)
		{
			return;
		}
		// The result has a length of about 4096, i.e. 1.0.
		x = (int)((((long)x) << 12) / len);
		y = (int)((((long)y) << 12) / len);
	}

	public final void normalizeApprox()
	{
		int len = approxNorm();
		if (len == 0)
		{
			return;
		}
		x = (int)((((long)x) << 12) / len);
		y = (int)((((long)y) << 12) / len);
	}

	public final long dot(FixedVec rhs)
	{
		// The result keeps 12 fractional bits and is a long, so it can exceed int.
		return ((long)x * rhs.x + (long)y * rhs.y) >> 12;
	}

	public final long cross(FixedVec rhs)
	{
		return ((long)x * rhs.y - (long)y * rhs.x) >> 12;
	}

	public final void rotate(long angle)
	{
		long tmp = x;
		// Sets (s*y, -s*x) with s in base 4096; s = 4096 maps (1, 0) to (0, -1).
		x = (int)((angle*y) >> 12);
		y = -(int)((angle*tmp) >> 12);
	}

	public final void rotate24(long angle)
	{
		long tmp = x;
		x = (int)((angle*y) >> 24);
		y = -(int)((angle*tmp) >> 24);
	}
	
	// Perpendicular distance of this point to the line through _edge_p1 along the
	// unit direction _normal. If the projection onto that direction lies outside
	// 0.._higo, Integer.MAX_VALUE is returned.
	public final int pointSegmentDistance(FixedVec _edge_p1, FixedVec _mostedge_p2,
			FixedVec _normal, int _higo)
	{
		tmpA.setDifference(this, _edge_p1);
		
		// _normal must have length 4096 to keep dp and the cross product in 12-bit units, and
		// _higo is compared in those units.
		long dp = tmpA.dot(_normal);
		
		// before the start of the segment
		if (dp < 0)
		{
			return Integer.MAX_VALUE;
		}
		// past the end of the segment
		else if (dp > _higo)
		{
			return Integer.MAX_VALUE;
		}
		// perpendicular distance
		else
		{
			return (int)Math.abs(tmpA.cross(_normal));
		}
	}

	// distance of this point to the segment from _vec1 to _vec2
	public final int distanceToLine(FixedVec _vec1, FixedVec _vec2)
	{
		// A separate vector, since distanceTo and pointSegmentDistance both overwrite tmpA. A
		// zero-length segment leaves v zero, so the result is 0 for any point.
		FixedVec v = new FixedVec(); 
		v.setDifference(_vec2, _vec1);
		v.normalize();
		return pointSegmentDistance(_vec1, _vec2, v, _vec1.distanceTo(_vec2));
	}
	
	// true if (_vec2 - _vec1) x (this - _vec1) is positive,
	// i.e. this point lies on one given side of the line.
	public final boolean isOnSide(FixedVec _vec1, FixedVec _vec2)
	{
		tmpA.setDifference(_vec2, _vec1);
		tmpB.setDifference(this, _vec1);
		// Collinear points give false.
		return tmpA.cross(tmpB) > 0;
	}
	
	// return true if the segments _a1-_b1 and _a2-_b2 intersect,
	// the intersection point is written to _where
	public static boolean intersectSegments(FixedVec _a1, FixedVec _b1, FixedVec _a2, FixedVec _b2,
			FixedVec _where)
	{
		tmpA.setDifference(_b1, _a1);
		tmpB.setDifference(_b2, _a2);
		
		// if denom = 0, the segments are parallel or degenerate
		long denom = tmpB.cross(tmpA);
		if (denom == 0)
		{
			// no intersection point OR infinitely many
			return false;
		}
		
		// Both are crossing parameters scaled by denom. The crossing lies within both segments
		// when each is between 0 and denom, with the signs flipped when denom is negative.
		long endpoint1 = _a1.cross(tmpA) - _a2.cross(tmpA);
		long endpoint2 = _a1.cross(tmpB) - _a2.cross(tmpB);

		if (denom > 0
				&& (endpoint1 < 0 || endpoint1 > denom || endpoint2 < 0 || endpoint2 > denom)
				|| (denom < 0
						&& (endpoint1 > 0 || endpoint1 < denom || endpoint2 > 0 || endpoint2 < denom)))
		{
			// the crossing lies beyond the end points
			return false;
		}
		
		// intersection point computed along each segment
		FixedVec p1 = new FixedVec();
		p1.x = _a1.x+(int)((endpoint2*tmpA.x)/denom);
		p1.y = _a1.y+(int)((endpoint2*tmpA.y)/denom);
		FixedVec p2 = new FixedVec();
		p2.x = _a2.x+(int)((endpoint1*tmpB.x)/denom);
		p2.y = _a2.y+(int)((endpoint1*tmpB.y)/denom);
		
		_where.x = (p1.x+p2.x)/2;
		_where.y = (p1.y+p2.y)/2;
		
		return true;
	}

	public final void clampMin(int v)
	{
		x = Math.max(x, v);
		y = Math.max(y, v);
	}

	public final void clampMax(int v)
	{
		x = Math.min(x, v);
		y = Math.min(y, v);
	}

	public final void maxWith(FixedVec u)
	{
		x = Math.max(x, u.x);
		y = Math.max(y, u.y);
	}

	public final void minWith(FixedVec u)
	{
		x = Math.min(x, u.x);
		y = Math.min(y, u.y);
	}

	public final boolean isInside(FixedVec p1, FixedVec p2)
	{
		// Bounds are inclusive, and p1 must be the lower corner.
		if (x < p1.x || y < p1.y || x > p2.x || y > p2.y)
		{
			return false;
		}
		return true;
	}

	public final int truncateX()
	{
		if (x >= 0)
		{
			return x >> 12;
		}
		else
		{
			// Rounds toward zero where a plain shift would floor: -6144 (-1.5) gives -1, not -2.
			return (x+4096-1) >> 12;
		}
	}

	public final int truncateY()
	{
		if (y >= 0)
		{
			return y >> 12;
		}
		else
		{
			return (y+4096-1) >> 12;
		}
	}
}
