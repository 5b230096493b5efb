/*
 * Writes lock statistics into one DataLoader row while implementing the general InvocationDBHandle
 * interface, so code that drives invocation handles can feed it as well. Only the setters for
 * instance id, timestamp, timeslice size, hash code, caller context hash, work time and invocation
 * count write anything. Every other interface setter has an empty body, and isChild returns false.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.LockStatTable;

public class LockDBHandle extends DBHandle implements InvocationDBHandle
{
    public static final String LOCK_TYPE = "Lock";
    private DBRow lockStatRow;
    
    static {
        LockStatTable.defineTable();
    }
    
    public LockDBHandle(final DataLoader dataLoader, final String hash) {
        super(dataLoader);
        this.lockStatRow = this.loader.createTableRow("PW_JELS_LOCKS_STAT_S", hash);
    }
    
    public void setName(final String value) {
    }
    
    @Override
    public void clearFromDB() {
        this.loader.removeTableRow("PW_JELS_LOCKS_STAT_S", this.lockStatRow);
    }
    
    @Override
    public void setConnectivityType(final int value) {
    }
    
    public void setHashCode(final long value) {
        // The numeric hash code is stored as decimal text in column 3.
        this.lockStatRow.setValue(3, Long.toString(value));
    }
    
    @Override
    public void setWorkTime(final long value) {
        // Lock time arrives through the work-time setter and is converted by alignDuration into
        // column 5; setServiceTime is empty, so service time never reaches this row.
        this.lockStatRow.setValue(5, DataLoader.alignDuration(value).toString());
    }
    
    @Override
    public void setCallerContextHash(final String value) {
        // Column 4 takes the caller's context hash; the name, root and destination hashes are all
        // discarded.
        this.lockStatRow.setValue(4, value);
    }
    
    @Override
    public boolean isChild() {
        return false;
    }
    
    @Override
    public void setTimestamp(final String formattedTimestamp) {
        this.lockStatRow.setValue(1, formattedTimestamp);
    }
    
    @Override
    public void setInstanceID(final String value) {
        this.lockStatRow.setValue(0, value);
    }
    
    public void setInvocationCount(final long value) {
    	// Column 6 holds the invocation count as decimal text.
    	this.lockStatRow.setValue(6, Long.toString(value));
    }

    /**
     * This setter and the empty ones that follow accept their values and store nothing.
     */
    public void setServiceTime(final long value) {
    }

    public void setOkSLACount(final long value) {
    }

    public void setNearSLACount(final long value) {
    }

    public void setCallerDestinationHash(final String value) {
    }

    public void setWorkTimeMax(final long value) {
    }
    
    public void setExceedSLACount(final long value) {
    }

	public void setNameHash(String value) {
 
	}

	
	public void setShortName(String value) {
	 
	}

	
	public void setCallerNameHash(String value) {
	 
	}

	public void setRootNameHash(String value) {
	 
	}

	public void setExceptionsCount(long value) {
	 
	}

	public void setHasChildren(boolean value) {
	 
	}

	
	public void setType(String value) {
	 	}

	public void setMinServiceTime(long value) {
	 
	}

	public void setMaxServiceTime(long value) {
	 
	}

	public void setTotalCPUTime(long value) {
	 
	}

	public void setMaxCPUTime(long value) {
	 
	}

	public void setCPUWorkTime(long value) {
	 
	}

	/**
	 * Declares InvalidSubtreeException but never throws it.
	 */
	public void setInvocationPath(String value) throws InvalidSubtreeException {
	 
	}

	public void setDepth(int value) {
	 
	}

	public void setRootContextHash(String value) {
	 
	}

	
	public void setContextHash(String value) {
	 
	}

	public void setDestination(String type, String destination, String url,
			String owner, String schema, String requestName, String queryTag) {
		 
	}

	public void setDestinationHash(String destinationHash) {
	 
	}

	public void setTypeTimeSum(String type, long value) {
		
	}

	
	/**
	 * Column 2 holds the timeslice size, as in the other handles.
	 */
	public void setTimesliceSize(String value) {
			lockStatRow.setValue(2, value);
	}
}
