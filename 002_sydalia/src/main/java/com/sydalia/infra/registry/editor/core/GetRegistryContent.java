package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * 
 * Holds the content of one registry file for editing. The content is returned encrypted.
 * 
 *
 */
public class GetRegistryContent
{
	/**
	 * Callers find the payload under this element name, so it must stay in step with whatever
	 * reads the response.
	 */
	public static final String CONTENT_ELEMENT_NAME = "content";
	
	private RegistryChildPath m_childPath;
	
	public GetRegistryContent(RegistryChildPath childPath)
	{
		m_childPath = childPath;
	}
	
	/**
	 * Loades all the data for a given registry file.
	 * 
	 * @return	A JDOM element holding the data.
	 * @throws PssInternalException	On any error
	 */
	public Element toXml() throws PssInternalException
	{
		// The element is always returned, and it stays empty when the path is a folder on disk or
		// the registry has no tree for it.
		Element content = new Element(CONTENT_ELEMENT_NAME);
		
		File folder = new File("./products/i3fp" + m_childPath.getPath());
		// Only a path with no folder on disk is treated as a file or element whose XML content can
		// be shown; directories yield no content.
		if (!folder.exists())
			addFileContent(content);
		
		return content;
	}
	
	private void addFileContent(Element content) throws PssInternalException
	{
		Element tree = m_childPath.getFileContent();
		if (tree == null)
			return ;
		
		// Internal attributes are stripped from the whole subtree before printing, so the editor
		// never sees or sends them back.
		removeAttributes(tree);
		
		String xmlContent = new XmlPrinter(tree).toString();
		// The printed XML is wrapped in CDATA after encryption so that no markup in the payload is
		// parsed as part of the response.
		content.addContent(new CDATA(new EncryptionHandlerI3Internal().encrypt(xmlContent)));
	}
	
	private void removeAttributes(Element e)
	{
		e.removeAttribute("real-name");
		e.removeAttribute("registry-file");
		
		for (Object aChildren : e.getChildren())
		{
			Element c = (Element) aChildren;
			removeAttributes(c);
		}
	}
}
