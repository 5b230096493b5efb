/*
 * Pushes the main server's XML registry files out to proxies. For each file, a ".status"
 * indication file beside it records which proxies already have it. sync first walks the shared
 * registry folder and then each proxy's own folder under main/registry_proxies. It queues a sync
 * for each XML file whose status lacks a proxy, queues a delete for each status file whose XML is
 * gone, and then sends one batch per proxy through RegistryProxySync. Replies come back to
 * updateIndicationFile, which adds the proxy to the status file under the LockingEngine lock for
 * that registry file. Off the main JVM, sync asks the main server to do the work when it is
 * reachable.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RegistrySync implements Runnable{

	/**
	 * Root of the shared registry tree that is synced to every proxy.
	 */
	private static final String REGISTRY_PATH = "./products/i3fp/registry/";

	/**
	 * One request builder per proxy id. The keys decide which proxies every later step targets.
	 */
	private Hashtable<Integer, RegistryProxySync> m_proxyBuilders;
	
	/**
	 * When false, disabled proxies are dropped before syncing. The value is also forwarded in
	 * remote sync requests.
	 */
	private boolean m_handleDisabledProxies = false;
	
	/**
	 * Set only at the start of the local path in sync, and read by syncFileToProxies.
	 */
	private ServersVersions m_serversVersions;

	/**
	 * Targets every proxy in the database. If the database manager is not ready, the map stays
	 * empty.
	 */
	public RegistrySync() throws PssInternalException
	{
		init();
		loadAllProxies();
	}
	
	/**
	 * Targets a single proxy without a database lookup.
	 */
	public RegistrySync(int proxyId) throws PssInternalException
	{
		init();
		
		RegistryProxySync handler = new RegistryProxySync(proxyId);
		m_proxyBuilders.put(proxyId, handler);
	}
	
	public void setHandleDisabledProxies(boolean handleDisablesProxies)
	{
		m_handleDisabledProxies = handleDisablesProxies;
	}
	
	private void init() throws PssInternalException
	{
		m_proxyBuilders = new Hashtable<Integer, RegistryProxySync>();
	}

	private void loadAllProxies() throws PssInternalException
	{
		if(!PmdbManager.getInstance().isReady()){
			return;
		}
		
		DbProxies proxies = DbProxies.loadAll(false);
		
		DbProxy proxy;
		RegistryProxySync handler;
		for (Iterator iter = proxies.iterator(); iter.hasNext();) {
			proxy = (DbProxy) iter.next();
			
			handler = new RegistryProxySync(proxy.getId());
			m_proxyBuilders.put(proxy.getId(), handler);
		}
	}

	/**
	 * Asks the main server for a sync. The request carries "handle-disabled-proxies" as "true" or
	 * "false" and, when proxyId is not null, a proxies list holding that one id. Without the list,
	 * all proxies are meant.
	 */
	public static Element sendSyncRequest(Integer proxyId, boolean handleDisabledProxies) throws PssInternalException {
		
		Requestor requestor = new Requestor("in-new-registry", "/main");
		
		Element data = new Element("request").addContent(
						new Element("handle-disabled-proxies").setText(""+handleDisabledProxies));
		if(proxyId != null){
			data.addContent(new Element("proxies").addContent(
					new Element("proxy").setText(""+proxyId)));
		}
		
		requestor.addRequest("get-sync-files", data);
		return requestor.sendRequests(); 
	}

	public void sync() throws PssInternalException
	{

		if(!PmdbManager.getInstance().isReady()){
			return;
		}
		
		if (!MainThread.isMainJvm()){
			CommunicationVerifier communicationVerifier = new CommunicationVerifier();
			if(communicationVerifier.isI3fpUp()){
				Integer proxyId = null;
				// Only an instance holding exactly one proxy forwards its id. With none or
				// several, null is sent.
				if(m_proxyBuilders.size() == 1){
					proxyId = m_proxyBuilders.keySet().iterator().next();
				} 
					
				sendSyncRequest(proxyId,m_handleDisabledProxies);
				return;
			}
		} 
		
		// we only want to handle up to date proxies. 
		m_serversVersions = UpdatesCache.getServersVersions(false);
		
		// This must run before the walks, because both the shared pass and addSpecificFiles
		// iterate m_proxyBuilders.
		removeDisabledProxies();
		
		RegistrySyncLogger.getLogger().fine("Starting registry sync");
		
		// The shared pass skips specific files; each proxy's own copies are handled in the next
		// step.
		registrySync(REGISTRY_PATH,false,null);
		
		addSpecificFiles();
		
		sendRequests();
		
		RegistrySyncLogger.getLogger().fine("Finished registry sync");
		
	}

	private void removeDisabledProxies() throws PssInternalException {
		
		if(m_handleDisabledProxies){
			return;
		}
		
		Integer proxyId;
		// Ids are collected first and removed afterwards, because removing from the Hashtable
		// while iterating its key set would make the iterator fail.
		List<Integer> disabled = new LinkedList<Integer>();
		
		for(Iterator iter=m_proxyBuilders.keySet().iterator();iter.hasNext();){
			proxyId = (Integer) iter.next();
			if(!DbProxy.loadById(proxyId,true).getEnabled()){
				disabled.add(proxyId);
			}
		}
		
		for(Iterator iter=disabled.iterator();iter.hasNext();){
			proxyId = (Integer) iter.next();
			m_proxyBuilders.remove(proxyId);
		}
		
	}

	private void addSpecificFiles() throws PssInternalException {
		Integer proxyId;
		RegistryProxySync handler;
		String specificPath;
		
		for(Iterator iter = m_proxyBuilders.keySet().iterator();iter.hasNext();){
			proxyId = (Integer) iter.next();
			handler = m_proxyBuilders.get(proxyId);
			
			// Each proxy's own registry folder, walked with syncSpecific true so only that proxy's
			// handler is used.
			specificPath = "./products/i3fp/main/registry_proxies/proxy" + 
							Integer.toString(proxyId) + "/registry/";
			
			registrySync(specificPath,true,handler);
		}
		
	}

	private void sendRequests() throws PssInternalException {
		
		for(Iterator iter = m_proxyBuilders.values().iterator();iter.hasNext();){

			RegistryProxySync handler = (RegistryProxySync) iter.next();
			// A failed send to one proxy is logged and does not stop the others.
			try {
				handler.sendRequestToProxy();				
			}
			catch (PssInternalException e) {
				RegistrySyncLogger.getLogger().warning("1000334", "Error sending sync request to proxy", 
						new Object[]{handler.getProxyId()},
						e);
			}
		}
		
	}

	
	/**
	 * Throws InfraException if the reply carries an error. Otherwise the reply id, minus any
	 * ".status", names the file. A specific file is moved under the proxy's folder. For proxy 7,
	 * "./products/i3fp/registry/x.xml" becomes
	 * "./products/i3fp/main/registry_proxies/proxy7/registry/x.xml", and that path plus ".status"
	 * is then updated.
	 */
	public static void updateIndicationFile(Element response,int proxyId) throws PssInternalException {
		
		checkError(response);
		
		String path = XmlUtility.getAttributeMandatory(response, "id");

		path = getFilePathFromIndicationPathFile(path);

		if (RegistryProxySpecificFiles.isSpecificRegistry(path)) {
			path = "./products/i3fp/main/registry_proxies/proxy"
					+ Integer.toString(proxyId)
					+ path.substring(path.indexOf("/registry/"));
		}
		
		// Locked on the registry file path, the same key that addSyncFile and syncFileToProxy use,
		// so status reads and writes do not overlap.
		SafeFile file = LockingEngine.get(path);

		synchronized (file) {

			file.lock();
			try {

				IndicationFile indicationFile = new IndicationFile(path + ".status", true);
				indicationFile.addProxy(proxyId);
				indicationFile.save();
				
			}
			finally{
				file.unLock();
			}
		}
	}

	/**
	 * Walks directories recursively, and a missing folder is skipped. XML files are queued for
	 * sync. Among non-XML files only ".status" files are considered, as candidates for deletion.
	 * In the shared pass, files that isSpecificRegistry matches are left out.
	 */
	private void registrySync(String path, boolean syncSpecific,RegistryProxySync handler) throws PssInternalException {
		File registryFile = new File(path);

		if(!registryFile.exists()){
			return;
		}
		
		File subFile;
		String arr[] = registryFile.list();
		for (String file2 : arr) {
			subFile = new File(path + File.separator + file2);
			
			if (subFile.isDirectory()){
				
				registrySync(subFile.getPath(), syncSpecific, handler);
				
			} else if(!new EnhancedFile(subFile.getPath()).isXml()){
				
				if(subFile.getPath().endsWith(".status")){

					if(syncSpecific || !RegistryProxySpecificFiles.isSpecificRegistry(subFile.getPath())){
						addDeleteFile(subFile,syncSpecific,handler);
					}
				}
				
			} else if(syncSpecific || !RegistryProxySpecificFiles.isSpecificRegistry(subFile.getPath())){
				addSyncFile(subFile,syncSpecific,handler);
			}
		}
	}

	private void addDeleteFile(File indicationFile,boolean syncSpecific,RegistryProxySync handler) throws PssInternalException {

		// A status file leads to a delete only when its XML file no longer exists.
		String registryFilePath = getFilePathFromIndicationPathFile(indicationFile.getPath());
		
		File registryFile = new File(registryFilePath);
		
		if(registryFile.exists()){
			return;
		}

		if(syncSpecific){
			deleteFileFromProxy(indicationFile, handler.getProxyId(),handler,syncSpecific);
		} else {
			deleteFileFromProxies(indicationFile);
		}
		
	}

	private void deleteFileFromProxies(File indicationFile) throws PssInternalException {
		
		Integer proxyId;
		RegistryProxySync handler;
		
		for(Iterator iter = m_proxyBuilders.keySet().iterator();iter.hasNext();){
			proxyId = (Integer) iter.next();
			handler = m_proxyBuilders.get(proxyId);
			
			deleteFileFromProxy(indicationFile, proxyId, handler,false);
		}
	}

	/**
	 * The status file's proxy list is read under the lock, and the decision is made after the lock
	 * is released. A delete is queued only for a proxy that is not listed there.
	 */
	private void deleteFileFromProxy(File indicationFile,int proxyId,RegistryProxySync handler,boolean syncSpecific) throws PssInternalException {
		
		LinkedList<Integer> proxies;
		
		String registryFilePath = getFilePathFromIndicationPathFile(indicationFile.getPath());

		SafeFile file = LockingEngine.get(registryFilePath);

		synchronized (file) {

			file.lock();
			try {

				IndicationFile indicationFileObj = new IndicationFile(indicationFile,true);
				proxies = indicationFileObj.getProxies();

			}
			
			finally{
				file.unLock();
			}
		}
		
		if(!proxies.contains(proxyId)){
			
			handleRegistry(indicationFile.getPath(), null, handler,syncSpecific,true);
			
		} 
		
	}

	private void addSyncFile(File registryFile,boolean syncSpecific,RegistryProxySync handler) throws PssInternalException
	{
		// The status path is the registry file path plus ".status".
		String indicationPath = registryFile + ".status";
		File indicationFile = new File(indicationPath);
		
		// If there is no status file yet, a new one is saved under the lock so the later read in
		// syncFileToProxy can open it.
		if (!indicationFile.exists()) {
			
			SafeFile file = LockingEngine.get(registryFile.getPath());

			synchronized (file) {

	            file.lock();
	            try {
	            	new IndicationFile(indicationPath,false).save();
	                
	            	indicationFile = new File(indicationPath);
	                
	            } finally {
	                file.unLock();
	            }
			}
		} 
		
		// Specific files go only to the owning proxy; shared files go to every eligible proxy.
		if(syncSpecific){
			syncFileToProxy(indicationFile, registryFile, handler.getProxyId(),handler,syncSpecific);
		} else {
			syncFileToProxies(indicationFile, registryFile);
		}
	}

	private void syncFileToProxies(File indicationFile, File registryFile) throws PssInternalException {
		
		Integer proxyId;
		RegistryProxySync handler;
		DbServer proxyServer;
		
		UpdateVersion proxyVersion;
		boolean isProxyUpToDate;
		boolean isProxyLowerThanMinimumVersion;
		
		for(Iterator iter = m_proxyBuilders.keySet().iterator();iter.hasNext();){
			proxyId = (Integer) iter.next();
			
			// The proxy's installed server is looked up to find its version and status.
			proxyServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(DbProxy.loadById(proxyId, true));

			// we don't handle non-up to date proxies
			proxyVersion = m_serversVersions.getServerVersion(proxyServer);
			isProxyUpToDate = m_serversVersions.getServer(proxyServer).getStatus().isUpToDate();
			
			// Proxies below this fixed version, or not up to date, are skipped and get no sync
			// request for the file.
			isProxyLowerThanMinimumVersion = proxyVersion.isLowerThan(new UpdateVersion("9.6.3.000"));
			
			if(isProxyLowerThanMinimumVersion || !isProxyUpToDate){
				continue;
			}
			
			handler = m_proxyBuilders.get(proxyId);
			
			syncFileToProxy(indicationFile, registryFile, proxyId,handler,false);
		}
	}

	/**
	 * The lock is taken twice, once to read the status proxy list and once to parse the XML, and
	 * is released in between. The XML is only parsed when the proxy is missing from the list.
	 */
	private void syncFileToProxy(File indicationFile,File registryFile, int proxyId,RegistryProxySync handler,boolean syncSpecific) throws PssInternalException {

		
		LinkedList<Integer> proxies;
		Element registry;
		
		SafeFile file = LockingEngine.get(registryFile.getPath());

		synchronized (file) {

			file.lock();
			try {
				
				IndicationFile indicationFileObj = new IndicationFile(indicationFile,true);
				proxies = indicationFileObj.getProxies();
				
			}
			
			finally{
				file.unLock();
			}
		}
		
		if(proxies.contains(proxyId)){
			return;
		}
		
		synchronized (file) {

			file.lock();
			try {
				registry = new XmlBuilder(registryFile).getRoot();
			}
			
			finally{
				file.unLock();
			}
		}
		
		String path = registryFile.getPath();
		
		// The path is rewritten for the proxy in handleRegistry before it is queued.
		handleRegistry(path, registry, handler,syncSpecific,false);
	}

	private void handleRegistry(String fileName,Element registry, 
			RegistryProxySync handler,boolean syncSpecific,boolean deleteFile) throws PssInternalException {
		
		// For specific files this maps the proxy folder path back to the shared location, giving
		// the id the proxy sees.
		String registryFilePath = getRegistryPath(fileName, syncSpecific);
		
		if(deleteFile){
			
			// remove the ".status" extension
			registryFilePath = getFilePathFromIndicationPathFile(registryFilePath);
			
			handler.addDeleteFileToRequest(registryFilePath);
		} else {
			handler.addSyncFileToRequest(registryFilePath, registry);
		}
	}

	/**
	 * For example, "a/x.xml.status" gives "a/x.xml". A path without ".status" is returned
	 * unchanged.
	 */
	private static String getFilePathFromIndicationPathFile(String indicationPath) {
		
		if (indicationPath.indexOf(".status") == -1){
			return indicationPath;
		}
		
		return indicationPath.substring(0,indicationPath.lastIndexOf(".status"));
	}

	/**
	 * Slashes are normalized. For a specific file, for example,
	 * "./products/i3fp/main/registry_proxies/proxy7/registry/x.xml" becomes
	 * "./products/i3fp/registry/x.xml".
	 */
	private String getRegistryPath(String fileName, boolean syncSpecific) {
		String registryFilePath = fileName;
		
		registryFilePath = new EnhancedString(registryFilePath).replaceAll("\\", "/");
		registryFilePath = new EnhancedString(registryFilePath).replaceAll("//", "/");
		
		if(syncSpecific){
			registryFilePath = "./products/i3fp" + registryFilePath.substring(registryFilePath.indexOf("/registry/"));
		}
		return registryFilePath;
	}

	private static void checkError(Element element) throws PssInternalException {
		
		try {
			XmlAnswer.checkNoErrorAllLevels(element);
		} catch (PssInternalException internalException) {
			// Wrapping the error as InfraException lets RegistryProxySync log and skip just this
			// file.
			throw new InfraException(internalException,"error returned from registry");
		}
	}

	/**
	 * Runs a full sync over all proxies, and only on the main JVM. Errors are logged rather than
	 * thrown, because run cannot throw checked exceptions.
	 */
	public void run()
	{
		try {
			if(!MainThread.isMainJvm()){
				return ;
			}
			MainThread.setMainThread(true);
			
			RegistrySync registrySync = new RegistrySync();
			registrySync.sync();
		} catch (PssInternalException e) {
			RegistrySyncLogger.getLogger().warning("1000332", e);
		}
	}
}
