package com.sydalia.shared.dbms.install;

import java.sql.Connection;

/**
 * A class named in a product's DDML that removes the product's default data before its tables
 * are dropped. It is made with its no-argument constructor.
 */
public interface SchemaUnInstall
{
	/**
	 * The product is passed in, so one class can remove the data of the product it is called for.
	 */
	void uninstall(Connection conn, String product) throws Exception;
}
