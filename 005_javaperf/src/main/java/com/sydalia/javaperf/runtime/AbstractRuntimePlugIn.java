package com.sydalia.javaperf.runtime;

/**
 * Base of the runtime plug-in's implementation.
 */
public abstract class AbstractRuntimePlugIn extends RuntimePlugIn
{
}
