/*
 * Fixed set of server update statuses, each a code with checked, disabled and up-to-date flags and
 * a priority. produce maps a stored code back to its constant through a table built on first use.
 * updateServer stamps a status and its flags onto a Server unless that server is already blocked.
 * Server.update uses the priorities to keep the higher status when two results meet.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class ServerStatus extends Code
{
	/**
	 * Constructor arguments are code, checked, disabled, priority and upToDate. Every constant
	 * with disabled true has checked false, so all four of those are blocked, UP_TO_DATE_VERSION
	 * included.
	 */
	public static final ServerStatus UP_TO_DATE_STAGING = new ServerStatus("UP_TO_DATE_STAGING", false, false, 1, true);
	public static final ServerStatus UP_TO_DATE_IMPLICIT = new ServerStatus("UP_TO_DATE_IMPLICIT", false, false, 2, true);
	public static final ServerStatus UP_TO_DATE_EXPLICIT = new ServerStatus("UP_TO_DATE_EXPLICIT", false, false, 3, true);
	public static final ServerStatus APPLY_REQUIRED = new ServerStatus("REQUIRED", true, false, 5, false);
	public static final ServerStatus APPLY_MADATORY = new ServerStatus("MANDATORY", true, false, 7, false);
	public static final ServerStatus BLOCKED_DUE_TO_PREREQUIREMENTS = new ServerStatus("BLOCKED_PREREQUISITES", false, true, 8, false);
	public static final ServerStatus BLOCKED_DUE_TO_VERSION_UP_TO_DATE = new ServerStatus("BLOCKED_VERSION_UPDATED",false, true, 10, true);
	public static final ServerStatus BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE = new ServerStatus("BLOCKED_VERSION_NOT_UPDATED",false, true, 12, false);
	public static final ServerStatus UP_TO_DATE_VERSION = new ServerStatus("UP_TO_DATE_VERSION",false, true, 13,true);

	private static ObjectsTable<ServerStatus> m_types = null;
	public static ServerStatus produce (String type) throws PssInternalException
	{
		if (m_types == null)
		{
			ObjectsTable<ServerStatus> types = new ObjectsTable<ServerStatus>();
			types.addType(UP_TO_DATE_STAGING);
			types.addType(UP_TO_DATE_IMPLICIT);
			types.addType(UP_TO_DATE_EXPLICIT);
			types.addType(APPLY_REQUIRED);
			types.addType(APPLY_MADATORY);
			types.addType(BLOCKED_DUE_TO_PREREQUIREMENTS);
			types.addType(BLOCKED_DUE_TO_VERSION_UP_TO_DATE);
			types.addType(BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE);
			types.addType(UP_TO_DATE_VERSION);
			m_types = types;
		}
		return m_types.get(type);
	}

	private boolean m_upToDate;
	private boolean m_checked;
	private boolean m_disabled;
	private int m_priority;

	private ServerStatus(String code, boolean checked, boolean disabled, int priority, boolean upToDate)
	{
		super(code);
		m_checked = checked;
		m_disabled = disabled;
		m_upToDate = upToDate;
		m_priority = priority;
	}

	public int getPriority()
    {	    
	    return m_priority;
    }

	public void updateServer(Server server)
	{
		// A blocked server keeps its status, so once blocked it stays blocked for every later call
		// through here.
		if (server.isBlocked() == true)
			return;
		
		server.setStatus(this);
		server.setChecked(m_checked);
		server.setDisabled(m_disabled);
	}

	/**
	 * Applies this status to each pair in the list under the same blocked rule.
	 */
	public void updateServers (ServerUpdatePairList servers)
	{
		for (ServerUpdatePair server : servers)
	    	updateServer (server);
	}

	public boolean isBlocked()
	{
		boolean blocked = m_disabled && !m_checked;
		return blocked;
	}

    public boolean isChecked()
    {
    	return m_checked;
    }

    public boolean isDisabled()
    {
    	return m_disabled;
    }

    public boolean isUpToDate()
    {
        return m_upToDate;
    }

	protected String getResourceTextPrefix()
    {
        return "IN_UPDATE_SERVER_STATUS_"; //$NON-NLS-1$
    }

	public String getTooltipText(UiLanguage language) throws PssInternalException
	{
		// The key is the shared prefix, the translation code and "_DESC"; the localised text comes
		// from UiMessageConstants for the given language.
		String resource = getResourceTextPrefix() + getCodeForTranslation() + "_DESC"; //$NON-NLS-1$
		UiMessageConstants ui = new UiMessageConstants(language);
		return ui.getConstant(resource);
	}
}
