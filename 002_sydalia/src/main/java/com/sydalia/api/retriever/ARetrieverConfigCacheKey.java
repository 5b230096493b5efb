package com.sydalia.api.retriever;

/**
 * The product id may be changed after the key is placed in a sorted cache; changing a stored key's
 * ordering fields can make it unreachable.
 */
public abstract class ARetrieverConfigCacheKey implements IRetrieverConfigCacheKey
{

	/**
	 * The product id.
	 */
	private String m_productId = null;

	/**
	 * Basic constructor.
	 * 
	 * @param productId
	 */
	protected ARetrieverConfigCacheKey( String productId)
	{
		m_productId = productId;
	}

	/**
	 * Get the productId.
	 * 
	 * @return the productId
	 */
	public String getProductId()
	{
		return m_productId;
	}

	/**
	 * Set the productId.
	 * 
	 * @param productId
	 *        the productId to set
	 */
	public void setProductId( String productId)
	{
		m_productId = productId;
	}

}
