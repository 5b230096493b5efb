/*
 * Converts a StatusDetail to and from its status-detail XML form: a self-closing element string, a
 * filled-in XML StatusDetail object, or a StatusDetailImpl rebuilt from either.
 * CollectorAdminXmlBroker calls it once per status message.
 */
package com.sydalia.javaperf.j2c.management.broker;

import com.sydalia.javaperf.j2c.management.StatusDetail;
import com.sydalia.javaperf.j2c.management.impl.StatusDetailImpl;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import com.sydalia.javaperf.lib.xml.XMLEncoder;

import java.io.StringReader;

public class StatusDetailsXmlBroker
{
    /**
     * A null detail yields an empty string, so the caller's status-details element simply gets no
     * child for it.
     */
    public static String getXml( StatusDetail admin ) throws Exception
    {
        String retval = "";

        if ( admin != null )
        {
            // The description is escaped for XML; a null field shows as "null".
            retval = new StringBuffer()
                .append( "<status-detail detail-code=\"" ).append( admin.getCode() ).append( "\" " )
                .append( "detail-id=\"" ).append( admin.getId() ).append( "\" " )
                .append( "detail-text=\"" ).append( XMLEncoder.encode( admin.getDescription() ) ).append( "\" " )
                .append( "detail-severity=\"" ).append( admin.getSeverity() ).append( "\" " )
                .append( "detail-time=\"" ).append( admin.getTime() ).append( "\"/>" )
                .toString();
        }

        return retval;
    }

    /**
     * Does nothing for a null detail. A detail whose severity is null throws NullPointerException
     * at the toString call, whereas getXml writes null for it.
     */
    public static void populateCastorObject( StatusDetail admin, com.sydalia.javaperf.xml.objects.StatusDetail detail )
    {
        if ( admin != null )
        {
            detail.setDetailCode( admin.getCode() );
            detail.setDetailId( admin.getId() );
            detail.setDetailSeverity( admin.getSeverity().toString() );
            detail.setDetailText( admin.getDescription() );
            detail.setDetailTime( admin.getTime() );
        }
    }

    public static StatusDetail createObject( String xml ) throws Exception
    {
        return createObject( com.sydalia.javaperf.xml.objects.StatusDetail.unmarshal( new StringReader( xml )));
    }

    /**
     * Severity text is mapped back to a StatusColor through findByColor; the other four fields are
     * copied unchanged.
     */
    public static StatusDetail createObject( com.sydalia.javaperf.xml.objects.StatusDetail detail ) throws Exception
    {
        StatusDetailImpl admin = new StatusDetailImpl();

        admin.setCode( detail.getDetailCode() );
        admin.setDescription( detail.getDetailText() );
        admin.setId( detail.getDetailId() );
        admin.setSeverity( StatusColor.findByColor( detail.getDetailSeverity() ));
        admin.setTime( detail.getDetailTime() );

        return admin;
    }
}
