/*
 * Cache key that identifies an executer by product id and datasource name together. Equality,
 * ordering, hashing and the printed form all combine both parts, so two keys match only when both
 * strings are equal.
 */
package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

public class ExecuterConfigCacheKey extends ARetrieverConfigCacheKey {
	private String m_datasource = null;
	
	public ExecuterConfigCacheKey(String productId, String datasource) {
		super(productId);
		m_datasource = datasource;
	}
	
	public String getDatasource() {
		return m_datasource;
	}
	
	public void setDatasource(String datasource) {
		m_datasource = datasource;		
	}
		
	public boolean equals(Object otherObject) {
		if (otherObject instanceof ExecuterConfigCacheKey) {
			ExecuterConfigCacheKey otherKey = (ExecuterConfigCacheKey)otherObject;
			return getProductId().equals(otherKey.getProductId()) &&
				   m_datasource.equals(otherKey.getDatasource());
		}
		return false;
	}

	/**
	 * Orders by product id first and uses the datasource only to break ties; for example, (a,z)
	 * sorts before (b,a).
	 */
	public int compareTo(Object otherObject) {
		ExecuterConfigCacheKey otherKey = (ExecuterConfigCacheKey)otherObject;
		int rc = getProductId().compareTo(otherKey.getProductId());
		if (rc == 0) {
			rc = m_datasource.compareTo(otherKey.getDatasource());
		}
		return rc;
	}

	/**
	 * Hashes the same "product-datasource" text that toString returns, so ("p1","db") hashes
	 * "p1-db" and equal keys always get equal hashes.
	 */
	public int hashCode() {
		StringBuffer buff = new StringBuffer();
		buff.append(getProductId());
		buff.append("-");
		buff.append(m_datasource);
		return buff.toString().hashCode();
	}

	public String toString() {
		return getProductId() + "-" + m_datasource;
	}
}
