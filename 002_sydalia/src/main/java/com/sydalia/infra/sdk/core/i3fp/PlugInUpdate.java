package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in update script: it has nothing to update, so it replies +OK.
 */
public class PlugInUpdate extends PlugDummyResponse {

	/**
	 * The service this script answers under; the flags pick the reply the class describes.
	 */
	public static final String SERVICE_ID = "in-plug-in-update";

	public PlugInUpdate() {
		super(false, true);
	}
}
