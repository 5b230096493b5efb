package com.sydalia.javaperf.j2c.management;

import java.util.Iterator;

/**
 * Defines a remote object representation of a Collector.
 */
public interface CollectorAdmin extends HostProcessAdminObject
{
    /**
     * Returns a detailed list of all active status messages, e.g. connections.
     */
    Iterator getStatusDetails();

    /**
     * Returns a collection of {@link JVMAdmin}s attached to this instance.
     * 
     * @see JVMAdmin
     */
    Iterator getJVMs();

    /**
     * Retrieves the {@link JVMAdmin} for the specified jvmid.
     */
    JVMAdmin getJVM( String jvmid );
}
