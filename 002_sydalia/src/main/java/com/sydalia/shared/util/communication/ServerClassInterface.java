package com.sydalia.shared.util.communication;

/**
 * A service that the listener runs in its own JVM: the listener creates the class named by the
 * message's entry and hands it the request's data.
 */
public interface ServerClassInterface
{
	/**
	 * Declared to throw Exception, so a service may let any failure escape.
	 */
	void serverClassFunction(ServerClassDataInterface data) throws Exception;
}
