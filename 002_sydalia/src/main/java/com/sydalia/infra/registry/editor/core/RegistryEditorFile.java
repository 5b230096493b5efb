/*
 * Describes one entry in the editor's file tree, as a directory, an XML file or a child element,
 * with the type numbers set by GetRegistryFiles. The constructor turns a disk path into a registry
 * path, then derives a parent id and a display name from it, and toXml serialises them as a file
 * element.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

import org.jdom.Element;

/**
 * 
 * This class holds one file of the registry editor files.
 * 
 *
 */
public class RegistryEditorFile implements Comparable<RegistryEditorFile>
{
	private String m_registryPath;
	private String m_parentId;
	private String m_displayName;
	private boolean m_isSpecific;
	private int m_fileType;
	
	public RegistryEditorFile(String registryPath, DbProxy proxy, int fileType, boolean isSpecific) throws PssInternalException
	{
		m_fileType = fileType;
		m_isSpecific = isSpecific;
		
		// Normalize the registry path
		m_registryPath = RegistryUtils.convertToRealXMLElementName(registryPath);
		// Backslashes become slashes and doubled slashes are collapsed, so disk paths and joined
		// paths compare alike.
		m_registryPath = new EnhancedString(m_registryPath).replaceAll("\\", "/");
		m_registryPath = new EnhancedString(m_registryPath).replaceAll("//", "/");
		
		// For example, "./products/i3fp/registry/a/b.xml" becomes "/registry/a/b".
		if (m_registryPath.startsWith("./products/i3fp"))
			m_registryPath = m_registryPath.substring("./products/i3fp".length());
		if (m_registryPath.endsWith(".xml"))
			m_registryPath = m_registryPath.substring(0, m_registryPath.lastIndexOf(".xml"));
		
		// For example, "/main/registry_proxies/proxy3/registry/a/b" keeps
		// "/main/registry_proxies/proxy3/registry/a/", which becomes "/registry/a/" when that part
		// is not proxy-specific and "/registry/a" after the trim below. The rewrite only applies
		// when "/registry/" appears after position 0.
		m_parentId = m_registryPath.substring(0, m_registryPath.lastIndexOf("/") + 1);
		if (m_parentId.indexOf("/registry/") > 0)
		{
			String parent = m_parentId.substring(m_parentId.indexOf("/registry/"));
			if (!RegistryProxySpecificFiles.isSpecificRegistry(parent))
				m_parentId = parent;
		}
		// Drops the trailing slash; the path must contain a slash, or the parent id is empty and
		// this substring throws.
		m_parentId = m_parentId.substring(0, m_parentId.length() - 1);
		
		m_displayName = new File(m_registryPath).getName();
		// The alias is appended in the " (alias)" form that RegistryChildPath parses back into a
		// proxy path.
		if (proxy != null)
			m_displayName += " (" + proxy.getAlias() + ")";
	}
	
	public Element toXml()
	{
		Element editorFile = new Element("file");
		editorFile.addContent(new Element("path").setText(m_registryPath));
		editorFile.addContent(new Element("file-type").setText(String.valueOf(m_fileType)));
		editorFile.addContent(new Element("is-specific").setText(String.valueOf(m_isSpecific)));
		editorFile.addContent(new Element("display").setText(m_displayName));
		editorFile.addContent(new Element("parent-id").setText(m_parentId));
		return editorFile;
	}
	
	public String getRegistryPath()
	{
		return m_registryPath;
	}
	
	public String getParentName()
	{
		return m_parentId;
	}
	
	public String getDisplayName()
	{
		return m_displayName;
	}
	
	/**
	 * Orders entries by parent id only, which groups the children of one parent together.
	 */
	public int compareTo(RegistryEditorFile editorFile)
	{
		return m_parentId.compareTo(editorFile.m_parentId);
	}
	
	public String toString()
	{
		return m_displayName + " " + m_registryPath;
	}
}
