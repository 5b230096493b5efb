package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Moves the focal of a product on a proxy from one server to another: the focal setup process of
 * the product runs again for the new server, in the move mode, with the parameters the request
 * brought.
 */
public class MoveFocal
{
	private int m_userId;
	private DbProxy m_proxy;
	private String m_product;
	private String m_oldServer;
	private String m_newServer;
	private Parameters m_cookie;
	private String m_cdPath;

	public MoveFocal(int userId, DbProxy proxy, String product, String oldServer, String newServer, Parameters cookie, String cdPath)
	{
		m_userId = userId;
		m_proxy = proxy;
		m_product = product;
		m_oldServer = oldServer;
		m_newServer = newServer;
		m_cookie = cookie;
		m_cdPath = cdPath;
	}

	public void move() throws PssInternalException
	{
		Parameters parameters = new Parameters();
		parameters.setParameters(m_cookie);
		// These are set after the cookie's values, so where a name repeats, the value set here is
		// the last one written.
		parameters.setParameter("setup-process", "focal-" + m_product);
		parameters.setParameter("detected-proxy-id", m_proxy.getId());
		parameters.setParameter("focal-server-machine-name", m_newServer);
		parameters.setParameter("focal-admin-mode", FocalAdminMode.MOVE);
		parameters.setParameter("move-rename-old-server-machine-name", m_oldServer);
		// The new server is given both as the focal server and as the move target.
		parameters.setParameter("move-rename-new-server-machine-name", m_newServer);
		// The move runs as an install on the new server, told apart by focal-admin-mode.
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		// Without a cd path, installation-cd-path is left as the cookie gave it.
		if (m_cdPath != null)
		{
			parameters.setParameter("installation-cd-path", m_cdPath);
		}
		SetupProcess.produceAndRunWithVerify(parameters, null, m_userId, true);
	}
}
