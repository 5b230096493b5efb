/*
 * Keeps one JVM start-statistics row in the DataLoader, created under the given hash and removed
 * by clearFromDB. The setters fill its four columns: instance id, timestamp, timeslice size and
 * start time.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.JVMStartTable;
import com.sydalia.shared.util.time.PsDateFormat;

public class JVMStartDBHandle extends DBHandle
{
    private DBRow jvmStartDBRow;
    
    static {
        // Defines the table once when the class loads, before any constructor creates a row in it.
        JVMStartTable.defineTable();
    }
    
    public JVMStartDBHandle(final DataLoader dataLoader) {
        this(dataLoader, null);
    }
    
    public JVMStartDBHandle(final DataLoader dataLoader, final String hash) {
        this.loader = dataLoader;
        this.jvmStartDBRow = this.loader.createTableRow("PW_JEJS_JVM_START_STAT_S", hash);
    }
    
    @Override
    public void clearFromDB() {
        this.loader.removeTableRow("PW_JEJS_JVM_START_STAT_S", this.jvmStartDBRow);
    }
    
    @Override
    public void setTimestamp(final String formattedTimestamp) {
        this.jvmStartDBRow.setValue(1, formattedTimestamp);
    }
    
    @Override
	public void setInstanceID(final String value) {
		this.jvmStartDBRow.setValue(0, value);
	}
    
    public void setJVMStartTime(final long value) {
        // The long value is stored as the text produced by PsDateFormat.formatGMT, not as a
        // number.
        this.jvmStartDBRow.setValue(3, PsDateFormat.formatGMT(value));
    }
    
    @Override
	public void setTimesliceSize(String value) {
		this.jvmStartDBRow.setValue(2, value);
	}
}
