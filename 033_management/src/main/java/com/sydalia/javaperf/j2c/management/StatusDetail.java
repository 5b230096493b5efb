package com.sydalia.javaperf.j2c.management;

import com.sydalia.javaperf.j2c.plugin.StatusColor;

/**
 * Represents an individual status message.
 */
public interface StatusDetail
{
    /**
     * Retrieves the module id for this message.
     */
    String getId();

    /**
     * Retrieves the status code for this message.
     */
    String getCode();

    /**
     * Retrieves the message text for this message.
     */
    String getDescription();

    /**
     * Retrieves the string-formatted time for this message.
     */
    String getTime();

    /**
     * Retrieves the status color indicator assigned to this message.
     * 
     * @see StatusColor
     */
    StatusColor getSeverity();
}
