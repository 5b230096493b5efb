package com.sydalia.api.retriever;

/**
 * The key of a retriever configuration cache: ordered, and first of all by its product id.
 */
public interface IRetrieverConfigCacheKey extends Comparable<Object>
{
	/**
	 * The product whose settings the key looks up.
	 */
	String getProductId();
}
