package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.server.InterfaceThinServerData;
import com.sydalia.infra.thin.core.server.consumer.ThinConsumer;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Request to do consumption in SSL JVM
 *
 */
public class RequestThinConsume implements ServerClassInterface {

    /** Service ID */
    public static final String SERVICE_ID = "in-thin-consume";

    /** no data is available. */
    public static final char CODE_EMPTY = '0';
    /** data is available and the consumer is already running. */
    public static final char CODE_BACKWARD = '1';
    /** data is available and the consumer was created as part of this request. */
    public static final char CODE_DECOUPLED = '2';


    /** The time that the SSL JVM can block get request. */
    private int m_timeout;

    /** handled thin client keys. */
    private LinkedList<String> m_handledKeys;

    /**
     * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
     */
    @Override
    public void serverClassFunction(ServerClassDataInterface data) throws Exception {
        // The input must be read in full before the consumer is asked, because the timeout and
        // handled keys come from it.
        readInput(data.getInputStream());
        returnResult(data.getOutputStream());
    }

    /**
     * Read data from input stream.
     *
     * @param inputStream The input from previous JVM.
     *
     * @throws Exception For any problem
     */
    private void readInput(InputStream inputStream) throws Exception {
        LineNumberReader reader = new EnhancedInputStream(inputStream).getLineNumberReader();

        // The first line is the timeout and must be an integer; a missing or non-numeric line
        // makes parseInt throw, so nothing is written back.
        String line = reader.readLine();
        m_timeout = Integer.parseInt(line);

        // Every remaining line, up to end of stream, is one handled key; an input with only the
        // timeout line gives an empty list.
        m_handledKeys = new LinkedList<String>();
        while (true) {
            line = reader.readLine();
            if (line == null) {
                break;
            }
            m_handledKeys.add(line);
        }
    }

    /**
     * Get data from the consumer. The data will be returned back to caller.
     *
     * @param outputStream The stream to write to.
     *
     * @throws Exception for any reported error.
     */
    private void returnResult(OutputStream outputStream) throws Exception {
        ThinConsumer consumer = new ThinConsumer();
        InterfaceThinServerData data = consumer.getDataInSslJvm(m_timeout, m_handledKeys);
        // A null result means no data arrived within the timeout, and the single code byte is the
        // whole reply.
        if (data == null) {
            outputStream.write(CODE_EMPTY);
            return;
        }
        // The code byte always precedes the payload so the reader can tell whether the consumer
        // was created by this request.
        if (data.isNewConsumer()) {
            outputStream.write(CODE_DECOUPLED);
        }
        else {
            outputStream.write(CODE_BACKWARD);
        }
        // Data follows only for the two non-empty codes.
        data.write(outputStream);
    }
}
