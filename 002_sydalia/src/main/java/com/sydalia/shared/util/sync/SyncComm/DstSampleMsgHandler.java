/*
 * Destination handler with no storage behind it: transaction calls do nothing, reads return fixed
 * values and each write reports one affected row, with some calls printed to standard output. It
 * lets the message flow of DstMsgHandler run without a database.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.DataInterface;

import java.sql.Timestamp;

public class DstSampleMsgHandler extends DstMsgHandler {
    @Override
    public boolean isValid() {
	return true;
    }


    @Override
    public void openTransaction() throws PssInternalException {}


    @Override
    public void commitTransaction() throws PssInternalException {}


    @Override
    public void cancelTransaction() throws PssInternalException {
	cleanup();
    }


    @Override
    public void cleanup() throws PssInternalException {}


    @Override
    public Timestamp getDstMaxUpdateTime() throws PssInternalException {
	System.out.println( "getDstMaxUpdateTime ()" );
	// Always answers with time zero, the epoch.
	return new Timestamp( 0 );
    }


    @Override
    // Sample implementation
    public void setDstMaxUpdateTime( final Timestamp ts ) throws PssInternalException {
	System.out.println( "setDstMaxUpdateTime (Timestamp ts)" );
    }


    @Override
    // Sample implementation
    public int insert( final DataInterface data ) throws PssInternalException {
	// Prints the row's INEN_ID value; update and delete read the same field but discard it.
	Object obj = data.getFieldValue( "INEN_ID" );
	System.out.println( new StringBuffer( "insert: " ).append( obj.toString() ).toString() );
	return 1;
    }


    @Override
    public int update( final DataInterface data ) throws PssInternalException {
	data.getFieldValue( "INEN_ID" );
	return 1;
    }


    @Override
    public int delete( final DataInterface data ) throws PssInternalException {
	data.getFieldValue( "INEN_ID" );
	return 1;
    }


    /**
     * countAll is not overridden, so count requests to this handler get -1 from DstMsgHandler.
     */
    @Override
    public int deleteAll() throws PssInternalException {
	return 1;
    }

	@Override
	public boolean setDependencies(final TaskParameters taskParameters){
		return false;
	}
}
