package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in publish script: it publishes no files or messages, so it replies with an empty publish.
 */
public class PlugInPublish extends PlugDummyResponse {

	/**
	 * The service this script answers under; the flags pick the reply the class describes.
	 */
	public static final String SERVICE_ID = "in-plug-in-publish";

	public PlugInPublish() {
		super(true, false);
	}
}
