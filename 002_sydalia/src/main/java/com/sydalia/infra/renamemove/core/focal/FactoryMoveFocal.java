/*
 * Builds a MoveFocal from the user, proxy, product, old and new server, cookie parameters and cd
 * path, each passed through unchanged.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;

/**
 * Produces the move of a product's focal.
 */
public class FactoryMoveFocal
{
	public MoveFocal produce(int userId, DbProxy proxy, String product, String oldServer, String newServer, Parameters cookie, String cdPath)
	{
		return new MoveFocal(userId, proxy, product, oldServer, newServer, cookie, cdPath);
	}
}
