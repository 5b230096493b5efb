/*
 * Reads the attribute block at the end of a file into a list and writes that list back, leaving
 * the content before it alone. The constructor checks the trailer from the end of the file, works
 * out where the content stops, and parses each record into an Attribute, or into a
 * PropertyAttribute when its type is "property". Callers then add attributes or mark them for
 * removal and call save. save cuts the file back to the content length found at load and appends
 * the new block and trailer, so that length is the state both steps rely on.
 */
package com.sydalia.javaperf.lib.io.file.attributed;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.file.attributed.property.PropertyAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A file, such as an executable, that carries attributes after its own content. Each attribute
 * is written as its type, the length of its data and the data; a trailer of the attributes'
 * length and a magic number ends the file, so the content itself stays whole.
 */
public class AttributedFile
{
  private static final long MAGIC = 0x41504c4154545253L;
  /**
   * Two longs, the attributes' length and the magic number, make 16 bytes.
   */
  private static final int TRAILER_LENGTH = 16;

  private final FileHandle file;
  private final List attributes = new ArrayList();
  /**
   * Starts as the whole file length and shrinks only when a valid trailer is found; save truncates
   * the file to it.
   */
  private long contentLength;

  public AttributedFile(FileHandle file) throws IOException
  {
    this.file = file;
    RandomAccessFile input = new RandomAccessFile(file, "r");
    try {
      contentLength = input.length();
      // A file too short for a trailer is all content, with no attributes.
      if (contentLength < TRAILER_LENGTH) {
        return;
      }
      input.seek(contentLength - TRAILER_LENGTH);
      long attributesLength = input.readLong();
      // A wrong magic number, or a length that does not fit before the trailer, means the file has
      // no attributes, and all of it counts as content.
      if ((input.readLong() != MAGIC) || (attributesLength < 0) || (attributesLength > contentLength - TRAILER_LENGTH)) {
        return;
      }
      // Example: a 1000-byte file with an attributes length of 84 gives content of 1000 - 16 - 84
      // = 900 bytes, so the attributes start at offset 900.
      contentLength -= TRAILER_LENGTH + attributesLength;
      byte[] bytes = new byte[(int) attributesLength];
      input.seek(contentLength);
      input.readFully(bytes);
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
      // Records are read until the block is used up; a record cut short makes readUTF, readInt or
      // readFully throw EOFException out of the constructor.
      while (data.available() > 0) {
        AttributeHeader header = new AttributeHeader(data.readUTF());
        byte[] attributeData = new byte[data.readInt()];
        data.readFully(attributeData);
        attributes.add(PropertyAttribute.TYPE.equals(header.getType())
          ? new PropertyAttribute(this, header, attributeData)
          : new Attribute(this, header, attributeData));
      }
    }
    finally {
      input.close();
    }
  }

  /**
   * Returns the list itself, so changes made through it change what save writes.
   */
  public List getAttributes()
  {
    return attributes;
  }

  public void addAttribute(Attribute attribute)
  {
    attributes.add(attribute);
  }

  /**
   * Writes the attributes that are not marked for removal after the content, and drops the others.
   *
   * @param backup <code>true</code> to copy the file to <i>name</i>.bak first.
   */
  public void save(boolean backup) throws IOException
  {
    // The copy is taken before anything is written, so the .bak file keeps the old attributes.
    if (backup) {
      copy(file, new FileHandle(file.getPath() + ".bak"));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    for (Iterator i = attributes.iterator(); i.hasNext();) {
      Attribute attribute = (Attribute) i.next();
      // Marked attributes are also dropped from the list, so after save the list matches the file.
      if (attribute.getHeader().isMarkedForRemoval()) {
        i.remove();
        continue;
      }
      byte[] attributeData = attribute.getData();
      data.writeUTF(attribute.getHeader().getType());
      data.writeInt(attributeData.length);
      data.write(attributeData);
    }
    RandomAccessFile output = new RandomAccessFile(file, "rw");
    try {
      // Truncating removes the old attributes and trailer; the content bytes before contentLength
      // are not rewritten.
      output.setLength(contentLength);
      output.seek(contentLength);
      output.write(bytes.toByteArray());
      // The trailer goes last, in the order the constructor reads it back from the end.
      output.writeLong(bytes.size());
      output.writeLong(MAGIC);
    }
    finally {
      output.close();
    }
  }

  private static void copy(FileHandle from, FileHandle to) throws IOException
  {
    InputStream input = new FileInputStream(from);
    try {
      OutputStream output = new FileOutputStream(to);
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0;) {
          output.write(buffer, 0, n);
        }
      }
      finally {
        output.close();
      }
    }
    finally {
      input.close();
    }
  }
}
