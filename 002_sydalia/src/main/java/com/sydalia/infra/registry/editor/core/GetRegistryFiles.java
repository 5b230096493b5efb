package com.sydalia.infra.registry.editor.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * 
 * This class holds all the files in current tree that needs to be edited
 * 
 *
 */
public class GetRegistryFiles
{
	private ArrayList<RegistryEditorFile> m_registryFiles;
	private boolean m_isFederate = false;
	
	public GetRegistryFiles() throws PssInternalException
	{
		// Construction fails unless it runs on the main thread.
		MainThread.verifyMainThread();
		m_registryFiles = new ArrayList<RegistryEditorFile>();
	}
	
	/**
	 * Get a registry path (converted from the editor) and convert it into a list of RegistryEditorFile objects. Each
	 * object represents a child in the path.
	 * 
	 * @param childPath	General path
	 * @throws PssInternalException	Any
	 */
	public void getFileForPath(RegistryChildPath childPath) throws PssInternalException
	{
		String path = childPath.getPath();
		// A path already under a proxy folder is proxy specific and is listed only once, with no
		// proxy label.
		if (path.startsWith("/main/registry_proxies/proxy"))
		{
			addCurrentRegistry(true, null, childPath);
			return;
		}
		
		// The shared copy is listed first, then the copy under each proxy, so the entries appear
		// in that order.
		addCurrentRegistry(false, null, childPath);
		
		DbProxies proxies = DbProxies.loadAll(true);
		// Proxy aliases are shown only when more than one proxy exists; with a single proxy the
		// entries carry no label.
		m_isFederate = (proxies.size()  >  1);
		for (DbProxy proxy : proxies)
			addCurrentRegistry(true, proxy, childPath);
	}
	
	/**
	 * Transform the registry files into an XML data structure. 
	 * 
	 * @return JDOM Element	holding the files xml data.
	 * @throws PssInternalException	On any error
	 */
	public Element toXml() throws PssInternalException
	{
		Element editorFilesContent = new Element("files");
		for (RegistryEditorFile editorFile : m_registryFiles)
			editorFilesContent.addContent(editorFile.toXml());
		return editorFilesContent;
	}
	
	private void addCurrentRegistry(boolean isSpecific, DbProxy proxy, RegistryChildPath childPath) throws PssInternalException
	{
		String path = childPath.getPath();
		if (isSpecific && proxy != null)
		{
			// Example: proxy id 3 and path "/registry/x" give
			// "/main/registry_proxies/proxy3//registry/x"; the double slash is later collapsed by
			// RegistryEditorFile.
			path = "/main/registry_proxies/proxy" + proxy.getId() + "/" + path;
			if (!m_isFederate) 
				proxy = null;
		}
		
		File folder = new File("./products/i3fp" + path);
		// Canonical paths stop a path holding ".." from listing anything outside the registry
		// root.
		if (!isInsideRegistryFolder(folder))
			return;
		
		// A path with no file or folder on disk is treated as an element inside a file, so its
		// child elements are listed instead.
		if (!folder.exists())
			addFileContent(isSpecific, proxy, childPath);
		
		if (folder.isDirectory())
		{
			// Only direct children are listed, one level at a time and without recursion into
			// subfolders.
			for (File file : folder.listFiles())
				addCurrentRegistry(isSpecific, proxy, file);
		}
	}
	
	private static boolean isInsideRegistryFolder(File folder)
	{
		try
		{
			String base = new File("./products/i3fp").getCanonicalPath();
			String target = folder.getCanonicalPath();
			// The separator suffix stops a sibling such as "i3fp2" from matching the base by
			// prefix alone.
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private void addCurrentRegistry(boolean isSpecific, DbProxy proxy, File file) throws PssInternalException
	{
		String filePath = file.getPath();
		// Shared listings skip proxy-specific files and proxy listings keep only them, so no file
		// shows up in both.
		if (!shouldHandleFile(filePath, isSpecific))
			return;
		
		// File types: 0 - file, 1 - directory, 2 - child element
		RegistryEditorFile editorFile;
		if (file.isDirectory())
		{
			editorFile = new RegistryEditorFile(filePath, proxy, 1, isSpecific);
			m_registryFiles.add(editorFile);
			return;
		}
		// Non-XML files in the folder are left out of the list.
		if (!new EnhancedFile(filePath).isXml())
			return;
		
		editorFile = new RegistryEditorFile(filePath, proxy, 0, isSpecific);
		m_registryFiles.add(editorFile);
	}
	
	private boolean shouldHandleFile(String filePath, boolean isSpecific) throws PssInternalException
	{
		boolean handleFile = RegistryProxySpecificFiles.isSpecificRegistry(filePath);
		if (!isSpecific)
			handleFile = !handleFile;
		return handleFile;
	}
	
	private void addFileContent(boolean isSpecific, DbProxy proxy, RegistryChildPath childPath) throws PssInternalException
	{
		if (!shouldHandleFile(childPath.getPath(), isSpecific))
			return;

		Element fileContent = childPath.getFileContent();
		if (fileContent == null)
			return;
		
		Hashtable<String, Integer> childNames = new Hashtable<String, Integer>();
		for (Element child : XmlUtility.getChildren(fileContent))
		{
			String childName = child.getName();
			// Repeated element names get a zero-based index suffix: "a", "a (1)", "a (2)",
			// matching how RegistryChildPath resolves the index.
			int childNumber = 0;
			if (childNames.containsKey(childName))
			{
				childNumber = childNames.get(childName).intValue();
				childName += RegistryChildPath.OPEN_BRACKETS + childNumber + RegistryChildPath.CLOSE_BRACKETS;
			}
			// The counter is keyed by the bare name, so the bracket suffix never builds up across
			// repeats.
			childNames.put(child.getName(), Integer.valueOf(++childNumber));
			
			RegistryEditorFile editorFile = new RegistryEditorFile(childPath.getPath() + "/" + childName, proxy, 2, isSpecific);
			m_registryFiles.add(editorFile);
		}
	}

	/**
	 * Get a parent name as and remove from the registry files all the childs containing this parent name.
	 * 
	 * @param path	The text to be removed.
	 */
	public void removeFileByParent(String path)
	{
		for (Iterator<RegistryEditorFile> iterator = m_registryFiles.iterator(); iterator.hasNext();)
		{
			RegistryEditorFile editorFile = iterator.next();
			// This is a plain prefix match, so "/a/b" also removes entries whose parent is
			// "/a/bc".
			if (editorFile.getParentName().startsWith(path))
				iterator.remove();
		}
	}
	
	public String toString()
	{
		return new EnhancedList<RegistryEditorFile>(m_registryFiles).toNiceString("\n");
	}
}
