/*
 * Destination handler for a JDBC table: each DstDbAccessInterface call made by
 * DstMsgHandler.handleMsg is forwarded to a DstJDBCDbAccess built from the current request's table
 * configuration. initHandler creates that delegate at the start of each message and cleanHandler
 * drops it, so the forwarding methods only work between the two.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.DataInterface;
import com.sydalia.shared.util.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.DstJDBCDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstRequestMsgData;

import java.sql.Timestamp;

public class DstJDBCMsgHandler extends DstMsgHandler {
    public final static String SERVICE_ID = "in-sync-dst-handler";
    /**
     * Null until initHandler runs and again after cleanHandler; a forwarding call made then ends
     * in a NullPointerException.
     */
    DstDbAccessInterface dstDbAccessInterface = null;


    @Override
    protected void initHandler( final DstRequestMsgData msg ) throws PssInternalException {
	super.initHandler( msg );
	// recieve has already set tc before handleMsg calls initHandler, so the delegate is built for
	// this request's tables; a new one is made for every message.
	dstDbAccessInterface = new DstJDBCDbAccess( tc );
    }


    @Override
    protected void cleanHandler( final DstRequestMsgData msg ) throws PssInternalException {
	super.cleanHandler( msg );
	dstDbAccessInterface = null;
    }


    @Override
    public boolean isValid() {
	return dstDbAccessInterface.isValid();
    }


    @Override
    public void openTransaction() throws PssInternalException {
	dstDbAccessInterface.openTransaction();
    }


    @Override
    public void commitTransaction() throws PssInternalException {
	dstDbAccessInterface.commitTransaction();
    }


    @Override
    public void cancelTransaction() throws PssInternalException {
	dstDbAccessInterface.cancelTransaction();
    }


    @Override
    public void cleanup() throws PssInternalException {
	dstDbAccessInterface.cleanup();
    }


    @Override
    public Timestamp getDstMaxUpdateTime() throws PssInternalException {
	return dstDbAccessInterface.getDstMaxUpdateTime();
    }


    @Override
    public void setDstMaxUpdateTime( final Timestamp ts ) throws PssInternalException {
	dstDbAccessInterface.setDstMaxUpdateTime( ts );
    }


    @Override
    public int insert( final DataInterface data ) throws PssInternalException {
	return dstDbAccessInterface.insert( data );
    }


    @Override
    public int update( final DataInterface data ) throws PssInternalException {
	return dstDbAccessInterface.update( data );
    }


    @Override
    public int delete( final DataInterface data ) throws PssInternalException {
	return dstDbAccessInterface.delete( data );
    }


    @Override
    public int deleteAll() throws PssInternalException {
	return dstDbAccessInterface.deleteAll();
    }


    /**
     * Overrides the -1 default of DstMsgHandler, so count requests get a real answer from the
     * delegate.
     */
    @Override
    public Integer countAll( final boolean includeDeleted ) throws PssInternalException {
	return dstDbAccessInterface.countAll( includeDeleted );
    }


    @Override
    public boolean setDependencies( final TaskParameters taskParameters ){
        return dstDbAccessInterface.setDependencies( taskParameters);
    }


}
