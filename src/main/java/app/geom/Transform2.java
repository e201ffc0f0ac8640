/*
 * Holds a 2x2 fixed-point matrix whose entries carry 15 fractional bits, as the >> 15 in every
 * product shows. setAngle fills a rotation from FixedMath.sineTable, the apply methods multiply a
 * FixedVec keeping its own scale, and invert replaces the matrix with its inverse at the same
 * entry scale.
 */
package app.geom;

// 2x2 fixed-point transformation matrix

public class Transform2
{
	public int m00 = 0;
	public int m10 = 0;
	public int m01 = 0;
	public int m11 = 0;

	public Transform2()
	{
	}
	
	public Transform2(Transform2 old)
	{
		m00 = old.m00;
		m10 = old.m10;
		m01 = old.m01;
		m11 = old.m11; 
	}

	public static Transform2 fromAngle(int angle)
	{
		Transform2 ret = new Transform2();
		ret.setAngle(angle);
		return ret;
	}

	public void setAngle(int angle)
	{
		// shift by a quarter turn to read the cosine, wrapping around the table
		int idx = (angle+(52707178/2)) >> 16;
		if (idx > 1608)
		{
			idx -= 1608;
		}
		short cos = FixedMath.sineTable[idx];
		// The sine index is not wrapped, so angle must be non-negative with angle >> 16 inside the
		// table.
		short sin = FixedMath.sineTable[angle >> 16];
		m00 = cos;
		m01 = -sin;
		m10 = sin;
		m11 = cos;
	}

	// vector calculations
	
	public final FixedVec apply(FixedVec v)
	{
		FixedVec w = new FixedVec();
		w.x = (int)((m00 * (long)v.x >> 15)
					   + (m01 * (long)v.y >> 15));
		w.y = (int)((m10 * (long)v.x >> 15)
					   + (m11 * (long)v.y >> 15));
		return w;
	}

	public final FixedVec applyXY(int x, int y)
	{
		FixedVec w = new FixedVec();
		w.x = (int)((m00 * (long)x >> 15)
					   + (m01 * (long)y >> 15));
		w.y = (int)((m10 * (long)x >> 15)
					   + (m11 * (long)y >> 15));
		return w;
	}

	public final void applyTo(FixedVec v, FixedVec w)
	{
		w.x = (int)((m00 * (long)v.x >> 15)
					   + (m01 * (long)v.y >> 15));
		w.y = (int)((m10 * (long)v.x >> 15)
					   + (m11 * (long)v.y >> 15));
	}

	public final void invert()
	{
		// det keeps 18 fractional bits (30 minus 12); shifting each adjugate entry by 18 before
		// dividing restores 15, e.g. identity entries of 32768 give det 262144 and m00 back at
		// 32768.
		long det = ((long)m00 * m11 - (long)m10 * m01) >> 12;
		if (det == 0)
		{
			// singular matrix
			m00 = 0;
			m10 = 0;
			m01 = 0;
			m11 = 0;
			return;
		}

		int tmp = m00;
		m00 = m11;
		m11 = tmp;
		m10 = -m10;
		m01 = -m01;
		// divide the adjugate by the determinant
		m00 = (int)(((long)m00 << 18) / det);
		m10 = (int)(((long)m10 << 18) / det);
		m01 = (int)(((long)m01 << 18) / det);
		m11 = (int)(((long)m11 << 18) / det);
	}

	public int normInf()
	{
		// Returns the larger absolute column sum.
		return Math.max(Math.abs(m00) + Math.abs(m10),
				Math.abs(m01) + Math.abs(m11));
	}
}
