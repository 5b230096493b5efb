package com.sydalia.javaperf.util;

/**
 * Prime numbers, for sizing hash tables.
 */
public abstract class Primes {
	/**
	 * The smallest prime that is not less than the number; 2 for anything below 2.
	 */
	public static int getCeilingPrime(int number) {
		// Starts at 2 for any smaller input, since 0, 1 and negatives are not prime.
		for (int candidate = number < 2 ? 2 : number;; candidate++) {
			if (isPrime(candidate)) return candidate;
		}
	}

	private static boolean isPrime(int number) {
		// Testing divisor <= number / divisor rather than divisor * divisor <= number keeps the
		// product from overflowing near Integer.MAX_VALUE.
		for (int divisor = 2; divisor <= number / divisor; divisor++) {
			if (number % divisor == 0) return false;
		}
		return true;
	}
}
