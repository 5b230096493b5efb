/*
 * Parses a path sent by the registry editor, in which a segment may carry a suffix " (x)", where x
 * is either a proxy alias or the zero-based index of a repeated child element. The constructor
 * interprets only the first such suffix: an alias rewrites the path into that proxy's specific
 * path, and a number is kept as the child index. Three forms are kept: the editor path as given,
 * the registry path, and the save path with the first suffix removed. getFileContent loads the XML
 * tree, walking segment by segment when brackets are present.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryUtils;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * 
 * This class deals with the registry path tripping from any additional brakes. 
 * 
 *
 */
public class RegistryChildPath
{
	/**
	 * Suffix markers matching the " (n)" names GetRegistryFiles builds for repeated children; the
	 * leading space is part of the marker.
	 */
	public static final String OPEN_BRACKETS = " (";
	public static final String CLOSE_BRACKETS = ")";
	
	private int m_childIndex;
	private String m_path;
	private String m_savePath;
	private String m_editorPath;
	
	public RegistryChildPath(String path) throws PssInternalException
	{
		m_editorPath = path;
		int startBracket = path.indexOf(OPEN_BRACKETS);
		m_childIndex = 0;
		
		if (startBracket != -1)
		{
			int closeBracket = path.indexOf(CLOSE_BRACKETS, startBracket);
			if (closeBracket != -1)
			{
				String counter = path.substring(startBracket + OPEN_BRACKETS.length(), closeBracket);
				// The alias lookup is tried first; only when no proxy has that alias is the text
				// read as an index, and Integer.parseInt throws NumberFormatException if it is
				// neither.
				DbProxy proxy = DbProxy.loadByAlias(counter, false);
				if (proxy == null)
					m_childIndex = Integer.parseInt(counter);
				else
				{
					path = path.substring(0, startBracket) + path.substring(closeBracket + CLOSE_BRACKETS.length());
					path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
				}
			}
		}
		
		setSavePath(path);
		m_path = RegistryUtils.convertToValidRegistryPath(path);
	}
	
	/**
	 * Get the editor data for a given registry file.
	 * 
	 * @return	A JDOM element tree for the path
	 * @throws PssInternalException	On any error
	 */
	public Element getFileContent() throws PssInternalException
	{
		// With no bracket, the whole editor path is read from the registry in one call.
		if (!m_editorPath.contains(OPEN_BRACKETS))
			return QuickRegistry.getTree(m_editorPath, false);
		
		return getContentForPathWithBrackets();
	}
	
	/**
	 * Plain segments are appended to registryPath, while partialContent stays null until an
	 * indexed segment forces a load. For example, "/x/y (1)/z" appends "x", loads the tree at
	 * "/x/" and takes its second "y" child, then appends "z" and descends to that child's "z"; the
	 * loaded element is returned as is. An alias segment appends its name and converts the
	 * accumulated path to the proxy's path, and the tree is loaded at the end if nothing was
	 * loaded before.
	 */
	private Element getContentForPathWithBrackets() throws PssInternalException
	{
		StringBuffer registryPath = new StringBuffer("/");
		
		Element partialContent = null;
		StringTokenizer tokenizer = new StringTokenizer(m_editorPath, "/");
		while (tokenizer.hasMoreTokens())
		{
			String pathElement = tokenizer.nextToken();
			
			int startBracket = pathElement.indexOf(OPEN_BRACKETS);
			// Here the close bracket is searched from the start of the segment, not from the open
			// bracket.
			int closeBracket = pathElement.indexOf(CLOSE_BRACKETS);
			if (startBracket != -1 && closeBracket != -1)
			{
				String counter = pathElement.substring(startBracket + OPEN_BRACKETS.length(), closeBracket);
				pathElement = pathElement.substring(0, startBracket);
				
				DbProxy proxy = DbProxy.loadByAlias(counter, false);
				if (proxy == null)
				{
					int childIndex = Integer.parseInt(counter);
					partialContent = getPartialContentWithIndex(partialContent, registryPath, pathElement, childIndex);
				}
				else
				{
					addPath(registryPath, pathElement);
					registryPath = new StringBuffer(RegistryProxySpecificFiles.changeToSpecificPath(registryPath.toString(), proxy));
				}
			}
			else
			{
				addPath(registryPath, pathElement);
				partialContent = getPartialContent(partialContent, pathElement);
			}
		}
		
		return getPartialContent(partialContent, registryPath);
	}
	
	private Element getPartialContentWithIndex(Element partialContent, StringBuffer registryPath, String pathElement, int childIndex) throws PssInternalException
	{
		partialContent = getPartialContent(partialContent, registryPath);
		// The index counts only children named pathElement, starting from zero; GetRegistryFiles
		// leaves the first repeat unsuffixed and names the second " (1)", so both agree.
		partialContent = (Element) partialContent.getChildren(pathElement).get(childIndex);
		return partialContent;
	}
	
	/**
	 * Loads the tree for the accumulated path only when no element has been loaded yet.
	 */
	private Element getPartialContent(Element partialContent, StringBuffer registryPath) throws PssInternalException
	{
		if (partialContent == null)
			return QuickRegistry.getTree(registryPath.toString());
		
		return partialContent;
	}
	
	private void addPath(StringBuffer registryPath, String pathElement)
	{
		registryPath.append(pathElement).append("/");
	}

	/**
	 * Descends one level by name, and stays null while nothing has been loaded.
	 */
	private Element getPartialContent(Element partialContent, String pathElement)
	{
		if (partialContent == null)
			return null;
		
		return partialContent.getChild(pathElement);
	}

	public int getChildIndex()
	{
		return m_childIndex;
	}

	public String getPath()
	{
		return m_path;
	}
	
	/**
	 * Removes only the first bracket pair; for an alias path the constructor has already removed
	 * it, so the path passes through unchanged.
	 */
	private void setSavePath(String path)
	{
		int startBracket = path.indexOf(OPEN_BRACKETS);
		if (startBracket == -1)
		{
			m_savePath = RegistryUtils.convertToValidRegistryPath(path);
			return;
		}
		
		int closeBracket = path.indexOf(CLOSE_BRACKETS, startBracket);
		if (closeBracket == -1)
		{
			m_savePath = RegistryUtils.convertToValidRegistryPath(path);
			return;
		}
		
		path = path.substring(0, startBracket) + path.substring(closeBracket + CLOSE_BRACKETS.length());
		m_savePath = RegistryUtils.convertToValidRegistryPath(path);
	}
	
	public String getSavePath()
	{
		return m_savePath;
	}
}
