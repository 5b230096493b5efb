package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.StsUnitStream;
import com.sydalia.infra.sts.core.collector.backup.BackupFolderCleaner;
import com.sydalia.infra.sts.core.collector.backup.BackupFolderWriter;
import com.sydalia.infra.sts.requests.RequestAddToDataQueue;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.I3Time;

import java.util.Hashtable;
import java.util.Iterator;

import net.sourceforge.retroweaver.runtime.java.lang.Integer_;
import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

import org.jdom.Element;

/**
 * Responsible for sending data from Sts units to remote STS manager.<br>
 * It keeps an hashtable of STS units for representing timeslices/timeintervals/tables per single table.<br>
 * For each relevant table a DataInjector instance is created (in general and smartlink tables).<br>
 * On failure it keeps data in files backup, for re-injection later on.<br>
 * Injection of data occurs per STS unit (entity instance id, timeslice, table name)<br>
 */
public class StsDataInjector
{

	private String m_tableName;

	private String m_localServer = null;

	private int m_localListenerport = 0;

	private String m_verificationString = null;

	private String[] m_columns;

	/**
	 * Units are keyed by table, entity, timeslice, type and join value, so rows sharing that key
	 * are collected into one unit.
	 */
	private Hashtable<StsEntryProperties, StsUnit> m_stsUnitsHash;

	/**
	 * The FINE check is made once at construction, so a later raise of the log level is not seen
	 * by this injector.
	 */
	private boolean m_isLoggerEnabled = false;

	/**
	 * The unit that received the last row; addRecordWorker reuses it for single-table callers, and
	 * clearWithoutSend resets it.
	 */
	private StsUnit m_lastUnit;

	/**
	 * Constructor
	 * @param table
	 * @param columns
	 */
	public StsDataInjector(String table, String[] columns)
	{
		m_tableName = table;
		m_columns = columns;
		m_stsUnitsHash = new Hashtable<StsEntryProperties, StsUnit>();
		if (StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE))
			m_isLoggerEnabled = true;
	}

	/**
	 * general constant backup folder
	 */
	protected String getBackupFolder() throws PssInternalException
	{
		return "./infra/sts/backup/general";
	}

	/**
	 * general sts queue type
	 */
	protected StsQueueType getQueueType()
	{
		return StsQueueType.GENERAL;
	}

	/**
	 * Add record to STS unit for a given table - Smartlink
	 * @param p_i3sm_entity_id
	 * @param p_timeslice
	 * @param p_rowData - Represents STS table single row data,
	 * string array size must be equal to list of fields passed to constructor
	 * @param p_type
	 * @param p_joinFieldValue
	 * @throws PssInternalException 
	 */
	public void addRecord(int p_i3sm_entity_id, long p_timeslice, String[] p_rowData, StsEntryPropertiesType p_type, String p_joinFieldValue)
			throws PssInternalException
	{
		addRecordWorker(p_i3sm_entity_id, p_timeslice, p_rowData, p_type, p_joinFieldValue, false);
	}

	/**
	 * Add record to STS unit for a given table - Smartlink
	 * @param p_i3sm_entity_id
	 * @param p_timeslice
	 * @param p_rowData - Represents STS table single row data,
	 * string array size must be equal to list of fields passed to constructor
	 * @param p_type
	 * @param p_joinFieldValue
	 * @param p_isSingleTable - true=reuse the last unit once one exists
	 * @throws PssInternalException
	 */
	public void addRecordWorker(int p_i3sm_entity_id, long p_timeslice, String[] p_rowData, StsEntryPropertiesType p_type, String p_joinFieldValue,
			boolean p_isSingleTable) throws PssInternalException
	{
		if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINER))
			StsLogger.getCollector().finer(
					"Adding record for table (" + m_tableName + "), entity (" + p_i3sm_entity_id + "), " + "type ("
							+ p_type + ") , timeslice (" + p_timeslice + "), values (" + Arrays_.toString(p_rowData) + ")");

		// For single-table callers the first row's key is used for all later rows and no lookup is
		// done; a new key is only computed after clearWithoutSend.
		if (!(p_isSingleTable && m_lastUnit != null))
		{
			StsEntryProperties properties = new StsEntryProperties(m_tableName, p_i3sm_entity_id, p_timeslice, p_type, p_joinFieldValue);
			m_lastUnit = m_stsUnitsHash.get(properties);
			if (m_lastUnit == null)
			{
				m_lastUnit = new StsUnit(properties, m_columns);
				m_stsUnitsHash.put(properties, m_lastUnit);
			}
		}
		m_lastUnit.addRow(p_rowData);
	}

	/**
	 * Send the unit's data to STS manager.
	 * @param p_unit
	 * @return size of data sent, 0 if failed
	 * @throws PssInternalException
	 */
	private int sendData(StsUnit p_unit) throws PssInternalException
	{
		// The stream is created before the send so a failed send can still take its bytes for
		// backup.
		StsUnitStream unitStream = new StsUnitStream(p_unit.getRows().size());

		try
		{
			return sendDataWorker(p_unit, unitStream);
		}
		catch (Exception e)
		{
			// Send errors are not passed on; the unit's data is written to a backup file and 0 is
			// returned.
			handleSendFailure(e, unitStream, p_unit);
		}

		// on failure
		return 0;
	}

	/**
	 * on backup - backup the data of the unit
	 * @param e
	 * @param unitStream
	 * @param p_unit
	 * @throws PssInternalException
	 */
	private void handleSendFailure(Exception e, StsUnitStream unitStream, StsUnit p_unit) throws PssInternalException
	{
		StsLogger.getCollector().warning("1001322", "Data injection failed.", null, e);
		// Whatever the unit printed before the failure is what gets backed up.
		byte[] data = unitStream.getAllData();

		// create space for backup file
		try
		{
			BackupFolderCleaner m_folderCleaner = new BackupFolderCleaner(getBackupFolder());
			// If cleaning fails, the failure is only logged, and the backup write is still
			// attempted.
			m_folderCleaner.cleanBackupFolder(data.length, false);
		}
		catch (Exception e1)
		{
			StsLogger.getCollector().warning("1001321", "clean failed", null, e1);

		}

		BackupFolderWriter backup = new BackupFolderWriter(getBackupFolder());
		backup.writeData(data, p_unit.getUniqueId());
	}

	/**
	 * worker for data sending
	 * @param p_unit
	 * @param unitStream
	 * @return int of data length
	 * @throws PssInternalException
	 */
	private int sendDataWorker(StsUnit p_unit, StsUnitStream unitStream) throws PssInternalException
	{
		// Printed first, so a failure while resolving the target still leaves the unit's bytes for
		// backup.
		p_unit.print(unitStream);
		// Server, port and verification string are resolved on first use and then cached, since
		// each one is only fetched while still null or 0.
		initServerAndPort();

		// send to the local server and configured infrastructure port

		Requestor requestor = new Requestor("in-nrt-simple-internal", m_localServer, m_localListenerport);
		// The request goes to the local server, so it is sent without encryption.
		requestor.setEncryption(false);

		// specify the unit unique id, the queue type, the buffer size and the verification string

		Element parms = new Element("root");
		parms.addContent(new Element("unique-id").setText(p_unit.getUniqueId()));
		parms.addContent(new Element("queue-type").setText(getQueueType().getCode()));
		// The size sent in the parameters must match the bytes streamed after them.
		int bufferSize = unitStream.getSize();
		parms.addContent(new Element("buffer-size").setText(Integer.toString(bufferSize)));
		parms.addContent(new Element("verification-string").setText(m_verificationString));
		requestor.addRequest("data-queue", parms);

		requestor.sendRequests(unitStream, Integer_.valueOf(bufferSize));
		return bufferSize;
	}

	/**
	 * init local arguments
	 * @throws PssInternalException
	 */
	private void initServerAndPort() throws PssInternalException
	{
		SiteConfigParms site = new SiteConfigParms();
		if (m_localServer == null) m_localServer = site.getLocalName();
		if (m_localListenerport == 0) m_localListenerport = PortsData.getConfiguredPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		// The verification string is built from the server and port, so those two must be resolved
		// first.
		if (m_verificationString == null) m_verificationString = RequestAddToDataQueue.getVerificationString(m_localServer, m_localListenerport);
	}

	/**
	 * inject all units from records already arrived
	 * @return true on success, false on failure
	 */
	public boolean inject() throws PssInternalException
	{
		try
		{
			// Any failure leaves the collected units in place, since clearWithoutSend is skipped.
			injectWorker();
			return true;
		}
		catch (Exception e)
		{
			StsLogger.getCollector().warning("1001322", "Data injection failed.", null, e);
		}

		return false;
	}

	/**
	 * for every unit - setup arguments and send data
	 * @throws PssInternalException 
	 *
	 */
	private void injectWorker() throws PssInternalException
	{
		long startAll = System.currentTimeMillis();
		long totalBytes = 0l;

		long currentTimeSliceAll = StsUnit.getCurrentTimeSlice();
		long sliceMin = currentTimeSliceAll;

		// Go over all of the STS units
		Iterator<StsUnit> iter = m_stsUnitsHash.values().iterator();
		while (iter.hasNext())
		{

			// Send the data of the STS unit
			StsUnit stsUnit = iter.next();
			// A failed unit yields 0 and is backed up inside sendData, so the loop continues with
			// the remaining units.
			int sendResult = sendData(stsUnit);

			// logging
			if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE))
			{
				// Byte totals and the minimum slice are only collected when FINE logging is
				// enabled.
				long sizeBytes = sendResult;
				totalBytes += sizeBytes;
				if (sliceMin > stsUnit.getTimeslice()) sliceMin = stsUnit.getTimeslice();
			}
		}

		long endAll = System.currentTimeMillis();
		if (m_isLoggerEnabled && StsLogger.getCollector().isLoggerLevelEnabled(Level.FINE) && totalBytes != 0)
		{
			StsLogger.getCollector().fine(
					"Injecting unit " + "(ALL UNITS, bytes=" + totalBytes + ")" + " data for table (" + m_tableName + ") " + "timeslice ("
							+ sliceMin + ") current timeslice (" + currentTimeSliceAll + " [" + (currentTimeSliceAll - sliceMin)
							+ "]) time in slice (" + (I3Time.getTime() - currentTimeSliceAll) + ") " + "entity (" + "ALL" + ")"
							+ " finished, elapsed time - " + (endAll - startAll) + " millis");
		}

		// All units are dropped after every send attempt, including ones that were only backed up.
		clearWithoutSend();
	}

	/**
	 * clean table
	 */
	public void clearWithoutSend()
	{
		m_stsUnitsHash.clear();
		m_lastUnit = null;
	}

	/**
	 * getTableName
	 * @return
	 */
	public String getTableName()
	{
		return m_tableName;
	}
}
