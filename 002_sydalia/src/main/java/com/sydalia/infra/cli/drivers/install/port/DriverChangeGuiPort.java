/*
 * Changes the GUI port on the machine that SiteConfigParms reports as the i3fp machine. It checks
 * the machine, then rewrites infra/setup.xml with the new GUI port and, when given, the shutdown
 * port. Next it updates the local proxy's URL in the database and finally restarts the local infra
 * agent.
 */
package com.sydalia.infra.cli.drivers.install.port;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverChangeGuiPort extends ScriptDriver{

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("port");
		getArguments().addValidArgument("shutdown-port");
		getArguments().addValidArgument("url");
	}

	@Override
	public void doWork() throws PssInternalException {
		// port is a required integer; shutdown-port is an Integer that stays null when absent, and
		// url is optional.
		int newPort=getArguments().getArgumentAsInteger("port", true);
		Integer shutdownPort=getArguments().getArgumentAsInteger("shutdown-port", false);
		String url=getArguments().getArgument("url", false);
		
		// The machine check comes before anything is written, so other machines are left
		// untouched.
		if (!new SiteConfigParms().isI3fpMachine()) {
			throw new InfraException(null, "must be invoked on the Precise FocalPoint machine");
		}
	
		SetupFileI3fp i3fp=new SetupFileI3fp(true);
		// The old port is read before it is overwritten, because the URL rewrite below needs it.
		int oldPort=i3fp.getGuiPort();
		i3fp.setGuiPort(newPort);
		if (shutdownPort!=null) {
			i3fp.setGuiControlPort(shutdownPort);
		}
		
		i3fp.create("infra/setup.xml");
		
		DbServer localServer=new SiteConfigParms().getLocalDbServer();
		DbProxy dbProxy=localServer.getProxy();
		if (url==null) {
			url=dbProxy.getUrl();
			url=new EnhancedString(url).replaceAll(Integer.toString(oldPort), Integer.toString(newPort));
			
		}
		// A url given as an argument is stored unchanged.
		dbProxy.setUrl(url);
		dbProxy.update();
		
		CliLogger.infoToScreen("Restarting Precise FocalPoint");
		// The restart comes last, after both the setup file and the proxy record have been
		// written.
		new LocalInfraAgent().restart(0L, false);
		
	}

}
