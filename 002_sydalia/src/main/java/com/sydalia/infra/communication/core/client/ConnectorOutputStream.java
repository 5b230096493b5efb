/*
 * Output stream for a request body, with one of two modes fixed by the data length given at
 * construction. With a length, the header carrying it is sent at once and every write goes
 * straight to the socket stream. Without one, writes are queued in order and their bytes counted,
 * and close sends the header with that total and then replays the queue. close only flushes and
 * leaves the socket open, so the reply can still be read afterwards.
 */
package com.sydalia.infra.communication.core.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;

class ConnectorOutputStream extends OutputStream
  {

  private Connector caller;
  private LinkedList<ConnectorOutputStreamElement> list;
  private int totalAmount;
  private OutputStream out;
  private Integer m_dataLength;
  private boolean m_dataLenghGiven = false;


  ConnectorOutputStream(Connector who, OutputStream theOutput, Integer dataLength) throws IOException
    {
    caller = who;
    out = theOutput;
    list = new LinkedList<ConnectorOutputStreamElement>();
    totalAmount = 0;

    m_dataLength = dataLength;

    if (m_dataLength != null)
      {
      m_dataLenghGiven = true;
      caller.setContentLength(m_dataLength);
      caller.sendHeader();
      }

    }

  public void write(int i) throws IOException
    {
    // In direct mode the number of bytes written is not compared with the declared length.
    if (m_dataLenghGiven)
      {
      out.write(i);
      }
    else
      {
      totalAmount++;
      list.add(new ConnectorOutputStreamElement(i));
      }

    }

  public void write(byte[] buffer) throws IOException
    {
    if (m_dataLenghGiven)
      {
      out.write(buffer,0,buffer.length);
      }
    else
      {
      write(buffer,0,buffer.length);
      }
    }

  public void write(byte[] buffer, int off, int len) throws IOException
    {
    if (m_dataLenghGiven)
      {
      out.write(buffer,off,len);
      }
    else
      {
      // Example in queued mode: a 10-byte array write followed by one write(int) gives totalAmount
      // 11, sent as "Content-length: 11".
      totalAmount += len;
      list.add(new ConnectorOutputStreamElement(buffer,off,len));
      }
    }

  public void close() throws IOException
    {
    if (!m_dataLenghGiven)
      {
      caller.setContentLength(totalAmount);
      caller.sendHeader();
      sendData();
      }
    out.flush();
    }

  /**
   * Empties the queue front to back; removeFirst throwing on an empty list ends the loop.
   */
  private void sendData() throws IOException
    {
    while(true)
      {
      ConnectorOutputStreamElement data;
      try
        {
        data = list.removeFirst();
        }
      catch (NoSuchElementException exe)
        {
        return;
        }

      if (data.isBuffer)
        {
        out.write(data.buffer,data.off,data.len);
        }
      else
        {
        out.write(data.data);
        }
      }
    }


  } // class ConnectorOutputStream
