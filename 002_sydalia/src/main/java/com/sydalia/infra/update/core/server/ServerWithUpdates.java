/*
 * Represents a server together with the set of updates to install on it. It is built either from
 * one newly added update or from a report XML element whose updates child lists update ids.
 * update() merges the updates of a checked source server into this one, addDependServer decides
 * whether a dependent server joins a group when its checked state should change, and checkCollides
 * looks up known collisions for each pending update. getParameters publishes the set both as text
 * and as a localized short description.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;

import org.jdom.Element;

/**
A server with the updates to install on it.
*/
public class ServerWithUpdates extends Server
{
	public static final String UPDATES = "updates";
	public static final String UPDATES_DESCRIPTION = "updates-description";
	private UpdatesSet m_updatesToInstall;
	
	public ServerWithUpdates(Update addedUpdate, DbServer server, ServerStatus state) throws PssInternalException
	{
		super(server, state);
		m_updatesToInstall = new UpdatesSet();
		// Only a server that starts out checked gets the added update; an unchecked one begins
		// with an empty set.
		if (isChecked())
		{
			m_updatesToInstall.add(addedUpdate);
		}
	}
	
	public ServerWithUpdates(Element elementFromReportXml) throws PssInternalException
	{
		super(elementFromReportXml);
		// The updates child is mandatory; its text is read back as a set of ids by
		// EnhancedSet.fromNiceString.
		String updates = XmlUtility.getChildTextMandatory(elementFromReportXml, UPDATES);
		m_updatesToInstall = new UpdatesSet();
		for(String updateId : EnhancedSet.fromNiceString(updates))
		{
			UpdateId id = new UpdateId(updateId);
			m_updatesToInstall.add(id);
		}
	}

	public Parameters getParameters(Object configuration) throws PssInternalException
	{
		UiLanguage language = (UiLanguage)configuration;
		Parameters parameters = super.getParameters(configuration);
		parameters.setParameter(UPDATES, m_updatesToInstall.toString());	
		parameters.setParameter(UPDATES_DESCRIPTION, m_updatesToInstall.getShortDescription(language, true));
		return parameters;
	}
	
	public void setChecked(boolean checked)
	{
		// Only forwards to the base class.
		super.setChecked(checked);
	}
	
	public void update(Server source)
	{
		super.update(source);
		// The base state is copied first in every case; updates are merged only when the source is
		// checked and also carries an update set.
		if (source.isChecked() && source instanceof ServerWithUpdates)
		{
			ServerWithUpdates sourceServer = (ServerWithUpdates)source; 
			m_updatesToInstall.addAll(sourceServer.m_updatesToInstall);
		}
	}
	
	public UpdatesSet getUpdates()
	{
		return m_updatesToInstall;
	}
	
	public String toString() 
	{
		return super.toString() + " updates: " + m_updatesToInstall.toString();
	}
		
	/**
	 * Returns early when the checked state already equals dependChecked or the server is up to
	 * date. Otherwise it adds this server to dependencies, unless checking is requested and
	 * onlyMandatory rules out a non-mandatory status, or the status is blocked.
	 */
	public void addDependServer(ServersWithUpdates dependencies, boolean dependChecked, DbServer originServer, boolean onlyMandatory) throws PssInternalException
	{
		if (isChecked() == dependChecked)
			return;
		
		if (getStatus().isUpToDate())
			return;
		
		if (dependChecked) //Pattern: I want to check this depend server. Try to do it. 
		{
			if (onlyMandatory && !getStatus().equals(ServerStatus.APPLY_MADATORY))
			{
				return;
			}
			
			if (!getStatus().isBlocked())
			{
				dependencies.add(this);
			}
			else
			{
				// A blocked server cannot be checked, so the whole request fails with error 21308,
				// which names both the origin server and the dependent server.
				InfraException infraException = new InfraException(null, "cannot check blocked");
				infraException.setErrorNumber(21308);
				infraException.setParameter("checked-server", originServer.getName());
				infraException.setParameter("depend-server", getServer().getName());
				throw infraException;
			}
		}
		else//Pattern: I want to uncheck this depend server. Try to do it. 
		{
			// Unchecking needs no status test, so blocked servers are added here as well.
			dependencies.add(this);
		}
	}

	/**
	 * For each pending update, loads every known colliding update; when a colliding update is not
	 * required on this server, the pending id and the colliding id go into the two output
	 * collections and the result becomes true. Both collections are only added to, never cleared.
	 */
	public boolean checkCollides(UpdatesIds addCollidingToInstall, UpdatesIds addCollidingToRemove) throws PssInternalException
	{
		boolean isColliding = false;
		for (Iterator iterator = m_updatesToInstall.iterator(); iterator.hasNext();)
		{
			Update init = (Update)iterator.next();
			UpdatesIds collidingUpdates = KnownUpdates.getInstance().getColliding(init.getId());
			for (UpdateId collideId : collidingUpdates)//Collision between updates
			{
				Update collideUpdate = UpdateLoader.loadUpdate(collideId);
				if (!collideUpdate.isServerRequireInstall(getServer(), false))
				{
					addCollidingToInstall.add(init.getId());
					addCollidingToRemove.add(collideId);
					isColliding = true;
				}
			}
		}
		return isColliding;
	}
}
