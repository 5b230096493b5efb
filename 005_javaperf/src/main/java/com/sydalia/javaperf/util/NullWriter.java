package com.sydalia.javaperf.util;

import java.io.Writer;

/**
 * A writer that discards everything written to it.
 */
public class NullWriter extends Writer {
   /**
    * Every write lands here and is dropped; flush and close have nothing to release.
    */
   public void write(char[] buffer, int offset, int length) {
   }

   public void flush() {
   }

   public void close() {
   }
}
