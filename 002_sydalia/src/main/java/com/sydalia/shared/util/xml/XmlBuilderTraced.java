/*
 * Parses XML like XmlBuilder, but when a stream fails to parse it puts the text consumed so far
 * into the exception message. It does this by overriding the one-argument initialize, which the
 * superclass stream constructor calls, so the stream is wrapped in a TracedInputStream before
 * parsing.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * same as XMLBuilder, but reports the data read when parsing a stream fails
 */
public class XmlBuilderTraced extends XmlBuilder
{
	public XmlBuilderTraced(String fileName) throws PssInternalException
	{
		// This goes through the superclass two-argument initialize, which is not overridden here,
		// so file parsing is not traced.
		super(fileName);
	}
	
	public XmlBuilderTraced(InputStream inputStream) throws PssInternalException
	{
		super(inputStream);
	}
	
	protected void initialize(InputStream inputStream) throws PssInternalException
	{
		TracedInputStream traced = new TracedInputStream(inputStream);
		
		try
		{
			super.initialize(traced);
		}
		catch (Exception e)
		{
			String dataRead = traced.getReadData();
			if (dataRead.length() == 0)
			{
				throw new InfraException(e, "no data exists");
			}
			else
			{
				throw new InfraException(e,  "data read was:\n" + dataRead);
			}
		}
	}

	public static XmlBuilder loadString(String data) throws PssInternalException
	{
		InputStream inputStream;
		try
		{
			inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InfraException(e, "encoding problem");
		}		
		
		XmlBuilder builder = new XmlBuilderTraced(inputStream);
		
		return builder;
	}
	
	public static XmlBuilder loadStream(InputStream inputStream) throws PssInternalException
	{
		// The whole stream is read into a string first, so the full text can be quoted on failure;
		// parsing then uses the plain XmlBuilder.loadString.
		String data = (new EnhancedInputStream(inputStream)).loadToString();
		try
		{
			return XmlBuilder.loadString(data);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error loading XML:\n" + data);
		}			
	}
	
}
