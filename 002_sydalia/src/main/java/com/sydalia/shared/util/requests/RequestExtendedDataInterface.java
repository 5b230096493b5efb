package com.sydalia.shared.util.requests;

/**
 * A request that wants to know the handler, type and id it was called with.
 */
public interface RequestExtendedDataInterface {

	/**
	 * Receives the handler, type and id that the request was called with.
	 */
	public void setExtendedData(RequestExtendedData data);
}
