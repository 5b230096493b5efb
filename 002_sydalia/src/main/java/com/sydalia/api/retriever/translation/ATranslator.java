package com.sydalia.api.retriever.translation;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionariesCache;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionary;

/**
 *  The basic translator that handles the common operations performed by all translators.
 */
public abstract class ATranslator implements ITranslator {

	/** The db dictionaries cache. */
	private IDbDictionariesCache m_dictionariesCache;	

	/**
	 * Constructor.
	 */
	protected ATranslator() {
		// This runs from the superclass constructor, before subclass field initializers. An
		// override must install the cache through setDictionariesCache and must not depend on its
		// own fields.
		initDbDictionariesCache();
	}

	/**
	 * Inits the db dictionaries cache.
	 */
	protected abstract void initDbDictionariesCache();
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.translation.ITranslator#getDbDictionary(java.lang.String)
	 */
	public IDbDictionary getDbDictionary(String productId) throws FocalPointException {
		// This uses whatever cache the subclass installed in initDbDictionariesCache.
		return m_dictionariesCache.getDbDictionary(productId);
	}

	/**
	 * Gets the dictionaries cache.
	 *
	 * @return the dictionaries cache.
	 */
	protected IDbDictionariesCache getDictionariesCache() {
		return m_dictionariesCache;
	}

	/**
	 * Sets the dictionaries cache.
	 *
	 * @param cache the dictionaries cache to set.
	 */
	protected void setDictionariesCache(IDbDictionariesCache cache) {
		m_dictionariesCache = cache;
	}	
	
}
