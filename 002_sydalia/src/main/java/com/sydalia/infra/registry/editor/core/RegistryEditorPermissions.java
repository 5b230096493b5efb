/*
 * Decides whether the editor may change a registry file by matching its path and root element
 * against a deny list read from the registry. The list is loaded into a static table that all
 * instances share, and it is reused until clearCahce resets it. validate throws InfraException
 * 11185 on a match, and checks only when the use-products-validators setting is true.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistryEditorPermissions
{
	/**
	 * Maps each path-name pattern, which may contain '*', to the element names denied under it; an
	 * empty list denies the whole path. The field is volatile so a load or a reset on one thread
	 * is seen by the others.
	 */
	private static volatile Hashtable<String, ArrayList<String>> m_notAllowedElements;
	
	private String m_path;
	private Element m_tree;
	
	public RegistryEditorPermissions(String path, Element tree)
	{
		m_path = path;
		m_tree = tree;
	}
	
	/**
	 * Validate that the editor has all the permissions to edit this file.
	 * 
	 * @throws PssInternalException	In case one not allowed to edit this file.
	 */
	public void validate() throws PssInternalException
	{
		// When the setting is false, nothing is checked and the static table is never loaded.
		if (!QuickRegistry.getValueBoolean("/registry/products/infrastructure/editor/settings/use-products-validators"))
			return;
		
		loadFromRegistry();
		
		if (!isPathConfigured())
			return;
		
		throw new InfraException(11185, "editing this registry is not valid");
	}
	
	private boolean isPathConfigured()
	{
		// Any single matching entry is enough, so the iteration order of the Hashtable does not
		// change the outcome.
		for (String notAllowedPath : m_notAllowedElements.keySet())
		{
			if (notAllowedPath.contains("*"))
			{
				if (isPathMatch(notAllowedPath))
					return true;
			}
			else if (regularPathCheck(notAllowedPath))
				return true;
		}
		
		return false;
	}

	private boolean regularPathCheck(String notAllowedPath)
	{
		// A plain pattern matches as a substring anywhere in the path, so "/a/b" matches
		// "/x/a/b/c".
		if (!m_path.contains(notAllowedPath))
			return false;
		
		return isElementFound(m_tree, notAllowedPath);
	}

	private boolean isElementFound(Element tree, String notAllowedPath)
	{
		ArrayList<String> elementsPerPath = m_notAllowedElements.get(notAllowedPath);
		if (elementsPerPath.size() == 0)
			return true;
		
		// Only the root element's name is compared, not its descendants.
		if (elementsPerPath.contains(tree.getName()))
			return true;
		
		return false;
	}

	private boolean isPathMatch(String notAllowedPath)
	{
		StringTokenizer tokenizer = new StringTokenizer(notAllowedPath, "*");
		int startIndex = 0;
		while (tokenizer.hasMoreElements())
		{
			if (startIndex >= m_path.length())
				return false;
			
			String subPath = tokenizer.nextToken();
			int pathIndex = m_path.indexOf(subPath, startIndex);
			if (pathIndex == -1)
				return false;
			
			startIndex = pathIndex + subPath.length();
		}
		
		return isElementFound(m_tree, notAllowedPath);
	}
	
	private void loadFromRegistry() throws PssInternalException
	{
		// The table is built in a local variable and assigned only when complete, so readers never
		// see a partly filled table.
		if (m_notAllowedElements != null)
			return;
		
		m_notAllowedElements = getNotAllowedElements();
	}
	
	private Hashtable<String, ArrayList<String>> getNotAllowedElements() throws PssInternalException
	{
		Hashtable<String, ArrayList<String>> notAllowedElements = new Hashtable<String,ArrayList<String>>();
		loadNotAllowedElements(notAllowedElements);
		return notAllowedElements;
	}
	
	private void loadNotAllowedElements(Hashtable<String, ArrayList<String>> notAllowedElements) throws PssInternalException
	{
		Element productsNotAllowedElements = QuickRegistry.getTree("/registry/products/infrastructure/editor/products", false);
		if (productsNotAllowedElements == null)
			return;
		
		for (Element product : XmlUtility.getChildren(productsNotAllowedElements))
		{
			Element files = product.getChild("files");
			if (files == null)
				continue;
			
			addFiles(notAllowedElements, files);
		}
	}

	private void addFiles(Hashtable<String, ArrayList<String>> notAllowedElements, Element files)
	{
		for (Element file : XmlUtility.getChildren(files))
		{
			// Without a path-name child this is null, and Hashtable.put then throws
			// NullPointerException.
			String pathName = file.getChildText("path-name");
			ArrayList<String> notAllowedElementsPerPath = notAllowedElements.get(pathName);
			if (notAllowedElementsPerPath == null)
				notAllowedElementsPerPath = new ArrayList<String>();
			
			// Entries with the same path-name under different products merge into one list.
			notAllowedElements.put(pathName, notAllowedElementsPerPath);
			addNotAllowedElements(file, notAllowedElementsPerPath);
		}
	}

	private void addNotAllowedElements(Element file, ArrayList<String> notAllowedElementsPerPath)
	{
		Element elements = file.getChild("elements");
		if (elements == null)
			return;
		
		for (Element element : XmlUtility.getChildren(elements))
			notAllowedElementsPerPath.add(element.getText());
	}

	/**
	 * Forces the next validate call to reload the deny list from the registry.
	 */
	public static void clearCahce()
	{
		m_notAllowedElements = null;
	}
}
