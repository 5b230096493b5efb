/*
 * Runs the database load of one parsed unit on a worker thread. It borrows a connection from the
 * pool for its queue type, sends each stored row to a loader built on that connection, commits,
 * and then reports the unit id to the delete manager. The connection is handed back in a finally
 * block, and any error is logged with the unit rather than thrown.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.i3fp.DeleteManager;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedList;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class StsUnitWorker implements Runnable{
	
    private StsUnit m_unit;
    private DeleteManager m_manager;
	private StsQueueType m_queueType;

    public StsUnitWorker(StsUnit work, DeleteManager manager, StsQueueType queueType){
        this.m_unit=work;
        this.m_manager = manager;
		m_queueType = queueType;
    }

	/**
	 * Catching Throwable keeps a failing unit from ending the thread; the log entry carries the
	 * unit's id and properties.
	 */
	public void run() {
		try{
			doWork();
		}
		catch(Throwable t){
			StsLogger.getLoader().log(Level.WARNING, "1001352", "error in adding unit rows",new Object[]{m_unit.toString()}, t);
		}

	}

	private void doWork() throws PssInternalException {
		StsUnitsConnections instance = StsUnitsConnections.getInstance(m_queueType);
		Connection oneAvailableConnection = instance.getConnection();
		try
		{
			doWork(oneAvailableConnection);
		}
		finally
		{
			instance.returnConnection(oneAvailableConnection);
		}
	}

	private void doWork(Connection oneAvailableConnection) throws PssInternalException {
		boolean debug = StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER);
		StsLoaderInternal workLoader = StsLoaderPW.getLoader(oneAvailableConnection, m_unit.getEntryProperties(), m_unit.getColumns());
		LinkedList<StsRow> rows = m_unit.getRows();
		for (Iterator iterator = rows.iterator(); iterator.hasNext();)
		{
			StsRow stsRow = (StsRow) iterator.next();
			String[] row = stsRow.getData();
			if (debug)
			{
				StsLogger.getLoader().finer(new StringBuffer().append("Worker loading unit data for table (").
						append(m_unit.getEntryProperties().getTableName()).append(") : (").
						append(Arrays_.toString(row)).
						append(")").toString());
			}
			workLoader.addRow(row);
		}
		// The manager learns of the unit only after the commit succeeds; any exception from adding
		// or committing skips this call.
		workLoader.commitRows();
		m_manager.receiveUnit(m_unit.getUniqueId());
	}
}
