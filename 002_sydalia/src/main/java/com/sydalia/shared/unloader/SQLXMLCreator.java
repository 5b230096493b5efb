package com.sydalia.shared.unloader;

import org.jdom.Element;

/**
 * A query that writes its error, with its code and cause, as the error element of its answer.
 */
interface SQLXMLCreator {

	/**
	 * Package-private, so only classes of the unloader package can implement it.
	 */
	public Element XMLCreateErrorMessage(BaseQuery baseQuery, int returnCode, String errorMessage, UnloaderException re) throws UnloaderException;
}
