/*
 * Carries many logical connections over one physical connection, writing each send as a frame of
 * id, type byte, length and payload. connect opens a logical connection from this side under a
 * positive number and sends OPEN. The thread started by startConnectionHandler reads frames,
 * negates each id and routes the frame through connectionByID, creating a MultiplexConnection on
 * OPEN and passing it to the handler. Each logical connection queues the byte arrays it receives
 * for its input stream and writes through the shared send. The monitor of connectionByID also
 * guards closed; once the reader stops, close ends every logical input and closes the physical
 * connection.
 */
package com.sydalia.javaperf.lib.net.multiplex;

import com.sydalia.javaperf.lib.net.AbstractConnection;
import com.sydalia.javaperf.lib.net.AbstractConnectionHandler;
import com.sydalia.javaperf.lib.net.Connection;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Carries many logical connections over one physical connection.
 * <P>
 * Each frame is: int id, byte type (OPEN, DATA or CLOSE), int length, data. The id is the
 * sender's number for the logical connection; the receiver knows it under the negated number,
 * so both sides may open connections without agreeing on numbers. CLOSE ends the sender's
 * direction only.
 */
public class MultiplexEndPoint
{
  /**
   * Frame types, written as one byte after the id; the reader compares that byte against these
   * values.
   */
  private static final int OPEN  = 0;
  private static final int DATA  = 1;
  private static final int CLOSE = 2;

  private final Connection       connection;
  private final DataInputStream  in;
  private final DataOutputStream out;
  /**
   * Maps Integer id to MultiplexConnection: this side's connections sit under positive numbers
   * from nextID, and the peer's under the negated peer number, so the two sets never collide; its
   * monitor also guards nextID and closed.
   */
  private final Map              connectionByID = new HashMap();
  /**
   * Starts at 1, so every id this side hands out is positive and the negated ids of the peer's
   * connections are negative.
   */
  private int                    nextID = 1;
  private boolean                closed;

  public MultiplexEndPoint(Connection connection) throws IOException
  {
    this.connection = connection;
    // Both streams are buffered; send flushes after each frame, so no frame is held back in the
    // buffer.
    this.in  = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
    this.out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
  }

  /**
   * Start the thread that reads the physical connection and hands each connection that the
   * other side opens to the handler.
   */
  public void startConnectionHandler(final AbstractConnectionHandler connectionHandler)
  {
    Thread thread = new Thread("MultiplexEndPoint") {
      public void run()
      {
        try {
          for (;;) {
            // The peer writes its own number for the connection; negating it gives this side's
            // key, e.g. the peer's connection 3 is stored under -3.
            Integer id = new Integer(-in.readInt());
            int type = in.readByte();
            // OPEN and CLOSE frames carry length 0 and give an empty array here.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            MultiplexConnection multiplexConnection;
            // The lookup and the insert share one critical section with connect and forget; an
            // OPEN replaces any entry already stored under that id.
            synchronized (connectionByID) {
              multiplexConnection = (MultiplexConnection)connectionByID.get(id);
              if (type == OPEN) {
                multiplexConnection = new MultiplexConnection(id.intValue());
                connectionByID.put(id, multiplexConnection);
              }
            }
            // DATA or CLOSE for an id that is not in the map, because it was never opened or was
            // already forgotten, is dropped.
            if (multiplexConnection == null) {
              continue;
            }
            if (type == OPEN) {
              // processConnection runs on this reader thread, and no further frame for any
              // connection is read until it returns.
              connectionHandler.processConnection(multiplexConnection);
            }
            else if (type == DATA) {
              multiplexConnection.received(data);
            }
            else {
              multiplexConnection.receivedEnd();
            }
          }
        }
        catch (IOException cause) {
          // Any read failure ends the loop, including end of stream, which readInt reports as an
          // EOFException.
          trace.log(TraceLevel.DEBUG, this, "closed", cause);
        }
        finally {
          // close runs on every way out of the loop, so blocked readers and waitUntilClosed are
          // woken.
          close();
        }
      }
    };
    // As a daemon, the reader does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Open a new connection to the other side.
   */
  public Connection connect() throws IOException
  {
    MultiplexConnection multiplexConnection;

    synchronized (connectionByID) {
      if (closed) {
        throw new IOException("Connection closed.");
      }
      // Id assignment and registration happen together under the lock, so no two connections share
      // an id, and the entry exists before the peer can answer the OPEN.
      multiplexConnection = new MultiplexConnection(nextID++);
      connectionByID.put(new Integer(multiplexConnection.id), multiplexConnection);
    }
    // Sent after the map lock is released; send itself takes out first and then the map lock
    // through isClosed.
    send(multiplexConnection.id, OPEN, null, 0, 0);
    return multiplexConnection;
  }

  public void waitUntilClosed() throws InterruptedException
  {
    // Returns only after close has set closed and called notifyAll on this same monitor.
    synchronized (connectionByID) {
      while (!closed) {
        connectionByID.wait();
      }
    }
  }

  public boolean isClosed()
  {
    synchronized (connectionByID) {
      return closed;
    }
  }

  private void close()
  {
    ArrayList connections;

    synchronized (connectionByID) {
      closed = true;
      // The connections are copied and the map cleared under the lock, and receivedEnd is called
      // only after the lock is released, because receivedEnd locks each connection and may lock
      // the map again through forget.
      connections = new ArrayList(connectionByID.values());
      connectionByID.clear();
      connectionByID.notifyAll();
    }
    for (Iterator i = connections.iterator(); i.hasNext(); ) {
      ((MultiplexConnection)i.next()).receivedEnd();
    }
    try {
      connection.close();
    }
    catch (IOException ignored) {
      trace.log(TraceLevel.DEBUG, this, "ignored", ignored);
    }
  }

  private void send(int id, int type, byte[] data, int offset, int length) throws IOException
  {
    // The whole frame is written under the out lock, so frames from concurrent writers never
    // interleave; data may be null when length is 0, as for OPEN and CLOSE.
    synchronized (out) {
      if (isClosed()) {
        throw new IOException("Connection closed.");
      }
      out.writeInt(id);
      out.writeByte(type);
      out.writeInt(length);
      if (length > 0) {
        out.write(data, offset, length);
      }
      out.flush();
    }
  }

  /**
   * One logical connection.
   */
  private class MultiplexConnection extends AbstractConnection
  {
    /**
     * For a connection the peer opened this is negative, and the peer's negation turns it back
     * into the peer's own number.
     */
    final int                id;
    /**
     * Received payloads in arrival order; offset is how far the head array has been read.
     */
    private final LinkedList received = new LinkedList();
    private int              offset;
    private boolean          inputEnded;
    private boolean          outputEnded;

    MultiplexConnection(int id)
    {
      this.id = id;
    }

    synchronized void received(byte[] data)
    {
      // Payloads that arrive after input has ended are discarded, and empty ones are never queued,
      // so every queued array has bytes left to read.
      if (!inputEnded && data.length > 0) {
        received.add(data);
        notifyAll();
      }
    }

    synchronized void receivedEnd()
    {
      // The entry leaves the map only after both directions have ended.
      inputEnded = true;
      notifyAll();
      if (outputEnded) {
        forget();
      }
    }

    private void forget()
    {
      synchronized (connectionByID) {
        connectionByID.remove(new Integer(id));
      }
    }

    private final InputStream inputStream = new InputStream() {
      public int read() throws IOException
      {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
      }

      public int read(byte[] buffer, int off, int len) throws IOException
      {
        synchronized (MultiplexConnection.this) {
          // Waits while the queue is empty and input is still open; returns -1 once input has
          // ended and the queue is drained.
          while (received.isEmpty()) {
            if (inputEnded) {
              return -1;
            }
            try {
              MultiplexConnection.this.wait();
            }
            catch (InterruptedException cause) {
              throw new InterruptedIOException();
            }
          }
          byte[] data = (byte[])received.getFirst();
          // Copies from the head array only; e.g. with 10 bytes in the head, offset 6 and len 8,
          // it copies 4 bytes, drops the head and resets offset to 0.
          int n = Math.min(len, data.length - offset);
          System.arraycopy(data, offset, buffer, off, n);
          offset += n;
          if (offset == data.length) {
            received.removeFirst();
            offset = 0;
          }
          return n;
        }
      }

      public int available()
      {
        synchronized (MultiplexConnection.this) {
          // Counts only what is left of the head array, not the whole queue.
          return received.isEmpty() ? 0 : ((byte[])received.getFirst()).length - offset;
        }
      }
    };

    private final OutputStream outputStream = new OutputStream() {
      public void write(int b) throws IOException
      {
        write(new byte[] {(byte)b}, 0, 1);
      }

      public void write(byte[] buffer, int off, int len) throws IOException
      {
        if (outputEnded) {
          throw new IOException("Stream closed.");
        }
        // Each write becomes one DATA frame; a write with len 0 still sends a frame, which the
        // receiver drops as empty.
        send(id, DATA, buffer, off, len);
      }

      public void close() throws IOException
      {
        boolean forget;

        // Repeated calls return at once; forget runs only when input has already ended.
        synchronized (MultiplexConnection.this) {
          if (outputEnded) {
            return;
          }
          outputEnded = true;
          forget = inputEnded;
        }
        if (forget) {
          forget();
        }
        // CLOSE is not sent once the end point has closed, because send would then throw.
        if (!isClosed()) {
          send(id, CLOSE, null, 0, 0);
        }
      }
    };

    public InputStream getInputStream()
    {
      return inputStream;
    }

    public OutputStream getOutputStream()
    {
      return outputStream;
    }

    public void close() throws IOException
    {
      synchronized (this) {
        // Pending input is discarded so that reads return -1 at once; closing the output stream
        // then sends CLOSE and forgets the connection, because input is already marked ended.
        inputEnded = true;
        received.clear();
        notifyAll();
      }
      outputStream.close();
    }
  }

  /**
   * Logger for the reader's close and for close failures that are ignored.
   */
  private static final Trace trace = Trace.getInstance(MultiplexEndPoint.class);
}
