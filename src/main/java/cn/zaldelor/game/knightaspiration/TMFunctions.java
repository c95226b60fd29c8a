package cn.zaldelor.game.knightaspiration;

import java.util.Random;

/**
 * Small helpers: random numbers, text replacement, integer square root.
 */
public final class TMFunctions {
	private static final Random random = new Random();

	/** A random number from 0 to n - 1 (0 when n is not positive). */
	public static int RandomPositive(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** src with every occurrence of target replaced by replacement. */
	public static String replace(String src, String target, String replacement) {
		return src.replace(target, replacement);
	}

	/** The integer square root (rounded down). */
	public static int sqrt(int n) {
		return (int) Math.sqrt(n);
	}
}
