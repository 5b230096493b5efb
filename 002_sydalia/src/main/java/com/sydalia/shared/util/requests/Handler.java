/*
 * Dispatches a batch of XML requests to request classes registered by name, in either XML or
 * streaming mode. The first instance of each concrete subclass builds its name-to-class table
 * through fillRequestsTable, adds the two session entries and stores the table in a static map
 * keyed by class name; later instances find it there and skip the build. serverClassFunction
 * passes the input document and stream to Requests, which resolves each type through
 * getClassNameForType, and then either flushes the streamed output or returns the collected XML
 * and any returned byte stream.
 */
package com.sydalia.shared.util.requests;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.session.RequestSessionEnd;
import com.sydalia.shared.util.requests.progress.session.RequestSessionStart;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;

public abstract class Handler implements ServerClassInterface {
    /**
     * Shared by all instances and subclasses; each entry is one concrete class's table, so lookups
     * go by runtime class name rather than through the instance field.
     */
    private static volatile Hashtable<String, Hashtable<String, Class<? extends InterfaceRequestBinaryStream>>> m_handlers = 
        new Hashtable<String, Hashtable<String, Class<? extends InterfaceRequestBinaryStream>>>();

    private PrintStream m_outputStream = null;
    private Long m_sessionTtlMillis;
    /**
     * Set only on the instance that builds the table; instances created later leave it null and
     * read the shared map instead.
     */
    private Hashtable<String, Class<? extends InterfaceRequestBinaryStream>> m_requestsTypes;
    private static Class requestSessionStartClass;
    private static Class requestSessionEndClass;

    public Handler() throws PssInternalException {
        super();
        // A non-null result means an instance of the same runtime class already built the table,
        // so the build steps below are skipped.
        Hashtable<String, Class<? extends InterfaceRequestBinaryStream>> requestsTypes = getMyRequestsTypes();
        if (requestsTypes == null) {
            m_requestsTypes = new Hashtable<String, Class<? extends InterfaceRequestBinaryStream>>();
            // Subclass entries go in first, then the session entries, and only the finished table
            // is published; a subclass that registers __session_start or __session_end itself
            // makes the later addRequestType throw.
            fillRequestsTable();
            updateRequestsExit();
            updateMyRequestsTypes();
        }
    }

    protected abstract void fillRequestsTable() throws PssInternalException;

    protected void setSessionTtlMillis(long sessionTtlMillis) {
        m_sessionTtlMillis = Long.valueOf(sessionTtlMillis);
    }

    public long getSessionTtlMillis() throws PssInternalException {
        if (m_sessionTtlMillis == null) {
            // Falls back to the session manager's default on first use and keeps that value, so
            // later changes to the default are not seen by this handler.
            m_sessionTtlMillis = Long.valueOf(SessionManager.getSessionTtlMilliseconds());
        }
        return m_sessionTtlMillis.longValue();
    }

    public boolean isStreamingMode() {
        return false;
    }

    protected void updateRequestsExit() throws PssInternalException {
        Class startClass = requestSessionStartClass;
        if (startClass == null) {
            // The component type of an empty RequestSessionStart array is the RequestSessionStart
            // class itself; the result is cached in the static field.
            startClass = (new RequestSessionStart[0]).getClass().getComponentType(); 
            requestSessionStartClass = startClass;
        }
        addRequestType("__session_start", startClass);
        
        Class endClass = requestSessionEndClass;
        if (endClass == null) {
            endClass = (new RequestSessionEnd[0]).getClass().getComponentType(); 
            requestSessionEndClass = endClass;
        }
        addRequestType("__session_end", endClass);
    }

    protected void addRequestType(String name,
                                  Class<? extends InterfaceRequestBinaryStream> handler) 
        throws PssInternalException {
        // Names are unique per handler: registering the same name twice throws InfraException
        // instead of replacing the first class.
        if (m_requestsTypes.get(name) != null) {
            throw new InfraException(null, "same request added twice (" + name + ")");
        }
        m_requestsTypes.put(name, handler);
    }

    public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException, IOException {
        Document inDoc = data.getXml();
        InputStream inStream = data.getInputStream();
        if (isStreamingMode()) {
            // The UTF-8 print stream is created before Requests runs, because request classes and
            // printElement write to it during invoke.
            m_outputStream = new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream();
        }

        Requests requests = new Requests(inDoc, this, inStream);
        requests.invoke();

        if (isStreamingMode()) {
            m_outputStream.flush();
        } else {
            Document docOut = requests.getReturnedXml();
            // Without streaming, the response document is sent first, then any stream the requests
            // returned is copied after it, with the copy told not to close the data's output
            // stream.
            data.putXml(docOut);
            InputStream in = requests.getReturnedStream();
            if (in != null) {
                OutputStream out = data.getOutputStream();
                EnhancedInputStream ein = new EnhancedInputStream(in);
                ein.setCloseOutputOnEnd(false);
                ein.copyTo(out);
            }
        }
    }

    private void updateMyRequestsTypes() {
        String myClass = getClass().getName();
        m_handlers.put(myClass, m_requestsTypes);
    }

    private Hashtable<String, Class<? extends InterfaceRequestBinaryStream>> getMyRequestsTypes() {
        String myClass = getClass().getName();
        Hashtable<String, Class<? extends InterfaceRequestBinaryStream>> requestsTypes = m_handlers.get(myClass);
        return requestsTypes;
    }

    public Class<? extends InterfaceRequestBinaryStream> getClassNameForType(String type) throws PssInternalException {
        Hashtable<String, Class<? extends InterfaceRequestBinaryStream>> requestsTypes = getMyRequestsTypes();
        Class<? extends InterfaceRequestBinaryStream> myClass = requestsTypes.get(type);
        if (myClass == null) {
            // Unknown types fail with a message listing every registered name, session entries
            // included; asking for "foo" on a handler that registered only "load" lists load,
            // __session_start and __session_end.
            throw new InfraException(null, "invalid request type (" + type + "). valid types are " + (new EnhancedSet(requestsTypes.keySet())).toNiceString());
        }
        return myClass;
    }

    public void printElement(Element element) {
        String output = new XmlPrinter(element).toString();
        m_outputStream.println(output);
    }

    public void printElement(String name, boolean startNode, Hashtable<String, String> attributes) {
        // Tag printing is skipped outside streaming mode, where m_outputStream is never created.
        if (!isStreamingMode()) {
            return;
        }
        if (startNode) {
            XmlStreamWriter.printXmlTagStart(m_outputStream, name, attributes);
        } else {
            XmlStreamWriter.printXmlTagEnd(m_outputStream, name);
        }
    }

    public PrintStream getStreamingOutput() {
        return m_outputStream;
    }    
}
