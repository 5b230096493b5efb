/*
 * Decides whether a registry file is one of the per-proxy ("specific") files and, if so, moves its
 * path under that proxy's own folder. The configured set is read once from a registry tree into a
 * shared, lazily built instance. refresh drops that instance so the next lookup reads the tree
 * again. Paths are given forward slashes and a leading slash, cut to start at "/registry/", and
 * stripped of a trailing ".xml". They are then compared with each configured path, either by
 * prefix or by exact match.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RegistryProxySpecificFiles 
{
	/**
	 * Shared cached instance. It is volatile so that a reset by refresh becomes visible to other
	 * threads.
	 */
	private static volatile RegistryProxySpecificFiles m_files = null;
	
	/**
	 * Each configured path is stored twice, as written and as converted by RegistryUtils, so a
	 * lookup in either form can match.
	 */
	private HashSet<String> m_specificFiles;

	public RegistryProxySpecificFiles() throws PssInternalException
	{
		m_specificFiles = new HashSet<String>();
		// The text of each first-level child under this settings node is one specific path.
		Element specificFiles = QuickRegistry.getTree("/registry/products/infrastructure/main/settings/registry-specific-files");
		addElementsToHashSet(specificFiles,m_specificFiles);
	}
	
	public HashSet<String> getSpecificFiles() throws PssInternalException
	{
		// The set itself is returned, not a copy, so a caller's changes affect later lookups.
		return m_specificFiles;
	}

	/**
	 * add path to hashSet by the xml root element. (first level child)
	 * also adding the path converted to a valid registry path
	 */
	public static void addElementsToHashSet(Element element,HashSet<String> hashSet)
	{
		Element currentElement;
		List children = element.getChildren();
		for(Iterator iter=children.iterator();iter.hasNext();)
		{
			currentElement =(Element) iter.next();
			String path = currentElement.getText();
			hashSet.add(path);
			
			// If the conversion leaves the path unchanged, the second add is a no-op because the
			// set ignores duplicates.
			path = RegistryUtils.convertToValidRegistryPath(path);
			hashSet.add(path);
		}
	}
	
	public static boolean isSpecificRegistry(String fileName) throws PssInternalException 
	{
		return isSpecificRegistry(fileName,false);
	}

	/**
	 * With isObjDirectly true a file matches only when it equals a configured path. With it false,
	 * any configured path that is a prefix matches, so a configured folder covers everything
	 * beneath it. For example, "C:\app\registry\main\x.xml" becomes "/C:/app/registry/main/x.xml"
	 * and is then compared as "/registry/main/x".
	 */
	public static boolean isSpecificRegistry(String fileName,boolean isObjDirectly) throws PssInternalException
	{
		
		String registryFile = "/" + fileName;
		
		registryFile = new EnhancedString(registryFile).replaceAll("\\", "/");
		registryFile = new EnhancedString(registryFile).replaceAll("//", "/");
		
		// Paths without a "/registry/" segment are never specific, and this early return avoids
		// loading the shared instance.
		if (registryFile.indexOf("/registry/") == -1){
			return false;
		}
			
		RegistryProxySpecificFiles files = getInstance(); 
		registryFile = registryFile.substring(registryFile.indexOf("/registry/"));
		// The lower-cased copy is used only to test for and locate the extension, so ".XML" is
		// stripped too.
		if(EnhancedString.lower(registryFile).endsWith(".xml"))
		{
			registryFile = registryFile.substring(0,EnhancedString.lower(registryFile).lastIndexOf(".xml"));
		}
		return isPathMatchSpecific(registryFile, files.getSpecificFiles(),isObjDirectly);
	}

	private static boolean isPathMatchSpecific(String fileName,
									HashSet<String> specificFiles,boolean isObjDirectly) throws PssInternalException{
		
		String filePath; 
		
		for(Iterator iter=specificFiles.iterator();iter.hasNext();){
			filePath = (String) iter.next();

			if(isObjDirectly){ 
				if (fileName.equals(filePath)){
					return true;
				}
			}else{
				if(fileName.startsWith(filePath)){
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * Built on first use; after refresh the next call reads the registry tree again.
	 */
	private static RegistryProxySpecificFiles getInstance() throws PssInternalException
	{
		if(m_files==null){
			m_files = new RegistryProxySpecificFiles();
		}
		return m_files;
	}

	/**
	 * Off the main thread the path is returned unchanged and not even normalized. Otherwise, for
	 * proxy 7, a specific path "registry\x" becomes "/registry/x", then
	 * "/main/registry_proxies/proxy7/registry/x", with the doubled slash from joining collapsed by
	 * fixRegistryPath.
	 */
	public static String changeToSpecificPath(String path,int proxyId) throws PssInternalException
	{
		if (!MainThread.isMainThread()){
			return path;
		}
		
		path = fixRegistryPath(path);
		
		// Could happen when sync. Registry file from the proxy itself
		if(path.indexOf("/main/registry_proxies/proxy") != -1){
			return path;
		}
		
		// This check uses prefix mode, so any file under a configured folder is redirected.
		if(!isSpecificRegistry(path)){
			return path;
		}
		
		return fixRegistryPath("/main/registry_proxies/proxy" + proxyId + "/" + path);
	}

	public static String fixRegistryPath(String path)
	{
		// A slash is always prepended, and the collapse step then merges it with a slash the path
		// already starts with.
		path = "/" + path;
		path = StringUtil.findAndReplace(path, "\\", "/");
		path = StringUtil.findAndReplace(path, "//", "/");
		return path;
	}
	
	public static String changeToSpecificPath(String path,DbProxy proxy) throws PssInternalException
	{
		return changeToSpecificPath(path, proxy.getId());
	}

	public static String changeToSpecificPath(String path,
			SetupProcess process) throws PssInternalException {
		return changeToSpecificPath(path,process.getProxy());
	}
	
	/**
	 * Forces the specific-file list to be reread on the next lookup.
	 */
	public static void refresh(){
		m_files = null;
	}					
}
