/*
 * Runs a serialized Action in a separate Java process and returns its result or rethrows its
 * failure. On the parent side, start wraps the caller's context in ActionCommandContext. That
 * context puts a length-prefixed serialized action in front of the child's input and starts a
 * thread that decodes frames from the pipe returned by getOut. On the child side, main reads that
 * request and turns System.out and System.err into tagged frames on the real standard output. It
 * then runs the action and writes a final tag-0 frame carrying an error flag plus the result or
 * throwable. The parent forwards tag-1 and tag-2 frames to the caller's out and err, and hands the
 * tag-0 payload to waitForAction.
 */
package com.sydalia.javaperf.util.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;

public class ActionCommand extends JavaCommand {

  /**
   * Entry point for the child process. Each frame is a tag byte: 1 is stdout, 2 is stderr, 0 is
   * the result. For tags 1 and 2 a boolean follows; true means a single byte follows, false means
   * an int length plus that many bytes follow.
   */
  public static void main(final String[] args)
      throws Exception {
    DataOutputStream out =
        new DataOutputStream(System.out);
    // Both redirected streams write to one DataOutputStream. The err PrintStream auto-flushes and
    // the out PrintStream does not.
    System.setOut(new PrintStream(new MultiplexOutputStream(
                                                            (byte) 1,
                                                            out)));
    System.setErr(new PrintStream(
                                  new MultiplexOutputStream((byte) 2,
                                                            out),
                                  true));
    // Reads exactly the int length and serialized Action that ActionCommandContext prepends.
    // Anything after that on System.in is the caller's own input.
    DataInputStream data = new DataInputStream(System.in);
    int length = data.readInt();
    byte[] bytes = new byte[length];
    data.readFully(bytes);
    ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(
                                                       bytes));
    Action action = (Action) in.readObject();
    try {
      Object result = action.run();
      // Locks the same object as MultiplexOutputStream, so the result frame cannot be interleaved
      // with output frames written by other threads.
      synchronized (out) {
        byte[] tmp = toByteArray(false, result);
        out.writeByte(0);
        out.writeInt(tmp.length);
        out.write(tmp);
        out.flush();
      }
    } catch (Throwable cause) {
      synchronized (out) {
        // The stack trace passes through System.err, becoming tag-2 frames, before the tag-0
        // frame. The parent stops decoding at tag 0, so output written after the result frame is
        // not forwarded.
        cause.printStackTrace();
        out.writeByte(0);
        byte[] tmp = toByteArray(true, cause);
        out.writeInt(tmp.length);
        out.write(tmp);
        out.flush();
      }
    }
    System.out.flush();
    System.err.flush();
    out.close();
    // The exit status is 0 even when the action failed; the failure travels in the result payload
    // instead.
    System.exit(0);
  }

  /**
   * Payload layout read back by waitForAction: a boolean error flag, then the result or Throwable,
   * both in one object stream.
   */
  private static byte[] toByteArray(
      final boolean error, final Object object)
      throws Exception {
    ByteArrayOutputStream buffer =
        new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(buffer);
    out.writeBoolean(error);
    out.writeObject(object);
    out.close();
    return buffer.toByteArray();
  }

  private static class MultiplexOutputStream
      extends
        OutputStream {

    MultiplexOutputStream(final byte tag,
                          final DataOutputStream out) {
      super();
      this.tag = tag;
      this.out = out;
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(final int b)
        throws IOException {
      // Single-byte frame: tag, true, then the byte.
      synchronized (this.out) {
        this.out.writeByte(this.tag);
        this.out.writeBoolean(true);
        this.out.write(b);
      }
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(final byte[] buffer)
        throws IOException {
      if (buffer == null) {
        return;
      }
      if (buffer.length == 0) {
        return;
      }
      // Block frame: tag, false, int length, then the bytes.
      synchronized (this.out) {
        this.out.writeByte(this.tag);
        this.out.writeBoolean(false);
        this.out.writeInt(buffer.length);
        this.out.write(buffer);
      }
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(final byte[] buffer,
                      final int offset,
                      final int length)
        throws IOException {
      if (buffer == null) {
        return;
      }
      if (buffer.length == 0) {
        return;
      }
      byte test = buffer[offset + length - 1];
      synchronized (this.out) {
        this.out.writeByte(this.tag);
        this.out.writeBoolean(false);
        this.out.writeInt(length);
        this.out.write(buffer,
                       offset,
                       length);
      }
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush()
        throws IOException {
      synchronized (this.out) {
        this.out.flush();
      }
    }

    /**
     * @see java.io.OutputStream#close()
     */
    public void close()
        throws IOException {
      synchronized (this.out) {
        this.out.flush();
      }
    }

    private final byte tag;

    private final DataOutputStream out;
  }

  /**
   * Parent-side context: it feeds the request to the child and decodes the child's framed output
   * on a daemon thread. The constructor starts that thread, so frames are read even before
   * waitForAction is called.
   */
  private static class ActionCommandContext
      extends
        Thread
      implements
        CommandContext {

    ActionCommandContext(final Action action,
                         final CommandContext context)
        throws IOException {
      super();
      setDaemon(true);
      this.commandContext = context;
      ByteArrayOutputStream buffer =
          new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(buffer);
      out.writeObject(action);
      out.close();
      byte[] bytes = buffer.toByteArray();
      // The same buffer is reused to build the request: an int length followed by the serialized
      // action bytes.
      buffer.reset();
      DataOutputStream data = new DataOutputStream(buffer);
      data.writeInt(bytes.length);
      data.write(bytes);
      data.close();
      ByteArrayInputStream request =
          new ByteArrayInputStream(buffer.toByteArray());
      this.in =
          new SequenceInputStream(request, context.getIn());
      // Anything written to getOut goes through this pipe and is read by run. A writer blocks once
      // the pipe's buffer is full until run reads more.
      this.out = new PipedOutputStream();
      this.pipe = new PipedInputStream(this.out);
      start();
    }

    /**
     * @see com.sydalia.javaperf.util.runtime.CommandContext#getIn()
     */
    public InputStream getIn()
        throws IOException {
      return this.in;
    }

    /**
     * @see com.sydalia.javaperf.util.runtime.CommandContext#getOut()
     */
    public OutputStream getOut()
        throws IOException {
      return this.out;
    }

    /**
     * @see com.sydalia.javaperf.util.runtime.CommandContext#getErr()
     */
    public OutputStream getErr()
        throws IOException {
      // err is not decoded and goes straight to the caller's context. System.err output inside
      // main arrives instead as tag-2 frames on the out stream.
      return this.commandContext.getErr();
    }

    /**
     * Blocks until run has stored a result or failed. If run ended without a tag-0 frame, result
     * is empty and building the ObjectInputStream throws.
     */
    public Object waitForAction()
        throws Exception {
      if (!this.done) {
        synchronized (this.result) {
          while (!this.done) {
            this.result.wait();
          }
        }
      }
      ObjectInputStream in =
          new ObjectInputStream(new ByteArrayInputStream(
                                                         this.result.toByteArray()));
      boolean error = in.readBoolean();
      if (error) {
        Throwable cause = (Throwable) in.readObject();
        // Error and Exception are rethrown as they are. Any other Throwable is printed and
        // replaced with a bare RuntimeException.
        if (cause instanceof Error) {
          throw (Error) cause;
        }
        if (cause instanceof Exception) {
          throw (Exception) cause;
        }
        cause.printStackTrace();
        throw new RuntimeException();
      }
      Object result = in.readObject();
      return result;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
      try {
        DataInputStream data = new DataInputStream(this.pipe);
        // The buffer grows to the largest frame seen so far and never shrinks.
        byte[] buffer = new byte[256];
        for (;;) {
          // Frames with an unknown tag are skipped without reading a body. Any read failure,
          // including the child's stream ending without a tag-0 frame, ends the thread and releases
          // waiters.
          int tag = data.readByte();
          // Frames with tag 0 end the loop. Frames with tags 1 and 2 are copied to the caller's
          // out and err.
          if (tag == 0) {
            int length = data.readInt();
            if (length > buffer.length) {
              buffer = new byte[length];
            }
            data.readFully(buffer,
                           0,
                           length);
            // Sets done and wakes every waiter under the lock that waitForAction holds while it
            // checks done.
            synchronized (this.result) {
              this.result.write(buffer,
                                0,
                                length);
              this.done = true;
              this.result.notifyAll();
              return;
            }
          } else if (tag == 1) {
            boolean one = data.readBoolean();
            if (one) {
              this.commandContext.getOut().write(data.readByte());
            } else {
              int length = data.readInt();
              if (length > buffer.length) {
                buffer = new byte[length];
              }
              data.readFully(buffer,
                             0,
                             length);
              this.commandContext.getOut().write(buffer,
                                                 0,
                                                 length);
            }
          } else if (tag == 2) {
            boolean one = data.readBoolean();
            if (one) {
              this.commandContext.getErr().write(data.readByte());
            } else {
              int length = data.readInt();
              if (length > buffer.length) {
                buffer = new byte[length];
              }
              data.readFully(buffer,
                             0,
                             length);
              this.commandContext.getErr().write(buffer,
                                                 0,
                                                 length);
              // Only block writes to err are flushed here. Single bytes and out writes are left to
              // the caller's streams.
              this.commandContext.getErr().flush();
            }
          }
        }
      } catch (Throwable cause) {
        // Sets done even on failure so that waitForAction does not block forever.
        cause.printStackTrace();
        synchronized (this.result) {
          this.done = true;
          this.result.notifyAll();
        }
        return;
      }
    }

    private CommandContext commandContext;

    private SequenceInputStream in;

    private ByteArrayOutputStream result =
        new ByteArrayOutputStream();

    private boolean done;

    private PipedOutputStream out;

    private PipedInputStream pipe;
  }

  public ActionCommand(final Action action) {
    super();
    this.action = action;
    // Caches the Class in the static field on first use and passes its name to setMainClass.
    setMainClass(ActionCommand.actionCommandClass == null
        ? (ActionCommand.actionCommandClass =
            loadClass("com.sydalia.javaperf.util.runtime.ActionCommand"))
          .getName()
        : ActionCommand.actionCommandClass.getName());
  }

  /**
   * The result is read before waiting for exit, so the decoding thread finishes with the tag-0
   * frame before the process is awaited.
   */
  public Object execute(final CommandContext context)
      throws Exception {
    CommandHandle handle = start(context);
    Object result = waitForAction(handle);
    handle.waitForExit();
    return result;
  }

  /**
   * Returns null for a null handle, or for a handle whose context is not an ActionCommandContext.
   */
  public Object waitForAction(final CommandHandle handle)
      throws Exception {
    if (handle == null) {
      return null;
    }
    CommandContext context = handle.getCommandContext();
    if (context instanceof ActionCommandContext) {
      return ((ActionCommandContext) context).waitForAction();
    }
    return null;
  }

  /**
   * @see com.sydalia.javaperf.util.runtime.JavaCommand#start(com.sydalia.javaperf.util.runtime.CommandContext)
   */
  public CommandHandle start(final CommandContext context)
      throws IOException {
    // Constructing the context starts the decoding thread before super.start runs.
    return super.start(new ActionCommandContext(this.action,
                                                context));
  }

  private Action action;

  private static ObjectOutputStream out;
  static Class actionCommandClass;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError and throws it through rethrow, so it is
   * unchecked here.
   */
  static Class loadClass(String className){
	    try {
	      try { return Class.forName(className);}
	      catch (ClassNotFoundException e) {
	        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	      }
	    } catch (Throwable t) { throw rethrow(t);
	    }
	  }
  /**
   * The cast to T is erased, which lets any Throwable be thrown without declaring it. The method
   * never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	    throw (T) t;
	  }
}
