package com.sydalia.javaperf.runtime;

import java.io.OutputStream;

/**
 * A lightweight / simple implementation of the SHA-1 (Secure Hash Algorithm)
 * as an output stream.
 *
 * NOTE: Only the first 8 bytes of the 20 byte digest are returned, since that
 * is all that is needed to compute a SUID.
 */
public final class SHAOutputStream
    extends OutputStream
{
  /* SHA-1 round constants */
  private static final int K0 = 0x5A827999;
  private static final int K1 = 0x6ED9EBA1;
  private static final int K2 = 0x8F1BBCDC;
  private static final int K3 = 0xCA62C1D6;

  /**
   * Buffer for the words being hashed.
   */
  private int words[] = new int[80];

  /**
   * Total number of bytes written to generate the current hash.
   */
  private long count;

  /**
   * The five words of the hash state.
   */
  private int h0 = 0x67452301;
  private int h1 = 0xefcdab89;
  private int h2 = 0x98badcfe;
  private int h3 = 0x10325476;
  private int h4 = 0xc3d2e1f0;

  /**
   * Constructs an instance of SHA.
   */
  public SHAOutputStream()
  {
  }

  public void write(int b)
  {
    // Bytes are packed big-endian into the current 16-word block: byte 0 of a word goes to bits
    // 24-31, byte 3 to bits 0-7. For count 5, wordIndex is 1 and shift is 16.
    int wordIndex = (((int)count) & 0x3F) >>> 0x2;
    int shift = ((~((int)count)) & 0x3) << 0x3;

    // Only the target byte is cleared and replaced, so words left over from the previous block
    // never leak into the new one.
    words[wordIndex] = (words[wordIndex] & (~(0xFF << shift))) | ((b & 0xFF) << shift);

    // The test runs before count is incremented, so 0x3F means this call wrote the 64th byte of
    // the block.
    if ((((int)count) & 0x3F) == 0x3F)
      computeBlock();

    count++;
  }

  public void write(byte bytes[])
  {
    write(bytes, 0, bytes.length);
  }

  public void write(byte bytes[], int offset, int length)
  {
    /* write single bytes until count is word aligned */
    for (; length > 0 && (((int)count) & 0x3) != 0; length--, offset++)
      write(bytes[offset]);

    // Once count is word aligned, whole words are stored directly; this must give the same result
    // as four single-byte writes.
    while (length >= 4) {
      int k = (((int)count) & 0x3F) >> 0x2;

      words[k] = ((bytes[offset] & 0xFF) << 24) |
          ((bytes[offset + 1] & 0xFF) << 16) |
          ((bytes[offset + 2] & 0xFF) << 8) |
          (bytes[offset + 3] & 0xFF);

      count += 4;

      // Here count has already been advanced, so a block is complete when the low six bits wrap to
      // zero.
      if ((((int)count) & 0x3F) == 0)
        computeBlock();

      length -= 4;
      offset += 4;
    }

    while (length > 0) {
      write(bytes[offset]);
      length--;
      offset++;
    }
  }

  /**
   * Finishes the hash and gets the first 8 bytes of the 20 byte digest as a
   * little-endian long.
   * @return The resulting hash.
   */
  public long getHashCode()
  {
    byte digest[] = new byte[20];
    // The length is taken before padding, because the padding writes below also advance count. For
    // 3 bytes written, bitLength is 24.
    long bitLength = count << 3L;

    /* add end-of-data bit */
    write(0x80);

    /* pad with zeros until 8 bytes short of a 64 byte block */
    while ((((int)count) & 0x3FL) != 56)
      write(0);

    /* add 64 bit big-endian length */
    words[14] = (int)(bitLength >>> 32L);
    // The ordinary int cast keeps the low 32 bits, and the mask leaves the value unchanged.
    words[15] = (int)(bitLength & 0xffffffffffffffffL);

    // The length words bypass write(), so count is advanced by hand to reach the block boundary.
    count += 8;

    /* compute the final block */
    computeBlock();

    /* store the 20 byte hash value */
    digest[0] = (byte)(h0 >>> 24);
    digest[1] = (byte)(h0 >>> 16);
    digest[2] = (byte)(h0 >>> 8);
    digest[3] = (byte)(h0);

    digest[4] = (byte)(h1 >>> 24);
    digest[5] = (byte)(h1 >>> 16);
    digest[6] = (byte)(h1 >>> 8);
    digest[7] = (byte)(h1);

    digest[8] = (byte)(h2 >>> 24);
    digest[9] = (byte)(h2 >>> 16);
    digest[10] = (byte)(h2 >>> 8);
    digest[11] = (byte)(h2);

    digest[12] = (byte)(h3 >>> 24);
    digest[13] = (byte)(h3 >>> 16);
    digest[14] = (byte)(h3 >>> 8);
    digest[15] = (byte)(h3);

    digest[16] = (byte)(h4 >>> 24);
    digest[17] = (byte)(h4 >>> 16);
    digest[18] = (byte)(h4 >>> 8);
    digest[19] = (byte)(h4);

    /* Convert the first 8 bytes to a long, first byte lowest */

    long result = 0;
    // The loop walks from byte 7 down to byte 0, so digest[0] ends in the lowest 8 bits of the
    // result.
    for (int i = Math.min(digest.length, 8) - 1; i >= 0; i--) {
      result <<= 8;
      result |= (digest[i] & 0xFFL);
    }

    return result;
  }

  /**
   * Processes one 64 byte block of words.
   */
  private void computeBlock()
  {
    // This expands the 16 message words into the 80-word schedule; indices 16 to 79 are
    // overwritten on every block.
    for (int i = 0x10; i <= 0x4f; i++) {
      int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];

      words[i] = (mixed << 0x1 | mixed >>> 31);
    }

    int hashA = h0;
    int hashB = h1;
    int hashC = h2;
    int hashD = h3;
    int hashE = h4;

    for (int i = 0; i < 0x14; i++) {
      final int temp = (hashA << 5 | hashA >>> 27) + ((hashB & hashC) | (~hashB & hashD)) + hashE + 
          words[i] + K0;
      
      hashE = hashD;
      hashD = hashC;
      hashC = hashB << 30 | hashB >>> 2;
      hashB = hashA;
      hashA = temp;
    }

    for (int i = 0x14; i < 0x28; i++) {
      final int temp = (hashA << 5 | hashA >>> 27) + (hashB ^ hashC ^ hashD) + hashE + words[i] + 
          K1;

      hashE = hashD;
      hashD = hashC;
      hashC = hashB << 30 | hashB >>> 2;
      hashB = hashA;
      hashA = temp;
    }

    for (int i = 0x28; i < 0x3c; i++) {
      final int temp = (hashA << 5 | hashA >>> 27) + 
          ((hashB & hashC) | (hashB & hashD) | (hashC & hashD)) + hashE + 
          words[i] + K2;

      hashE = hashD;
      hashD = hashC;
      hashC = hashB << 30 | hashB >>> 2;
      hashB = hashA;
      hashA = temp;
    }

    for (int i = 0x3c; i < 0x50; i++) {
      final int temp = (hashA << 5 | hashA >>> 27) + (hashB ^ hashC ^ hashD) + hashE + words[i] + 
          K3;

      hashE = hashD;
      hashD = hashC;
      hashC = hashB << 30 | hashB >>> 2;
      hashB = hashA;
      hashA = temp;
    }

    // The additions wrap modulo 2^32, as the hash requires.
    h0 += hashA;
    h1 += hashB;
    h2 += hashC;
    h3 += hashD;
    h4 += hashE;
  }
}
