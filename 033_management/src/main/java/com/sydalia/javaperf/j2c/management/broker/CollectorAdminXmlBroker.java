/*
 * Converts a CollectorAdmin to and from XML in three forms: a hand-built XML string, a filled-in
 * Collector XML object, and a CollectorAdminImpl rebuilt from a string, a Reader or a Collector
 * object. Each direction hands its status details to StatusDetailsXmlBroker and its JVMs to
 * JVMAdminXmlBroker. The collector element therefore nests their output in the same order, status
 * details first and then JVMs. No state is kept between calls.
 */
package com.sydalia.javaperf.j2c.management.broker;

import com.sydalia.javaperf.j2c.management.CollectorAdmin;
import com.sydalia.javaperf.j2c.management.JVMAdmin;
import com.sydalia.javaperf.j2c.management.StatusDetail;
import com.sydalia.javaperf.j2c.management.impl.CollectorAdminImpl;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import com.sydalia.javaperf.xml.objects.Collector;
import com.sydalia.javaperf.xml.objects.Jvm;
import com.sydalia.javaperf.xml.objects.Jvms;
import com.sydalia.javaperf.xml.objects.StatusDetails;

import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Static creator utility for {@link CollectorAdmin}s.
 * @see CollectorAdminImpl
 */
public class CollectorAdminXmlBroker
{
    /**
     * Attribute values are appended as they come, with no escaping; a null host, port or status is
     * written as the text null by StringBuffer.append.
     */
    public static String getXml( CollectorAdmin ca ) throws Exception
    {
        StringBuffer sb = new StringBuffer()
            .append( "<collector host=\"" ).append( ca.getHost() ).append( "\" " )
            .append( "port=\"" ).append( ca.getPort() ).append( "\" " )
            .append( "status=\"" ).append( ca.getStatus() ).append( "\">" );

        sb.append( "<status-details>" );
        Iterator i = ca.getStatusDetails();
        while ( i.hasNext() ) sb.append( StatusDetailsXmlBroker.getXml( ( StatusDetail ) i.next() ) );
        sb.append( "</status-details>" );

        sb.append( "<jvms>" );
        i = ca.getJVMs();
        while ( i.hasNext() ) sb.append( JVMAdminXmlBroker.getXml( ( JVMAdmin ) i.next() ) );
        sb.append( "</jvms>" );

        sb.append( "</collector>" );

        return sb.toString();
    }

    /**
     * Fills an existing Collector rather than creating one. Status is copied only when present,
     * and the two child containers are created only when missing, so calling this twice on the
     * same Collector appends every status detail and JVM a second time.
     */
    public static void populateCastorObject( CollectorAdmin ca, Collector c ) throws Exception
    {
        c.setHost( ca.getHost() );
        c.setPort( ca.getPort() );

        if ( ca.getStatus() != null )
        {
            c.setStatus( ca.getStatus().toString() );
        }

        Iterator i = ca.getStatusDetails();
        if ( c.getStatusDetails() == null ) c.setStatusDetails( new StatusDetails() );
        while ( i.hasNext() )
        {
            com.sydalia.javaperf.xml.objects.StatusDetail sd = new com.sydalia.javaperf.xml.objects.StatusDetail();
            StatusDetail detail = ( StatusDetail ) i.next();
            StatusDetailsXmlBroker.populateCastorObject( detail, sd );

            c.getStatusDetails().addStatusDetail( sd );
        }

        if ( c.getJvms() == null )
        {
            c.setJvms( new Jvms() );
        }

        i = ca.getJVMs();
        while ( i.hasNext() )
        {
            Jvm jvm = new Jvm();
            JVMAdmin admin = ( JVMAdmin ) i.next();
            JVMAdminXmlBroker.populateCastorObject( admin, jvm );

            c.getJvms().addJvm( jvm );
        }
    }

    public static CollectorAdmin createObject( String xml ) throws Exception
    {
        return createObject( new StringReader( xml ));
    }

    public static CollectorAdmin createObject( Reader reader ) throws Exception
    {
        return createObject( Collector.unmarshal( reader ));
    }

    /**
     * Rebuilds the admin object from host and port, then resolves the status text through
     * StatusColor.findByColor. A missing status-details or jvms container is skipped, which leaves
     * the admin with no entries of that kind. Each element present becomes one added detail or
     * JVM, in document order.
     */
    public static CollectorAdmin createObject( Collector c ) throws Exception
    {
        CollectorAdminImpl ca = new CollectorAdminImpl( c.getHost(), c.getPort() );
        ca.setStatus( StatusColor.findByColor( c.getStatus() ));

        StatusDetails sds = c.getStatusDetails();
        if ( sds != null )
        {
            Enumeration e = sds.enumerateStatusDetail();
            while ( e.hasMoreElements() )
            {
                StatusDetail sd = StatusDetailsXmlBroker.createObject(( com.sydalia.javaperf.xml.objects.StatusDetail ) e.nextElement());
                ca.addStatusDetail( sd );
            }
        }

        Jvms jvms = c.getJvms();
        if ( jvms != null )
        {
            Enumeration e = jvms.enumerateJvm();
            while ( e.hasMoreElements() )
            {
                Jvm jvm = ( Jvm ) e.nextElement();
                JVMAdmin jvma = JVMAdminXmlBroker.createObject( jvm );
                ca.addJVM( jvma );
            }
        }

        return ca;
    }
}
