package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Comparator;

/**
 * Orders location ranges by width, narrowest first, with start IP as the tie-break. Scanning in
 * this order puts the most specific range ahead of wider ones that contain it.
 */
public class LocationStepComparator implements Comparator<Object>, Configurable
{
    /**
     * The name of field containing end ip.
     */
    protected String endIP;
    /**
     * The name of field containing start ip.
     */
    protected String startIP;

    /**
     * Initializes the comparator
     *
     * @param configuration The configuration object that defines how to get configuration
     * values from it.
     *
     */
    public void init(Conf configuration)
        throws Exception
    {
    	endIP=configuration.getString("end-ip-field");
	    startIP=configuration.getString("start-ip-field");
    }


   /**
     * Compare function implementation.
     *
     * @param  o1 The first record.
     * @param  o2 The Second record.
     * @return A negative value if record1 should appear before record2, positive
     * if record2 should appear before record1 and 0 if records are equal.
     */
    public int compare(Object o1, Object o2)
    {
    	ReadOnlyRecord r1 = (ReadOnlyRecord) o1;
        ReadOnlyRecord r2 = (ReadOnlyRecord) o2;

        // Range width is end minus start, so a single-address range has a width of 0 and sorts
        // first.
        long diff1 = (r1.getLongValue(endIP)-r1.getLongValue(startIP));
        long diff2 = (r2.getLongValue(endIP)-r2.getLongValue(startIP));

        // Ranges of equal width are ordered by their start address, lowest first.
        if(diff1==diff2)
        {
        	return Long.compare(r1.getLongValue(startIP), r2.getLongValue(startIP));
        }
        else
        {
            return Long.compare(diff1, diff2);
        }
    }
}
