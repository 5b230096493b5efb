package com.sydalia.infra.communication.sdk;

import com.sydalia.shared.util.sdk.FactorySdkHandler;
import com.sydalia.shared.util.sdk.SdkHandler;

/**
 * Tells the shared factory which handler class to build and casts each product back to
 * CommunicationSdk.
 */
public class FactoryCommunicationSdk extends FactorySdkHandler
	{

	private static Class communicationSdkClass;

	public Class<? extends SdkHandler> getHandlerClass()
		{
		Class c = communicationSdkClass;
		if (c == null)
			{
			// The component type of an empty CommunicationSdk array is CommunicationSdk.class; it
			// is cached in a static field, and a concurrent first call only recomputes the same
			// value.
			c = ((new CommunicationSdk[0]).getClass()).getComponentType();
			communicationSdkClass = c;
			}
		return c;
		}

	public CommunicationSdk produce()
		{
		return (CommunicationSdk) produceInternal();
		}

	}
