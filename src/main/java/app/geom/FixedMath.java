package app.geom;

// Angles in radians with 24 fractional bits, and the sine table they index

public class FixedMath
{
	private static final int TWO_PI = 105414356;

	/**
	 * Entry i is sin(i / 256) with 15 fractional bits, capped at 32767; the 1609 entries
	 * cover one full turn, indexed by angle >> 16.
	 */
	public static final short[] sineTable = new short[1609];

	static
	{
		for (int i = 0; i < sineTable.length; i++)
		{
			sineTable[i] = (short)Math.min(32767, (int)Math.floor(Math.sin(i / 256.0) * 32768 + 0.5));
		}
	}

	// wraps any angle into [0, TWO_PI)
	public static int normalizeAngle(int angle)
	{
		angle %= TWO_PI;
		if (angle < 0)
		{
			angle += TWO_PI;
		}
		return angle;
	}
}
