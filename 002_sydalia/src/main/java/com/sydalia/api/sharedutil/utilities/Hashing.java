package com.sydalia.api.sharedutil.utilities;

/**
 * Hashes string keys into long values (64-bit FNV-1a over the key's characters).
 */
public class Hashing
{
	private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;

	public static long hashKey(String key)
	{
		long hash = FNV_OFFSET_BASIS;
		for (int i = 0; i < key.length(); i++)
		{
			// The whole 16-bit char is XORed, not its bytes, so non-ASCII keys hash unlike
			// byte-wise FNV-1a.
			hash ^= key.charAt(i);
			// Overflow wraps modulo 2^64, as FNV requires.
			hash *= FNV_PRIME;
		}
		return hash;
	}
}
