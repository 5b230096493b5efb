/*
 * Serves one accepted socket connection. run sets a one-hour read timeout and keep-alive, records
 * the client address and passes the HTTP-wrapped input and the socket output to a MessageHandler.
 * Any Throwable from that path goes to handleError, which logs a warning and then replies with an
 * HTTP error carrying the stack trace. The lazily built HttpInputStream and m_handler are shared
 * by the normal and error paths, so the error path can drain the same stream and read the client
 * details the handler parsed.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

public class RequestHandler implements Runnable {
    private Socket m_client;
    private String product;

    private String clientAddress = null;
    private int clientPort;

    private HttpInputStream m_httpIn = null;
    private InputStream m_in = null;

    private MessageHandler m_handler = null;


    public RequestHandler(String theProduct, Socket _client) {
        super();

        m_client = _client;
        product = theProduct;
    }

    /** The same, reading the request from the given stream rather than from the socket's own. */
    public RequestHandler(String theProduct, Socket _client, InputStream in) {
        this(theProduct, _client);
        m_in = in;
    }

    /**
     * Builds the wrapper once and reuses it, so sendErrorToClient drains the very stream the
     * handler was reading. It prefers the stream given to the constructor over the socket's own.
     */
    private HttpInputStream getHttpIn() throws IOException {
        if (m_httpIn == null) {
            m_httpIn = new HttpInputStream(m_in != null ? m_in : m_client.getInputStream(),product);
        }

        return m_httpIn;
    }

    public void run() {
        try
        {
            // 3600 * 1000 ms is one hour without data before a read fails.
            m_client.setSoTimeout(3600 * 1000);

       
            KeepAliveSetter.setKeepAlive(m_client, product);

            clientAddress = IpUtil.makeAddress(m_client.getInetAddress());
            clientPort = m_client.getPort();

            m_handler = new MessageHandler(product);
            OutputStream out = m_client.getOutputStream();

            m_handler.handle(this, clientAddress, clientPort, getHttpIn(), out);

            getHttpIn().myClose();


            clientAddress = null;
            out = null;
        }
        catch (Throwable e)
        {
            // Catching Throwable sends Errors as well as exceptions to logging and the error
            // reply.
            handleError(e);
        }
    }

    public void handleError(Throwable e) {
        logError(e);
        sendErrorToClient(e);
    }

    /**
     * Each step has its own try with an empty catch, so a failed write or close does not skip the
     * later steps.
     */
    private void sendErrorToClient(Throwable e) {
        try {
            httpError(m_client.getOutputStream(), e);
        }
        catch (Exception e1) {
        }


        try {
            // Reads whatever is left of the request and discards it, leaving both streams open so
            // they are closed explicitly below.
            EnhancedInputStream ein = new EnhancedInputStream(getHttpIn());
            ein.setCloseInputOnEnd(false);
            ein.setCloseOutputOnEnd(false);
            ein.copyToNull();
        }
        catch (Exception e1) {
        }

        try {
            m_client.getOutputStream().close();
        }
        catch (IOException e1) {
        }

        try {
            m_client.getInputStream().close();
        }
        catch (IOException e1) {
        }

    }

    private void logError(Throwable e) {

        // A PssInternalException can turn logging off or supply its own resource and parameters.
        // Otherwise it falls through to the generic cases.
        if (e instanceof PssInternalException) {

            PssInternalException pe = (PssInternalException) e;

            if (!pe.logError()) {
                return;
            }

            if (pe.logDataExists()) {
                new CommunicationLogger(product).logWarning(pe.getLogResource(), "Communication Server exception", pe.getLogResourceParms(), e);
                return;
            }
        }

        // Query-string parameters exist only once the handler has parsed them. The socket address
        // is used when no client host was sent, and resource 1000003 with no parameters is the
        // fallback.
        if (m_handler != null && m_handler.getQueryStringParms() != null) {

            String clientHostAddress = m_handler.getQueryStringParms().getClientHost();
            if (clientHostAddress == null) {
                clientHostAddress = clientAddress;
            }
            new CommunicationLogger(product).logWarning("1000014", "Communication Server exception", new String[] { clientHostAddress, m_handler.getQueryStringParms().getClientProduct(), m_handler.getQueryStringParms().getClientProcess()}, e);
            return;


        }

        new CommunicationLogger(product).logWarning("1000003", "Communication Server exception", null, e);
    }



    private void httpError(OutputStream out, Throwable e) throws IOException, PssInternalException {

        // Connection failures get status 502 and anything else 500. Both have the same fixed text
        // before the trace.
        if (CommunicationConnectException.isConnectError(e)) {
            out.write("HTTP/1.0 502 ERROR\r\n\r\nInternal Server Error Occured\r\n".getBytes("UTF-8"));
        } else {
            out.write("HTTP/1.0 500 ERROR\r\n\r\nInternal Server Error Occured\r\n".getBytes("UTF-8"));
        }
        PrintStream prn = new EnhancedOutputStream(out).getUtf8PrintStream();
        if (e instanceof PssInternalException) {
            PssInternalException pe = (PssInternalException) e;
            pe.printMessageStackTrace(prn);
        } else {
            e.printStackTrace(prn);
        }
        // Flushes the print stream and then the socket stream, so the whole reply is written
        // before the caller closes the streams.
        prn.flush();
        out.flush();

    }




}
