/*
 * Adapts CommandContext so that subclasses receive command output one line at a time. getOut and
 * getErr return buffering streams that split written bytes at \n, \r\n or a lone \r and pass each
 * complete line, terminator included, to the abstract out or err callback, together with the
 * terminator's length. getIn returns the constructor's stream unchanged. match is a helper for
 * subclasses that parse those lines with Perl5-style regular expressions.
 */
package com.sydalia.javaperf.util.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

public abstract class AbstractLineOrientedCommandContext
    implements CommandContext {

  /**
   * Only the input stream is supplied; the out and err streams are created for each instance by
   * the field initializers below.
   */
  protected AbstractLineOrientedCommandContext(
      final InputStream in) {
    super();
    this.in = in;
  }

  public InputStream getIn() {
    return this.in;
  }

  public OutputStream getOut() {
    return this.out;
  }

  public OutputStream getErr() {
    return this.err;
  }

  /**
   * Receives each complete standard-output line. data[start, start+length) includes the
   * terminator, and eol is its byte count: 1 for \n or a lone \r, 2 for \r\n. data is the stream's
   * working buffer and later writes may shift or replace it, so an implementation that keeps the
   * bytes must copy them.
   */
  protected abstract void out(
      byte[] data, int start, int length, int eol)
      throws IOException;

  /**
   * Same contract as out, for lines written to getErr.
   */
  protected abstract void err(
      byte[] data, int start, int length, int eol)
      throws IOException;

  /**
   * Returns null when there is no match; otherwise returns one string per group, with index 0
   * holding the whole match. re uses Perl5Util syntax, such as "/(\\d+) ms/".
   */
  protected String[]
      match(final String re,
            final String string) {
    String[] matches = null;
    if (this.regex == null) {
      this.regex = new Perl5Util();
    }
    if (!this.regex.match(re, string)) {
      return null;
    }
    // getMatch reads the state that the match call just above left on the Perl5Util instance,
    // which every call on this context shares.
    MatchResult result = this.regex.getMatch();
    int groupCount = result.groups();
    matches = new String[groupCount];
    for (int i = 0; i < groupCount; i++) {
      // A group that did not take part in the match has a negative offset and becomes null.
      matches[i] = result.beginOffset(i) < 0 ? null
          : string.substring(result.beginOffset(i),
                             result.endOffset(i));
    }
    return matches;
  }

  private final InputStream in;

  private final OutOutputStream out =
      new OutOutputStream();

  private final ErrOutputStream err =
      new ErrOutputStream();

  private Perl5Util regex;

  /**
   * Routes the lines found by the shared buffering logic to the enclosing context's out callback.
   */
  private final class OutOutputStream
      extends
        AbstractLineOrientedCommandContext.AbstractOutputStream {

    OutOutputStream() {
      super();
    }

    protected void emit(final byte[] data,
                        final int start,
                        final int length,
                        final int eol)
        throws IOException {
      AbstractLineOrientedCommandContext.this.out(data,
                                                  start,
                                                  length,
                                                  eol);
    }
  }

  /**
   * Routes the lines to the enclosing context's err callback.
   */
  private final class ErrOutputStream
      extends
        AbstractLineOrientedCommandContext.AbstractOutputStream {

    ErrOutputStream() {
      super();
    }

    protected void emit(final byte[] data,
                        final int start,
                        final int length,
                        final int eol)
        throws IOException {
      AbstractLineOrientedCommandContext.this.err(data,
                                                  start,
                                                  length,
                                                  eol);
    }
  }

  /**
   * Keeps start <= end <= available <= buffer.length. Bytes before start have already been
   * emitted, bytes from start to end were scanned and hold no finished line, and bytes from end to
   * available are unscanned. Each write appends its bytes and then calls flush0, so a line is
   * emitted as soon as its terminator arrives.
   */
  private abstract static class AbstractOutputStream
      extends
        OutputStream {

    AbstractOutputStream() {
      super();
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(final int b)
        throws IOException {
      ensureCapacity(1);
      this.buffer[this.available++] = (byte) b;
      flush0();
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(final byte[] b)
        throws IOException {
      if (b == null) {
        return;
      }
      int length = b.length;
      if (length == 0) {
        return;
      }
      write(b, 0, length);
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(final byte[] b,
                      final int off,
                      final int len)
        throws IOException {
      if (b == null || len == 0) {
        return;
      }
      ensureCapacity(len);
      System.arraycopy(b,
                       off,
                       this.buffer,
                       this.available,
                       len);
      this.available += len;
      flush0();
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush()
        throws IOException {
      // flush and close only rescan the buffer. Trailing bytes with no terminator stay buffered
      // and are not emitted.
      flush0();
    }

    /**
     * @see java.io.OutputStream#close()
     */
    public void close()
        throws IOException {
      flush0();
    }

    /**
     * Either compacts the buffer or grows it. Compacting example: capacity 256, start 200,
     * available 250, needed 100 gives free = 206, so the 50 pending bytes move to index 0 and
     * available becomes 50.
     */
    private void ensureCapacity(final int needed) {
      int capacity = this.buffer.length;
      int navailable = this.available + needed;
      if (navailable <= capacity) {
        return;
      }
      int free = capacity - this.available + this.start;
      if (needed <= free) {
        System.arraycopy(this.buffer,
                         this.start,
                         this.buffer,
                         0,
                         this.available - this.start);
        this.available -= this.start;
        this.end -= this.start;
        this.start = 0;
        return;
      }
      // Growing example: start 0, available 250, needed 600. This gives navailable 850, so the
      // capacity doubles 512 -> 1024 and the pending bytes are copied to the front of the new
      // array.
      navailable = this.available + needed - this.start;
      int ncapacity = 2 * capacity;
      while (navailable > ncapacity) {
        ncapacity = 2 * ncapacity;
      }
      byte[] nbuffer = new byte[ncapacity];
      System.arraycopy(this.buffer,
                       this.start,
                       nbuffer,
                       0,
                       this.available - this.start);
      this.buffer = nbuffer;
      this.available -= this.start;
      this.end -= this.start;
      this.start = 0;
    }

    /**
     * Scans from end to available and emits every line that is complete. It stops when the
     * unscanned bytes run out or when a \r is the last buffered byte.
     */
    private void flush0()
        throws IOException {
      boolean done = false;
      while (!done) {
        if (this.end >= this.available) {
          done = true;
          continue;
        }
        // When a held \r is rescanned after more bytes arrive, a \r\n pair split across two writes
        // is emitted as a single line with eol 2.
        if (this.end > this.start && this.buffer[this.end - 1] == '\r') {
          this.end--;
        }
        while (this.end < this.available) {
          if (this.buffer[this.end] == '\n') {
            this.end++;
            emit(this.buffer,
                 this.start,
                 this.end - this.start,
                 1);
            this.start = this.end;
            done = this.start >= this.available;
          } else if (this.buffer[this.end] == '\r') {
            this.end++;
            // A \r as the last buffered byte is held without emitting, because the next write may
            // bring the \n of a \r\n pair. end has already moved past it, so a later scan steps
            // back to it first.
            if (this.end >= this.available) {
              done = true;
            } else if (this.buffer[this.end] == '\n') {
              this.end++;
              emit(this.buffer,
                   this.start,
                   this.end - this.start,
                   2);
              this.start = this.end;
              done = this.start >= this.available;
            } else {
              // A \r followed by some byte other than \n ends a line by itself. For example,
              // "a\rb" emits "a\r" with eol 1 and keeps "b" buffered.
              emit(this.buffer,
                   this.start,
                   this.end - this.start,
                   1);
              this.start = this.end;
              done = this.start >= this.available;
            }
          } else {
            this.end++;
          }
        }
      }
    }

    protected abstract void emit(byte[] data,
                                 int start,
                                 int length,
                                 int eol)
        throws IOException;

    private byte[] buffer = new byte[256];

    // First byte in buffer to be processed.
    private int start;

    // First unprocessed byte in buffer .
    private int end;

    // First untouched byte in buffer .
    private int available;

  };

}
