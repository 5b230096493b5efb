/*
 * Supplies the fixed codes "XX" and "IN" and the instance name "None" to SdkHandler's file naming
 * and configuration lookup.
 */
package com.sydalia.shared.util.sdk;

/**
 * SDK handler with fixed placeholder codes.
 */
public class SdkHandlerDisabled extends com.sydalia.shared.util.sdk.SdkHandler {

	@Override
	protected String getSdkCode() {
		return "XX";
	}

	@Override
	protected String getProductCode() {
		return "IN";
	}

	@Override
	protected String getInstanceName() {
		return "None";
	}
}
