package com.sydalia.javaperf.instrument.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An <code>ObjectInputStream</code> that allows a class loader to be specified to resolve classes.
 */
public class DynamicObjectInputStream extends ObjectInputStream {

    private ClassLoader _loader;


    /**
     * Create a new DynamicObjectInputStream.
     *
     * @param in The InputStream to read from.
     * @param loader The ClassLoader used to resolve classes.
     */
    public DynamicObjectInputStream(InputStream in, ClassLoader loader)
            throws IOException {
        super(in);
        // Enables object replacement on deserialization in addition to custom class resolution.
        enableResolveObject(true);
        _loader = loader;
    }
    

    /**
     * This method tries to load the class using our ClassLoader
     * instead of the default classloader, which will not resolve
     * application resident classes.
     * If the application classloader fails,
     * it will then try to resolve the class using the default classloader.
     *
     * @param streamClass The ObjectStreamClass to resolve.
     * @return The resolved class.
     * @exception ClassNotFoundException If the class cannot be found.
     */
    protected Class resolveClass(ObjectStreamClass streamClass)
        throws IOException, ClassNotFoundException
    {
        try {
            // The given loader is tried first so that application classes are found; on failure
            // the stream's default resolution is used, which may throw as well.
            return Class.forName(streamClass.getName(), false, _loader);
        }
        catch (ClassNotFoundException e) {
            // Couldn't find it, try the default classloader, which may fail as well...
            return super.resolveClass(streamClass);
        }
    }


}
