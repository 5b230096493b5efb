package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.sharedutil.utilities.ApiRTException;

/**
 * Thrown when a configuration element or value is missing or invalid.
 */
public class ConfigurationException extends ApiRTException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String errorMsg) {
		super(errorMsg);
	}

	public ConfigurationException(Exception cause) {
		super(cause);
	}

	public ConfigurationException(String errorMsg, Exception cause) {
		// ApiRTException takes the cause before the message, the reverse of this constructor's
		// order.
		super(cause, errorMsg);
	}
}
