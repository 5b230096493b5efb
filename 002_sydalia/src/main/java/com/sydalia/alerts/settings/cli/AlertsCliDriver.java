/*
 * Runs a metric-settings command line action: for the target and source prefixes it maps an
 * optional instance server name to its proxy alias and stores that as a parameter, then builds the
 * action named by metric-settings-action for the current user and performs it.
 */
package com.sydalia.alerts.settings.cli;

import com.sydalia.alerts.settings.cli.actions.AbstractCliAction;
import com.sydalia.alerts.settings.cli.actions.CliActionsFactory;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.exception.PssInternalException;

public class AlertsCliDriver extends ProductCliAction
{
	protected void doCli() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		// Both checks run before the factory call so the chosen action receives the added
		// proxy-alias parameters.
		checkServer(parameters, "target");
		checkServer(parameters, "source");

		String metricSettingAction = parameters.getParameterValue("metric-settings-action", true);
		String userId = Integer.toString(getUserPermissionsManager().getUserId());
		
		AbstractCliAction action = CliActionsFactory.getAction(userId, metricSettingAction, parameters);
		
		action.perform();
	}

	private void checkServer(Parameters parameters, String parameterPrefix) throws PssInternalException
	{
		String parameterName = new StringBuffer().append(parameterPrefix).append("-instance-server-name").toString();
		String server = parameters.getParameterValue(parameterName, false);
		
		if(server == null)
		{
			return;
		}
		
		DbServer dbServer = DbServer.loadByNameIfOnlyOne(server, true, false);
		DbProxy dbProxy;
		// When the name-only lookup returns null, the server is looked up instead inside the proxy
		// given by proxy-alias.
		if(dbServer == null)
		{
			// try to load by proxy and server name
			String proxy = parameters.getParameterValue("proxy-alias", true);
			dbProxy = DbProxy.loadByAlias(proxy, true);
			dbServer = DbServer.loadByProxyAndName(dbProxy, server, false, true);
		}
		else
		{
			dbProxy = dbServer.getProxy();
		}
		
		// For example, a set source-instance-server-name adds source-instance-proxy-alias holding
		// that server's proxy alias.
		parameters.setParameter(new StringBuffer().append(parameterPrefix).append("-instance-proxy-alias").toString(), dbProxy.getAlias());
	}
	

	@Override
	protected void verifyPermission() throws PssInternalException
	{
	}
}
