/*
 * Presents an XML document, serialized in raw format without added indentation, joined with
 * another input stream as one InputStream. Every read and close is passed to a
 * JoinedStringInputStream built from the XML text and the stream.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.streams.JoinedStringInputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.output.Format;

public class JoinedXmlInputStream extends java.io.InputStream
	{

  private JoinedStringInputStream join;


  public JoinedXmlInputStream(Document doc, InputStream in) throws CommunicationException
		{
    String xmlString;
    // A null document hands a null string to JoinedStringInputStream, which decides how that case
    // behaves.
    if (doc != null)
      {
      xmlString =  new XmlPrinter(doc).setFormat(Format.getRawFormat()).toString();
      }
    else
      {
      xmlString = null;
      }

		join = new JoinedStringInputStream(xmlString,in);
		}

	public int read() throws IOException
		{
		return join.read();
		}

	public int read(byte[] buffer) throws IOException
		{
    return join.read(buffer);
		}

	public int read(byte[] buffer, int off,int len) throws IOException
		{
		return join.read(buffer,off,len);
		}

	public void close() throws IOException
		{
    join.close();
		}


}
