/*
 * Ties the generic dictionary cache to the PW datasource. Its constructor hooks set the datasource
 * name "PW" and the folder "pw", its factory creates PWDictionary objects, and getInstance hands
 * out one shared instance that it creates the first time it is called.
 */
package com.sydalia.api.retriever.translation.dictionary.pw;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.translation.dictionary.ADbDictionariesCache;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionary;

public class PWDictionariesCache extends ADbDictionariesCache {
	
	private static final String OLD_PW_DICTIONARY_FILE_NAME = "pw-dictionary.xml";
	
	private static final String PW_DICTIONARIES_FOLDER = "pw";
	
	protected static PWDictionariesCache m_instance = null;
	
	protected PWDictionariesCache() {
		super();
	}
	
	public static PWDictionariesCache getInstance() {
		if (m_instance == null) {
			m_instance = new PWDictionariesCache ();
		}
		return m_instance;
	}
	
	protected void initDataSource () {
		// This name goes, lowered, into the per-product file name that is used when no
		// FocalPointConfig is present.
		setDatasourceName ("PW");
	}
	
	
	protected void initDictionariesCacheFolder () {		
		setDbDictionariesCacheFolderName(PW_DICTIONARIES_FOLDER);
	}	

	protected IDbDictionary getNewDictionaryInstance() throws FocalPointException {
		return (IDbDictionary) new PWDictionary ();
	}

	protected String getDatasourceDictionaryFileName() {
		// This is used only when FocalPointConfig supplies a dictionary folder, and it is the same
		// file for every product.
		return OLD_PW_DICTIONARY_FILE_NAME;
	}
	
}
