package com.sydalia.javaperf.j2c.plugin.mina.codec;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Construct protocol encoder/decoder factory needed by a client and a server.
 */
public class CollectorCodecFactory implements ProtocolCodecFactory
{
     /**
      * The same decoder and encoder instances are returned to every caller, so all sessions built
      * from this factory share them and their fields.
      */
     protected CollectorProtocolDecoder collectorProtocolDecoder = new CollectorProtocolDecoder();
     protected CollectorProtocolEncoder collectorProtocolEncoder = new CollectorProtocolEncoder();
    public CollectorCodecFactory()
    {
    }

    /**
     * Returns a reusable instance of {@link ProtocolDecoder} which
     * decodes {@link org.apache.mina.common.ByteBuffer}s into message objects.
     */
    public ProtocolDecoder getDecoder() throws Exception {
        return collectorProtocolDecoder;
    }

    /**
     * Returns a reusable instance of {@link ProtocolEncoder} which
     * encodes message objects into {@link org.apache.mina.common.ByteBuffer}s.
     */
    public ProtocolEncoder getEncoder() throws Exception {
        return collectorProtocolEncoder;
    }
}
