package com.sydalia.javaperf.j2c.plugin;

import java.io.IOException;

/**
 *	Creates connection adapters for a parent connection.
 */
public interface ConnectionAdapterFactory {

	/**
	 * May throw IOException if the adapter cannot be created.
	 */
	public ConnectionAdapter createConnectionAdapter(Connection connection) throws IOException;

}
