/*
 * Answers a status request by reading and discarding the request body. It then prints the task
 * status of each registered scheduler as UTF-8 text to the response stream.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.IOException;

public class SchedulerReporter implements ServerClassInterface {

    public static final String SERVICE_ID = "in-list-scheduler";

    /**
     * {@inheritDoc}
     */
    public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException, IOException {
        // The request content is not used; it is read to its end and dropped before the reply is
        // written.
        new EnhancedInputStream(data.getInputStream()).copyTo(new NullOutputStream());
        Schedulers.printStatus(new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream());
    }

}
