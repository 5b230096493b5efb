package com.sydalia.javaperf.j2c.plugin.mina.codec;

import com.sydalia.javaperf.j2c.plugin.Connection;
import com.sydalia.javaperf.j2c.plugin.ConnectionHandlerThread;
import com.sydalia.javaperf.j2c.plugin.mina.MinaConnectionContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ObjectInputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineDecoder;
import org.apache.mina.handler.support.IoSessionInputStream;

/**
 * Decode a message recieved by the collector
 */
public class CollectorProtocolDecoder extends CumulativeProtocolDecoder
{
    private static Trace trace = Trace.getInstance(CollectorProtocolDecoder.class);
	
    /**
     * One handler instance is shared by every decoder and every session.
     */
    protected static ConnectionHandlerThread connectionHandlerThread = new ConnectionHandlerThread(); 
    protected Charset charset = Charset.forName("US-ASCII");

    /**
     * The MAC delimiter is a lone '\r', the same byte searched for when cutting out the JVM id
     * line.
     */
    protected TextLineDecoder textLineDecoder = new TextLineDecoder(charset, LineDelimiter.MAC);
    private static final String CLR_MESSAGE_KEY = "CLR_MESSAGE";
    private static final String JVM_ID_LINE_KEY = "JVM_ID_LINE";
    public CollectorProtocolDecoder()
    {
    }

    /**
     * Bytes left unconsumed on a false return stay in the cumulative buffer and come back with the
     * next read. A true return asks for another call while bytes remain.
     */
    protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
         /*
         * Does it look like a DotNet message is being sent? Catch the first
         * message in a flood of .NET messages.
          *
          */
       ByteBuffer copyBb = copy(in);
        // The probe decodes a copy rather than in.
        boolean startClrMessage = isHandingDotNetMessage(session, copyBb);
        if (startClrMessage)
        {
            Object sb = session.getAttribute(CLR_MESSAGE_KEY);
            // This buffer exists only while a CLR message is open. Its presence sends later reads
            // straight here, without probing again.
            if (sb ==null)
            {
                session.setAttribute(CLR_MESSAGE_KEY,new StringBuffer());
            }
            // Consumes text until the trimmed buffer ends with </sample>. False means the input
            // ran out first.
            boolean handled = handleDotNetRequest(session, in);
            if (handled)
            {
                StringBuffer mess = (StringBuffer)session.getAttribute(CLR_MESSAGE_KEY);
                if (mess != null)
                {
                    String messageString = mess.toString().trim();
                    report("Going to process CLR message:"+messageString);

                    try
                    {
                        out.write(messageString);
                    }
                    catch (Throwable t)
                    {
                        report("Failed to process  CLR message:"+messageString);
                    }
                    finally
                    {
                        // Removed even when writing fails, so the next read starts a new CLR
                        // message.
                        session.removeAttribute(CLR_MESSAGE_KEY);
                    }
                }
            }
            else
            {
                //need to wait for the complete message to be received.
                return true;
            }
            // Bytes that follow the completed message stay buffered for the next call.
            return false;
        }
        MinaConnectionContext connectionContext = (MinaConnectionContext) session.getAttribute("CONNECTION_CONTEXT");

        if (null == connectionContext) {

            // The 12-byte id must arrive whole. Nothing is consumed until it has.
            if (in.remaining() < 12) {
                return false;
            } else {

                //the first 12 characters identify the connection
                String first12chars = in.getString(12,charset.newDecoder());

                // The context is created once per session, so the id is read only once.
                connectionContext = new MinaConnectionContext(session);
                session.setAttribute("CONNECTION_CONTEXT", connectionContext);
                connectionHandlerThread.handleIncomingConnection(connectionContext,first12chars);
            }

        }

        report("connectionContext != null. Connection has been started");

        Connection connection = connectionContext.getCollectorConnection();
        // Applies until a '\r' has been seen. Before that, each whole read goes to the line
        // decoder, which keeps the partial line.
        if (connection.needJvmIdToInitialize() && !session.containsAttribute(JVM_ID_LINE_KEY)) {
            // Only the line of the JVM id (and a line feed after it) goes to the line decoder: what follows
            // it is the connection's own data
            int limit = in.limit();
            for (int i = in.position(); i < limit; i++) {
                if (in.get(i) == '\r') {
                    // The limit moves past the '\r' and one optional '\n'. For example, position 0
                    // and "id42\r\nXY" give limit 6, leaving "XY" for the code below.
                    in.limit(i + 1 < limit && in.get(i + 1) == '\n' ? i + 2 : i + 1);
                    session.setAttribute(JVM_ID_LINE_KEY);
                    break;
                }
            }
            textLineDecoder.decode(session, in, out);
            // Restoring the limit exposes the bytes after the id line.
            in.limit(limit);
            if (!in.hasRemaining()) {
                return true;
            }
        }

        // A connection that reads the session as a stream (multiplexed channels) gets its bytes undecoded
        IoSessionInputStream inputStream = connectionContext.getInputStream();
        if (inputStream != null) {
            // Every byte from here on belongs to the stream and is not decoded here.
            inputStream.write(in);
            return false;
        }

        //Check for the DotNet Keep-Alive message set containing 1 byte "y"
        //only (and visually nothing). If it is found, ignore it.
        if (in.remaining() >= 1) {
            // A 'y' is dropped only when it is the first byte. A lone 'y' ends with false and
            // nothing left.
            in.mark();
            if (in.get() == (byte) 'y') {
                in.reset();
                //Do not leave it in buffer!
                in.get();  //skip it
                if (in.remaining() == 0) {
                    return false;
                }
            } else {
                in.reset();
            }
        }

        //Check for the existence of 4 bytes preceding the object. These bytes
        //are: 0xac 0xed 0x00 0x05 (the Java serialization stream header).

        //Check for the object binary header
        if (in.remaining() >= 4) {
            in.mark();
            byte[] header = new byte[4];
            in.get(header);
            if (header[0] == (byte) 0xac &&
                    header[1] == (byte) 0xed &&
                    header[2] == (byte) 0x00 &&
                    header[3] == (byte) 0x05) {
                in.reset();
                in.position(in.position() + 4); //skip the 4 bytes, it's fine

                //Do not leave it in buffer!
                if (in.remaining() == 0) {
                    return false;
                }
            } else {
                in.reset();
            }
        }

        while (in.remaining() > 0) {
            try {
                // The mark lets a partly received object be rewound and read again once more bytes
                // arrive. Objects already read in this loop stay consumed.
                in.mark();
                // Deserialize the incoming bytes
                /*
                  * This stream does not expect an object stream header
                  */
                ObjectInputStream objectInputStream = new SkipHeaderObjectInputStream(in.asInputStream());

                //this is the event that has been read - has all the data about the stack frames. Its class should be Event
                Object object = objectInputStream.readObject();

                //write this event to the output queue. out is a class that dispatches messages to the handlers that reside on the pipeline. All messages will finally reach the collector
                out.write(object);
                objectInputStream.close();
            } catch (Exception ex) {
                in.reset();
                return false;
            }
        }
        return true;
    }

    private boolean handleDotNetRequest(IoSession session, ByteBuffer in) throws CharacterCodingException {
        report("starting handleDotNetRequest()");
        boolean handled = false;
        MinaConnectionContext connectionContext = (MinaConnectionContext) session.getAttribute("CONNECTION_CONTEXT");

        if (null == connectionContext) {
            connectionContext = new MinaConnectionContext(session);
            session.setAttribute("CONNECTION_CONTEXT", connectionContext);
        }

        // "DotNet" plus six spaces fills the same 12 characters the binary path reads as its id.
        char[] id = {'D','o','t','N','e','t',' ',' ',' ',' ',' ',' '};
        String connId = new String(id);
        report("Calling handleIncomingConnection with connId:"+connId);
        connectionHandlerThread.handleIncomingConnection(connectionContext,connId);
        StringBuffer sb = (StringBuffer)session.getAttribute(CLR_MESSAGE_KEY);
        // CLR text is decoded as UTF-8, while the id and the line decoder use US-ASCII.
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        String xmlEnd = "</sample>";
        while (in.hasRemaining())
        {
            // Reads up to a NUL or the limit. The loop continues past each NUL.
            String current = in.getString(decoder);
            sb.append(current);
            session.setAttribute(CLR_MESSAGE_KEY,sb);
            String mess = sb.toString().trim();
            // Trimming lets trailing whitespace after the closing tag still count as the end.
            if  (mess.endsWith(xmlEnd))
            {
                handled =true;
                break;
            }
        }
        return  handled;
    }

    private boolean isHandingDotNetMessage(IoSession session ,ByteBuffer in)
    {
        boolean handling = false;
        Object clrMessageStarted = session.getAttribute(CLR_MESSAGE_KEY);

        // Continuation chunks need not carry the signature. An open buffer alone keeps them on
        // this path.
        if (clrMessageStarted != null )
        {   handling = true;
        }
        else
        {
            try
            {
                // Only text before the first NUL is searched. Undecodable bytes throw, and the
                // data is then not treated as CLR.
                String trc = in.getString(Charset.forName("UTF-8").newDecoder());
                handling = isDotNetMessage(trc);
            }
            catch (Throwable ex)
            {
                report("Couldn't recognize a DotNet message("+ ex.toString() +").It won't be treated as a CLR message.");
            }
            finally
            {in.rewind();}
        }
        return  handling;
    }
    private boolean isDotNetMessage(String mess)
    {
        // The match is an exact, case-sensitive substring anywhere in the decoded text.
        String clrSign = "instanceType=\"CLR\"";
        boolean is = false;

        if (mess.indexOf(clrSign) > -1)
        {
            is = true;
        }
        return is;
    }

    private ByteBuffer copy(ByteBuffer original)
    {   ByteBuffer copy = null;
          if (original !=null )
            {
               synchronized (original)
          {
      copy = ByteBuffer.allocate(original.capacity());
        // Both rewinds leave the original at position 0, whatever it was on entry. The copy holds
        // bytes 0 to limit.
        original.rewind();//copy from the beginning
        copy.put(original);
        original.rewind();//we were reading, so rewind back
        // After the flip, the copy's limit equals the original's limit.
        copy.flip();
          }
          }
        return copy;
    }

    private static void report(Object mess)
        {
            String suffix = "==>>>" +CollectorProtocolDecoder.class.getName()+" :";
            if (mess instanceof Throwable)
            {
                // Throwables are logged at ERROR with their stack trace. Anything else is logged
                // only at DEBUG, through toString().
                trace.log(TraceLevel.ERROR,suffix+": FAILED",(Throwable) mess);
            }
            else
            {
                trace.log(TraceLevel.DEBUG,suffix+":"+mess.toString());
            }
    }
}
