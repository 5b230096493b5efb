/*
 * Serves a pull from the queue side. It first removes the units the caller reports as already
 * loaded, then writes the chosen queue's content, optionally deflate-compressed, into an in-memory
 * buffer. The optional time-slice and slices-amount values bound what sendQueue writes.
 * getReturnedStream hands back that buffer, so it must be called after doWork on the same object.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.zip.DeflaterOutputStream;

import org.jdom.Element;

public class RequestPull implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "pull";

	public static final String COMPRESS_DATA = "compress-data";
	public static final String START_SLICE = "time-slice";
	public static final String SLICES_AMOUNT = "slices-amount";

	/**
	 * Set by doWork and read by getReturnedStream. It holds only the latest pull's output.
	 */
	private DynamicBufferOutputStream m_out;



	@Override
	public void doWork(Element xmlIn, Element xmlOut) throws Throwable
	{
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
			StsLogger.getQueue().finer("Start pull request: " + PsDateFormat.format(System.currentTimeMillis()));

	    // remove pushed records from backup:
        StsQueueType queueType = StsQueueType.getType(xmlIn);
		// This runs before sendQueue, so units acknowledged in this request are already gone from
		// the queue when it is written out.
		removeAlreadyLoadedFromQueue(xmlIn, queueType);

		m_out = new DynamicBufferOutputStream();
		OutputStream out = m_out;

		// When compression is on, the deflater wraps the buffer, and every byte sendQueue writes
		// is compressed before it is stored.
		Boolean b = XmlUtility.getChildTextMandatoryAsBoolean(xmlIn, COMPRESS_DATA);
		if (b)
		{
			DeflaterOutputStream zout = new DeflaterOutputStream(out);
			out = zout;
		}

		// Either value may be absent, in which case null is passed on. Non-numeric text throws
		// NumberFormatException.
		Long startTimeSlice = getLong(xmlIn, START_SLICE);
		Integer timeSlicesAmount = getInteger(xmlIn, SLICES_AMOUNT);

        StsQueue queue = DataQueueFactory.getDataQueue(queueType);
		queue.sendQueue(out, startTimeSlice, timeSlicesAmount);

		out.close(); // when using the compress option - we will get some of the buffer when closing
		
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
            StsLogger.getQueue().finer("Finished pull request: " + PsDateFormat.format(System.currentTimeMillis()));
	}

	private Long getLong(Element xmlIn, String param)
	{
	    String lng = xmlIn.getChildText(param);
	    if (lng == null)
	        return null; // value is not defined
	    return new Long(lng);
	}

    private Integer getInteger(Element xmlIn, String param)
    {
        String slicesAmount = xmlIn.getChildText(param);
        if (slicesAmount == null)
            return null; // value is not defined
        return new Integer(slicesAmount);
    }
    
	/**
	 * The queue is only touched if backup removal returns false, because the || stops evaluating
	 * once the first test is true. Each id removed from either place has its slice time and entity
	 * id derived, and that entity is counted as committed. Ids are collected only when FINE
	 * logging is enabled, so the count in the log is the only use of the list.
	 */
	private void removeAlreadyLoadedFromQueue(Element xmlIn, StsQueueType queueType) throws PssInternalException
	{
		Element ids = xmlIn.getChild("unique-ids");
		StsQueue queue = DataQueueFactory.getDataQueue(queueType);
        
		LinkedList<String> removed = new LinkedList<String>();
        for (Element idElement : XmlUtility.getChildren(ids))
        {
            String uniqueId = idElement.getText();
            
            // the queue is only checked when the unit was not in the backup
            if (queue.getBackup().remove(uniqueId, true) || queue.removeFromQueue(uniqueId) != null)
            {
                long currentUnitSliceTime = StsQueue.getSliceTime(uniqueId);
                int entityId = StsQueue.getEntityId(uniqueId, currentUnitSliceTime);

                StsStatisticsQueue.commited(entityId);

                if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
                    removed.add(uniqueId);
            }
        }

        if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
            StsLogger.getQueue().fine(
                new StringBuffer()
                .append("timeslice [").append(StsUnit.getCurrentTimeSlice()).append("]: ")
                .append("units removed (").append(removed.size()).append("), \nUnits ids:\n")
                .append(new EnhancedList<String>(removed).toNiceString())
                .toString());
    }


	@Override
	public InputStream getReturnedStream() throws Exception
	{
		// Returns the buffer filled by the last doWork. Calling this before doWork would
		// dereference a null field.
		return m_out.getResultInputStream();
	}
}
