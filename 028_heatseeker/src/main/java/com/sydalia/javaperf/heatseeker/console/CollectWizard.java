/*
 * Provides a one-page wizard titled Collect Data. Its start page lists the console's known servers
 * in a table with host name, port and protocol columns.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;

class CollectWizard implements Wizard
{
	private Console console;
	
	CollectWizard(Console console)
	{
		this.console = console;
	}
	
	public String getTitle()
	{
		return "Collect Data";
	}
	
	public Page start()
	{
		return new ChooseHostPage();
	}
	
	private class ChooseHostPage extends FormPage
	{
		private static final long serialVersionUID = 1L;
		
		private DataObjectTablePane hosts;
		
		ChooseHostPage()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			
			// 44, 45 and 46 are the value IDs each column reads from the server data objects.
			this.hosts = new DataObjectTablePane(new Column[] { new Column("Host Name", 44), new Column("Port", 45), new Column("Protocol", 46) });
			this.hosts.setDataObjects(console.getServerList().getServers());
			add(new JScrollPane(this.hosts.getDataObjectTable()), constraints);
		}
		
		public String getTitle()
		{
			return "Choose Host";
		}
	}
}
