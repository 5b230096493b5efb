/*
 * Answers time requests in GMT. The root element name of the request picks the format. For
 * "get-gmt-time-long" (any case) the reply is seconds since the epoch; for any other name it is a
 * "yyyy-MM-dd HH:mm:ss.0" string. Either way the reply is a single-element XML document.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;

public class TimeServer implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-time-server";

    public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException, IOException
    {
        Document inputXml = data.getXml();
        // Only the root element's name is used, not its content.
        String requestType = inputXml.getRootElement().getName();

        Document ret;
        // Any name other than get-gmt-time-long, including unknown ones, gets the string form.
        if( requestType.equalsIgnoreCase("get-gmt-time-long") )
        {
            ret = getGMTLong();
        }
        else // get-gmt-time
        {
            ret = getGMT();
        }
        data.putXml(ret);
    }
    
    private Document getGMTLong() 
    {
        int mSec = 1000; // mSec per sec
        // Integer division drops the milliseconds; 1,700,000,000,999 ms becomes 1,700,000,000.
        long lTime = new Date().getTime() / mSec;

        Element time = new Element("gmt-time-long").setText(new Long(lTime).toString());
        Document doc = new Document(time);
        return doc;
    }

    private Document getGMT()
    {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        tz.useDaylightTime();
        Calendar cal = Calendar.getInstance(tz);

        String year = makeLen(cal.get(Calendar.YEAR), 4);
        // Calendar months start at 0, so 1 is added; January becomes "01".
        String month = makeLen(cal.get(Calendar.MONTH) + 1, 2);
        String day = makeLen(cal.get(Calendar.DAY_OF_MONTH), 2);
        String hour = makeLen(cal.get(Calendar.HOUR_OF_DAY), 2);
        String minute = makeLen(cal.get(Calendar.MINUTE), 2);
        String second = makeLen(cal.get(Calendar.SECOND), 2);
        Element time = new Element("gmt-time").setText(
            "" + 
            year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + "." + "0");

        Document doc = new Document(time);
        return doc;
    }

    private String makeLen(int num, int len)
    {
        String str = "" + num;
        return makeLen(str, len);
    }

    private String makeLen(String str, int len)
    {
        // Pads by prefixing "000" and keeping the last len characters. For example, (7, 2) gives
        // "0007" and then "07", and (2024, 4) gives "0002024" and then "2024". A value longer than
        // len loses its leading digits.
        str = "000" + str;
        str = str.substring(str.length() - len);
        return str;
    }



}
