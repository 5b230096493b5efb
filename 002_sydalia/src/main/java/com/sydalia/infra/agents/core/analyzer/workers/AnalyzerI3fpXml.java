package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerI3fpXml extends AbstractLocalIvpAnalyzer {

/**
Checks that the server's site configuration has the server's name as local name.
@throws PssInternalException if an error occurs
*/
protected void analyzeOnMain() throws PssInternalException {
	DbServer dbServer = getAgent().getServer();

	// load configuration by name
	SiteConfiguration configuration = SiteConfiguration.getServerSiteConfiguration(dbServer, false);

	// Reports when the configuration's local name differs from the server name; the comparison is
	// case-sensitive.
	if (configuration.getLocalName().equals(dbServer.getName())) return;

	UiMessage message = new UiMessage(11287, "i3fp corrupt");	
	this.addMessage(message);
}




}
