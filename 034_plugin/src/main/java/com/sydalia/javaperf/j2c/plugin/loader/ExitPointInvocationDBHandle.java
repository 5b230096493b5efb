package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.ExitPointDestinationHashTable;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * This is a special DB handle class for exit point methods, which additionally records
 * the destination of the exit point in the destination hash table.
 * 
 */
public class ExitPointInvocationDBHandle extends MethodInvocationDBHandle {

    /**
     * Trace logger for this class only; it is separate from the trace used by DataLoader.
     */
    private final static Trace trace = Trace.getInstance(ExitPointInvocationDBHandle.class);

    /**
     * Holds the extra destination row for this exit point; it is added on top of the method rows
     * created by the superclass.
     */
    private DBRow destinationHashRow = null;

    static {
        // The destination table is registered before any handle asks for a row from it.
        ExitPointDestinationHashTable.defineTable();
    }


    /**
     * Creates a new handle that groups data into the specified hash
     *
     * @param loader The data loader that creates the handle
     * @param hash The hash into which data is grouped
     */
    public ExitPointInvocationDBHandle(DataLoader loader, String hash) {
        super(loader, hash);
        // The destination row uses the same hash as the method rows, so data for the same exit
        // point is grouped together.
        destinationHashRow = this.loader.createTableRow("PW_TPDH_DESTINATION_HASH", hash);
    }


    /**
     * Sets the destination associated with the current method
     *
     * @param destinationType    the destination type
     * @param destinationName    the destination name
     */
    public void setDestination(String destinationType, String destinationName, String destinationAttr1,
                                  String destinationAttr2, String destinationAttr3, String destinationAttr4,String destinationAttr5) {

            if(destinationHashRow != null)
            {                
                if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                {
                    trace.log(TraceLevel.DEBUG, this, "Setting destination  type in setDestination() :" +  destinationType);
                    trace.log(TraceLevel.DEBUG, this, "Setting destination  in setDestination() :" +  destinationName);
                    
                    trace.log(TraceLevel.DEBUG, this, "Setting attr1  in setDestination() :" +  destinationAttr1);
                    trace.log(TraceLevel.DEBUG, this, "Setting attr2  in setDestination() :" +  destinationAttr2);
                    trace.log(TraceLevel.DEBUG, this, "Setting attr3  in setDestination() :" +  destinationAttr3);
                    trace.log(TraceLevel.DEBUG, this, "Setting attr4  in setDestination() :" +  destinationAttr4);
                    trace.log(TraceLevel.DEBUG, this, "Setting attr5  in setDestination() :" +  destinationAttr5);
                }
                
                // Null type and name become empty strings; the five attributes are stored as
                // given, including null.
                destinationType = destinationType == null ? "" : destinationType;
                destinationName = destinationName == null ? "" : destinationName;
                
    			// Setter failures are logged and not rethrown, so an error in the destination row
    			// does not abort processing of the method.
    			try
    			{
                    destinationHashRow.setValue(2, destinationType);
                    // Column order differs from parameter order: the name goes to column 1 and the
                    // type to column 2.
                    destinationHashRow.setValue(1, destinationName);
                    
                    destinationHashRow.setValue(3, destinationAttr1);
                    destinationHashRow.setValue(4, destinationAttr2);
                    destinationHashRow.setValue(5, destinationAttr3);
                    destinationHashRow.setValue(6, destinationAttr4);
                    destinationHashRow.setValue(7, destinationAttr5);
    			} catch(Throwable ex)
    			{
    			    trace.log(TraceLevel.ERROR, "Failed to update DESTINATION DB values.", ex);
    			}
           } else {
                trace.log(TraceLevel.DEBUG, this, "destinationHashRow is not created for type :" + destinationType);
            }
    }


    /**
     * Sets the destination hash associated with the current method
     *
     * @param destinationHash    the destination hash
     */
    public void setDestinationHash(String destinationHash) {
        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            trace.log(TraceLevel.DEBUG, this, "Setting destination hash in setDestinationHash() :" +  destinationHash);
			try
			{
                // The superclass is updated only when the destination row exists, so its
                // destination hash is never set without column 0 also being set here.
                if(destinationHashRow != null)
                {
                    destinationHashRow.setValue(0, destinationHash);

                    if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                        trace.log(TraceLevel.DEBUG, this, "setDestinationHash() set done for  PW_TPDH_DESTINATION_HASH:" +  destinationHash);

                    // call the super method
                    super.setDestinationHash(destinationHash);
                }
			} catch(Throwable ex)
			{
			    trace.log(TraceLevel.ERROR, "Failed to update DESTINATION DB values.", ex);
			}
    }


    /**
     * Remove the destination hash row from its table
     */
    public void clearFromDB() {
        // Only the destination row is removed here; the superclass rows are not cleared by this
        // method.
        if (destinationHashRow != null)
        {
            loader.removeTableRow("PW_TPDH_DESTINATION_HASH", destinationHashRow);
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, this, "Cleared destinationHashRow of:PW_TPDH_DESTINATION_HASH");
        }
    }

    public String toString()
    {
        return super.toString() + "\n" + "destinationHashRow:" + destinationHashRow;
    }

}
