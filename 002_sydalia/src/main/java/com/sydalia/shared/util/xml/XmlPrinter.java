/*
 * Writes one JDOM Element or Document as XML text to a file, an output stream, standard output or
 * a string. Each constructor fills only one of m_element and m_document and sets pretty
 * formatting, which setFormat can replace. Every output path builds its XMLOutputter through
 * getOutputter. When a document is set, it is written instead of the element.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XmlPrinter
{
	//=========================================================================
	// MEMBERS
	//=========================================================================
	private Element m_element = null;
	private Document m_document = null;
	private Format m_format = null;

	//=========================================================================
	// PUBLIC
	//=========================================================================
	public XmlPrinter(Element element)
	{
		m_element = element;
		m_format = Format.getPrettyFormat();
	}

	public XmlPrinter(Document document)
	{
		m_document = document;
		m_format = Format.getPrettyFormat();
	}

	/**
	 * Returns this so a format can be chained onto construction, as in new
	 * XmlPrinter(root).setFormat(format).toString().
	 */
	public XmlPrinter setFormat(Format format)
	{
		m_format = format;
		return this;
	}

	public XMLOutputter getOutputter()
	{
		Format format = m_format;
		
		// create the outputter with this class's loader as the context class loader
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		XMLOutputter outputter;			
		try
		{
			// The context class loader is swapped to this class's loader only while the outputter
			// is built, and the finally block restores the caller's loader even if construction
			// fails.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			outputter = new XMLOutputter(format);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(original);
		}		
		
		return outputter;
	}

	public void print(File file) throws PssInternalException
	{
		print(file.getPath());
	}

	public void print() throws PssInternalException
	{
		print(System.out);
	}

	public void print(String fileName) throws PssInternalException
	{
		try
		{
			(new EnhancedFile(fileName)).createFoldersForFile();
			// Opened after the parent folders exist; an IOException from opening, writing or
			// closing becomes an InfraException naming the file.
			FileOutputStream out = new FileOutputStream(fileName);
			print(out);
			out.close();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "failed printing xml to file (" + fileName + ")");
		}
	}

	public void print(OutputStream out) throws PssInternalException
	{
		try
		{
			if (m_document != null)
			{
				getOutputter().output(m_document, out);
			}
			else
			{
				getOutputter().output(m_element, out);
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e, "io error writting xml");
		}
	}

	public String toString()
	{
		String result;
		
		if (m_document != null)
		{
			result = getOutputter().outputString(m_document);
		}
		else
		{
			result = getOutputter().outputString(m_element);			
		}
		
		return result;
	}
}
