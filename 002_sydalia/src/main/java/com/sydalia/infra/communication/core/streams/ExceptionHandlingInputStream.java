package com.sydalia.infra.communication.core.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hides a fixed trailer at the end of the stream. It always holds back the last trailerLen bytes
 * so the trailer is never given to the caller. If the stream ends without the trailer, an
 * IOException is thrown.
 */
public class ExceptionHandlingInputStream extends InputStream
{

  private InputStream orig;
  private byte[] myBuffer;
  private boolean readDone;
  private boolean trailerFound;
  private boolean gotEof;
  private byte[] tempBuf;
  private int trailerLen;
  private String actionMessage;
  private boolean closed = false; //indicates if close() was done

  public ExceptionHandlingInputStream(InputStream origInput, String action)
  {
    orig = origInput;
    trailerLen = "LiStEnEr".length();
    // The first half holds the bytes held back. The second half is scratch space for small reads
    // of up to trailerLen bytes.
    myBuffer = new byte[2 * trailerLen];
    tempBuf = new byte[1];
    readDone = false;
    trailerFound = false;
    gotEof = false;
    actionMessage = action;
  }

  public int read() throws IOException
  {
    //do nothing if came here after close()
    if(closed)
    {
      return -1;
    }

    fillMyBuffer();
    int n = bufferedRead(tempBuf, 0, 1);

    if (n == 1)
    {
      return tempBuf[0] & 0xFF;
    }
    else
    {
      return -1;
    }
  }

  public int read(byte[] buffer) throws IOException
  {
    //do nothing if came here after close()
    if(closed)
    {
      return -1;
    }

    fillMyBuffer();
    int n = bufferedRead(buffer, 0, buffer.length);
    return n;
  }

  public int read(byte[] buffer, int off, int len) throws IOException
  {
    //do nothing if came here after close()
    if(closed)
    {
      return -1;
    }

    fillMyBuffer();
    int n = bufferedRead(buffer, off, len);
    return n;
  }

  /**
   * @see java.io.InputStream#close()
   */
  public void close() throws IOException
  {
    closed = true;
    orig.close();
  }

  private int bufferedRead(byte[] buffer, int off, int len) throws IOException
  {
    //do nothing if output of *previous bufferedRead* reached EOF
    if(gotEof)
    {
      checkTrailer();
      return -1;
    }

    // For large reads, the held-back bytes are placed first and new data follows. The last
    // trailerLen bytes of the combined run are held back again, so n bytes are returned.
    if (len > trailerLen)
    {
      int j = off;
      for (int i = 0; i < trailerLen; i++)
      {
        buffer[j] = myBuffer[i];
        j++;
      }
      // Trailer detection happens at the end of the run, so on a short read a trailer split across
      // calls is only found when it ends a read.
      int n = orig.read(buffer, trailerLen + off, len - trailerLen);

      if (n == -1) //eof
      {
        gotEof = true;
        checkTrailer();
        return -1;
      }

      int newBufferSize = n + trailerLen;
      seekTrailer(buffer, off, newBufferSize);
      for (int i = 0; i < trailerLen; i++)
      {
        myBuffer[i] = buffer[i + n + off];
      }
      return n;
    }
    else
    {
      // For small reads, the loop keeps reading until len new bytes arrive or the stream ends, so
      // the held-back window stays full.
      int toRead = len;
      while (toRead > 0)
      {
        int n = orig.read(myBuffer, trailerLen + len - toRead, toRead);
        if (n == -1)
        { //eof
          seekTrailer(myBuffer, 0, trailerLen + len - toRead);
          gotEof = true;
          checkTrailer();
          // At end of stream, only the bytes received beyond the held-back window are returned.
          // The held-back bytes, which are the trailer, are dropped.
          for (int i = 0; i < len - toRead; i++)
          { //copy
            buffer[off + i] = myBuffer[i];
          }
          return len - toRead;
        }
        else
        {
          toRead -= n;
        }
      }

      //toRead no longer > 0 and EOF was not reached in the while loop above
      seekTrailer(myBuffer, 0, trailerLen + len - toRead);
      for (int i = 0; i < len; i++)
      { //copy
        buffer[off + i] = myBuffer[i];
      }
      for (int i = 0; i < trailerLen; i++)
      {
        myBuffer[i] = myBuffer[i + len];
      }
      return len;
    }
  }

  private void fillMyBuffer() throws IOException
  {
    if (!readDone)
    {
      // Runs once. The first trailerLen bytes must all arrive before any data is returned, and a
      // shorter stream fails.
      readDone = true;

      //fill "myBuffer" array from orig stream
      int left = trailerLen;
      while (left > 0)
      {
        int n = orig.read(myBuffer, trailerLen - left, left);
        /*
         * n is the number of bytes (between 0 and left) that were
         * read, or -1 if the stream has ended
         */
        if (n == -1)
        { //eof before a full trailer length arrived
          failed();
        }
        else
        {
          left -= n;
        }
      }

      //check EOF trailer in "myBuffer"
      seekTrailer(myBuffer, 0, trailerLen);
      gotEof = trailerFound;
    }
  }

  private void seekTrailer(byte[] buffer, int off, int len) throws IOException
  {
    int j = off + len - "LiStEnEr".length();
    for (int i = 0; i < "LiStEnEr".length(); i++)
    {
      // The trailer bytes are compared against the last trailerLen bytes ending at off+len.
      if ("LiStEnEr".getBytes("UTF-8")[i] != buffer[j])
      {
        return;
      }
      j++;
    }
    trailerFound = true;

    //client got EOF so there is no need to read more data
    this.close();
  }

  private void checkTrailer() throws IOException
  {
    if (!trailerFound)
    { //trailer not found
      failed();
    }
  }

  private void failed() throws IOException
  {
    throw new IOException("server class failed, see server log for error(trailer not found in stream). " + actionMessage);
  }

}
