/*
 * Empty abstract base class extended by service implementations; it declares no members.
 */
package com.sydalia.javaperf.services.plugin;

public abstract class AbstractService 
{
}
