package com.sydalia.javaperf.instrumenter;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

/**
 * This class provides additional instrument entry points, including one that works on a ByteBuffer
 * instead of a byte array.
 *
 */
public abstract class Instrumenter1_5 extends Instrumenter {
  /**
   * Delegates to the plug-in callback.
   */
  public static byte[] instrument(ClassLoader classLoader, String className, byte[] bytes, int offset, int length, ProtectionDomain protectionDomain, String codesource) {

    return Instrumenter.instrument(classLoader, className, bytes, offset, length, protectionDomain);
  }

  /**
   * Copies the class bytes out of the buffer and delegates to the plug-in callback.
   */
  public static ByteBuffer instrument(ClassLoader classLoader, String className, ByteBuffer byteBuffer, int offset, int length, ProtectionDomain protectionDomain, String codesource) {
    byte[] bytes = new byte[length];
    // The caller's position and limit are restored even if the copy fails.
    int savedPosition = byteBuffer.position();
    int savedLimit = byteBuffer.limit();
    try {
      byteBuffer.position(offset);
      byteBuffer.limit(offset + length);
      byteBuffer.get(bytes, 0, length);
    } finally {
      byteBuffer.position(savedPosition);
      byteBuffer.limit(savedLimit);
    }

    // the copied bytes start at index 0 of the new array
    byte[] nbytes = Instrumenter.instrument(classLoader, className, bytes, 0, length, protectionDomain);
    if (nbytes == null)
      return null;

    // The result buffer is direct, with position 0 and limit at the instrumented length.
    ByteBuffer nbuffer = ByteBuffer.allocateDirect(nbytes.length);
    nbuffer.put(nbytes);
    nbuffer.flip();

    return nbuffer;
  }
}
