/*
 * Converts a JVMAdmin to and from the jvm XML element, including its default and adaptive
 * configurators, which are handed to their own XML brokers. Both outgoing paths fetch the adaptive
 * configurator by JVMAdaptiveConfigurator.TYPE and cast it, so an admin whose configurators are of
 * other types fails with a ClassCastException.
 */
package com.sydalia.javaperf.j2c.management.broker;

import com.sydalia.javaperf.j2c.management.JVMAdmin;
import com.sydalia.javaperf.j2c.management.configurator.JVMAdaptiveConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.JVMDefaultConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.broker.JVMAdaptiveConfiguratorXmlBroker;
import com.sydalia.javaperf.j2c.management.configurator.broker.JVMDefaultConfiguratorXmlBroker;
import com.sydalia.javaperf.j2c.management.impl.JVMAdminImpl;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import com.sydalia.javaperf.xml.objects.Jvm;

import java.io.Reader;
import java.io.StringReader;

public class JVMAdminXmlBroker
{
    public static String getXml( JVMAdmin admin ) throws Exception
    {
        StringBuffer sb = new StringBuffer( "<jvm " );
        sb.append( "host=\"" ).append( admin.getHost() ).append( "\" " );
        sb.append( "port=\"" ).append( admin.getPort() ).append( "\" " );
        // The status is written through its toString, or as null when absent; no id attribute is
        // written here, unlike populateCastorObject.
        sb.append( "status=\"" ).append( admin.getStatus() ).append( "\">" );

        sb.append( JVMDefaultConfiguratorXmlBroker.getXml( ( JVMDefaultConfigurator ) admin.getDefaultConfigurator() ) );
        
        sb.append( JVMAdaptiveConfiguratorXmlBroker.getXml( ( JVMAdaptiveConfigurator ) admin.getConfigurator( JVMAdaptiveConfigurator.TYPE ) ) );

        sb.append( "</jvm>" );

        return sb.toString();
    }

    /**
     * Id and status are copied only when non-null, so otherwise any value already on the Jvm
     * object is kept. Both configurator brokers then write their settings into the same Jvm
     * object.
     */
    public static void populateCastorObject( JVMAdmin admin, Jvm jvm ) throws Exception
    {
        jvm.setHost( admin.getHost() );
        jvm.setPort( admin.getPort() );

        if ( admin.getId() != null )
        {
            jvm.setId( admin.getId() );
        }
        if ( admin.getStatus() != null )
        {
            jvm.setStatus( admin.getStatus().toString() );
        }

        JVMDefaultConfiguratorXmlBroker.populateCastorObject(
            ( JVMDefaultConfigurator ) admin.getDefaultConfigurator(), jvm
        );

        JVMAdaptiveConfiguratorXmlBroker.populateCastorObject(
            ( JVMAdaptiveConfigurator ) admin.getConfigurator( JVMAdaptiveConfigurator.TYPE ), jvm
        );
    }

    public static JVMAdmin createObject( String xml ) throws Exception
    {
        return createObject( new StringReader( xml ));
    }

    public static JVMAdmin createObject( Reader reader ) throws Exception
    {
        return createObject( Jvm.unmarshal( reader ));
    }

    /**
     * Both configurators are read from the same Jvm element and registered on the new admin; the
     * id is not read.
     */
    public static JVMAdmin createObject( Jvm jvm ) throws Exception
    {
        JVMAdminImpl admin = new JVMAdminImpl( jvm.getHost(), jvm.getPort() );

        admin.setStatus( StatusColor.findByColor( jvm.getStatus() ));

        admin.addConfigurator( JVMDefaultConfiguratorXmlBroker.createObject( jvm ));

        admin.addConfigurator( JVMAdaptiveConfiguratorXmlBroker.createObject( jvm ));

        return admin;
    }
}
