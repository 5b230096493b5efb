/*
 * Answers a request for the application tiers of one environment. It first checks the user's
 * permission against the cross-apptier id, then adds the environment's own cross-apptier entry.
 * After that it adds one entry for each tier row from the warehouse that isListed accepts, and
 * ends the response with an error element. Subclasses narrow the list by overriding isListed,
 * which is asked once for each row.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * GetMultiApptierList request: the application tiers of an environment (env_id), after the
 * cross-apptier entry of the environment itself.
 */
public class ApptierListRequest extends AbstractRequester
{
    /**
     * The single parameter is the environment id, bound as an int. Rows come sorted by name, so
     * the tiers follow the leading cross-apptier entry in alphabetical order.
     */
    public static final String ENV_APPTIERS = "select INAP_ID, INAP_NAME from PS_INAP_APP_TIER where INAP_INEN_ID = ? order by INAP_NAME";

    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String envId = request.getAttributeValue("env_id");
        Element response = new Element("response");
        // Permission is checked on CROSSAPPTIER_ID rather than on any given tier. On refusal the
        // response goes back as checkRequestPermission left it.
        if (!checkRequestPermission(userId, request, CROSSAPPTIER_ID, response))
            return response;
        response.addContent(new Element("apptier").setAttribute(ID, CROSSAPPTIER_ID).setAttribute(ENVID, envId));
        try
        {
            Connection con = PWUtil.getPWConnection();
            try
            {
                PreparedStatement pstmt = con.prepareStatement(ENV_APPTIERS);
                // A non-numeric env_id throws here, and the catch below turns that into
                // GET_INFO_ERROR.
                pstmt.setInt(1, Integer.parseInt(envId));
                ResultSet rs = pstmt.executeQuery();
                while (rs.next())
                {
                    String apptierId = rs.getString(1);
                    if (isListed(userId, apptierId))
                        response.addContent(new Element("apptier").setAttribute(ID, apptierId)
                                .setAttribute(NAME, rs.getString(2)).setAttribute(ENVID, envId));
                }
                rs.close();
                pstmt.close();
            } finally
            {
                // Freeing in finally returns the connection to the pw pool even when the query
                // throws.
                PWUtil.freePWConnection(con);
            }
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get the application tiers of environment: " + envId, new Object[] { envId });
            // Entries already added stay in the response, followed by the GET_INFO_ERROR element,
            // with no NO_ERROR element.
            response.addContent(buildErrorElement(GET_INFO_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    /** Whether the application tier goes into the list: every one of the environment does. */
    protected boolean isListed(String userId, String apptierId) throws PssInternalException
    {
        return true;
    }
}
