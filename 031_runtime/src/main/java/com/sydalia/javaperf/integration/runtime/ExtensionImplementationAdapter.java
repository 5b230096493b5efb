/*
 * Waits until the integration class loaders are ready, then looks up the implementation of an
 * extension interface by class name. It passes that object to the provider class by calling the
 * provider's setInstance method through reflection.
 */
package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.trace.TraceTrace;

import java.lang.reflect.Method;

public class ExtensionImplementationAdapter implements IntegrationClassLoaderListener
{
    private final Class providerClass;

    public ExtensionImplementationAdapter(Class providerClass)
    {
        this.providerClass = providerClass;
    }

    public void classLoadersAvailable()
    {
        try
        {
            Object implementation = J2EEClassLoader.getExtensionImplementation(getExtensionImplementationClassName());
            setInstance(implementation);
        }
        catch (Throwable unexpected)
        {
            // Failures are traced and not rethrown, so setInstance is not reached.
            TraceTrace.unexpected(this, unexpected); 
        }
    }

    /**
     * Override if the default naming is not appropriate.
     *
     * @return Fully-qualified class name of the concrete implementation of the extension interface.
     */
    protected String getExtensionImplementationClassName()
    {
        return J2EEClassLoader.getExtensionImplementationClassName(providerClass);
    }

    protected void setInstance(Object implementation)
    {
        try
        {
            Method setInstance = providerClass.getMethod("setInstance", new Class[] { providerClass });
            // The provider class is passed as the receiver; reflection ignores the receiver when
            // setInstance is static.
            setInstance.invoke(providerClass, new Object[] { implementation });
        }
        catch (Throwable unexpected)
        {
            TraceTrace.unexpected(this, unexpected); 
        }
    }
}
