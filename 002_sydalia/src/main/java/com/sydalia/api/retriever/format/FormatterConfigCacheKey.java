/*
 * Cache key that pairs a product id with a formatter type, so the same formatter name can map to a
 * different formatter for each product.
 */
package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

public class FormatterConfigCacheKey extends ARetrieverConfigCacheKey {
	
	private String m_formatterType = null;
	
	public FormatterConfigCacheKey (String productId, String formatterType) {
		super (productId);
		m_formatterType = formatterType;
	}
	
	public String getFormatterType () {
		return m_formatterType;
	}
	
	/**
	 * Changing the type after the key is stored in a hash-based cache changes its hash, so equal
	 * keys would no longer find the entry.
	 */
	public void setFormatterType (String formatterType) {
		m_formatterType = formatterType;
	}
	
	public boolean equals (Object otherObject) {
		if (otherObject instanceof FormatterConfigCacheKey) {
			FormatterConfigCacheKey otherKey = (FormatterConfigCacheKey) otherObject;
			return ((this.getProductId().equals(otherKey.getProductId())) && (m_formatterType.equals(otherKey.getFormatterType())));
		}
		else
			return false;
	}
	
	/**
	 * Orders by product id first, then by formatter type; it is consistent with equals, which also
	 * compares both fields.
	 */
	public int compareTo (Object otherObject) {
		FormatterConfigCacheKey otherKey = (FormatterConfigCacheKey) otherObject;
		int rc = this.getProductId().compareTo(otherKey.getProductId());
		if (rc == 0)
			rc = m_formatterType.compareTo(otherKey.getFormatterType());
		return rc;
	}
	
	public int hashCode() {
		// Hashes the "productId-type" string, so equal keys get equal hashes; for example, psai
		// with filter hashes "psai-filter".
		return (new StringBuffer().append(this.getProductId())).append("-").append(m_formatterType).toString().hashCode();
	}

	public String toString() {
		return getProductId() + "-" + m_formatterType;
	}
}
