package com.sydalia.api.retriever.translation;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

/**
 * The translators cache key.
 */
public class TranslatorConfigCacheKey extends ARetrieverConfigCacheKey {
	
	private String m_datasource = null;

	/**
	 * Constructor
	 *
	 * @param productId the product ID value.
	 * @param datasource the datasource value.
	 */
	public TranslatorConfigCacheKey(String productId, String datasource) {
		super(productId);
		m_datasource = datasource;
	}

	
	/**
	 * Gets the datasource.
	 *
	 * @return the datasource.
	 */
	public String getDatasource() {
		return m_datasource;
	}

	/**
	 * Sets the datasource.
	 *
	 * @param datasource the datasource to set.
	 */
	public void setDatasource(String datasource) {
		// Changing the datasource after the key is stored changes its hash and ordering, so the
		// stored entry can no longer be found with it.
		m_datasource = datasource;
	}


	/**
	 * equals, compareTo and hashCode all use product ID plus datasource, which keeps them
	 * consistent for hashed and sorted maps. equals and compareTo need a non-null product ID and
	 * datasource on this key.
	 */
	public boolean equals(Object otherObject) {
        if (otherObject instanceof TranslatorConfigCacheKey) {
            TranslatorConfigCacheKey otherKey = (TranslatorConfigCacheKey) otherObject;
            return getProductId().equals(otherKey.getProductId()) && 
            	m_datasource.equals(otherKey.getDatasource());
        }
        return false;
	}

	public int compareTo(Object otherObject) {
        TranslatorConfigCacheKey otherKey = (TranslatorConfigCacheKey) otherObject;
        int rc = getProductId().compareTo(otherKey.getProductId());
        if (rc == 0) {
        	rc = m_datasource.compareTo(otherKey.getDatasource());
        }
        return rc;
	}

	public int hashCode() {
        // The parts are joined with a space. For example, product "a" and datasource "b" hash as
        // "a b".
        return (getProductId() + " " + m_datasource).hashCode();
	}

	public String toString() {
		return getProductId() + "-" + m_datasource;
	}
}
