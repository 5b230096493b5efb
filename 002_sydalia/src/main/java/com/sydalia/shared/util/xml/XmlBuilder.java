package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Char set are defined in the XML file
 */
public class XmlBuilder 
{

	//=========================================================================
	// MEMBERS
	//=========================================================================

	private Document m_document;

	//=========================================================================
	// PUBLIC
	//=========================================================================

	
		
	/**
	 * constructor
	 * @param inputStream input stream of xml data, char set are defined by the xml
	 * data itself
	 */
	public XmlBuilder(InputStream inputStream) throws PssInternalException
	{
		initialize(inputStream);
	}
	
	/**
	 * constructor
	 * @param fileName the xml file that we want to 
	 * convert into an xml object
	 */
	public XmlBuilder(String fileName) throws PssInternalException
	{
		this(fileName, null);
	}
		
	public XmlBuilder(String fileName, String saxParserClassName) throws PssInternalException
	{
		try
		{
			FileInputStream fin = new FileInputStream(fileName);
			try {
				initialize(new BufferedInputStream(fin), saxParserClassName);
			}
			finally {
				// A failure while closing is ignored so it cannot hide the parse result or error.
				try {fin.close();} catch(Exception e) {}
			}
		}
		catch (Exception e)
		{
			File file = new File(fileName);
			if (file.exists()) {
				throw new InfraException(e, "failed parsing file (" + fileName + "), verify the file contains valid XML format");
			}
			else {
				throw new InfraException(e, "file (" + file.getAbsolutePath() + ") does not exist");
			}
		}
	}	

	public XmlBuilder(File file) throws PssInternalException
	{
		try
		{
			// No explicit close here; initialize closes the stream in its finally block.
			initialize(new BufferedInputStream(new FileInputStream(file)));
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed parsing file (" + file.getPath() + ")");
		}
	}
	
	public static XmlBuilder loadString(String data) throws PssInternalException
	{
		InputStream inputStream;
		try
		{
			// Encoding as UTF-8 matches the encoding an XML parser assumes when there is no
			// declaration; another charset declared in the text could misread non-ASCII
			// characters.
			inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InfraException(e, "encoding problem");
		}		
		
		XmlBuilder builder = new XmlBuilder(inputStream);
		
		return builder;
	}

	public static Element loadStringWithTimeout(String data, long timeOutInMilis) throws PssInternalException 
	{
		XmlLoadingThread loadingThread = new XmlLoadingThread(data, timeOutInMilis);
		loadingThread.start("XML Load");
		// Returns whatever getElement holds once waiting ends; after a timeout this can be null.
		loadingThread.waitUntilCompleteOrTimeout();
		
		return loadingThread.getElement();
	}

	//=========================================================================
	// PROTECTED
	//=========================================================================

	/**
	 * this is the core part of the build function.
	 * it creates the document from the inputStream
	 */
	protected void initialize(InputStream inputStream) throws PssInternalException
	{
		initialize(inputStream, null);
	}	
	
	/**
	 * this is the core part of the build function.
	 * it creates the document from the inputStream
	 */
	protected void initialize(InputStream inputStream, String saxParserClassName) throws PssInternalException
	{
		// The caller's context class loader is restored in finally, so parsing never leaves it
		// changed.
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try
		{
			try
			{
				// parse with this class's loader as the context class loader
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				
				SAXBuilder builder;
				if (saxParserClassName == null)
				{
					builder = new SAXBuilder();
				}
				else {
					// Any non-null name selects the Xerces parser; the given class name itself is
					// not used.
					builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
				}
				
				// do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				m_document = builder.build(inputStream);
			}
			catch (Exception e)
			{
				throw new InfraException(e, "error ocurred while building xml from stream");
			}
		}
		finally
		{
			// The stream is always closed, including after a parse failure; a close failure throws
			// and replaces a parse exception.
			Thread.currentThread().setContextClassLoader(original);
			
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				throw new InfraException(e, "failed closing stream");
			}
		}
	}


	//=========================================================================
	// GETTERS
	//=========================================================================

	/**
	 * Gets the document object of this XML builder
	 * @return The document object contained in this builder
	 */
	public Document getDocument()
	{
		return m_document;
	}

	/**
	 * Gets the root element, detached from its document
	 * @return the root element
	 */
	public Element getRoot()
	{
		Element root = m_document.getRootElement();
		// Detaching lets the root be added to another document; getDocument afterwards no longer
		// has this root.
		root.detach();
		
		return root;
	}
	
}
