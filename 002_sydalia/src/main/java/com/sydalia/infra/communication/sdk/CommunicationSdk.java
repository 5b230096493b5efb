/*
 * Supplies the fixed codes SdkHandler needs for communication: "I3" as both SDK code and instance
 * name, "IN" as product.
 */
package com.sydalia.infra.communication.sdk;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sdk.SdkHandler;

public class CommunicationSdk extends SdkHandler
	{

	protected String getSdkCode()
		{
		return "I3";
		}

	protected String getProductCode()
		{
		return "IN";
		}

	protected String getInstanceName() throws PssInternalException
		{
		return "I3";
		}

	}
