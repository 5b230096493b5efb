/*
 * Runs the ServerCheck installation test from a proxy's JVM instead of locally. The caller side,
 * isOkForInstallation, packs server, port and flag into a "check-server" request sent to that
 * proxy; the proxy side, checkOnProxyJvm, rebuilds a ServerCheck from those parameters, runs it,
 * and writes result, is-down and an optional last-error element into the response. The element
 * names in the constants are what ties both sides together. getLastError and isDetectedDown only
 * hold meaningful values after isOkForInstallation has run.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class ServerCheckOnProxy
{
    /**
     * Request parameter names, read back by checkOnProxyJvm under the same keys.
     */
    private static final String SERVER = "server";
    private static final String PORT = "port";
    private static final String BEFORE_BA_INSTALLED = "before-ba-installed";

    /**
     * Response element names; result and is-down are read with the mandatory helpers, while
     * last-error may be absent.
     */
    private static final String RESULT = "result";
    private static final String LAST_ERROR = "last-error";
    private static final String IS_DOWN = "is-down";

    private DbProxy m_proxy;
    private String m_serverFullName;
    private int m_port;
    private UiMessage m_lastError;
    /** consider the server down */
    private boolean m_serverDown;

    public ServerCheckOnProxy ( DbProxy dbProxy, String serverFullName, int port )
        throws PssInternalException
    {
        m_proxy = dbProxy;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    public boolean isOkForInstallation ( boolean beforeBaInstalled )
        throws PssInternalException
    {
        // The request is addressed by proxy id, so the check runs from that proxy's side of the
        // network.
        Requestor requestor = new Requestor ( "in-setup-simple", "/proxy/" + m_proxy.getId() );
        Parameters parameters = new Parameters();
        parameters.setParameter ( SERVER, m_serverFullName );
        parameters.setParameter ( PORT, m_port );
        parameters.setParameter ( BEFORE_BA_INSTALLED, beforeBaInstalled );
        requestor.addRequest ( "check-server", ParametersXml.toXml ( parameters ) );
        requestor.sendRequests();
        Element result = requestor.getFirstResponse();
        {
            Element lastErrorElement = result.getChild ( LAST_ERROR );
            if ( lastErrorElement != null )
            {
                m_lastError = UiMessageXml.getUiMessage ( lastErrorElement, true, LAST_ERROR );
            }
            else
            {
                // Resetting to null keeps an earlier call's error from lingering when the same
                // object is reused.
                m_lastError = null;
            }
        }
        m_serverDown = XmlUtility.getChildTextMandatoryAsBoolean ( result, IS_DOWN );
        return XmlUtility.getChildTextMandatoryAsBoolean ( result, RESULT );
    }

    public UiMessage getLastError()
    {
        return m_lastError;
    }

    public static void checkOnProxyJvm ( Element request, Element response )
        throws PssInternalException
    {
        Parameters parameters = ParametersXml.produce ( request );

        ServerCheck serverCheck = new ServerCheck (
            parameters.getParameterValue ( SERVER, true ),
            parameters.getParameterValueAsInteger ( PORT, true ) );

        // Failures are caught and stored inside ServerCheck, so a false result plus a last error
        // is sent back rather than an exception.
        boolean result = serverCheck.isOkForInstallation
            (
                parameters.getParameterValueAsBoolean ( BEFORE_BA_INSTALLED, true )
            );

        response.addContent ( new Element ( RESULT ).setText ( Boolean.toString ( result ) ) );

        response.addContent ( new Element ( IS_DOWN ).setText ( Boolean.toString
            (
                serverCheck.isDetectedDown()
            ) ) );

        // Added only when the check recorded an error, matching the null test on the caller side.
        if ( serverCheck.getLastError() != null )
        {
            response.addContent ( UiMessageXml.toXml ( serverCheck.getLastError(), LAST_ERROR ) );
        }
    }

    public boolean isDetectedDown()
    {
        return m_serverDown;
    }
}
