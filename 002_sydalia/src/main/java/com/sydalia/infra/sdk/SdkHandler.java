/*
 * A progress-reporting request handler for the "in-sdk" service; its request table maps the
 * "sdk-plug-in-process" request type to RequestSdkPlugInProcess.
 */
package com.sydalia.infra.sdk;

import com.sydalia.infra.sdk.requests.technology.RequestSdkPlugInProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class SdkHandler extends ProgressHandler
{
	public static final String SERVICE_ID = "in-sdk";

	public SdkHandler() throws PssInternalException
	{
		super();
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType("sdk-plug-in-process",RequestSdkPlugInProcess.class);
	}
}
