package com.sydalia.infra.communication.core.client;

/**
 * A write kept by ConnectorOutputStream until the connection is made: a single byte, or a part of
 * a buffer.
 */
class ConnectorOutputStreamElement
{
  boolean isBuffer;
  int data;
  byte[] buffer;
  int off;
  int len;

  ConnectorOutputStreamElement(int data)
  {
    this.isBuffer = false;
    this.data = data;
  }

  /**
   * Keeps a copy of the bytes, since a caller may reuse its buffer once write returns.
   */
  ConnectorOutputStreamElement(byte[] buffer, int off, int len)
  {
    this.isBuffer = true;
    // A negative len, or an off and len outside the caller's buffer, throws here or in arraycopy.
    this.buffer = new byte[len];
    System.arraycopy(buffer, off, this.buffer, 0, len);
    this.off = 0;
    this.len = len;
  }
}
