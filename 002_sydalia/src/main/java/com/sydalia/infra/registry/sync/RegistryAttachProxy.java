/*
 * Copies a proxy's registry into the main registry when the proxy is attached.
 * copyProxyRegistryToMain fetches the proxy's tree from "/registry/" and aborts on any error in
 * the answer. It then creates files that exist for the proxy but not locally, and asks the focal
 * to add branches missing from the local tree. Last, it copies the proxy-specific files under this
 * proxy's branch of "/main". Any path starting with an entry of m_files is left out, and every
 * non-empty password leaf is passed through decrypt and encrypt before it is written.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.ProxyRegistryHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

public class RegistryAttachProxy
{
	private int m_proxyId;
	private String m_proxyAlias;
	private String m_specificPath;
	/**
	 * Path prefixes excluded from attaching: the proxy-specific files plus the entries under the
	 * attach-unsync-elements setting. It is filled in the constructor and read by isFileToSync.
	 */
	private HashSet<String> m_files;

	public RegistryAttachProxy(int proxyId) throws PssInternalException
	{
		m_proxyId = proxyId;
		m_proxyAlias = "/proxy/" + Integer.toString(m_proxyId);
		// For proxy 7, this gives the alias "/proxy/7" and the specific path
		// "/main/registry_proxies/proxy7".
		m_specificPath = "/main/registry_proxies/proxy" + Integer.toString(m_proxyId);
		initUnsyncFiles();
	}//RegistryAttachProxy

	private void initUnsyncFiles() throws PssInternalException
	{
		m_files = (new RegistryProxySpecificFiles()).getSpecificFiles();
		RegistryProxySpecificFiles.addElementsToHashSet(QuickRegistry.getTree("/registry/products/infrastructure/main/settings/attach-unsync-elements"),m_files);
	}//initUnsyncFiles

	/**
	 * get if the file should be synched.
	 * @param registryFilePath the registry file path
	 * @return if it should be synched
	 */
	private boolean isFileToSync(String registryFilePath) throws PssInternalException
	{
		Iterator iter = m_files.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			// This is a plain string prefix test, so a key excludes itself and every path that
			// begins with it.
			if(registryFilePath.startsWith(key))
			{
				return false;
			}
		}//while(iter.hasNext())
		return true;
	}//isFileToSync

	private HashSet<String> getRegistryFiles(String id) throws PssInternalException
	{
		FilesHandler fh = new FilesHandler(id,true);
		// Lists the files under the registry folder as seen through the handler created for the
		// given id. updateNewToRegistry passes m_proxyAlias here to get the proxy's file list.
		HashSet	fi = fh.getAllFilesList("./products/i3fp/registry/");
		return fi;
	}//getRegistryFiles

	public void copyProxyRegistryToMain() throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Start attaching registry from proxy " + m_proxyId);

		ProxyRegistryHandler pxrh = new ProxyRegistryHandler(m_proxyId);
		pxrh.addGetOldEncryption(m_proxyId, "/registry/");

		RegistryResponseHandler response = pxrh.sendRequestToProxy();

		Element registryRoot = response.getResponse();

		// Errors at any level stop the attach before anything is written locally.
		XmlAnswer.checkNoErrorAllLevels(registryRoot);

		registryRoot = registryRoot.getChild("get").getChild("registry");

		// New files and missing branches are merged first; the proxy-specific files are handled
		// afterwards.
		updateNewToRegistry(registryRoot);
		updateSpecificFiles(registryRoot);
		RegistrySyncLogger.getLogger().fine("finish attaching registry from proxy " + m_proxyId);
	}//copyProxyRegistryToMain

	private void updateSpecificFiles(Element registryRoot) throws PssInternalException
	{
		ProxyRegistryHandler prh = new ProxyRegistryHandler("/main");
		HashSet<String> specificFiles = (new RegistryProxySpecificFiles()).getSpecificFiles();

		Iterator iter = specificFiles.iterator();
		while(iter.hasNext())
		{
			String curPath = (String)iter.next();
			updateSpecificRegistry(curPath, registryRoot, prh);
		}//while(iter.hasNext())
		// All create and set commands collected for the specific files go out in a single request
		// to "/main".
		prh.sendRequestToProxy();
	}//updateSpecificFiles


	private void updateSpecificRegistry(String currentPath, Element registryRoot, ProxyRegistryHandler prh) throws PssInternalException
	{
		Element registrySpecificFile = getRegistryElement(currentPath, registryRoot);
		// A specific file that is absent from the proxy's tree is skipped without error.
		if(registrySpecificFile == null)
		{
			return;
		}//if(registrySpecificFile == null)
		RegistrySyncLogger.getLogger().fine("update specific file " + m_specificPath + currentPath);

		updateSpecificFolder(currentPath, registrySpecificFile, prh);
	}//updateSpecificRegistry


	private void updateSpecificFolder(String fileName, Element registrySpecificFile, ProxyRegistryHandler prh) throws PssInternalException
	{
		// An element carrying a "registry-file" attribute is the root of a file and is copied
		// whole; an element without it is searched recursively through its children.
		String path=registrySpecificFile.getAttributeValue("registry-file");

		// the registry has a path.
		if(path!=null)
		{
			//translate back to the nomenclature of the registry files.
			path=changeToRegistryPath(path);

			String newPath = path;
			// For the path "/registry/a/b", this creates ".../proxy7/registry/a/b". The branch b
			// is then set at the parent path ".../proxy7/registry/a".
			prh.addCreateDir(m_proxyId,m_specificPath+newPath);
			path=path.substring(0,path.lastIndexOf("/")); // remove the created dir.
			updatePasswords(registrySpecificFile);

			prh.addSetBranch(m_proxyId,m_specificPath+path,registrySpecificFile);
			return;
		}//if(path!=null)

		Iterator iter = registrySpecificFile.getChildren().iterator();
		while(iter.hasNext())
		{
			updateSpecificFolder(fileName, (Element)iter.next(), prh);
		}//while(iter.hasNext())
	}//updateSpecificFolder


	private String changeToRegistryPath(String path) throws PssInternalException
	{
		String fixPath = path;
		fixPath = fixPath.replace("\\","/");
		// Turns a file path into a registry path, for example "C:\x\registry\a\b.xml" into
		// "/registry/a/b". The input must contain both "/registry/" and ".xml", or substring
		// throws.
		fixPath = fixPath.substring(fixPath.indexOf("/registry/"),fixPath.lastIndexOf(".xml"));
		return fixPath;
	}//changeToRegistryPath


	private Element getRegistryElement(String path, Element root) throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("getting element for file " + path);
		Element curElement = root;
		StringTokenizer st = new StringTokenizer(path,"/");
		// the first token names the root itself
		String elementName = st.nextToken();
		while(st.hasMoreTokens() && curElement != null)
		{
			elementName = st.nextToken();
			curElement = curElement.getChild(elementName);
		}//while(st.hasMoreTokens() && curElement != null)
		if(curElement==null)
		{
			RegistrySyncLogger.getLogger().fine("1000335","could not get element for file " + path,new Object[]{path});
		}//if(curElement==null)
		return curElement;
	}//getRegistryElement

	private void updatePasswords(Element registryData) throws PssInternalException
	{
		String nodeName = registryData.getName();

		// Only leaves whose name contains "password" (in any case) and whose text is not empty are
		// re-encrypted. Every other element, including non-leaf password elements, is recursed
		// into.
		if(registryData.getChildren().size() == 0 && EnhancedString.lower(nodeName).indexOf("password") != -1)
		{
			String value = registryData.getText();
			if(value != null && value.length() > 0)
			{
				String newEncrypt = updatePassword(value);
				registryData.setText(newEncrypt);
				return;
			}//if(value != null && value.length() > 0)
		}//if(registryData.getChildren().size() == 0 && EnhancedString.lower(nodeName).indexOf("password") != -1)

		Iterator iter = registryData.getChildren().iterator();
		while(iter.hasNext())
		{
			updatePasswords((Element)iter.next());
		}//while(iter.hasNext())
	}//updatePasswords

	private String updatePassword(String value) throws PssInternalException
	{
		I3Encrypt encrypter = new I3Encrypt();
		// The stored value is decrypted and encrypted again by a fresh I3Encrypt before it is
		// written.
		return encrypter.encrypt(encrypter.decrypt(value));
	}//updatePassword


	private void updateNewToRegistry(Element registryRoot) throws PssInternalException
	{
		HashSet<String> current = (new FilesHandler()).getAllFilesList("./products/i3fp/registry/");
		HashSet<String> newFiles = getRegistryFiles(m_proxyAlias);
		// Leaves only the files the proxy has and this node lacks; the match depends on both lists
		// returning identical path strings.
		newFiles.removeAll(current);
		handleNewFiles(registryRoot, newFiles);
		RegistryRequestBuilder prh = new RegistryRequestBuilder();
		updateRegistry(QuickRegistry.getTree("/registry/"),registryRoot,prh);
		// The focal request is sent only when the walk added at least one command.
		if(prh.toDocument().getRootElement().getChildren().size() > 0)
		{
			prh.sendRequestToFocal();
		}//if(prh.toDocument().getRootElement().getChildren().size() > 0)
	}//updateNewToRegistry


	private void handleNewFiles(Element registryRoot, HashSet<String> newFiles) throws PssInternalException
	{
		Iterator iter = newFiles.iterator();
		while(iter.hasNext())
		{
			String curFileName = (String)iter.next();
			// Entries without the ".xml" ending, such as folders, are not registry files and are
			// ignored.
			if(!curFileName.endsWith(".xml"))
			{
				continue;
			}//if(!curFileName.endsWith(".xml"))

			String registryFilePath = getRegistryPathFromFileName(curFileName);

			RegistrySyncLogger.getLogger().fine("New file to attach is " + registryFilePath);

			if(!isFileToSync(registryFilePath))
			{
				continue;
			}//if(!isFileToSync(registryFilePath))

			try
			{
				QuickRegistry.createDir(registryFilePath);
				setFileContent(registryRoot, registryFilePath);
			}
			catch (PssInternalException e)
			{
				// A failure on one file is logged, and the remaining new files are still
				// processed.
				RegistrySyncLogger.getLogger().info("1000336","could not create file " + registryFilePath,new Object[]{registryFilePath,m_proxyAlias});
			}//catch (PssInternalException e)
		}//while(iter.hasNext())
	}//handleNewFiles


	private String getRegistryPathFromFileName(String curFileName)
	{
		EnhancedString es = new EnhancedString(curFileName);
		String registryPath = es.replaceAll("\\","/");
		es=new EnhancedString(registryPath);
		// Backslashes are normalised and doubled slashes collapsed before the "/registry/" to
		// ".xml" section is cut out, as in changeToRegistryPath.
		registryPath=es.replaceAll("//","/");
		registryPath = registryPath.substring(registryPath.indexOf("/registry/"),registryPath.lastIndexOf(".xml"));
		return registryPath;
	}//getRegistryPathFromFileName


	private void updateRegistry(Element localRegistry, Element registryRoot, RegistryRequestBuilder prh) throws PssInternalException
	{
		String path = getPath(localRegistry);
		if(!isFileToSync(path))
		{
			return;
		}//if(!isFileToSync(path))

		Iterator iter = registryRoot.getChildren().iterator();
		while(iter.hasNext())
		{
			Element child = (Element)iter.next();
			String name = child.getName();

			//elements repeated under the same name are skipped.
			Element local = localRegistry.getChild(name);
			// A name that repeats on either side cannot be matched one to one by name, so such
			// branches are never merged.
			if(localRegistry.getChildren(name).size() > 1 || child.getParentElement().getChildren(name).size() > 1)
			{
				continue;
			}//if(localRegistry.getChildren(name).size() > 1 || ...)

			if(local == null)
			{
				// A missing branch is added only when its full path is not excluded. It is cloned
				// first so the password rewrite leaves the proxy's response tree unchanged.
				if(!isFileToSync(path + name + "/"))
				{
					continue;
				}//if(!isFileToSync(path + name + "/"))
				Element child2 =  (Element)child.clone();
				updatePasswords(child2);
				prh.addSetPartialBranch(901,path,child2);
				continue;
			}//if(local == null)

			// When both trees have the element, the walk descends to compare their children.
			updateRegistry(local, child, prh);
		}//while(iter.hasNext())
	}//updateRegistry


	public static String getPath(Element ele) throws PssInternalException
	{
		String ret = "";
		// Builds the path from the element up to the root, leaving out the root's own name, and
		// always ends with "/". With ancestors x/y/registry/a, getPath(a) gives "y/registry/a/",
		// which is then cut to "/registry/a/".
		while(ele.getParentElement() != null)
		{
			ret = ele.getName() + "/" + ret;
			ele = ele.getParentElement();
		}//while(ele.getParentElement() != null)
		if(ret.indexOf("/registry/") != -1)
		{
			ret = ret.substring(ret.indexOf("/registry/"));
		}//if(ret.indexOf("/registry/") != -1)
		return ret;
	}//getPath


	private void setFileContent(Element registryRoot, String path) throws PssInternalException
	{
		StringTokenizer tokenizer = new StringTokenizer(path,"/");
		Element currentElement = registryRoot;
		// The first token matches registryRoot itself, so the descent starts with the second
		// token.
		boolean ignore = true;
		while(tokenizer.hasMoreTokens() && currentElement != null)
		{
			String currentDirectory = tokenizer.nextToken();
			if(ignore)
			{
				ignore = false;
			}//if(ignore)
			else
			{
				if(currentDirectory.equals(""))
				{
					continue;
				}//if(currentDirectory.equals(""))
				currentElement = currentElement.getChild(RegistryUtils.convertToRealXMLElementName(currentDirectory));
			}//else
		}//while(tokenizer.hasMoreTokens())
		if(currentElement == null)
		{
			throw new InfraException(null,"Could not find element for path " + path);
		}//if(currentElement == null)

		// The content is stored at the parent path: "/registry/a/b" sets element b under
		// "/registry/a". updatePasswords rewrites that element of the response in place.
		path = path.substring(0 , path.lastIndexOf("/"));
		updatePasswords(currentElement);
		QuickRegistry.setTree(path,currentElement);
	}//setFileContent
}//RegistryAttachProxy
