package com.sydalia.javaperf.j2c.plugin.mina.codec;

import com.sydalia.javaperf.j2c.ObjectToSerialize;
import com.sydalia.javaperf.j2c.UTFStringToSerialize;
import com.sydalia.javaperf.lib.event.Event;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encode a message to be sent
 */
public class CollectorProtocolEncoder implements ProtocolEncoder
{
    /**
     * Charset used for ASCII protocols
     */
     protected Charset charset = Charset.forName("US-ASCII");

    public CollectorProtocolEncoder()
    {
    }

     /**
     * Disposes any resources hold by this encoder.
     */
    public void dispose(IoSession session) throws Exception
    {
    }

    /**
     * Performs a conversion of an object to an array of bytes
     * @param oos the object output stream used to perform the serialization
     * @param objectToSerialize the object to serialize
     * @throws IOException
     */
    protected void writeObject(ObjectOutputStream oos, ObjectToSerialize objectToSerialize) throws IOException
    {
        // writeUTF fails for strings longer than 65535 encoded bytes, and the receiver must read
        // the value with readUTF, not readObject.
        if (objectToSerialize instanceof UTFStringToSerialize)
        {
            //performance optimization for huge strings
            oos.writeUTF((String) objectToSerialize.getObject());
        }
        else
        {
            oos.writeObject(objectToSerialize.getObject());
        }
    }

    /**
     * Performs a conversion of an array of objects to an array of bytes
     * @param oos the object output stream used to perform the serialization
     * @param objectsToSerialize the objects to serialize
     * @throws IOException
     */
    protected void writeObjects(ObjectOutputStream oos, ObjectToSerialize [] objectsToSerialize) throws IOException
    {
        for (int i = 0; i < objectsToSerialize.length; i++) {
            writeObject(oos, objectsToSerialize[i]);
        }
    }

    /**
     * Sends an object to the collector.
     * @param out the underlying output stream
     * @param message the object to send
     * @throws Exception
     */
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        // Byte arrays are decoded with the platform default charset, then encoded again as
        // US-ASCII below.
        if (message instanceof byte[])
        {
           byte[] byteMessage = (byte[])message;
           message = new String(byteMessage);
        }
        if (message instanceof String)
        {
            String value = (String) message;
            // Starts with one byte per char; auto-expand grows the buffer if needed.
            ByteBuffer buf = ByteBuffer.allocate(value.length()).setAutoExpand(true);
            CharsetEncoder encoder = charset.newEncoder();
            buf.putString(value, encoder);
            buf.flip();
            out.write(buf);
        }
        else if ((message instanceof Event) || (message instanceof ObjectToSerialize) || (message instanceof ObjectToSerialize[]))
        {
            // A new ObjectOutputStream writes the 4-byte stream header before each message. The
            // decoder skips that header only when it starts the unread bytes.
            ByteBuffer buf = ByteBuffer.allocate(100).setAutoExpand(true);
            ObjectOutputStream oos = new ObjectOutputStream(buf.asOutputStream());
            if (message instanceof Event)
            {
                oos.writeObject(message);
            }
            else if (message instanceof ObjectToSerialize)
            {
                writeObject(oos, (ObjectToSerialize) message);
            }
            else if (message instanceof ObjectToSerialize[])
            {
                writeObjects(oos, (ObjectToSerialize[]) message);
            }
            // Flushing before the flip makes sure all block data has reached the buffer.
            oos.flush();
            oos.close();
            buf.flip();
            out.write(buf);
        }
        else
        {
            // Messages of any other type are only printed; nothing is sent.
            System.err.println("Received unknown message to send [" + message + "] !");
        }
    }

}
