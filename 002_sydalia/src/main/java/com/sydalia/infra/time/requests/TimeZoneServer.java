/*
 * Serves the "in-get-tz" service by writing the JVM's default time zone, taken from a fresh
 * Calendar, as one Java-serialized TimeZone object to the reply stream.
 */
package com.sydalia.infra.time.requests;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneServer implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-get-tz";

    public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException, IOException
    {
        data.getXml();
        doWork(data.getOutputStream());
    }

    private void doWork(OutputStream out) throws IOException
    {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // ObjectOutputStream writes its own stream header, so the client must read with
        // ObjectInputStream. The stream is flushed but not closed, which leaves the underlying
        // output stream open for the caller.
        ObjectOutputStream oout = new ObjectOutputStream(out);
        oout.writeObject(tz);
        oout.flush();
    }
}
