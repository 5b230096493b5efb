package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.thin.core.server.ThinServerDispatch;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reports the status of the SSL listener.
 *
 */
public class RequestThinStatus implements ServerClassInterface {

    /** Service ID */
    public static final String SERVICE_ID = "in-thin-status";

    /** Is server initialized ? */
    private static final String INITIALIZED = "initialized";

    /**
     * The input is drained and ignored; the status needs no arguments.
     */
    @Override
    public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
        // The request body is read to its end before replying.
        new EnhancedInputStream(myData.getInputStream()).copyToNull();
        Element outputXml = getStatus();
        myData.putXml(new Document(outputXml));
    }

    /**
     * Get the status of the server.
     *
     * @return The status elements.
     *
     * @throws PssInternalException for any error.
     */
    private Element getStatus() throws PssInternalException {
        Element root = new Element("root");

        // current status of server
        boolean initialized = ThinServerListener.isInitialized();
        // The initialized flag is always present, so a remote caller can read it as mandatory.
        root.addContent(new Element(INITIALIZED).setText(Boolean.toString(initialized)));

        // Queue, dispatch and audit values are added only once the listener is initialized,
        // because their singletons are used without null checks.
        if (initialized) {
            // data queue
            int dataSize = ThinServerQueue.getInstance().getSize();
            root.addContent(new Element("data-queue-size").setText(Integer.toString(dataSize)));

            // dispatch queue
            int queueSize = ThinServerDispatch.getInstance().getQueueSize();
            root.addContent(new Element("socket-queue-size").setText(Integer.toString(queueSize)));

            // audit info
            String dump = AuditLog.getInstance().getDump();
            root.addContent(new Element("audit-in-memory").setText(dump));
        }

        return root;
    }

    /**
     * Check if the server is initialized ?
     *
     * @param server Target server
     *
     * @return true - initialized
     *
     * @throws PssInternalException for any error.
     */
    private static boolean isInitialized(DbServer server) throws PssInternalException {
        Element status = getStatus(server);
        boolean initialized = XmlUtility.getChildTextMandatoryAsBoolean(status, INITIALIZED);
        return initialized;
    }

    /**
     * Get status of server.
     *
     * @param server Target server
     *
     * @return Detailed status
     *
     * @throws PssInternalException for any error.
     */
    public static Element getStatus(DbServer server) throws PssInternalException {
        // A placeholder document is sent, since the service ignores its input.
        ClientData data = new ClientData(new Document(new Element("dummy")));
        ClientRequestor requestor = new ClientRequestor(RequestThinStatus.SERVICE_ID, server.getFullName(), server.getPort());
        data = requestor.sendAndReceive(data);
        Element root = data.getReturnedXml().getRootElement();
        return root;
    }

    /**
     * Poll until the SSL listener on the server is initialized.
     *
     * @param server Target server
     * @param timeout The time to wait
     *
     * @throws PssInternalException for any error.
     */
    public static void waitForInitialize(DbServer server, Long timeout) throws PssInternalException {
        // A null timeout means 60000 ms, one minute.
        if (timeout== null) {
            timeout = Long.valueOf(60000L);
        }

        // The deadline is absolute; with the default, a start at time T gives up at T + 60000.
        long ttl = System.currentTimeMillis() + timeout;
        boolean initialized;
        while(true) {
            // The server is checked before the deadline, so a server that is already up returns at
            // once even with a zero timeout.
            initialized = isInitialized(server);
            if (initialized) {
                break;
            }

            // Reached limit ?
            if (System.currentTimeMillis()>=ttl) {
                throw new InfraException(null, "SSL listener on " + server.getName() + " initialization timeout after " + timeout + " milliseconds");
            }

            // One-second polling means a timeout of, for example, 60000 ms makes about 60 status
            // requests, each adding its own round-trip time.
            EnhancedTime.sleep(1000);
        }
    }
}
