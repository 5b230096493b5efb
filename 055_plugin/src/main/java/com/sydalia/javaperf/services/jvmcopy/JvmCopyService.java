package com.sydalia.javaperf.services.jvmcopy;

/**
 * Copies the setup of JVMs between J2EE homes.
 */
public interface JvmCopyService
{
}
