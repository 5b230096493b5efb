/*
 * Holds one unit of table data, either built in memory and written out, or parsed back from a
 * field stream and loaded into a database loader. On the write side, addRow encodes each row
 * through a shared buffer, and print streams a UNIT marker, the entry properties, the unique id,
 * the columns and the rows, in that order. On the read side, produce checks the UNIT marker and
 * the constructor parses the properties, id and columns. loadRows must then be called to read the
 * ROWS block, pass each row to a loader chosen by the loader type, and commit. The loader and its
 * smartlink flag are kept for later callers.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class StsUnit
{
		//NRT format file indicators
		private static final String UNIT = "UNIT";
		public static final String COLUMNS_START = "COLUMNS_START";
		public static final String COLUMNS_END = "COLUMNS_END";
		public static final String ROWS_START = "ROWS_START";
		public static final String ROWS_END = "ROWS_END";
		public static final String UNIQUE_ID_SEPARATOR = "_";
	
		/**
		 * Timeslice, entity id, creation millis and a random long joined by "_"; for example,
		 * timeslice 1200 and entity 7 give "1200_7_<millis>_<random>". On the read side it is
		 * taken from the stream instead.
		 */
		private String m_uniqueId;
		private StsEntryProperties m_entryProperties;
		private String[] m_columns;
		private LinkedList<StsRow> m_rows;
		private LinkedList<String> m_dataFilesNames;
		/**
		 * Reused by every addRow call and emptied before each row is encoded; only the building
		 * constructor creates it.
		 */
		private StringBuffer m_rowBuffer;
		private boolean m_isSmartlink;
		private StsLoaderInternal m_loader = null;
		private String m_serverName;
		
		public StsUnit(StsEntryProperties entryProeprties, String[] columns) throws PssInternalException
		{
			m_uniqueId = new StringBuffer().append(entryProeprties.getTimeslice()).append(UNIQUE_ID_SEPARATOR).
				append(entryProeprties.getEntityId()).append(UNIQUE_ID_SEPARATOR).
				append(System.currentTimeMillis()).append(UNIQUE_ID_SEPARATOR).
				append(new Random().nextLong()).toString();
			m_entryProperties = entryProeprties;
			m_columns = columns;
			m_rows = new LinkedList<StsRow>(); 
			m_rowBuffer = new StringBuffer(2048);
			m_dataFilesNames = new LinkedList<String>();
		}
		
		/**
		 * Reads the entry properties, then the unique id field, then the COLUMNS block, in the
		 * same order that print writes them after the UNIT marker; the row buffer is not created,
		 * so rows here come only from loadRows.
		 */
		public StsUnit(SeperatedFieldsInputStream input) throws PssInternalException
		{
			m_entryProperties = new StsEntryProperties(input);
			m_uniqueId = input.getNextField(true);
			loadColumns(input);
			m_rows = new LinkedList<StsRow>();
			m_dataFilesNames = new LinkedList<String>();
		}
		
		public void setServerName(String serverName)
		{
			m_serverName = serverName;
		}
		
		/**
		 * Rejects a row whose value count differs from the column count; for example, 3 values for
		 * 4 columns throws InfraException naming both counts and the table properties.
		 */
		public void addRow(String... rowData) throws PssInternalException 
		{
			if (rowData.length!=m_columns.length)
			{
				throw new InfraException(null, new StringBuffer().append(rowData.length).append(" values were supplied, but the table has ").
						append(m_columns.length).append(" columns. table properties are").
						append(m_entryProperties).toString());
			}
			
			// Emptied here because StsRowBytes only appends to the buffer.
			m_rowBuffer.delete(0, m_rowBuffer.length());
			StsRowBytes row = new StsRowBytes(m_rowBuffer, rowData);
			m_rows.add(row);
		}

		/**
		 * Each part is either added to the stream's header text or stored as a data block. The
		 * stream fixes its header at the first data block, so the header parts must come first.
		 */
		public void print(StsUnitStream unitStream) throws PssInternalException
		{
			unitStream.printHeader(new StringBuffer().append(UNIT).append("$LF$\n").toString());
			m_entryProperties.print(unitStream);
			unitStream.printHeader(new StringBuffer().append(m_uniqueId).append("$LF$\n").toString());			
			printColumns(unitStream);
			printRows(unitStream);
		}

		/**
		 * The first row gets the ROWS_START marker and the last row gets ROWS_END, so a single row
		 * gets both. These calls change the stored rows, so printing again adds the markers again.
		 * Every row must be an StsRowBytes, as built by addRow.
		 */
		private void printRows(StsUnitStream unitStream) throws PssInternalException
		{
			if (m_rows.size()==0)
				return;
			StsRow row = m_rows.get(0);
			((StsRowBytes)row).addRowsPrefix();
			row = m_rows.get(m_rows.size()-1);
			((StsRowBytes)row).addRowsSuffix();
			for (Iterator iterator = m_rows.iterator(); iterator.hasNext();)
			{
				StsRowBytes rowBytes = (StsRowBytes)iterator.next();
				unitStream.printData(rowBytes.getDataBytes());
			}
		}

		/**
		 * The columns are encoded afresh on every print as one data block, placed before the rows.
		 */
		private void printColumns(StsUnitStream unitStream) throws PssInternalException
		{
			StsRow row = new StsColumnsBytes(m_columns);
			unitStream.printData(((StsColumnsBytes)row).getDataBytes());
		}

		/**
		 * Expects COLUMNS_START, then takes fields as column names until COLUMNS_END; an immediate
		 * COLUMNS_END gives zero columns.
		 */
		private void loadColumns(SeperatedFieldsInputStream input) throws PssInternalException
		{
			ArrayList<String> columns = new ArrayList<String>();
			input.getNextFieldAndCheckValue(COLUMNS_START, true);
			while(true)
			{
				String column = input.getNextField(true);
				if (column.equals(COLUMNS_END))
					break;
				columns.add(column);
			}
			
			m_columns = new String[columns.size()];
			for (int i = 0; i < columns.size(); i++)
				m_columns[i] = columns.get(i);
		}

		/**
		 * Returns null when the UNIT check returns null; otherwise builds the unit from the fields
		 * that follow. It is synchronized on the class, so only one unit is produced at a time.
		 */
		public static synchronized StsUnit produce(SeperatedFieldsInputStream input) throws PssInternalException
		{
			String header = input.getNextFieldAndCheckValue(UNIT, false);
			if (header==null)
				return null;
			return new StsUnit(input);
		}
		
		public String toString()
		{
			return new StringBuffer().append(m_uniqueId.toString()).append(" ").append(m_entryProperties.toString()).toString();
		}

		/**
		 * Returns true only if the loader was created, every row was added and the commit
		 * succeeded. A failure in the loader or the commit still reads the whole ROWS block, so
		 * the stream is left after ROWS_END for the next read.
		 */
		public boolean loadRows(SeperatedFieldsInputStream input, StsLoaderType loaderType) throws PssInternalException
		{
			boolean isDbLoadOk = true;
			boolean isDbCommitOk = true;
			boolean success = true;
			
			m_loader = null;
			try
			{
				// A failure to create the loader is logged and remembered. Rows are still read and
				// stored, and commitRows later returns false for the null loader.
				m_loader = loaderType.produce(m_entryProperties, m_columns);
			}
			catch(Exception e)
			{
				StsLogger.getLoader().severe("1001341", e);
				success = false;
			}
			if (m_loader!=null)
			{
				m_loader.setServerName(m_serverName);
				m_isSmartlink = m_loader.isSmartlink();
			}
			
			String header = input.getNextFieldAndCheckValue(ROWS_START, true);
			long startTime = System.currentTimeMillis();
			while(true)
			{
				// Each row starts with a "ROW" field; the first field that is not "ROW" ends the
				// loop and must be ROWS_END.
				header = input.getNextField(true);
				if (!header.equals("ROW"))
					break;
				// After the first failed add, false is passed on, so later rows are only read and
				// stored, not sent to the loader.
				boolean loadOk = loadRow(input, m_loader , isDbLoadOk);
				if (!loadOk)
					isDbLoadOk = false;
			}
			
			if (!header.equals(ROWS_END))
				throw new InfraException(null, new StringBuffer().append("invalid header ").append(header).
						append(" should have been ").append(ROWS_END).append(". prev field is ").append(input.getPrevField()).
						toString());
								
			long endTime = System.currentTimeMillis();
			// The FINER message shows how far the unit's timeslice lags the current one; for
			// example, unit slice 1200 and current slice 1500 show [300].
			if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER))
			{
				long currentTimeslice = getCurrentTimeSlice();
				String msg = new StringBuffer().append("Loading unit (").
										append(m_uniqueId).
										append(") data for table (").
										append(m_entryProperties.getTableName()).
										append(") timeslice (").
										append(m_entryProperties.getTimeslice()).
										append(") current timeslice (").
										append(currentTimeslice).
										append(" [").
										append(currentTimeslice -m_entryProperties.getTimeslice()).
										append("]) time in slice (").
										append((I3Time.getTime() -currentTimeslice)).
										append(") entity (").
										append(m_entryProperties.getEntityId()).
										append(") finished, elapsed time - ").
										append((endTime-startTime)).
										append(" millis").toString();
				
				StsLogger.getLoader().finer(msg);
			}
			// The commit runs even after a failed add, so rows added before the failure are still
			// committed.
			boolean commitOk = commitRows(m_loader);
			isDbCommitOk = isDbCommitOk && commitOk;
			return success && isDbLoadOk && isDbCommitOk;
		}
		
		/**
		 * Rounds the current time down to a slice boundary, using the slice size from the registry
		 * settings.
		 */
		public static long getCurrentTimeSlice() throws PssInternalException{
			long timesliceSize = StsRegistrySettings.getInstance().getTimesliceSize();
			long currentTimeSlice = new EnhancedTime(I3Time.getTime()).getSliceTime(timesliceSize);
			return currentTimeSlice;
		}
		
		/**
		 * Returns false for a null loader or for any exception during the commit. On success it
		 * records the loader's data file name when there is one.
		 */
		private boolean commitRows(StsLoaderInternal loader)
		{
			if (loader==null)
				return false;
			try
			{
				long startTime = System.currentTimeMillis(); 
				loader.commitRows();
				if(loader.getDataFileName() != null) {
					m_dataFilesNames.add(loader.getDataFileName());
				}
				long endTime = System.currentTimeMillis();
				if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER))
				{
					long currentTimeslice = getCurrentTimeSlice();
					String msg = new StringBuffer().append("Committing unit (").
												append(m_uniqueId).
												append(") data for table (").
												append(m_entryProperties.getTableName()).
												append(") timeslice (").
												append(m_entryProperties.getTimeslice()).
												append(") current timeslice (").
												append(currentTimeslice).
												append(" [").
												append(currentTimeslice -m_entryProperties.getTimeslice()).
												append("]) time in slice (").
												append((I3Time.getTime() -currentTimeslice)).
												append(") entity (").
												append(m_entryProperties.getEntityId()).
												append(") finished, elapsed time - ").
												append((endTime-startTime)).
												append(" millis").toString();
					
					
					StsLogger.getLoader().finer(msg);
				}
				return true;
			}
			catch(Exception e)
			{
				if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE))
					StsLogger.getLoader().fine(new StringBuffer().append("Commit for table (").append(m_entryProperties.getTableName()).append(") failed").toString(), e);
				StsLogger.getLoader().warning("1001337", e);
				return false;
			}
		}

		/**
		 * Reads exactly one field per column and turns the literal text "null" into a Java null;
		 * the row is stored even when it is not sent to the loader. Returns false when the loader
		 * is missing or an earlier row failed, and also returns false, after logging, when the
		 * loader rejects the row.
		 */
		private boolean loadRow(SeperatedFieldsInputStream input, StsLoaderInternal loader, boolean isPreviousRowAddOk) throws PssInternalException
		{
			String[] row = new String[m_columns.length]; 
			for (int i = 0; i < row.length; i++)
			{
				row[i] = input.getNextField(true);
				if (row[i].equals("null"))
					row[i] = null;
			}
			
			m_rows.add(new StsRow(row));
			if (loader==null)
				return false;
			if (!isPreviousRowAddOk)
				return false;
			
			if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER))
			{
				StsLogger.getLoader().finer(new StringBuffer().append("Loading unit data for table (").
											append(m_entryProperties.getTableName()).append(") : (").
											append(Arrays_.toString(row)).
											append(")").toString());
			}
			
			try
			{
				loader.addRow(row);
				return true;
			}
			catch(Exception e)
			{
				if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER))
					StsLogger.getLoader().finer(new StringBuffer().append("Add row for table (").append(m_entryProperties.getTableName()).append(") failed, data is : (").append(Arrays_.toString(row)).append(")...").toString(),e);
				else if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE))
					StsLogger.getLoader().fine(new StringBuffer().append("Add row for table (").append(m_entryProperties.getTableName()).append(") failed").toString(), e);
				else
					StsLogger.getLoader().warning("1001336", e);
				return false;
			}
			
		}

		public String getUniqueId()
		{
			return m_uniqueId;
		}

		public int getEntityId()
		{
			return m_entryProperties.getEntityId();
		}

		public long getTimeslice()
		{
			return m_entryProperties.getTimeslice();
		}

		public boolean isType(StsEntryPropertiesType sts) 
		{
			return m_entryProperties.getType().equals(sts);
		}
		
		/**
		 * True only for tables whose name starts with "PW_"; a unit without entry properties gives
		 * false.
		 */
		public boolean isConnectionRequired()
		{
			if (m_entryProperties==null)
				return false;
			return m_entryProperties.getTableName().startsWith("PW_");
		}

		public LinkedList<StsRow> getRows() 
		{
			return m_rows;
		}
		
		public String[] getColumns()
		{
			return m_columns;
		}
		
		public boolean isSmartlink()
		{
			return m_isSmartlink;
		}

		public StsLoaderInternal getLoader()
		{
			return m_loader;
		}

		public StsEntryProperties getEntryProperties()
		{
			return m_entryProperties;
		}
}
