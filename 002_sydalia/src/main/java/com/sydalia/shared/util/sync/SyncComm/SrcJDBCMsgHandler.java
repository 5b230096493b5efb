/*
 * Source handler for a JDBC table: each SrcDbAccessInterface call that SrcMsgHandler.handleAction
 * makes is forwarded to a SrcJDBCDbAccess built from the request's table configuration.
 * initHandler first lets the superclass copy the configuration into tc, then creates the delegate;
 * cleanHandler drops it.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.SrcJDBCDbAccess;
import com.sydalia.shared.util.sync.DataProvider.SrcRequestMsgData;

import java.sql.Timestamp;
import java.util.Iterator;

public class SrcJDBCMsgHandler extends SrcMsgHandler  {
	public static final String SERVICE_ID = "in-sync-src-handler";
	/**
	 * Null outside the span from initHandler to cleanHandler; forwarding calls made then throw
	 * NullPointerException.
	 */
	SrcDbAccessInterface srcDbAccessInterface = null;

	protected void initHandler(SrcRequestMsgData msg) throws PssInternalException {
		// super.initHandler must come first because it sets tc from the message; otherwise the
		// delegate would be built from the previous request's configuration, or from null on the
		// first one.
		super.initHandler(msg);
		srcDbAccessInterface = new SrcJDBCDbAccess(tc);
	}

	protected void cleanHandler(SrcRequestMsgData msg) throws PssInternalException{
		super.cleanHandler(msg);
		srcDbAccessInterface = null;
	}

	public boolean isValid() {
		return srcDbAccessInterface.isValid();
	}

	@Override
	public void openTransaction() throws PssInternalException { srcDbAccessInterface.openTransaction();}

	@Override
	public void commitTransaction() throws PssInternalException { srcDbAccessInterface.commitTransaction();}

	@Override
	public void cancelTransaction() throws PssInternalException { srcDbAccessInterface.cancelTransaction();}

	@Override
	public void cleanup() throws PssInternalException { srcDbAccessInterface.cleanup();	}

	@Override
	public Integer countAll(final boolean includeDeleted) throws PssInternalException	{
		return srcDbAccessInterface.countAll(includeDeleted);
	}

	@Override
	public Timestamp getSrcMaxUpdateTime() throws PssInternalException { return srcDbAccessInterface.getSrcMaxUpdateTime();}

	@Override
	public Iterator<?> getAllRows() throws PssInternalException  { return srcDbAccessInterface.getAllRows();}

	@Override
	public Iterator<?> getUpdatedRows(Timestamp from) throws PssInternalException { return srcDbAccessInterface.getUpdatedRows(from);}

	@Override
	public int purgeDeleted(Timestamp from) throws PssInternalException { return srcDbAccessInterface.purgeDeleted(from);}

	@Override
	public boolean setDependencies(TaskParameters taskParameters) {
		// Answers with the delegate's validity; taskParameters is not passed on, unlike in the
		// destination handler.
		return srcDbAccessInterface.isValid();
	}
}
