package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in action items script: it requires no action items, so it replies done with none.
 */
public class PlugInActionItems extends PlugDummyResponse {

	/**
	 * The service this script answers under; the flags pick the reply the class describes.
	 */
	public static final String SERVICE_ID = "in-plug-in-get-action-items";

	public PlugInActionItems() {
		super(false, false);
	}
}
