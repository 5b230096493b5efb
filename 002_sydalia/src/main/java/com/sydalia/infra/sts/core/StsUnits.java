/*
 * Parses a pulled stream of units. load checks a UNITSNEW then DELAY header, reads the delay
 * value, clears the delete manager's units, and then loadWorker produces units one after another
 * from the same field stream until none is left. Each unit is stamped with the server name and has
 * its rows loaded. Units of instances missing from the given set go to memory; all others use the
 * no-memory loader. Units without their own loader are queued as workers in the pull task's unit
 * pool. At the end of the stream the relevant loader is told that the stream has ended.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.i3fp.DeleteManager;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderSmartlink;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeMemory;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;
import com.sydalia.shared.util.time.I3Time;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class StsUnits {
	private String m_serverName;
	private ServersPullTask m_serversPullTask;
	/**
	 * Static, so it is shared by every StsUnits object. It records entity ids that have already
	 * triggered a standard cache update. Nothing here removes entries, so each unknown entity
	 * triggers that update at most once.
	 */
	private static volatile List<Integer> m_entitiesRefresh =  Collections.synchronizedList(new LinkedList<Integer>() );

	public static final String UNITS_NEW = "UNITSNEW";
	public static final String DELAY = "DELAY";

	public StsUnits(String serverName, ServersPullTask serversPullTask) {
		m_serverName = serverName;
		m_serversPullTask = serversPullTask;
	}

	/**
	 * Returns the delay value read from the header. The finally block closes the field stream only
	 * when the header has been read without error, and it does so whether the unit loop ends
	 * normally or throws.
	 */
	public Long load(InputStream in, DeleteManager manager, HashSet<Integer> instances) throws PssInternalException {
		SeperatedFieldsInputStream fields = new SeperatedFieldsInputStream(in);
		Long lastDelay = null;

		// Read header: UNITSNEW, DELAY and the delay value
		fields.getNextFieldAndCheckValue(UNITS_NEW, true);
		fields.getNextFieldAndCheckValue(DELAY, true);

		lastDelay = fields.getNextFieldAsLong(true);

		// Runs once the header has been accepted and before any unit is read. Each unit that loads
		// successfully is then reported through receiveUnit.
		manager.deleteAllUnits();
		
		try {
			loadWorker(fields, manager, instances);
		} finally {
			fields.close();
		}

		return lastDelay;
	}

	private void loadWorker(SeperatedFieldsInputStream fields, DeleteManager manager, HashSet<Integer> instances) throws PssInternalException {
		// timesliceMin starts at the current slice and only moves down as older units arrive. It
		// is used only in the closing log line, which reports the span between the oldest slice
		// and the current one.
		long timesliceCurrent = StsUnit.getCurrentTimeSlice();
		long timesliceMin = timesliceCurrent;

		long start = System.currentTimeMillis();
		boolean unitsExist = false;

		StsLoaderInternal stsLoaderInternal = null;
		StsUnit lastUnit = null;
		while (true) {
			StsUnit unit = StsUnit.produce(fields);
			// A null from produce marks the end of the stream. The end-of-stream reporting and
			// timing log below run only here, just before returning.
			if (unit == null) {
				if (lastUnit != null) {
					stsLoaderInternal = lastUnit.getLoader();
					if (stsLoaderInternal != null) {
						StsLogger.getLoader().fine("reporting end of stream with data");
						stsLoaderInternal.reportEndOfStream(m_serverName);
					}
				}

				// If the stream ended before any unit was produced, lastUnit is still null and the
				// branch above was skipped. On a Smartlink queue the Smartlink loader is told
				// about the empty stream instead.
				if (!unitsExist && m_serversPullTask.getQueueType().equals(StsQueueType.SMARTLINK)){
					StsLogger.getLoader().fine("reporting end of stream without data");
					StsLoaderSmartlink.getLoader(null).reportEndOfStream(m_serverName);
				}

				long end = System.currentTimeMillis();
				long elapsedTime = end - start;

				if (elapsedTime > 0 && StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE)) {
					StsLogger.getLoader().fine(
						new StringBuffer()
							.append("Loading unit (ALL_UNITS) data for table (ALL_TABLES) timeslice (")
							.append(timesliceMin)
							.append(") current timeslice (")
							.append(timesliceCurrent)
							.append(" [")
							.append(timesliceCurrent - timesliceMin)
							.append("]) time in slice (")
							.append((I3Time.getTime() - timesliceCurrent))
							.append(") entity (ALL) finished, elapsed time - ")
							.append(elapsedTime)
							.append(" millis")
							.toString());
				}

				return ;
			}
			unitsExist = true;
			
			// Set common details.
			unit.setServerName(m_serverName);

			// Track the oldest time slice seen
			long unitTimeslice = unit.getTimeslice();
			// Tracks the oldest slice. For example, a current slice of 1000 with units at 940 and
			// 970 leaves timesliceMin at 940.
			if (unitTimeslice < timesliceMin) {
				timesliceMin = unitTimeslice;
			}
			
			// Rows must be consumed from the shared stream here, before the next produce call
			// reads the following unit. The pool worker therefore receives a unit whose rows are
			// already loaded.
			loadUnit(fields, manager, instances, unit);
			lastUnit = unit;

			addUnitToPool(manager, unit);
		}
	}

	private void addUnitToPool(DeleteManager manager, StsUnit unit)
		throws PssInternalException
	{
		// If no worker is needed, don't add unit to pool
		if (unit.getLoader() != null) {
			// A unit that carries its own loader is handled by that loader, so no pool worker is
			// created for it.
			return;
		}

		TaskPoolInterface pool = m_serversPullTask.getPoolUnits();
		// Back-pressure: polls once a second until the pool's unfinished count is no more than the
		// maximum. Interrupts are swallowed, so the loop keeps waiting. With a maximum of 10, a
		// count of 11 blocks and a count of 10 lets the task through, so the pool can reach 11.
		while (pool.getNumberunFinishedThreads() > m_serversPullTask.getMaxQueueSize()) {
			synchronized(pool) {
				try {
					pool.wait(1000);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}

		pool.addTask(new StsUnitWorker(unit, manager, m_serversPullTask.getQueueType()));
	}

	private void loadUnit(SeperatedFieldsInputStream fields, DeleteManager manager, HashSet<Integer> instances, StsUnit unit) throws PssInternalException {

		boolean dbLoadOk = false;
		// Only INSTANCE-type units whose entity id is absent from the known set take this path;
		// every other unit loads through the no-memory loader.
		if (unit.isType(StsEntryPropertiesType.INSTANCE) && !instances.contains(unit.getEntityId())) {
			// Units for instances that are not known:
			// load to transient memory in order to keep the queue correct.
			if(!m_entitiesRefresh.contains(unit.getEntityId())){
				(new CacheUpdate()).updateStandard();
				// Recorded after the cache update, so later units of the same entity skip the
				// update but are still reported and loaded to memory.
				m_entitiesRefresh.add(unit.getEntityId());
			}
			StsDeletedInstances.getInstance().report(new StringBuffer().append("STS:").append(unit.getEntityId()).toString());
			StsLogger.getLoader().log(Level.WARNING, "1001314","dropping non existing instance",new Object[]{unit.getEntityId()});
			// The return value of loadRows is not used on this path; dbLoadOk is set to true
			// regardless, so the manager always receives these units.
			unit.loadRows(fields, new StsLoaderTypeMemory());
			dbLoadOk = true;
		} else {
			dbLoadOk = unit.loadRows(fields, new StsLoaderTypeNoMemory());
		}

		if (dbLoadOk) {
			manager.receiveUnit(unit.getUniqueId());
		}
	}

	
}
