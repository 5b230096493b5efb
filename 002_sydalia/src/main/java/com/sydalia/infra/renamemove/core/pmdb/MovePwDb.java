package com.sydalia.infra.renamemove.core.pmdb;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * The main side of the move-pw-db driver: the PW database settings of the proxy that the
 * parameters name ("detected-proxy-id") take the new values, and main's pool follows them.
 */
public class MovePwDb
{
	private Parameters m_parameters;

	public MovePwDb(Parameters parameters, int userId)
	{
		m_parameters = parameters;
	}

	public void invoke(GuiApi guiApi) throws PssInternalException
	{
		// The proxy is the one the parameters name, not one taken from the caller.
		DbProxy proxy = DbProxy.loadById(m_parameters.getParameterValueAsInteger("detected-proxy-id", true), true);
		DbmsParameters.updatePoolOnLocalJvm(m_parameters, proxy);
		// This runs after the pool update, so an exception there leaves main's cache untouched.
		CacheUpdate.updateMainStandard();
	}
}
