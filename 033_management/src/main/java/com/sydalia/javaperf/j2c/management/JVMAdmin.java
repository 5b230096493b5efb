package com.sydalia.javaperf.j2c.management;

/**
 * Interface representing administrative access to a remote JVM.
 * 
 * @see Collector
 */
public interface JVMAdmin extends HostProcessAdminObject
{
    /**
     * Retrieves the identification parameter of this JVM.
     */
    String getId();

    /**
     * Retrieves whether or not this jvm is currently active with respect to
     * its parent collector's data feed.
     */
    boolean isActive();
}
