import java.util.Random;

/**
 * Random number generator seeded with the current time.
 *
 * Extends {@link java.util.Random} and supplies its own
 * {@code nextInt(int)}.
 */
public final class SeededRandom extends Random {

	/**
	 * Creates a generator seeded with the current system time.
	 */
	public SeededRandom() {
		super(System.currentTimeMillis());
	}

	/**
	 * Returns a pseudo-random int between 0 (inclusive) and n (exclusive).
	 *
	 * Uses a fast path for powers of two and rejection sampling otherwise
	 * to avoid modulo bias.
	 *
	 * @param n the bound, must be positive
	 * @return a pseudo-random int between 0 (inclusive) and n (exclusive)
	 * @throws IllegalArgumentException if n is not positive
	 */
	public final int nextInt(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}

		// Fast path for power-of-two bounds: (n & -n) == n
		if ((n & -n) == n) {
			return (int)((long) n * next(31) >> 31);
		}

		// Rejection sampling for non-power-of-two bounds
		// to avoid modulo bias.
		int bits, value;
		do {
			bits = next(31);
			value = bits % n;
		} while (bits - value + (n - 1) < 0);
		return value;
	}
}
