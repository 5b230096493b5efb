/*
 * Turns a name and value into an attribute's data, as two DataOutput.writeUTF strings with the
 * name first. AttributedFile decodes one from stored bytes when the type is "property"; a program
 * builds a new one from strings and adds it to the file.
 */
package com.sydalia.javaperf.lib.io.file.attributed.property;

import com.sydalia.javaperf.lib.io.file.attributed.Attribute;
import com.sydalia.javaperf.lib.io.file.attributed.AttributeHeader;
import com.sydalia.javaperf.lib.io.file.attributed.AttributedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A name and value attribute, such as the apl.home property of the APL executable.
 */
public class PropertyAttribute extends Attribute
{
  public static final String TYPE = "property";

  private final String name;
  private final String value;

  public PropertyAttribute(AttributedFile attributedFile, String name, String value)
  {
    // No bytes are stored here, because getData encodes them from the fields.
    super(attributedFile, new AttributeHeader(TYPE), null);
    this.name = name;
    this.value = value;
  }

  public PropertyAttribute(AttributedFile attributedFile, AttributeHeader header, byte[] data) throws IOException
  {
    super(attributedFile, header, data);
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
    name = input.readUTF();
    value = input.readUTF();
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * Encodes in the same order the reading constructor decodes, so a saved property reads back the
   * same.
   */
  public byte[] getData() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(bytes);
    output.writeUTF(name);
    output.writeUTF(value);
    return bytes.toByteArray();
  }
}
