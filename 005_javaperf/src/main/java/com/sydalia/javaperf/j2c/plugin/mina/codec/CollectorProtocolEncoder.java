/*
 * Encodes outgoing MINA messages into byte buffers. A byte array is first turned into a String
 * with the platform default charset, and Strings are then written as US-ASCII. An Event, a single
 * ObjectToSerialize or an array of them is written into one Java serialization stream. A
 * UTFStringToSerialize is written with writeUTF and anything else with writeObject. Other message
 * types are only reported on standard error, and nothing is written for them.
 */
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

public class CollectorProtocolEncoder implements ProtocolEncoder {
    protected Charset charset = Charset.forName("US-ASCII");

    public void dispose( IoSession iosession ) throws Exception {
        //nothing
    }

    protected void writeObject(ObjectOutputStream oos, ObjectToSerialize object) throws IOException {
        // writeUTF stores a two-byte length followed by modified UTF-8, so the reader must use
        // readUTF at this position. Strings longer than 65535 encoded bytes make it throw.
        if (object instanceof UTFStringToSerialize) {
            // writeUTF is more efficient than writeObject for strings
            oos.writeUTF((String) object.getObject());
        } else {
            oos.writeObject(object.getObject());
        }
    }

    protected void writeObjects(ObjectOutputStream oos, ObjectToSerialize[] objects) throws IOException {
        // Elements are written in array order into the same stream; an empty array yields only the
        // stream header.
        for (int i = 0; i < objects.length; i++) {
            // for each object, we need to determine whether to use writeObject
            // or writeUTF
            writeObject(oos, objects[i]);
        }
    }

    public void encode(IoSession iosession, Object message, ProtocolEncoderOutput out) throws Exception {
        if( message instanceof byte[] ) {
            byte[] theBytes = (byte[]) message;
            message = new String( theBytes ); // transliterate into a string which we can process
        }

        if ( message instanceof String ) {
            String value = (String) message;

            // US-ASCII takes one byte per character, so value.length() fits exactly;
            // auto-expansion covers anything larger.
            ByteBuffer buf = ByteBuffer.allocate(value.length()).setAutoExpand(true);

            CharsetEncoder encoder = this.charset.newEncoder();
            buf.putString(value, encoder);
            // flip sets the limit to the bytes written and the position to zero, so out.write
            // sends exactly the encoded data.
            buf.flip();
            out.write(buf);
        } else if( ( message instanceof Event ) || (message instanceof ObjectToSerialize) || (message instanceof ObjectToSerialize[]) ) {
            ByteBuffer buf = ByteBuffer.allocate(100).setAutoExpand(true);
            // Each encoded message gets its own serialization stream header, because a new
            // ObjectOutputStream is created per call.
            ObjectOutputStream oos = new ObjectOutputStream(buf.asOutputStream());

            if( message instanceof Event ) {
                oos.writeObject( message );
            } else if (message instanceof ObjectToSerialize) {
                writeObject(oos, (ObjectToSerialize) message);
            } else if (message instanceof ObjectToSerialize[]) {
                writeObjects(oos, (ObjectToSerialize[]) message);
            }

            // Flushing and closing before flip ensures buffered stream data has reached the
            // ByteBuffer.
            oos.flush();
            oos.close();
            buf.flip();

            out.write(buf);
        } else {
            // if this happens it is a severe error that will need debugging
            System.err.println("Received unknown message to send ["+message+"] !");
        }
    }
}
