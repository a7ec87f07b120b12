package unnamed;

/**
 * Double arithmetic on raw IEEE-754 bit patterns held in longs. CLDC 1.1 has double but its Math
 * lacks exp, log, pow and atan, which are worked out here by series.
 */
class FloatMath {

	private static final double LN2 = 0.6931471805599453;

	private static double toDouble(long bits) { return Double.longBitsToDouble(bits); }

	private static long toBits(double v) { return Double.doubleToLongBits(v); }

	public static final long parse(String s) { return toBits(Double.parseDouble(s.trim())); }

	public static final long fromLong(long v) { return toBits((double) v); }

	public static final long toLong(long x) { return (long) toDouble(x); }

	public static final long add(long x, long y) { return toBits(toDouble(x) + toDouble(y)); }

	public static final long sub(long x, long y) { return toBits(toDouble(x) - toDouble(y)); }

	public static final long mul(long x, long y) { return toBits(toDouble(x) * toDouble(y)); }

	public static final long multiply(long x, long y) { return mul(x, y); }

	public static final long div(long x, long y) { return toBits(toDouble(x) / toDouble(y)); }

	public static final long negate(long x) { return toBits(-toDouble(x)); }

	public static final int compare(long x, long y) {
		double a = toDouble(x), c = toDouble(y);
		return a < c ? -1 : a > c ? 1 : 0;
	}

	public static final long sin(long x) { return toBits(Math.sin(toDouble(x))); }

	public static final long tan(long x) { return toBits(Math.tan(toDouble(x))); }

	public static final long exp(long x) { return toBits(exp(toDouble(x))); }

	public static final long log(long x) { return toBits(log(toDouble(x))); }

	public static final long pow(long x, long y) { return toBits(exp(toDouble(y) * log(toDouble(x)))); }

	public static final long atan(long x) { return toBits(atan(toDouble(x))); }

	private static double exp(double x) {
		// x = k ln2 + r with |r| <= ln2/2; e^r by its series, then scaled by 2^k.
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2, term = 1.0, sum = 1.0;
		for (int n = 1; n < 30 && term != 0.0; n++) sum += term *= r / n;
		for (; k > 0; k--) sum *= 2.0;
		for (; k < 0; k++) sum *= 0.5;
		return sum;
	}

	private static double log(double x) {
		if (x <= 0.0) return x == 0.0 ? Double.NEGATIVE_INFINITY : Double.NaN;
		// x = m 2^e with m in [1, 2); ln m = 2 atanh((m-1)/(m+1)).
		long bits = Double.doubleToLongBits(x);
		int e = (int) (bits >> 52 & 0x7FF) - 1023;
		double m = Double.longBitsToDouble(bits & 0x800FFFFFFFFFFFFFL | 0x3FF0000000000000L);
		double z = (m - 1.0) / (m + 1.0), z2 = z * z, term = z, sum = 0.0;
		for (int n = 1; n < 80; n += 2, term *= z2) sum += term / n;
		return 2.0 * sum + e * LN2;
	}

	private static double atan(double x) {
		if (x < 0.0) return -atan(-x);
		if (x > 1.0) return Math.PI / 2 - atan(1.0 / x);
		// Halve the angle twice so the series converges fast, then double back.
		for (int i = 0; i < 2; i++) x = x / (1.0 + Math.sqrt(1.0 + x * x));
		double x2 = x * x, term = x, sum = 0.0;
		for (int n = 1; n < 60; n += 2, term *= -x2) sum += term / n;
		return 4.0 * sum;
	}

	/** Decimal text with at most {@code decimals} fraction digits (rounded, trailing zeros dropped). */
	public static final String format(long x, int decimals) {
		double v = toDouble(x);
		if (decimals > 15) decimals = 15;
		StringBuffer sb = ResourceManager.obtainBuffer();
		if (v < 0) {
			sb.append('-');
			v = -v;
		}
		double scale = 1.0;
		for (int i = 0; i < decimals; i++) scale *= 10.0;
		long whole = (long) v;
		long frac = (long) Math.floor((v - whole) * scale + 0.5);
		if (frac >= (long) scale) {
			whole++;
			frac -= (long) scale;
		}
		sb.append(whole);
		if (frac != 0) {
			String digits = Long.toString(frac + (long) scale).substring(1);
			int end = digits.length();
			while (digits.charAt(end - 1) == '0') end--;
			sb.append('.').append(digits.substring(0, end));
		}
		return ResourceManager.releaseBuffer(sb);
	}
}
