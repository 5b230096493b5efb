package com.sydalia.javaperf.lib.io.file.attributed;

import java.io.IOException;

/**
 * An attribute of an attributed file: a header and its data. An attribute of a type that this
 * program does not know is kept as it was read.
 */
public class Attribute
{
  private final AttributedFile attributedFile;
  private final AttributeHeader header;
  private final byte[] data;

  /**
   * data holds the bytes as read; PropertyAttribute passes null and builds its bytes in getData.
   */
  public Attribute(AttributedFile attributedFile, AttributeHeader header, byte[] data)
  {
    this.attributedFile = attributedFile;
    this.header = header;
    this.data = data;
  }

  public AttributedFile getAttributedFile()
  {
    return attributedFile;
  }

  public AttributeHeader getHeader()
  {
    return header;
  }

  /**
   * AttributedFile.save calls this for each attribute it keeps.
   */
  public byte[] getData() throws IOException
  {
    return data;
  }
}
