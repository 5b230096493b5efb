package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.ExceptionDetailsTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.ExceptionStatTable;
import com.sydalia.shared.util.time.PsDateFormat;

/**
 * This is a special DB handle class for handling logic of exception tables
 *
 */
public class ExceptionDBHandle extends DBHandle {

    /**
     * Each exception handle owns one row in the details table and one in the stat table; the
     * column indexes used below are positions within those rows.
     */
    private DBRow exceptionDetailsRow;
    private DBRow exceptionStatRow;

    static {
        // The static block registers both table definitions before any constructor asks the loader
        // for rows; without it createTableRow throws for these names.
        ExceptionDetailsTable.defineTable();
        ExceptionStatTable.defineTable();
    }

    /**
     * Constructor
     * @param loader the data loader that creates the handle
     */
    public ExceptionDBHandle(DataLoader loader) {
        this(loader, null);
    }

    /**
     * Constructor
     * @param loader the data loader that creates the handle
     * @param hash the hash into which data is grouped
     */
    public ExceptionDBHandle(DataLoader loader, String hash) {
        super(loader);
        // The table names must match the ones registered by the definition classes above.
        exceptionDetailsRow = loader.createTableRow("PW_JEED_EXCEPTION_DETAILS", hash);
        exceptionStatRow = loader.createTableRow("PW_JEES_EXCEPTIONS_STAT_S", hash);
    }


    /**
     * Remove the row from its table
     */
    public void clearFromDB() {
        // Both rows are removed together, so clearing the handle keeps the two tables consistent
        // with each other.
        loader.removeTableRow("PW_JEED_EXCEPTION_DETAILS", exceptionDetailsRow);
        loader.removeTableRow("PW_JEES_EXCEPTIONS_STAT_S", exceptionStatRow);
    }

     /**
     * Sets the caller name hash
     *
     * @param value the caller name hash
     */
    public void setCallerNameHash(String value) {
        exceptionDetailsRow.setValue(5, value);
    }


    /**
     * Sets the caller context hash
     *
     * @param value the caller context hash
     */
    public void setCallerContextHash(String value) {
        exceptionDetailsRow.setValue(6, value);
    }

    /**
     * Sets the instance ID
     *
     * @param value the instance ID
     */
    public void setInstanceID(String value) {
        exceptionStatRow.setValue(0, value);
    }

    /**
     * Sets the invocation count
     *
     * @param value the invocation count
     */
    public void setInvocationCount(long value) {
        // Counts are stored as decimal strings.
        exceptionStatRow.setValue(4, Long.toString(value));
    }


    /**
     * Sets the hash code
     *
     * @param value the hash code
     */
    public void setHash(String value) {
        // The one hash links the stat row to its details row, so both rows must be given the same
        // value.
        exceptionStatRow.setValue(3, value);
        exceptionDetailsRow.setValue(0, value);
    }


    /**
     * Sets the timestamp
     *
     * @param formattedTimestamp the instance timestamp
     */
    public void setTimestamp(String formattedTimestamp) {
        exceptionStatRow.setValue(1, formattedTimestamp);
    }

    /**
     * Sets the thrown class name
     *
     * @param value the thrown object class name
     */
    public void setThrownClass(String value) {
        exceptionDetailsRow.setValue(1, value);
    }


    /**
     * Sets the short name of the thrown class
     *
     * @param value the thrown object class short name
     */
    public void setThrownClassShortName(String value) {
        exceptionDetailsRow.setValue(2, value);
    }

    /**
     * Sets the location of the thrown class
     *
     * @param value the thrown object location
     */
    public void setLocation(String value) {
        exceptionDetailsRow.setValue(3, value);
    }

    /**
     * Sets the short location of the thrown class
     *
     * @param value the thrown object short location
     */
    public void setLocationShortName(String value) {
        exceptionDetailsRow.setValue(4, value);
    }


    /**
     * Sets the exception cause
     *
     * @param value exception cause class name
     */
    public void setCause(String value) {
        exceptionDetailsRow.setValue(7, value);
    }

    /**
     * Sets the short name of the exception cause
     *
     * @param value the exception short cause class name
     */
    public void setCauseShortName(String value) {
        exceptionDetailsRow.setValue(8, value);
    }

    /**
     * Sets the exception message
     *
     * @param value exception message
     */
    public void setMessage(String value) {
        exceptionDetailsRow.setValue(9, value);
    }

    /**
     * Sets the exception stack trace
     *
     * @param value exception stack trace
     */
    public void setStackTrace(String value) {
        exceptionDetailsRow.setValue(10, value);
    }


    /**
     * Sets the exception logging time
     *
     * @param timestamp exception detection time
     */
    public void setLastDetected(long timestamp) {
        // The detection time is stored as a GMT-formatted string, not as a raw number.
        exceptionStatRow.setValue(5, PsDateFormat.formatGMT(timestamp));
    }


    /**
     * Sets the timeslice size
     *
     * @param value the timeslice size
     */
    public void setTimesliceSize(String value) {
        exceptionStatRow.setValue(2, value);
    }

}
