/*
 * Sends commands to a host's i3 listener by message code over the client communication layer
 * rather than through an open connection. Each check or command goes through
 * sendMessageByI3Communication. It builds the request payload, addresses the listener by server id
 * or by host name and product code, and sends it with a timeout. It then copies the reply text
 * into a writer. Failures become SessionException status 4 on timeout, 6 on connect error and 2
 * otherwise, and runCommandByMsgCode maps these onto ADException types. Physical close and
 * post-login steps do nothing.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.main.MainInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class I3ListenerSession extends AbstractADTransportSession {

    protected I3ListenerSession(ConnectionProperties properties) {
        super(properties);
    }

    /**
     * A SessionException leaves rc false. An unreachable or timed-out listener, or a reply not
     * starting with the configured text, counts as not connected, and the pool then treats the
     * session as invalid.
     */
    public boolean isConnected() {
        boolean rc = false;
        String output = null;
        try {
            // check status of i3 listener by sending IsConnectedMsgCode message
            ADConfig adConfig = ADConfig.getADConfig();
            StringWriter writer = new StringWriter();
            String hostName = m_connectionProperties.getHostName();
            Integer serverId = m_connectionProperties.getServerId();
            // No input is given, so the message goes out with a single space as its payload.
            sendMessageByI3Communication(serverId, hostName, "IN", adConfig.getI3ListenerSessionIsConnectedMsgCode(), null, false, adConfig.getI3ListenerSessionTimeout(), writer);
            output = writer.toString();
            
            // Only a prefix match is needed: a reply of the configured text followed by more
            // characters still counts.
            if (output.startsWith(adConfig.getI3ListenerSessionIsConnectedReply())) {
                rc = true;
            }
        }
        catch (SessionException ex) {
            // log the failure and report the session as not connected
            ADLogger.focalLogger.log(Level.WARNING,"1005101", new Object[]{this},ex);
        }
        return rc;
    }

    public String runCommandByMsgCode(I3DetectorCommand command, long timeout) throws ADException {
        ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,  "requested to run command "+command+" on host: "+m_connectionProperties.getHostName()+" with timeout: "+timeout,null);
        String output = null;
        String hostName = "";
        try {
            StringWriter writer = new StringWriter();
            hostName = m_connectionProperties.getHostName();
            Integer serverId = m_connectionProperties.getServerId();
            sendMessageByI3Communication(serverId, hostName, "IN", command.getMsgCode(), command.getInputStream(), command.getIsXmlInputStream(), timeout,  writer);
            // Trimmed here, unlike in isConnected, which tests the raw reply.
            output = writer.toString().trim();
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "run command: "+command+" has returned: "+output,null);
            return output;
        }
        catch (SessionException ex) {
            // throw ADException
            int exceptionType = 2;
            // Keeps the timeout (4) and connect (6) statuses. Every other status, including 1 from
            // a failed stream close, becomes type 2.
            if (ex.getExceptionStatus()==4) {
                exceptionType = 4;
            }
            else if (ex.getExceptionStatus()==6) {
                exceptionType = 6;
            }            
            throw new ADException("1005228",new Object[]{command.getMsgCode(),hostName,new Long(timeout)}, exceptionType,ex);
        }
    }

    /**
     * A new session counts as logged in only if the listener answers the is-connected message.
     * Otherwise it throws type 6, the same type used for connect errors.
     */
    public void connectAndLogin0() throws ADException {
        // verify that the host has an i3 listener
        if (!isConnected()) {
            throw new ADException("1005230",new Object[]{getHostName()},6);
        }
    }

    private static void sendMessageByI3Communication(Integer serverId, String hostname, String productCode, String msgCode, InputStream commandInput, boolean isXMLFormat, long timeout, Writer resultWriter)  throws SessionException {
        InputStream inputStream = null;
        try {
            //verify there is input
            if (commandInput == null || commandInput.available() <= 0) {
                ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Due to empty input, input stream was changed to \" \" for msgCode: "+msgCode+" on host: "+hostname,null);
                // A missing stream, or one whose available() is zero or less, is replaced by a
                // single space in the same encoding as all other i3 text.
                commandInput = new ByteArrayInputStream(" ".getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
            }

            ClientData data = null;
            if (isXMLFormat) {
                // Parses XML input into a document with external entities and external DTD loading
                // turned off, so building it reads only the given stream.
                SAXBuilder builder = new SAXBuilder();
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = builder.build(commandInput);
                data = new ClientData(doc);
            }
            else {
                data = new ClientData(commandInput);
            }

            String alias;
            // Without a server id the alias uses host name and product code, e.g. host h1 with
            // code IN gives /server_n_code/h1/IN. With id 42 the alias is /server_id/42.
            if (serverId == null) {
                alias = new StringBuffer("/server_n_code/").append(hostname).append("/").append(productCode).toString();
            } else {
                MainInformation.setMainThread(true);
                alias = new StringBuffer( "/server_id/").append(serverId).toString();
            }
            ClientRequestor requestor = new ClientRequestor(msgCode, alias);
            requestor.setTimeout( (int) timeout );

            ClientData resp = requestor.sendAndReceive(data);

            // read the response
            inputStream = resp.getReturnedInputStream();
            StringUtils.readInputStreamToWriter(inputStream, resultWriter, ADConfig.getADConfig().getI3ListenerSessionI3Encoding());
        } 
        catch (CommunicationException e) {
            // runCommandByMsgCode relies on these status numbers.
            if (CommunicationConnectException.isTimeoutError(e)) {
                throw new SessionException("Communication Exception (Interrupted) because of timeout", 4, e);
            }
            else if (CommunicationConnectException.isConnectError(e)) {
                throw new SessionException("Communication Exception was thrown", 6, e);
            }
            else { // unknown error
                throw new SessionException("Communication Exception was thrown", 2, e);
            }
            
        }
        catch (IOException e) {
            throw new SessionException("Unable to read input stream due to IOException", 2, e);
        }
        catch (Throwable e) {
            // Any other failure, including XML parse errors and runtime exceptions, becomes status
            // 2.
            throw new SessionException("Unable to send message to i3", 2, e);
        }
        finally {
            // A failure to close the reply stream is thrown as status 1 and replaces any exception
            // already thrown from the try block.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }
            catch (IOException e) {
                throw new SessionException("Unable to close input stream due to IOException", 1, e);
            }
        }
    }

    protected long getDefaultSessionTransportSessionTimeout() {
        return ADConfig.getADConfig().getI3ListenerSessionTimeout();
    }

    /**
     * Nothing stays open between messages, so there is nothing to release.
     */
    public void physicalClose() throws ADException {
        // empty implementation
    }
    
    public String getWorkingDir() {
        // currently I3 Listener doesn't support this
        return null;
    }

    public String getSessionType() {
        return "I3ListenerSession";
    }

    public String getLastUsedInjector() {
        return "I3 BA";
    }

    /**
     * Not applicable for I3ListenerSession instances. 
     */
    protected void postLoginActions() throws ADException {
        // empty implementation
    }
}
