package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is an abstract class that implements a cache of retriever configuration
 * data which are defined in xml files, some of which may exist in the retriever
 * configuration folder.
 * 
 * The Cache is defined and implemented as a private component in order to achieve
 * a "clear-box" structure for the usage of the cache data by the retriever configuraion
 * clients (the subclasses of this class).
 * 
 * The Cache takes its initial data from the xml files and from additional data
 * which is added to the cache by the implementors.
 */
public abstract class ARetrieverConfigCache
{

	/**
	 * The name of the product id attribute.
	 */
	protected static final String PRODUCT_ID_ATTRIBUTE = "product";

	/**
	 * A private section that contains members and methods to implement the
	 * RetrieverConfiguration cache
	 */

	/**
	 * The cache folder name-relative to the retriever configuration directory.
	 */
	private String m_cacheXmlFolderName;

	/**
	 * The XML folder.
	 */
	private File m_cacheFolder;

	/**
	 * The file name filter string-the file names in the XML folder must end with
	 * this string in order to be considered as a configuration file.
	 */
	protected String m_fileNameFilterString;

	/**
	 * The retriever configuration xml filter file - will be used to filter only
	 * valid xml configuration files out of a given bunch of files.
	 */
	private RetrieverConfigFileFilter m_configFileFilter;

	/**
	 * The cache map.
	 */
	private Map<IRetrieverConfigCacheKey, Object> m_cache;

	/**
	 * Is the cache loaded.
	 */
	private boolean isCacheLoaded = false;

	/**
	 * Builds the cache and loads it from the cache xml folder.
	 * 
	 * @see #setCacheXmlFolderName(String)
	 * @see #getCacheXmlFolderFullPath()
	 */
	protected ARetrieverConfigCache() throws FocalPointException
	{
		// Runs first because the folder path below is built from the folder name this call is
		// expected to set through setCacheXmlFolderName. Being an abstract call from the
		// constructor, it runs before any subclass field initializers, so the subclass must not
		// rely on its own initialized fields here.
		initConfigXmlFolderName();
		// Build the configuration folder
		m_cacheFolder = new File( getCacheXmlFolderFullPath());
		// Check that the folder exists
		if ( !m_cacheFolder.isDirectory())
		{
			// The cache folder does not exists-report it as a severe error and
			// throw
			// an exception
			Logger
					.severe( "9020601", new Object[]
					{
						m_cacheXmlFolderName
					}, null);
			// Failing here aborts construction, so no instance ever exists with a missing cache
			// folder; the cache map is never created in that case.
			throw new FocalPointException( 9020601);
		}

		// Init the file name filter string
		initFileNameFilterString();

		// Build the file filter
		m_configFileFilter = new RetrieverConfigFileFilter();

		// Create the cache map
		m_cache = new TreeMap<IRetrieverConfigCacheKey, Object>();

		// Load the data from all the XML files in the given cache folder
		loadCacheFromXmlFolder();
	}

	/**
	 * Init the XML folder name.
	 */
	protected abstract void initConfigXmlFolderName();

	/**
	 * Init the file name filter string.
	 */
	protected abstract void initFileNameFilterString();

	/**
	 * Gets the full cache xml folder path.
	 * 
	 * @return the path
	 */
	protected String getCacheXmlFolderFullPath()
	{
		// Example: a folder name "custom" gives RETRIEVER_CONFIG_DIR + separator + "custom". A
		// null folder name yields the text "null" as the last path segment.
		return new StringBuffer().append( RetrieverConfig.RETRIEVER_CONFIG_DIR)
				.append( File.separator).append( m_cacheXmlFolderName).toString();
	}

	/**
	 * Get the configuration files from a retriever configuration folder.
	 * 
	 * @return the configuration files, or null if the folder could not be listed
	 */
	protected File[] getConfigFilesFromConfigFolder()
	{
		// Returns null rather than an empty array when the folder cannot be listed; callers must
		// check for null.
		return m_cacheFolder.listFiles( m_configFileFilter);
	}

	/**
	 * Load the cache data from the xml files under an xml folder.
	 */
	protected synchronized void loadCacheFromXmlFolder() throws FocalPointException
	{
		// Makes loading run at most once per instance; a later call after success is a no-op.
		if ( isCacheLoaded)
		{
			return;
		}

		// Get the configuration files
		File[] configFiles = getConfigFilesFromConfigFolder();

		// Check that the configuration folder could be listed
		if ( configFiles == null)
		{
			// The configuration files could not be read
			String productRetrieverConfigFolderName = m_cacheXmlFolderName;
			// An unlistable folder is logged but not fatal, and isCacheLoaded stays false, so a
			// later call will try the listing again.
			Logger
					.severe( "9020609", new Object[]
					{
						productRetrieverConfigFolderName
					}, null);
			// By now just return, as the base retriever can work
			// without this user's custom configurations
			return;
		}

		// Load all the configuration from all the given xml configuration files
		for ( int i = 0; i < configFiles.length; i++)
		{
			// Parse the config file and load its data into the memory
			loadCacheFromXml( configFiles[ i]);
		}

		// Set only after every file loaded; if loadCacheFromXml throws midway, entries already
		// added stay in the map and a retry reloads all files over them.
		isCacheLoaded = true;
	}

	/**
	 * Load the data from one xml file into the local cache.
	 * 
	 * @param file
	 *        The xml configuration file.
	 */
	protected abstract void loadCacheFromXml( File file) throws FocalPointException;

	/**
	 * Set the cached value to the cache.
	 * 
	 * @param retrieverCacheKey
	 * @param value
	 */
	protected void addToCache( IRetrieverConfigCacheKey retrieverCacheKey, Object value)
	{
		// A duplicate key replaces the earlier value, so for the same key the last file loaded
		// wins. TreeMap ordering requires keys to be mutually comparable, and a null key throws.
		m_cache.put( retrieverCacheKey, value);
	}

	/**
	 * get the cached value from the retrieverCacheKey
	 * 
	 * @param retrieverCacheKey
	 * @return
	 */
	protected Object getCachedValue( IRetrieverConfigCacheKey retrieverCacheKey)
	{
		// Returns null both for a missing key and for a key stored with a null value; use
		// isValueInTheCache to tell them apart.
		return m_cache.get( retrieverCacheKey);
	}

	/**
	 * Check whether a cache value for a given cache key is already exists.
	 * 
	 * @param retrieverCacheKey
	 * @return
	 */
	protected boolean isValueInTheCache( IRetrieverConfigCacheKey retrieverCacheKey)
	{
		// Uses the key's ordering, not equals, because the map is a TreeMap.
		return m_cache.containsKey( retrieverCacheKey);
	}

	/**
	 * Get all the retriever config cache entries.
	 * 
	 * @return
	 */
	protected Iterator<?> getCacheEntriesIterator()
	{
		// Iterates in key order; the map is not synchronized, so additions during iteration can
		// fail the iterator.
		return m_cache.entrySet().iterator();
	}

	/**
	 * @return Returns the ConfigXMLFolderName.
	 */
	protected String getCacheXmlFolderName()
	{
		return m_cacheXmlFolderName;
	}

	/**
	 * @param cacheXmlFolderName
	 *        The CacheXmlFolderName to set.
	 */
	protected void setCacheXmlFolderName( String cacheXmlFolderName)
	{
		// Has effect on the folder only when called before the constructor builds the path, in
		// practice from initConfigXmlFolderName.
		m_cacheXmlFolderName = cacheXmlFolderName;
	}

	/**
	 * @return the fileNameFilterString
	 */
	protected String getFileNameFilterString()
	{
		return m_fileNameFilterString;
	}

	/**
	 * @param filenameFilterString
	 *        the fileNameFilterString to set
	 */
	protected void setFileNameFilterString( String filenameFilterString)
	{
		m_fileNameFilterString = filenameFilterString;
	}

	/**
	 * Inner class implemented based on the Visitor pattern. This class accepts
	 * only files whose names end with the file name filter string.
	 */
	private class RetrieverConfigFileFilter implements FileFilter
	{
		/**
		 * Built after initFileNameFilterString, and reads the filter string at accept time, so it
		 * uses whatever value the field has when listing runs.
		 */
		public RetrieverConfigFileFilter()
		{
		}

		@Override
		public boolean accept( File file)
		{
			// Directories and other non-regular entries are skipped even if their names match.
			if ( !file.isFile())
			{
				return false;
			}

			// Check that the file is a config file
			String filename = file.getName();
			// Case-sensitive suffix match; a null filter string throws NullPointerException here.
			return (filename.endsWith( m_fileNameFilterString));
		}
	}

	/**
	 * @return the cacheFolder
	 */
	protected File getCacheFolder()
	{
		return m_cacheFolder;
	}

	/**
	 * @param cacheFolder
	 *        the cacheFolder to set
	 */
	protected void setCacheFolder( File cacheFolder)
	{
		this.m_cacheFolder = cacheFolder;
	}

}
