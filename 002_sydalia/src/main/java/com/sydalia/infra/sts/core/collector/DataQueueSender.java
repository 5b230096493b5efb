/*
 * Writes one StsQueue to an output stream. The output starts with the same UNITSNEW/DELAY header
 * that StsUnits.load reads, followed by the raw bytes of each queued cell. When the queue or its
 * backup holds units, their ids are merged, sorted by time, optionally limited to a slice window,
 * and written until the byte cap stops the run. Afterwards, units found too old or over the retry
 * limit are removed. The counters and the removal set are set only in the constructor and only
 * added to afterwards, so they cover everything sent through this instance.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class DataQueueSender {

	private StsQueue m_queue;
	private OutputStream m_out;
	private HashSet<UnitForSend> m_toRemove;
	/**
	 * Becomes true only when calculateSliceLimits receives both a start slice and a count; while
	 * false, isSendRequired lets every unit through.
	 */
	private boolean m_checkSlices;
	private long m_startTimeSlice;
	private long m_endTimeSlice;
	/**
	 * Zero means nothing has been sent yet. After that it holds the slice of the first sent unit,
	 * whose units bypass the byte cap.
	 */
	private long m_firstSentSlice;
	private long m_sentBytes;
	private long m_maxPullPerInterval;
	/**
	 * Slice times of units dropped for being older than the window, collected only for the config
	 * log in logDetails.
	 */
	private HashSet<Long> m_deletedOldTimes;

	public DataQueueSender(StsQueue dataQueue, OutputStream out) throws PssInternalException {
		m_queue = dataQueue;
		m_out = out;
		m_deletedOldTimes = new HashSet();
		m_toRemove = new HashSet();
		m_checkSlices = false;
		m_firstSentSlice = 0;
		m_sentBytes = 0;
		m_maxPullPerInterval = StsRegistrySettings.getInstance().getSettingLong("pull-max-bytes-per-interval");
	}

	public void sendQueue(Long startTimeSlice, Integer amountOfTimeSlices)
		throws PssInternalException {

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
			StsLogger.getQueue().finer(
				new StringBuffer()
					.append("Sending ")
					.append(m_queue.getType())
					.append(" queue.")
					.toString());
		}

		sendHeader();

		if (hasData()) {
			sendQueueData(startTimeSlice, amountOfTimeSlices);
		}

		flush();
	}

	private void sendQueueData(Long startTimeSlice, Integer amountOfTimeSlices)
		throws PssInternalException {
		// Queue ids are marked as non-backup and backup ids as backup. This flag later decides
		// where the cell is loaded from and where a removal is applied.
		LinkedList<UnitForSend> sortedUniqueIds = new LinkedList<UnitForSend>();
		Iterator<String> it = m_queue.getInternalData().keySet().iterator();
		while (it.hasNext()) {
			sortedUniqueIds.add(new UnitForSend(it.next(), false));
		}

		it = m_queue.getBackup().getUnits().iterator();
		while (it.hasNext()) {
			sortedUniqueIds.add(new UnitForSend(it.next(), true));
		}

		// Sort units according to time.
		Collections.sort(sortedUniqueIds, new UniqueIdCompare(m_queue.isAscending()));

		// Limits are computed after sorting because getOldestSlice reads the first and last
		// entries. Removal follows sending because sendUnit fills m_toRemove while the list is
		// being walked.
		calculateSliceLimits(startTimeSlice, amountOfTimeSlices, sortedUniqueIds);
		sendUnits(sortedUniqueIds);
		removeUnits();

		logDetails();
	}

	private void logDetails() {
		if (m_deletedOldTimes.size() > 0) {
			LinkedList<String> sorted = new LinkedList<>();
			for (Long deleted : m_deletedOldTimes) {
				sorted.add(new EnhancedTime(deleted).getTimeForTextMessage());
			}
			Collections.sort(sorted);
			String times = new EnhancedList(sorted).toNiceString("\n");

			String startTime = new EnhancedTime(m_startTimeSlice).getTimeForTextMessage();

			StsLogger.getQueue().config(
				"1001351",
				"deleting old time slices",
				new String[] { startTime, m_queue.getType(), times });
		}

		if (!StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE)) return;

		StringBuffer currentUnits = new StringBuffer();

		for (String uniqueId : m_queue.getInternalData().keySet()) {
			currentUnits.append(
				new StringBuffer().append("Queue__").append(uniqueId).append("\n").toString());
		}
		for (String uniqueId : m_queue.getBackup().getUnits()) {
			currentUnits.append(
				new StringBuffer().append("Backup_").append(uniqueId).append("\n").toString());
		}

		String message =
			new StringBuffer()
				.append("Queue type: ")
				.append(m_queue.getType())
				.append("\n")
				.append("Units internally removed:")
				.append("\n")
				.append(new EnhancedSet(m_toRemove).toNiceString("\n"))
				.append("\n")
				.append("Units after send")
				.append("\n")
				.append(currentUnits)
				.toString();

		StsLogger.getQueue().fine(message);
	}

	private boolean hasData() {
		if (!m_queue.getInternalData().isEmpty()) {
			return true;
		}

		if (!m_queue.getBackup().getUnits().isEmpty()) {
			return true;
		}

		return false;
	}

	private void calculateSliceLimits(
		Long startTimeSlice,
		Integer amountOfTimeSlices,
		LinkedList<UnitForSend> sortedUniqueIds)
		throws PssInternalException {
		// Without both arguments no window is applied, and every unit stays eligible for sending.
		if (startTimeSlice == null || amountOfTimeSlices == null) return;

		// Retrieve data starting at the oldest valid time slice. we don't want to send old time slices
		// which otherwise might be dropped at receipt.
		long oldsetSlice = getOldestSlice(sortedUniqueIds);

		m_checkSlices = true;
		// The window never starts before the oldest queued slice. For example, a requested start
		// of 900 with an oldest unit at 1000 gives a start of 1000.
		m_startTimeSlice = Math.max(startTimeSlice, oldsetSlice);

		long timeSliceSize = StsRegistrySettings.getInstance().getTimesliceSize();

		// Both ends are inclusive in isSendRequired. With a start of 1000, a slice size of 60 and
		// 5 slices, the end is 1300, so slices 1000 through 1300 qualify.
		m_endTimeSlice = m_startTimeSlice + (timeSliceSize * amountOfTimeSlices);

		if (!StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) return;

		StsLogger.getQueue().finer(
			new StringBuffer()
				.append("time limits set to start ")
				.append(m_startTimeSlice)
				.append(" end ")
				.append(m_endTimeSlice)
				.toString());
	}

	/**
	 * Taking the minimum of both ends gives the oldest slice whether the sort is ascending or
	 * descending. The list is non-empty here because sendQueueData runs only when hasData is true.
	 */
	private long getOldestSlice(LinkedList<UnitForSend> sortedIds) throws PssInternalException {
		long firstSlice = StsQueue.getSliceTime(sortedIds.getFirst().getId());
		long lastSlice = StsQueue.getSliceTime(sortedIds.getLast().getId());
		return Math.min(firstSlice, lastSlice);
	}

	private void sendUnits(LinkedList<UnitForSend> sortedUniqueIds) throws PssInternalException {
		LinkedList<String> before = new LinkedList<>();
		LinkedList<String> sent = new LinkedList<>();
		for (UnitForSend unitForSend : sortedUniqueIds) {
			// A false result stops the walk, so the remaining units stay queued for a later pull.
			// Skipped units return true and do not stop it.
			if (!sendUnit(unitForSend, before, sent)) break;
		}
		if (!StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) return;
		String message =
			new StringBuffer()
				.append("timeslice ")
				.append(StsUnit.getCurrentTimeSlice())
				.append(" ")
				.append("internally removed ")
				.append(m_toRemove.size())
				.append(" ")
				.append("queue units ")
				.append(m_queue.getInternalData().size())
				.append(" ")
				.append("before ")
				.append(before.size())
				.append(" ")
				.append("sent ")
				.append(sent.size())
				.append("\n")
				.append("units before:")
				.append("\n")
				.append(new EnhancedList(before).toNiceString("\n"))
				.append("\n")
				.append("units sent:")
				.append("\n")
				.append(new EnhancedList(sent).toNiceString("\n"))
				.toString();

		StsLogger.getQueue().finer(message);
	}

	/**
	 * Returns false only when the byte cap is reached; skipped, missing-backup and sent units all
	 * return true.
	 */
	private boolean sendUnit(UnitForSend unitForSend, LinkedList<String> unitsBefore, LinkedList<String> sent) throws PssInternalException {
		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
			unitsBefore.add(unitForSend.toString());

		long currentUnitSliceTime = StsQueue.getSliceTime(unitForSend.getId());
		int entityId = StsQueue.getEntityId(unitForSend.getId(), currentUnitSliceTime);

		// Units outside the window are skipped before any cell is loaded, so their backup data is
		// never read.
		if (!isSendRequired(currentUnitSliceTime, unitForSend))
			return true;

		DataCell dataCell = null;
		if (unitForSend.isBackup()) {
			dataCell = m_queue.getBackup().loadBackup(unitForSend.getId());
			if (dataCell == null)
				return true; // No backup data for this unit, skip it
		} else {
			dataCell = m_queue.getInternalData().get(unitForSend.getId());
		}

		// Do not send more than max allowed from one queue at a time.
		if (!isContinueSend(currentUnitSliceTime, dataCell))
			return false;

		m_sentBytes += sendCell(unitForSend, dataCell, entityId);

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) sent.add(unitForSend.toString());
		return true;
	}

	private boolean isContinueSend(long currentUnitSliceTime, DataCell dataCell) {
		// If first read OK
		if (m_firstSentSlice == 0) {
			// The first unit to reach this point always goes out, whatever its size, and fixes the
			// slice that is exempt from the cap.
			m_firstSentSlice = currentUnitSliceTime;
			return true;
		}

		// If same slice keep sending
		if (m_firstSentSlice == currentUnitSliceTime)
			return true;

		// Do not send if more than max.
		// Units of the first sent slice are always sent, even over the limit.
		if ((m_sentBytes + dataCell.getData().length) <= m_maxPullPerInterval)
			return true;

		// Reached when a unit from a later slice would push the total past the cap. For example,
		// with a cap of 1000 and 900 bytes already sent, a 150-byte cell from another slice stops
		// the send.
		StsLogger.getQueue().warning("1001334", "data returned over max size", null);
		return false;
	}

	private boolean isSendRequired(long currentUnitSliceTime, UnitForSend uniqueId) {
		if (!m_checkSlices)
			return true;

		// Units newer than the end are skipped but kept for a later pull. Only units older than
		// the start fall through and are marked for removal.
		if (currentUnitSliceTime >= m_startTimeSlice) {
			if (currentUnitSliceTime > m_endTimeSlice) return false;
			return true;
		}

		m_toRemove.add(uniqueId);
		m_deletedOldTimes.add(currentUnitSliceTime);

		return false;
	}

	/**
	 * Backup units are removed through the backup store and the rest through the queue, matching
	 * where sendUnit loaded them from.
	 */
	private void removeUnits() throws PssInternalException {
		for (UnitForSend unitForSend : m_toRemove) {
			if (unitForSend.isBackup())
				m_queue.getBackup().remove(unitForSend.getId(), true);
			else
				m_queue.removeFromQueue(unitForSend.getId());
		}
	}

	private long sendCell(UnitForSend unitForSend, DataCell cell, int entityId) throws PssInternalException {
		// The count is checked before it is incremented. With a limit of 3, a cell is written on
		// its first three calls; on the fourth it is moved to the failures folder, marked for
		// removal, and adds 0 bytes.
		if (cell.getSentCount() >= StsRegistrySettings.getInstance().getSettingInt("max-send-data-retries")) {
			FailureFolderWriter failureFolderWriter =
				new FailureFolderWriter(m_queue.getFailuresFolder());
			failureFolderWriter.writeData(cell.getData(), unitForSend.getId());
			m_toRemove.add(unitForSend);
			StsStatisticsQueue.dropped(entityId);
			return 0;
		} else {
			// Incremented before the write, so a write that throws still counts as an attempt.
			cell.setSentCount(cell.getSentCount() + 1);
		}

		try {
			m_out.write(cell.getData());
		} catch (Exception e) {
			throw new InfraException(e, "error writing cell to stream");
		}

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER)) {
			String message =
				new StringBuffer()
					.append("Sent ")
					.append(cell.getData().length)
					.append(" bytes from ")
					.append(m_queue.getType())
					.append(" queue")
					.toString();

			StsLogger.getQueue().finer(message);
		}

		StsStatisticsQueue.sent(entityId);
		return cell.getData().length;
	}

	private void sendHeader() throws PssInternalException {
		// Each header field is followed by the "$LF$" marker and a newline; the third field is the
		// queue's current delay value.
		String header = new StringBuffer()
			.append("UNITSNEW")
			.append("$LF$")
			.append("\nDELAY")
			.append("$LF$")
			.append("\n")
			.append(m_queue.getStsDelay().getDelay())
			.append("$LF$")
			.append("\n")
			.toString();

		(new EnhancedString(header)).write(m_out);
	}

	/**
	 * Called after the header and any units have been written, so the buffered output reaches the
	 * reader even when the queue was empty.
	 */
	private void flush() throws PssInternalException {
		try {
			m_out.flush();
		} catch (Exception e) {
			throw new InfraException(e, "failed flushing stream");
		}
	}
}
