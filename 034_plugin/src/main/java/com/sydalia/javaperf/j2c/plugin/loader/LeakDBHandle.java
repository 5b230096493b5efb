/*
 * Pairs two DataLoader rows under one hash. A leak-details row holds the object type, allocation
 * site and stack trace, and a leak-statistics row holds the growth rate and object count for each
 * timeslice. Each setter writes into one row, except setHash, which writes into both. clearFromDB
 * removes both rows.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.LeakDetailsTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.LeakStatTable;

import java.math.BigDecimal;

public class LeakDBHandle extends DBHandle
{
    private DBRow leakDetailsRow;
    private DBRow leakStatRow;
    
    static {
        LeakStatTable.defineTable();
        LeakDetailsTable.defineTable();
    }
    
    public LeakDBHandle(final DataLoader loader) {
        this(loader, null);
    }
    
    public LeakDBHandle(final DataLoader loader, final String hash) {
        super(loader);
        this.leakDetailsRow = loader.createTableRow("PW_JELD_LEAKS_DETAILS", hash);
        this.leakStatRow = loader.createTableRow("PW_JELE_LEAKS_STAT_S", hash);
    }
    
    @Override
    public void clearFromDB() {
        this.loader.removeTableRow("PW_JELD_LEAKS_DETAILS", this.leakDetailsRow);
        this.loader.removeTableRow("PW_JELE_LEAKS_STAT_S", this.leakStatRow);
    }
    
    public void setHash(final String value) {
        // The same hash goes to details column 0 and stat column 3, the one value the two rows
        // share here.
        this.leakDetailsRow.setValue(0, value);
        this.leakStatRow.setValue(3, value);
    }
    
    public void setObjectType(final String value) {
        this.leakDetailsRow.setValue(1, value);
    }
    
    public void setObjectTypeShortName(final String value) {
        this.leakDetailsRow.setValue(2, value);
    }
    
    public void setAllocationSite(final String value) {
        this.leakDetailsRow.setValue(3, value);
    }
    
    public void setAllocationSiteShortName(final String value) {
        this.leakDetailsRow.setValue(4, value);
    }
    
    public void setStackTrace(final String value) {
        this.leakDetailsRow.setValue(5, value);
    }
    
	@Override
    public void setTimestamp(final String formattedTimestamp) {
        // Instance id, timestamp and timeslice size go to stat columns 0 to 2; the details row has
        // none of these.
        this.leakStatRow.setValue(1, formattedTimestamp);
    }
    
    @Override
	public void setInstanceID(final String value) {
		this.leakStatRow.setValue(0, value);
	}
    
    public void setGrowthRateAvg(final BigDecimal value) {
        // Written through BigDecimal.toString, which keeps the scale, so 1.50 is stored as "1.50".
        this.leakStatRow.setValue(4, value.toString());
    }
    
    public void setObjectCount(final long value) {
        this.leakStatRow.setValue(5, Long.toString(value));
    }
    
    @Override
	public void setTimesliceSize(String value) {
		this.leakStatRow.setValue(2, value);
	}
}
