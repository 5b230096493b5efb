package com.sydalia.shared.dbms.install;

import java.sql.Connection;

/**
 * A class named in a product's DDML that fills the schema's default data after the tables were
 * created. It is made with its no-argument constructor.
 */
public interface SchemaInstall
{
	/**
	 * Fills the default data through the given connection. Any exception may be thrown.
	 */
	void install(Connection conn) throws Exception;
}
