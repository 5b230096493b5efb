/*
 * Keeps one loaded dictionary per product id and loads each one from an XML file the first time it
 * is asked for. The superclass constructor calls the subclass hooks initDataSource and
 * initDictionariesCacheFolder, which fill the datasource and folder names through the protected
 * setters, and only then creates the map, so those hooks must not touch the map. On a miss,
 * getDbDictionary calls loadDictionary, which builds the file path, gets a fresh dictionary from
 * the subclass factory, loads it and caches it. Both methods are synchronized on the cache
 * instance, so only one load runs at a time.
 */
package com.sydalia.api.retriever.translation.dictionary;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.RetrieverConfig;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class ADbDictionariesCache implements IDbDictionariesCache {
	
	public static final String DICTIONARIES_DIRECTORY = RetrieverConfig.RETRIEVER_CONFIG_DIR + 
														 File.separator +
                                                         "dictionaries";
	
	private static final String DICTIONARY_FILENAME_ENDING = "dictionary.xml";
	     
	private Map<String, IDbDictionary> m_productsDictionariesMap;
	private String m_datasourceName; // used mainly for loading the appropriate file
	private String m_dbDictionariesCacheFolderName;
	
	protected ADbDictionariesCache() {
		initDataSource ();
		initDictionariesCacheFolder ();
		m_productsDictionariesMap = new HashMap<String, IDbDictionary> ();
	}
	
	protected String getDbDictionariesCacheFolderName () {
		return m_dbDictionariesCacheFolderName;
	}

	protected abstract void initDataSource ();

	protected abstract void initDictionariesCacheFolder ();
	
	protected synchronized void loadDictionary (String productId) throws FocalPointException {
		// Repeating the check here means a direct call for an already cached product does nothing
		// and does not replace the dictionary.
		if (m_productsDictionariesMap.containsKey(productId)) {
			return;
		}
		String dictionaryFileName = getProductDictionaryFileName (productId);
		IDbDictionary dictionary = getNewDictionaryInstance();
		// If loading throws, the put below is skipped, so nothing is cached for the product and
		// the next request tries the load again.
		dictionary.loadDictionary(dictionaryFileName);
		m_productsDictionariesMap.put(productId, dictionary);
	}
	
	protected String getProductDictionaryFileName(String productId) {
		String resultName = null;
		// Without a FocalPointConfig the path depends on the product id; with one, every product
		// resolves to the same file.
		if (FocalPointConfig.getConfig() == null)
		{
			// For example, with no config, product "X" and folder "pw", the path is
			// DICTIONARIES_DIRECTORY/pw/ followed by lower("X") + "-" + lower("PW") +
			// "-dictionary.xml".
			String fileName = EnhancedString.lower(productId) + "-" 
			                   + EnhancedString.lower(m_datasourceName) + "-" 
	      	                   + DICTIONARY_FILENAME_ENDING;
			resultName = getDbDictionariesCacheFolderFullPath () + 
			                  File.separator +  
			                  fileName;
		} else
		{
			// No separator is inserted here, so the configured dictionary folder has to end with
			// one for the path to be valid.
			resultName = FocalPointConfig.getConfig().getDictFolder() +  getDatasourceDictionaryFileName ();
		}
		
		return resultName;
	}

	protected abstract String getDatasourceDictionaryFileName ();

	protected abstract IDbDictionary getNewDictionaryInstance() throws FocalPointException;
	
	/**
	 * The map is read here under the same lock as the load, which runs only on the miss path.
	 */
	public synchronized IDbDictionary getDbDictionary(String productId) throws FocalPointException {
		IDbDictionary dbDictionary = m_productsDictionariesMap.get(productId);
		if (dbDictionary == null) {
			loadDictionary (productId);
			dbDictionary = m_productsDictionariesMap.get(productId);
		}
		return dbDictionary;
	}

	public String getDatasourceName () {
		return m_datasourceName;
	}

	protected void setDatasourceName (String datasourceName) {
		this.m_datasourceName = datasourceName;
	}

	protected void setDbDictionariesCacheFolderName (String dictionariesCacheFolderName) {
		this.m_dbDictionariesCacheFolderName = dictionariesCacheFolderName;
	}
	
	protected String getDbDictionariesCacheFolderFullPath() {
		if (FocalPointConfig.getConfig() == null) {
			// This is RETRIEVER_CONFIG_DIR/dictionaries/ plus the folder name set by the subclass
			// hook.
			return DICTIONARIES_DIRECTORY + File.separator + m_dbDictionariesCacheFolderName;
		} else {
			return FocalPointConfig.getConfig().getDictFolder();
		}
	}
}
