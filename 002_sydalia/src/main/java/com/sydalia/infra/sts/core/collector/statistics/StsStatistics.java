/*
 * Accumulates, for one injector, the number of records, their total byte size and the time of the
 * last record, and formats them as a log report. addToAll updates all three together, and
 * getLogData divides the totals by a time-slice count that the caller passes in.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

public class StsStatistics
{
    private long m_recordsCount;
    private long m_sizeCount;
    private long m_lastTime;
    private StsEntryPropertiesType m_type;

    public StsStatistics( StsEntryPropertiesType _type )
    {
        m_type = _type;
    }

    /**
     * counts one record of the given size and updates the last report time
     */
    public void addToAll( long _size )
    {
        ++m_recordsCount;
        m_sizeCount += _size;
        m_lastTime = I3Time.getTime();
    }

    public long getRecordsCount()
    {
        return m_recordsCount;
    }

    public long getSizeCount()
    {
        return m_sizeCount;
    }

    public StsEntryPropertiesType getType()
    {
        return m_type;
    }

    public String getLogData( long _numberOfSlices, int _entityId )
    {
        String text = "INJECTOR Type: " + m_type.name() + "\n";

        // The Id line is left out only for the DICTIONARY type.
        if (m_type != StsEntryPropertiesType.DICTIONARY)
        {
            text += "Id: " + _entityId + "\n";
        }

        // A slice count of zero is replaced by one and flagged in the text, so the averages below
        // never divide by zero.
        if (_numberOfSlices == 0)
        {
            _numberOfSlices = 1;
            text += "NUMBER OF SLICES LOWER THAN 1" + "\n";
        }

        long diff = (I3Time.getTime() - m_lastTime) / 1000;

        // The part after each dot is an integer remainder, not a decimal fraction: 2560 bytes
        // prints as 2.512 KB, and 7 records over 2 slices as 3.1.
        text += "Total Records number: " + m_recordsCount + "\n" +
                 "Total data size: " + (m_sizeCount / 1024) + "." + (m_sizeCount % 1024) + " KB." + "\n" +
                 "Average records number per time slice: " + ( m_recordsCount / _numberOfSlices ) + "." +( m_recordsCount % _numberOfSlices ) + "\n" +
                 "Average data size per time slice: " + ( m_sizeCount / 1024 / _numberOfSlices ) + "." + ( (m_sizeCount / 1024) % _numberOfSlices ) + " KB." + "\n" +
                 "Last report time: " + new EnhancedTime( m_lastTime ).getTimeForTextMessage() + " occurred " + diff + " seconds ago";

        return text;
    }
}
