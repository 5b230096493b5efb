package com.sydalia.javaperf.j2c.plugin.mina.codec;

import com.sydalia.javaperf.lib.event.SerializedEventTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**This subclass of ObjectInputStream is used for receiving object streams that do not write the Object stream header -UID and other things-*/
public class SkipHeaderObjectInputStream extends ObjectInputStream
{
    public SkipHeaderObjectInputStream() throws IOException, SecurityException
    {
    }

    public SkipHeaderObjectInputStream(InputStream paramInputStream) throws IOException
    {
        super(paramInputStream);
    }

    /**
     * No magic number or version is read. Content must start at once, with any header already
     * skipped by the caller.
     */
    protected void readStreamHeader() throws IOException, StreamCorruptedException
    {
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        // Runs for each class descriptor in the stream, so a disallowed name fails the read before
        // its class is loaded.
        if (!SerializedEventTransport.isAllowedClass(desc.getName()))
            throw new InvalidClassException(desc.getName(), "Class not permitted in event stream");
        return super.resolveClass(desc);
    }

   
}
