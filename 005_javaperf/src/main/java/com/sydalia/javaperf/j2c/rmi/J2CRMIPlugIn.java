package com.sydalia.javaperf.j2c.rmi;

import com.sydalia.javaperf.j2c.CopyInstrumentationPackageManager;
import com.sydalia.javaperf.j2c.InstrumentationListManager;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Entry point of the RMI plug-in; the concrete subclass is looked up by name through
 * PlugInManager.
 */
public abstract class J2CRMIPlugIn extends AbstractPlugIn {
    /**
     * Creates a command channel between the given client and agent.
     * 
     * @param clientIdentifier the client identifier
     * @param agentIdentifier the agent identifier
     * @return the command channel
     */
    public abstract CollectorClientCommandChannel createCollectorClientCommandChannel( String clientIdentifier, String agentIdentifier );
    
    public abstract XMLResultWrapper createXMLResultWrapper( InputStream inputStream ) throws IOException;
    public abstract XMLResultWrapper createXMLResultWrapper( String xml ) throws IOException;
    
    public abstract InstrumentationListManager createInstrumentationListManager( String path_to_instrumentation_xml ) throws Exception;
    
    public abstract CopyInstrumentationPackageManager createCopyInstrumentationPackageManager( String path_to_source_directory ) throws Exception;

    public static J2CRMIPlugIn getInstance() {
        // The cast throws ClassCastException if the plug-in registered under this name is not a
        // J2CRMIPlugIn.
        return (J2CRMIPlugIn) PlugInManager.getInstance().getPlugIn( "com.sydalia.javaperf.j2c.rmi" );
    }
    
    /**
     * Package-private: only classes in this package may extend it.
     */
    J2CRMIPlugIn() {
    }
}
