/*
 * Holds server-update pairs in insertion order and runs bulk operations over them: building pairs
 * for many servers at once, finding pairs by server, toggling checked state, filtering, and
 * rendering through a parameters list. Lookups compare the DbServer with equals and return the
 * first match, so a server may occur in several pairs. fillInstallationsDetails reads every
 * installation record and attaches each one to the first pair for its server, which fills the
 * installations column that print outputs.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

/**
A list of server and update pairs.
*/
public class ServerUpdatePairList extends LinkedList<ServerUpdatePair>
{
	public ServerUpdatePairList()
	{
		super();
	}
	
	/**
	 * Adds one pair per server, all sharing the same update, status and time; an empty server
	 * collection adds nothing.
	 */
	public void add(Update update, DbServers servers, ServerStatus status, long updateDate) throws PssInternalException
	{
		for (DbServer server : servers)
		{
			this.add(new ServerUpdatePair(server, status, update, updateDate));
		}
	}
	
	/**
	 * Linear scan in insertion order; returns null when no pair has this server.
	 */
	public ServerUpdatePair getFirstByServer(DbServer server)
	{
		for (ServerUpdatePair serverAndUpdate : this)
		{
			if (serverAndUpdate.getServer().equals(server))
			{
				return serverAndUpdate;
			}
		}
		return null;
	}

	public void setChecked(boolean checked)
	{
		for (ServerUpdatePair server : this)
		{
			server.setChecked(checked);
		}
	}
	
	/**
	 * Unlike setChecked(true), this skips disabled pairs and never unchecks any pair.
	 */
	public void setCheckedIfPossible()
	{
		for (ServerUpdatePair server : this)
		{
			if (!server.isDisabled())
			{
				server.setChecked(true);
			}
		}
	}
	
	public DbServers getServers()
	{
		DbServers result = new DbServers();
		for (ServerUpdatePair server : this)
		{
			// addIfNotExists collapses a server that occurs in several pairs into one entry.
			result.addIfNotExists(server.getServer());
		}
		return result;
	}
	
	/**
	 * Returns a new list that holds the same pair objects, so later changes to a pair show up in
	 * both lists.
	 */
	public ServerUpdatePairList filterByChecked(boolean checkedState)
	{
		ServerUpdatePairList serverAndUpdateList = new ServerUpdatePairList();
		for (ServerUpdatePair server : this)
		{
			if (server.isChecked() == checkedState)
			{
				serverAndUpdateList.add(server);
			}
		}
		return serverAndUpdateList;
	}
	
	public void print(UiLanguage language, Element filterOrXml, PrintStream out) throws PssInternalException
	{
	    ObjectWithParametersList<ServerUpdatePair> parametersList = new ObjectWithParametersList<ServerUpdatePair>();
		parametersList.addAll(this);
		parametersList.setConfiguration(language);
        
        // Marks the installations text built by each pair as a multi-item field.
        LinkedList<String> multiItemsList = new LinkedList<String>(); // installations list
    	multiItemsList.add(ServerUpdatePair.INSTALLATIONS);

        // The description parameter is passed as a CDATA item.
        HashSet<String> cdataItems = new HashSet<String>();
        cdataItems.add("description");
        
		parametersList.handleListOrFilterRequest(filterOrXml, out, null, 
				cdataItems, multiItemsList, null);
	}
	
	public String toString()
	{
		return "servers:\n" + new EnhancedList(this).toNiceString("\n");
	}

	public void fillInstallationsDetails() throws PssInternalException
	{
		// Installations whose server has no pair are skipped, and a server with several pairs gets
		// its records only on the first one.
		for (DbInstallation dbInstallation : DbInstallations.loadAll(false))
		{
			//Note that not every installation's server is present in this list.
			ServerUpdatePair matchedServer = getFirstByServer(dbInstallation.getServer());
			if (matchedServer != null)
			{
				matchedServer.addInstallationDetails(dbInstallation);
			}
		}
	}

	/**
	 * Matches on server and update by equals and ignores status, time and checked state.
	 */
	public boolean containsByServerAndUpdate(ServerUpdatePair check)
	{
		for (ServerUpdatePair server : this)
		{
			if (server.getServer().equals(check.getServer()) &&
				server.getUpdate().equals(check.getUpdate()))
			{
				return true;
			}
		}
		return false;
	}
}
