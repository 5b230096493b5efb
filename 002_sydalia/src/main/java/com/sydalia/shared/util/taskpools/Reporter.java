/*
 * Answers the list-taskpools service request by writing the status of every pool registered in
 * TaskPool to the response as UTF-8 text.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.StringStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class Reporter implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-list-taskpools";

    @Override
    public void serverClassFunction (ServerClassDataInterface data)
            throws PssInternalException, IOException
    {
        InputStream in = data.getInputStream();
        StringStream ss = new StringStream(in);
        // The input stream belongs to the request data, so reading it must not close it.
        ss.setCloseInputOnEnd( false );
        // The request body is read to the end and thrown away; the listing does not depend on it.
        ss.loadAllToString();

        PrintStream out = new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream();
        TaskPool.listAll(out);

    }

}
