/*
 * Models one of three alert levels, ids 0, 1 and 2, pairing each id with an icon code string and
 * finding a localized tooltip keyed by the id. The three shared constants are built at class load
 * through produceAlertStatus, which returns null instead of throwing. The public constructor
 * rejects any other id, because getStatusIconCode throws InfraException for it. getStatusToolTip
 * builds the message key from getStatusId.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * This class can hold reference to Alert Status
 */
public class AlertStatus
{
    private static final String ICON_CODE_CRITICAL = "167";
    private static final String ICON_CODE_WARNING  = "166";
    private static final String ICON_CODE_NONE     = "165";

    private static final int CRITICAL_STATUS_ID = 2;
    private static final int WARNING_STATUS_ID  = 1;
    private static final int NONE_STATUS_ID     = 0;

    /**
     * These instances are created during class initialization, but the int and String constants
     * they read are compile-time constants, so they are already set at this point.
     */
    public static final AlertStatus CRITICAL_STATUS = produceAlertStatus(CRITICAL_STATUS_ID);
    public static final AlertStatus WARNING_STATUS  = produceAlertStatus(WARNING_STATUS_ID);
    public static final AlertStatus NONE_STATUS     = produceAlertStatus(NONE_STATUS_ID);

    private int    m_statusId;
    private String m_statusIconCode;

    //========================================================================
    //
    //  Creates an AlertStatus, returning null if the status is unsupported
    //
    //========================================================================
    private static AlertStatus produceAlertStatus(int statusId)
    {
        // Any exception is swallowed and null is returned. Ids 2, 1 and 0 all match a case in
        // getStatusIconCode, so none of the three constants above ends up null.
        AlertStatus response = null;

        try
        {
            response = new AlertStatus(statusId);
        }
        catch(Exception e)
        {
            // Ignore it
        }

        return response;
    }

    //========================================================================
    //
    //  This method can get status Id and set the correct Icon Code
    //
    //========================================================================
    public AlertStatus(int statusId)
    throws PssInternalException
    {
        // If the icon lookup on the next line throws, the constructor fails, and no object is ever
        // returned with an id but no icon code.
        m_statusId = statusId;
        m_statusIconCode = getStatusIconCode(statusId);
    }

    //========================================================================
    //
    //  This method get statusId and returns the Icon related to this status
    //
    //========================================================================
    private String getStatusIconCode(int status_Id)
    throws PssInternalException
    {
        String iconCode = null;

        // Case labels must be constant expressions, which the static final ids satisfy. For
        // example, id 1 matches WARNING_STATUS_ID and returns "166".
        switch (status_Id)
        {
            case CRITICAL_STATUS_ID :
                iconCode = ICON_CODE_CRITICAL;
                break;

            case WARNING_STATUS_ID :
                iconCode = ICON_CODE_WARNING;
                break;

            case NONE_STATUS_ID :
                iconCode = ICON_CODE_NONE;
                break;

            default :
                // Any id outside 0 to 2, such as 3 or -1, ends here, and the constructor fails
                // with this exception.
                throw new InfraException(null, "Unsupported Alet status code - " + status_Id);
        }

        return iconCode;
    }

    public int getStatusId()
    {
        return m_statusId;
    }

    public String getStatusIconCode()
    {
        return m_statusIconCode;
    }

    public String getStatusToolTip(UiLanguage lang)
    throws PssInternalException
    {
        // A new lookup object is built on every call. For the warning status the key is
        // "ENVIRONMENT_ALERT_STATUS_1".
        UiMessageConstants msg_consts = new UiMessageConstants(lang);
        return msg_consts.getConstant("ENVIRONMENT_ALERT_STATUS_" +  getStatusId());
    }
}
