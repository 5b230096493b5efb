/*
 * Holds one database server together with its update status and the checked, disabled and
 * last-apply-failed flags that drive server selection, and converts it to and from an XML row. A
 * Server is built either from a DbServer and a ServerStatus, which then writes its own flags into
 * it, or from a row carrying the fields getParameters emits. setStatus resets the flags from a
 * status, while update merges another Server's state into this one. Identity is the wrapped
 * DbServer alone.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;

import org.jdom.Element;

public class Server implements InterfaceObjectWithParameters
{
    public static final String NAME = "name"; //$NON-NLS-1$
    public static final String CHECKED = "checked"; //$NON-NLS-1$
    public static final String FAILED = "failed"; //$NON-NLS-1$
	private static final String DISABLED = "disabled"; //$NON-NLS-1$
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String STATUS_CODE = "status-code"; //$NON-NLS-1$
	public static final String STATUS_DESCRIPTION = "status-text"; //$NON-NLS-1$
	public static final String STATUS_TOOLTIP = "status-tooltip"; //$NON-NLS-1$
	public static final String PROXY_ALIAS = "proxy"; //$NON-NLS-1$

	private ServerStatus m_status;
    private DbServer m_dbServer;
	private boolean m_isChecked;
    private boolean m_isDisabled;
    private boolean m_isLastApplyFailed;

    public Server (DbServer dbServer, ServerStatus status) throws PssInternalException
	{
		m_dbServer = dbServer;
		m_status = status;
        
		// Both flags start false, so the server is not blocked and the status always applies;
		// afterwards checked and disabled mirror the status, e.g. APPLY_REQUIRED gives
		// checked=true and disabled=false.
		m_status.updateServer(this);
	}

	public Server(Element xml) throws PssInternalException
	{
		// Only the id, status code and three flags are read back; the name, proxy and status texts
		// written by getParameters are not used here.
		int id = XmlUtility.getChildTextMandatoryAsInt(xml, ID);
        m_dbServer = DbServer.loadById(id, true);
        String status = XmlUtility.getChildTextMandatory(xml, STATUS_CODE);
		m_status = ServerStatus.produce(status);
		m_isChecked = XmlUtility.getChildTextMandatoryAsBoolean(xml, CHECKED);
        m_isLastApplyFailed = XmlUtility.getChildTextMandatoryAsBoolean(xml, FAILED);
        m_isDisabled = XmlUtility.getChildTextMandatoryAsBoolean(xml, DISABLED);
	}

	public Element toXml(UiLanguage language) throws PssInternalException
	{
		Parameters parameters = getParameters(language);
		return ParametersXml.toXml(parameters, "row", XmlSyntax.ROWSET); //$NON-NLS-1$
	}

	public Parameters getParameters(Object configuration) throws PssInternalException
    {
	    // The configuration must be a UiLanguage; it localises the status description and tooltip.
	    UiLanguage language = (UiLanguage) configuration;
		Parameters parameters = new Parameters();
		
		parameters.setParameter(ID, m_dbServer.getId());
		parameters.setParameter(NAME, m_dbServer.getName());
		parameters.setParameter(PROXY_ALIAS, m_dbServer.getProxy().getAlias());
		parameters.setParameter(CHECKED, m_isChecked);
		parameters.setParameter(DISABLED, m_isDisabled);
		parameters.setParameter(STATUS_CODE, m_status);
		parameters.setParameter(STATUS_DESCRIPTION, m_status.getResourceText(language));
		parameters.setParameter(STATUS_TOOLTIP, m_status.getTooltipText(language));
		
		// The failed value has three states: "true" after a failed apply, "false" when the status
		// is up to date, and empty otherwise, e.g. APPLY_REQUIRED with no failure gives "".
		String status;
		if (m_isLastApplyFailed)
		    status = "true"; //$NON-NLS-1$
		else if (m_status.isUpToDate())
		    status = "false"; //$NON-NLS-1$
		else
		    status = ""; //$NON-NLS-1$        
        parameters.setParameter(FAILED, status);

		return parameters;
    }

    public void setChecked(boolean checked)
    {
    	m_isChecked = checked;
    }

    public void setDisabled(boolean disabled)
    {
    	m_isDisabled = disabled;
    }

    public void setFailed(boolean failed)
    {
        m_isLastApplyFailed = failed;
    }

    /**
     * Checked and disabled are overwritten from the status, so a setChecked or setDisabled call
     * only sticks if made after this one.
     */
    public void setStatus(ServerStatus status)
    {
    	m_status = status;
    	
    	setChecked(status.isChecked());
    	setDisabled(status.isDisabled());
    }

    public ServerStatus getStatus()
    {
        return m_status;
    }

    public DbServer getServer()
    {
        return m_dbServer;
    }

    public boolean isFailed()
    {
        return m_isLastApplyFailed;
    }

    /**
     * Equality and hashCode both use only the DbServer, so they stay consistent for hash-based
     * collections whatever the flags are.
     */
    public boolean equals(Object object)
    {
    	return equals((Server)object);
    }
    
    public boolean equals(Server server)
    {
        return m_dbServer.equals(server.m_dbServer);
    }

    public int hashCode()
    {
        return m_dbServer.hashCode();
    }

    /**
     * A disabled server that is checked is not blocked.
     */
    public boolean isBlocked()
    {
    	boolean blocked = m_isDisabled && m_isChecked == false;
    	return blocked;
    }

    public boolean isDisabled()
    {
        return m_isDisabled;
    }

	/**
	 * The status with the higher priority wins, e.g. APPLY_REQUIRED (5) against
	 * BLOCKED_PREREQUISITES (8) yields the latter. The status is assigned directly rather than
	 * through setStatus, so the flags are merged on their own: if either side is blocked this one
	 * becomes blocked, otherwise disabled and checked are each OR-ed.
	 */
	public void update(Server server)
    {
        if (server.getStatus().getPriority() > m_status.getPriority())
        	m_status = server.getStatus();
        
		if (server.isBlocked() || isBlocked())
		{
			m_isDisabled = true;
			m_isChecked = false;
		}
		else
		{
			if (server.m_isDisabled)
				m_isDisabled = true;
			
			if (server.m_isChecked)
				m_isChecked = true;
		}
    }

    public boolean isChecked()
    {
        return m_isChecked;
    }

    public void print(UiLanguage language, PrintStream stream) throws PssInternalException
    {
        Element xml = toXml(language);
        
        XmlPrinter printer = new XmlPrinter(xml);
        printer.print(stream);
    }

    public String toString()
    {
        // Any failure while padding the name, flags and status falls back to the bare server id.
        try
	    {
			return EnhancedString.getPadded(m_dbServer.getName(),40, true) + " checked(" + EnhancedString.getPadded(m_isChecked, 5, true) + ") disabled(" + EnhancedString.getPadded(m_isDisabled, 5, true) + ") status(" + EnhancedString.getPadded(m_status, 15, true) + ")";
		}
	    catch (Exception e)
	    {
	    }
	    return Integer.toString(m_dbServer.getId());
    }
}
