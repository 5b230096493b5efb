package com.sydalia.infra.files.core.distribution;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The unggested updates on the proxy
 * Maintains the order of the updates
 *
 */
public class ProxyDistribution {

	/**
	 * The distribution tree is stored under this prefix, so the full key is the prefix plus the
	 * root name.
	 */
	public static final String REGISTRY_DISTRIBUTION_ROOT         = "distribution";
	public static final String REGISTRY_DISTRIBUTION_PREFIX       = "/registry/products/infrastructure/setup/";
	public static final String REGISTRY_DISTRIBUTION              = REGISTRY_DISTRIBUTION_PREFIX + REGISTRY_DISTRIBUTION_ROOT;

	// maintain the updates order
	private LinkedList<String> m_updates = new LinkedList<String>();
	private int m_proxyId;
	/**
	 * Cached file map built lazily by getProxyFiles; null means it must be rebuilt, and
	 * refreshFiles resets it to null.
	 */
	private HashMap<String, File> m_files = null;

	public ProxyDistribution(int proxyId) throws PssInternalException {
		m_proxyId = proxyId;
	}

	/**
	 * Load the proxy registry tree from the proxy
	 * @throws PssInternalException
	 */
	public void loadUpdatesFromRegistry() throws PssInternalException {
		Element proxyXml;

		try {
			proxyXml = QuickRegistry.getTree("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION);			
		} catch (PssInternalException e) {
			// These error numbers are treated as "no distribution tree yet", so the update list
			// stays empty instead of failing; any other error is rethrown.
			if (e.getErrorNumber() == 11181 ||
				e.getErrorNumber() == 11173 ||
				e.getErrorNumber() == 11183) {
				// no updates found
				return;
			}
			throw e;
		}

		loadUpdates(proxyXml);
	}	
	
	// Populate the structure from the XML
	public LinkedList<String> loadUpdates(Element xml) throws PssInternalException {
		// Keeps the XML order, since the order of child elements is the order in which updates are
		// added.
		LinkedList<String> allFiles = new LinkedList<String>();	// returned all the files without the proxy

		if (xml != null) {
			for (Element updateXml : XmlUtility.getChildren(xml)) {
				addUpdate(updateXml.getName());

				for (Element fileXml : XmlUtility.getChildren(updateXml)) {
					// Each entry is "updateId/fileName", one per file child of an update element.
					allFiles.add(updateXml.getName() + "/" + fileXml.getName());
				}
			}
		}

		return allFiles;
	}

	/**
	 * Save the updates data in the registry
	 * @throws PssInternalException
	 */
	synchronized public void saveToRegistry() throws PssInternalException {
		// The directory is created before setTree so the write has an existing parent.
		QuickRegistry.createDir("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION);

		Element root = new Element(REGISTRY_DISTRIBUTION_ROOT);

		for (String updateId : m_updates) {
			root.addContent(getUpdateFilesForRegistry(updateId));
		}

		// The tree is written under the prefix, not the full path, because the root element itself
		// supplies the "distribution" level.
		QuickRegistry.setTree("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION_PREFIX, root);
		
		// Pushes the stored tree to the proxy so the proxy's copy matches what was just saved.
		QuickRegistryFileSync.syncFileToProxy("/main/registry_proxies/proxy" + m_proxyId + REGISTRY_DISTRIBUTION, m_proxyId, false, true);
	}

	/**
	 * Set the proxy updates for attach
	 * @throws PssInternalException
	 */
	synchronized public void setProxyUpdatesForAttach() throws PssInternalException {

		// do not do anything is the updates are loaded
		if (m_updates.size() > 0) {
			// A non-empty list means updates were already loaded, so the remote call and save are
			// skipped.
			return;
		}

		ProxyDistribution proxyForLoad = this;

		// get the proxy data
		loadUpdates(proxyForLoad.getProxyUpdatesRemote());

		// store the data
		saveToRegistry();
	}

	/**
	 * get the ordered list of updates from the proxy for attaching
	 * @return
	 * @throws PssInternalException
	 */
	private Element getProxyUpdatesRemote() throws PssInternalException {
		// Loads the proxy record to get the host name and port for the direct request.
		DbProxy dbProxy = DbProxy.loadById(m_proxyId, true);

		RegistryRequestBuilder requestBuilder = new RegistryRequestBuilder();

		requestBuilder.addGet(666, REGISTRY_DISTRIBUTION);

		RegistryResponseHandler responseHandler = requestBuilder.sendRequestToServer(dbProxy.getFullName(), dbProxy.getPort());

		Element result = responseHandler.getResponse();

		// Throws if any level of the answer reports an error, so the child access below sees a
		// successful response.
		XmlAnswer.checkNoErrorAllLevels(result);

		Element get = result.getChild("get");
		// The first child of the "get" element is taken as the distribution tree.
		Element distribution = (Element) get.getChildren().get(0);

		return distribution;	// updates
	}

	/**
	 * Create a list of updates in a detached proxy
	 * @return
	 * @throws PssInternalException 
	 */
	public LinkedList<String> createUpdatesListInDetachedProxy() throws PssInternalException {
		// Reads the local distribution path with no proxy prefix, as used on a detached proxy.
		Element proxyXml = QuickRegistry.getTree(ProxyDistribution.REGISTRY_DISTRIBUTION);

		return loadUpdates(proxyXml);
	}

	/**
	 * get the update files as stored in the registry (ready for sending)
	 * @param updateId
	 * @return
	 * @throws PssInternalException
	 */
	private Element getUpdateFilesForRegistry(String updateId) throws PssInternalException {
		RegistryElement update = new RegistryElement(updateId.toString());

		// A missing update folder yields an update element with no files.
		File folder = new File(DistributionSource.getInstance().getFolderUpdate(updateId));

		if (folder.exists())
			for (File file : folder.listFiles())
				update.addContent(new RegistryElement(file.getName()));

		return update;
	}
	
	/**
	 * Add the update to the set of proxy updates
	 * @param updateid
	 * @throws PssInternalException 
	 */
	public synchronized void addUpdate(String updateId) throws PssInternalException {
		// Removing first keeps each id at most once and moves a repeated id to the end, so a later
		// addition counts as the newest.
		m_updates.remove(updateId);		// remove if already exists so an replaced file will have an update later than this one
		m_updates.addLast(updateId);
	}

	public int getProxyId() {
		return m_proxyId;
	}

	/**
	 * get all the evntually sent proxy files
	 * @return
	 * @throws PssInternalException
	 */
	public synchronized HashMap<String, File> getProxyFiles() throws PssInternalException {

		if ( m_files == null ) {
			// The installer folder goes in first and updates follow in list order, so a later
			// update's file with the same name replaces an earlier one.
			DistributionSource source = DistributionSource.getInstance();
			HashMap<String, File> files = new HashMap<String, File>();
			addFolderFiles( files, source.getFolderInstaller() );
			for( String updateId : m_updates ) {
				addFolderFiles( files, source.getFolderUpdate( updateId ) );
			}
			
			m_files = files;
		}

		return m_files;
	}
	
	/**
	 * add the files in the folder
	 * @param files
	 * @param folderName
	 * @throws PssInternalException
	 */
	private void addFolderFiles( HashMap<String, File> files, String folderName ) throws PssInternalException {
		File folder = new File( folderName );

		if( !folder.exists() ) return;

		for( File file : folder.listFiles() ) {
			// A "<name>_deleted" marker removes the earlier file "<name>", e.g. "a.zip_deleted"
			// drops "a.zip" added by an earlier folder.
			if( file.getName().endsWith( "_deleted" ) ) {
				int position = file.getName().indexOf( "_deleted" );

				String original = file.getName().substring( 0, position );

				files.remove( original );
			}
			else {
				files.put( file.getName(), file );
			}
		}
	}
	
	/**
	 * copy the files and upadtes from other proxy
	 * @param other
	 * @throws PssInternalException
	 */
	public synchronized void copyFrom( ProxyDistribution other ) throws PssInternalException {

		// Files from the other proxy replace same-named files in this map; this goes through
		// getProxyFiles so the map is built first if needed.
		getProxyFiles().putAll( other.getProxyFiles() );

		// Ids are appended without the de-duplication done by addUpdate.
		m_updates.addAll( other.m_updates );
	}

	/**
	 * clean all the partial staging files in the proxy
	 * @param deletingUpdateId
	 * @throws PssInternalException
	 */
	public synchronized void cleanPartialStaging( UpdateId deletingUpdateId ) throws PssInternalException {
		// The installer folder is cleaned as well as every update folder.
		cleanPartialStaging( deletingUpdateId, DistributionSource.getInstance().getFolderInstaller() );
		
		for( String updateId : m_updates ) {
			cleanPartialStaging( deletingUpdateId, DistributionSource.getInstance().getFolderUpdate( updateId ) );
		}
	}
	
	/**
	 * clean the folder from partial staging data
	 * @param deletingUpdateId
	 * @param folderName
	 * @throws PssInternalException
	 */
	private void cleanPartialStaging( UpdateId deletingUpdateId, String folderName ) throws PssInternalException {
		File folder = new File( folderName );

		if( !folder.exists() ) return;

		for( File file : folder.listFiles() ) {
			cleanPartialStaging( deletingUpdateId, file );
		}		
	}
	
	/**
	 * clean a partial staging files
	 * @param file
	 * @throws PssInternalException 
	 */
	private void cleanPartialStaging( UpdateId deletingUpdateId, File file ) throws PssInternalException {
		// Only zip files whose names end in "_<number>.zip" are marked deleted; other files are
		// left alone.
		if( !file.getName().endsWith( ".zip" ) ) return;

		Integer number = getPartialStagingNumber( file.getName() );

		if( number == null ) return;

		DistributionSource.getInstance().markPackageDeleted( m_proxyId, deletingUpdateId, file.getName(), false );
	}
	
	/**
	 * get the number in the partial staging name or null if no number exists in the name (not a partial staging file)
	 * @param fileName
	 * @return
	 */
	private Integer getPartialStagingNumber( String fileName) {
		// The number is taken between the last underscore and the 4-character ".zip" suffix, e.g.
		// "pkg_3.zip" gives 3.
		int partialStagingIndex = fileName.lastIndexOf('_');

		if( partialStagingIndex == -1 ) return null;
		
		String partialStagingNumber = fileName.substring( partialStagingIndex + 1, fileName.length() - 4 );

		if( StringUtil.isNumeric( partialStagingNumber ) ) {
			return Integer.parseInt(partialStagingNumber);
		}
		else {
			return null;
		}
	}

	/**
	 * Refresh the distribution files
	 */
	public void refreshFiles() throws PssInternalException {
		m_files = null;
	}

}
