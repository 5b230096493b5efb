/*
 * Collects, for one proxy, a batch of registry file sync and delete requests and sends them
 * together through a Requestor addressed to that proxy. Callers queue entries with the add
 * methods, each of which counts toward getFilesAmount, and then call sendRequestToProxy. On the
 * main JVM, each child of the reply goes to RegistrySync.updateIndicationFile so that file's
 * status record notes this proxy. A failure on one file is logged and the remaining files are
 * still handled.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RegistryProxySync 
{
	public static final String SYNC = "sync";
	public static final String SYNC_FILE_NAME = "sync-file-name";
	private int m_proxyId;
	private Requestor m_requestor;
	/**
	 * Number of sync and delete requests queued so far.
	 */
	private int m_filesAmount;

	public RegistryProxySync(int proxyId)
			throws PssInternalException
	{
		m_proxyId = proxyId;
		m_filesAmount = 0;
		
		m_requestor = new Requestor("in-new-registry","/proxy/"+ m_proxyId);
		// The Requestor does not check for errors. Each reply child is checked separately in
		// RegistrySync.updateIndicationFile, so one bad file does not fail the batch.
		m_requestor.setCheckForErrors(false);
	}

	public Element sendRequestToProxy() throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Sending proxy sync to " + m_proxyId);
		
		Element response = m_requestor.sendRequests();
		
		// Status files are updated only after the reply arrives, so a proxy is recorded only for
		// files it answered.
		updateIndicationFiles(response, m_proxyId);
		
		return response;
	}

	private void updateIndicationFiles(Element response,int proxyId) throws PssInternalException {
		
		if(!MainThread.isMainJvm()){
			return;
		}
		
		Element currentResponse;
		List children = response.getChildren();
		for(Iterator iter=children.iterator();iter.hasNext();){
			
			currentResponse = (Element) iter.next(); 
			try {
				RegistrySync.updateIndicationFile(currentResponse, proxyId);				
			}
			catch (InfraException e) {
				RegistrySyncLogger.getLogger().warning("1000333", "Unable to synchronize file to proxy", new Object[]{currentResponse.getAttributeValue("id"),proxyId}, e);
			}
		}
	}

	public int getProxyId() 
	{
		return m_proxyId;
	}

	public void addSyncFileToRequest(String fileName, Element syncData)
			throws PssInternalException
	{
		RegistrySyncLogger.getLogger().fine("Adding file " + fileName + 
				" to sync proxy " + m_proxyId);
		
		Element element = new Element("request");
		// The id is the file path. updateIndicationFile reads the reply's "id" attribute back as
		// that path.
		element.setAttribute("id", fileName);
		// In JDOM an element that already has a parent cannot be added elsewhere, so syncData is
		// detached from its source tree first.
		element.addContent(syncData.detach());
		m_requestor.addRequest("sync-proxy-registry-file", element);
		
		m_filesAmount++;		
	}

	public void addSyncFileByRegistryPath(String path, boolean isSpecific) throws PssInternalException {
		String fileName = getFilePath(path, isSpecific);

		addSyncFileToRequest(fileName,QuickRegistry.getTree(path));
	}

	/**
	 * For example, "/registry/a/b" gives "./products/i3fp/registry/a/b.xml". A specific path
	 * "/main/registry_proxies/proxy7/registry/a" is cut back to "./products/i3fp/registry/a.xml",
	 * so the proxy receives it at the common location.
	 */
	private String getFilePath(String path, boolean isSpecific) {
		String filePath = "./products/i3fp" + path + ".xml";
		filePath = StringUtil.findAndReplace(filePath, "\\", "/");
		filePath = StringUtil.findAndReplace(filePath, "//", "/");
		
		if(isSpecific){
			filePath = "./products/i3fp" + filePath.substring(filePath.indexOf("/registry/"));
		}
		return filePath;
	}

	public void addSyncFileByRegistryPath(String path) throws PssInternalException {
		addSyncFileByRegistryPath(path,false);
	}
	
	public void addDeleteFileToRequest(String fileName)
			throws PssInternalException
	{
		// ".xml" is appended when missing so delete ids have the same form as sync ids.
		if (!fileName.endsWith(".xml")){
			fileName = fileName + ".xml";
		}
		RegistrySyncLogger.getLogger().fine("Adding file " + fileName + 
				" to be deleted from proxy " + m_proxyId);
		
		Element element = new Element("request");
		element.setAttribute("id", fileName);
		m_requestor.addRequest("sync-proxy-delete-registry-file", element);
		
		m_filesAmount++;		
	}

	public int getFilesAmount() {
		return m_filesAmount;
	}
}
