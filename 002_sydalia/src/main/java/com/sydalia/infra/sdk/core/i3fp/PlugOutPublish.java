package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-out publish script: it has nothing to withdraw, so it replies +OK.
 */
public class PlugOutPublish extends PlugDummyResponse {

	/**
	 * The service this script answers under; the flags pick the reply the class describes.
	 */
	public static final String SERVICE_ID = "in-plug-out-publish";

	public PlugOutPublish() {
		super(false, true);
	}
}
