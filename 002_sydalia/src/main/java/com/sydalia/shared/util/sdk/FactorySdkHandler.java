package com.sydalia.shared.util.sdk;

import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.HashMap;

/**
 * Hands out the SDK handler of a class, one shared instance per handler class, so that every
 * user of an SDK reports to the same handler.
 */
public abstract class FactorySdkHandler
{
	/**
	 * Keyed by handler class and static, so two factories that return the same class share one
	 * handler.
	 */
	private static final HashMap<Class<? extends SdkHandler>, SdkHandler> m_handlers = new HashMap<Class<? extends SdkHandler>, SdkHandler>();

	public abstract Class<? extends SdkHandler> getHandlerClass();

	/**
	 * @return the shared handler of getHandlerClass, created on the first call
	 */
	protected SdkHandler produceInternal()
	{
		// Read before taking the lock, so a subclass's getHandlerClass runs unlocked.
		Class<? extends SdkHandler> handlerClass = getHandlerClass();
		// The lock covers creation too, so two threads cannot each create a handler for one class.
		synchronized (m_handlers)
		{
			SdkHandler handler = m_handlers.get(handlerClass);
			if (handler == null)
			{
				try
				{
					// Needs an accessible no-argument constructor. A failure is not stored, so the
					// next call tries again.
					handler = handlerClass.newInstance();
				}
				catch (Exception e)
				{
					throw new PssInternalRuntimeException(e, "cannot create the SDK handler " + handlerClass.getName());
				}
				m_handlers.put(handlerClass, handler);
			}
			return handler;
		}
	}
}
