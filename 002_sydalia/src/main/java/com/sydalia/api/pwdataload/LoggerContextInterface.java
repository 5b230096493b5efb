package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * <p>Holds context string values to be used by tracing API of application that handles application data loading.
 */

public interface LoggerContextInterface {

	/**
	 * Computed once when the class loads; if the Logger has no context yet, "com.sydalia.api" is
	 * used as the prefix.
	 */
	public static final String PW_DATA_LOAD_CONTEXT = new StringBuffer().append(
			(Logger.getContext() == null) ? "com.sydalia.api" : Logger.getContext()).append(".pwdataload").toString();
	public static final String FILE_HANDLER_CONTEXT = new StringBuffer().append(PW_DATA_LOAD_CONTEXT).append(
			".filehandler").toString();
}
