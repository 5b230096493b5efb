package com.sydalia.pw.purge;

import com.sydalia.pw.purge.profile.PurgeProfile;
import com.sydalia.pw.summary.SummarizePartition;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.dataTyps.DataType;
import com.sydalia.shared.ddml.dataTyps.DataTypes;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Purges statistics data profile by profile until the database fits within a fixed size limit
 * minus a required free-space margin.
 */
public abstract class PurgeByDBSize {

	protected SummarizePartition m_sumPartition;
	protected Connection m_con = null;

	protected int m_limitSize; // in KB
	protected int m_minimumFreeSpace; // in %
	protected int m_profilesNumber = 0;
	protected int m_PWMaxSize = 0;

	protected double m_PWCurSize = 0; // in KB
	protected double m_StatTablesCurSize = 0; // in KB
	protected double m_OtherTablesSize = 0; // in KB

	protected double m_unitSize = 0; // in KB
	protected boolean m_summarizedData = false;

	protected DdmlFilesReader m_ddmlReader;
	protected Map<String, Integer> m_techPriority = null; // map between a
															// technology name
															// to its save
															// priority
	protected PurgeProfile m_selectedPurgeProfile = null;
	protected Set<PurgeProfile> m_nextPurgeProfiles = null;
	protected double m_freeSpace = 0; // in KB

	public static final String STRING_RAPPER = "'";
	public static final String LIST_DELIMITER = ",";
	public static final boolean END_LIST = true;

	public static final String GET_TECH_PRIORITY = "SELECT PWTP_TECHNOLOGY, PWTP_SAVE_PRIORITY FROM PS_PWTP_TECHNOLOGY_PRIORITY";

	protected SortedSet<PurgeProfile> m_purgeProfileList = null;
	protected Map<String, PurgeProfile> m_purgeProfileHashList = null;
	/**
	 * Orders profiles by PurgeProfile.compareTo; the TreeSet drops any profile that compares equal
	 * to one already held.
	 */
	protected Comparator<PurgeProfile> m_comparator = new Comparator<PurgeProfile>() {
		public int compare(PurgeProfile profile1, PurgeProfile profile2) {
			return profile1.compareTo(profile2);
		}
	};

	protected static Logger logger = LogService.loadLogger("com.sydalia.pw.purge", null,
			"PW", "FP", null, null, false, null,
			InstanceServersController.getInstance());

	private boolean m_endProcess = false;

	protected JobGroup m_jobGroup = null;

	public PurgeByDBSize(Connection con, JobGroup jobGroup, DdmlFilesReader ddmlReader, SummarizePartition sumPartition) {
		m_con = con;
		m_ddmlReader = ddmlReader;
		m_sumPartition = sumPartition;
		m_jobGroup = jobGroup;
	}

	protected void calculateUnitSize() {

		// Splits the space left for statistics tables into weighted shares. Example: max 599040
		// KB, other tables 99040 KB, weight 50 gives 10000 KB per unit. The division throws or
		// gives a wrong result if m_profilesNumber reaches zero.
		m_unitSize = (m_PWMaxSize - m_OtherTablesSize) / m_profilesNumber;

		for (PurgeProfile curProfile : m_purgeProfileList) {
			curProfile.setAllowedSize(m_unitSize);
		}
	}

	protected void purgeHandler() throws Exception {

		JobHistory job = null;

		try {
			job = m_jobGroup.getNewJobHistory(0, "PURGE BY DB SIZE HANDLER");

			// Fixed limits: 665600 KB with 10% kept free gives m_PWMaxSize = 665600 - 66560 =
			// 599040 KB.
			m_limitSize = Integer.parseInt("665600");
			m_minimumFreeSpace = Integer.parseInt("10");
			m_PWMaxSize = m_limitSize - (m_limitSize * m_minimumFreeSpace / 100);

			// get db size
			shrinkDatabase();
			m_PWCurSize = getDBSizeInKB();
			m_StatTablesCurSize = getAllStatTableSizeInKB();
			// Non-statistics data is what remains after removing free space and statistics tables;
			// this part cannot be purged, so it must fit under the limit.
			m_OtherTablesSize = m_PWCurSize - m_freeSpace - m_StatTablesCurSize;

			if (m_limitSize < m_OtherTablesSize || m_PWMaxSize < m_OtherTablesSize) {
				logger.log(Level.WARNING, "2000363", "", null);
				throw new Exception("The given limit size it too small to contains PW data.");
			}

			// load the save priority of each technology
			getAllTechPriority();

			createProfilesInformation();

			// Each pass purges one profile and re-inserts it and its next summary profiles with
			// updated sizes; the loop stops when size is within the limit or no profile is over
			// its share.
			while (isExceededSize() && !m_endProcess) {
				purgeData();
				if (m_endProcess)
					break;
				updateProfileInList(m_selectedPurgeProfile);
				if (m_nextPurgeProfiles != null)
					updateProfileInList(m_nextPurgeProfiles);
			}

			shrinkDatabase();
			
			// Job history is marked finished only on success; on failure it is marked failed and
			// the exception is rethrown.
			job.finishJob();
		}

		catch (Exception e) {
			if (job != null) {
				job.updateJobFailed(e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Re-sorts every next-summary-level profile produced by the last purge.
	 */
	private void updateProfileInList(Set<PurgeProfile> profile) throws SQLException, PssInternalException {
		for (PurgeProfile curProfile : profile) {
			updateProfileInList(curProfile);
		}
	}

	private void updateProfileInList(PurgeProfile curProfile) throws SQLException, PssInternalException {
		StringBuffer key = null;
		//remove the curProfile and update the profileList
		key = new StringBuffer(String.valueOf(curProfile.getInstanceId()));
		// The key joins instance id, data type and summary level with separators, matching
		// the keys built in createProfilesInformation and addNextProfile.
		key.append('_').append(curProfile.getDataTypeResource());
		key.append('_').append(curProfile.getSummaryLevel());
		// The profile is removed before its size changes, because TreeSet ordering depends on it
		// and removal after the change could fail.
		m_purgeProfileList.remove(curProfile);
		m_purgeProfileHashList.remove(key.toString());
		
		//update new profile size
		double profileOldSize = curProfile.getProfileSize();
		curProfile.updateProfileAfterPurge();
		double profileNewSize = curProfile.getProfileSize();
		
		//calculate the size difference and update DB sizes
		double sizeDifference = profileOldSize - profileNewSize;
		// Only statistics data is purged, so both the total size and the statistics size shrink by
		// the same amount.
		m_PWCurSize -= sizeDifference;
		m_StatTablesCurSize -= sizeDifference;
		
		//if the profile is not empty, then insert it again to the list 
		if (! curProfile.isEmpty()) {
			m_purgeProfileList.add(curProfile);
			m_purgeProfileHashList.put(key.toString(), curProfile);
		}
		else {
			//the profile is empty decrease the profile number
			m_profilesNumber -= curProfile.getPriority();
		}
	}

	protected void purgeData() throws Exception {
		// Shares are recomputed each pass because sizes and the total weight change after every
		// purge.
		calculateUnitSize();
		m_selectedPurgeProfile = findProfileToPurge();
		if (m_selectedPurgeProfile != null) {
			m_selectedPurgeProfile.purgeProfile(m_sumPartition);
			if (m_selectedPurgeProfile.isRunSummary()) {
				findNextSummerizedProfile(m_selectedPurgeProfile);
			} else {
				// Cleared so the caller does not re-insert profiles left over from an earlier
				// pass.
				m_nextPurgeProfiles = null;
			}
		} else {
			// the DB size is exceeded but no profile exceeds its allowed size
			logger.log(Level.WARNING, "2000365", "", null);
			// Stops the main loop, because purging would not reduce any profile.
			m_endProcess = true;
		}
	}

	protected void getAllTechPriority() throws SQLException {

		m_techPriority = new HashMap<String, Integer>();

		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = m_con.createStatement();
			rs = stmt.executeQuery(GET_TECH_PRIORITY);
			while (rs.next()) {
				m_techPriority.put(rs.getString("PWTP_TECHNOLOGY"), new Integer(rs.getInt("PWTP_SAVE_PRIORITY")));
			}
		}

		catch (SQLException e) {
			logger.log(Level.SEVERE, "2000364", null, new Object[] { e.getMessage() }, e);
			throw e;
		}

		finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	protected int getTechPriority(String tech) {
		
		// A technology missing from PS_PWTP_TECHNOLOGY_PRIORITY gets priority 0.
		Integer priority = m_techPriority.get(tech);
		if (priority == null)
			return 0;

		return priority.intValue();
	}
	
	protected void createProfilesInformation() throws Exception {

		m_purgeProfileList = new TreeSet<PurgeProfile>(m_comparator);
		m_purgeProfileHashList = new HashMap<String, PurgeProfile>();

		QueriesBuilder qb = null;
		m_profilesNumber = 0;
		ResultSet rs = null;
		PurgeProfile curProfile = null;
		DataTypes dataTypes = null;
		Set<Integer> dependencies = null;
		StringBuffer hashKey = null;
		

		try {
			qb = new QueriesBuilder("pw", true);
			// The query used to read purge information depends on whether the pw pool uses
			// partitions.
			if( ConnectionManager.getInstance().isUsingPartitions("pw", null)) {
				qb.addPreDefinedRequest("select_purge_information", "select_purge_information", null, null, "ps_pw_predefined_queries.xml", null, null, null);
			} else {
			    qb.addPreDefinedRequest("select_purge_information_no_partitions", "select_purge_information_no_partitions", null, null, "ps_pw_predefined_queries.xml", null, null, null);

			}
			
			rs = qb.executeQueryInFocalNoParse();

			while (rs.next()) {
				String tech = rs.getString("TECHNOLOGY");
				int instance = rs.getInt("INSTANCE_ID");
				int summaryLevel = rs.getInt("SUMMARY_LEVEL");
				String summaryLevelStr = rs.getString("SUMMARY_LEVEL_STR");
				int savePriority = rs.getInt("SAVE_PRIORITY");

				// create profiles
				dataTypes = m_ddmlReader.getTables().getProductDataTypes(tech);
				// One row per technology, instance and summary level; every data type of the
				// technology becomes a candidate profile.
				if (dataTypes == null)
					throw new Exception("Can't get products tables.");

				HashMap<Integer,DataType> dataTypesList = dataTypes.getDataTypes();
				for (Map.Entry<Integer, DataType> curDataType : dataTypesList.entrySet()) {
					// get data from the curDataType
					int dataType = curDataType.getKey();
					List<String> tablesNames = curDataType.getValue().getTablesNames();
					int dtSsvePriority = curDataType.getValue().getSavePriority();
					dependencies = curDataType.getValue().getDependencies();

					curProfile = PurgeProfile.handlerFactory(DBType.getPWDBType());
					curProfile.initProfile(m_jobGroup, m_ddmlReader, tech, getTechPriority(tech), instance, summaryLevel,
							summaryLevelStr, savePriority, dataType, dtSsvePriority, m_con, tablesNames, dependencies);
					// Empty profiles are neither listed nor weighted, so they never take a share
					// of the space.
					if (!curProfile.isEmpty()) {
						m_purgeProfileList.add(curProfile);
						hashKey = new StringBuffer(String.valueOf(instance));
						hashKey.append('_').append(dataType);
						hashKey.append('_').append(summaryLevel);
						m_purgeProfileHashList.put(hashKey.toString(), curProfile);
						
						// Weight is row save priority plus data type save priority;
						// calculateUnitSize divides by this total.
						m_profilesNumber += savePriority + dtSsvePriority;
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "2000364", null, new Object[] { e.getMessage() }, e);
			throw e;
		}

		finally {
			if (qb != null) {
				// Frees the query result set even when reading fails.
				qb.freeQueryResultSet();
			}
		}
	}

	/**
	 * Among the profile and its dependent data types on the same instance and summary level, picks
	 * the one with the oldest data.
	 */
	private PurgeProfile findProfileToPurge(PurgeProfile curProfile) {
		StringBuffer hashKey = null;
		// get all dependencies for the specific instance, data type, summary
		// level. if there is no
		// dependencies return the profile
		Set<Integer> dependencies = curProfile.getDependencies();
		PurgeProfile selectedProfile = curProfile;
		PurgeProfile curDepProfile = null;

		// check which of the related dependencies profiles is older
		for (int curDataType : dependencies) {
			hashKey = new StringBuffer(String.valueOf(curProfile.getInstanceId()));
			hashKey.append('_').append(curDataType);
			hashKey.append('_').append(curProfile.getSummaryLevel());
			curDepProfile = m_purgeProfileHashList.get(hashKey.toString());
			if (curDepProfile != null) { // the dependent profile may be
											// missing from the profile list
				if (curDepProfile.getOldestStartTimestamp().before(selectedProfile.getOldestStartTimestamp()))
					selectedProfile = curDepProfile;
			}
		}

		return selectedProfile;
	}

	protected PurgeProfile findProfileToPurge() {

		Set<Integer> dependencies = null;

		// go over all the profiles in the sorted list
		for (PurgeProfile curProfile : m_purgeProfileList) {
			if (curProfile.isExceedAllowedSize()) {
				// check the profile's dependencies
				dependencies = curProfile.getDependencies();
				if (dependencies == null)
					return curProfile; // there is no dependencies, this
										// profile will be purge
				else
					// there are profiles which are reference to that profile
					// and we need to choose which one to purge: the profile in
					// the dependencies list or the current profile.
					// - check which one is oldest in the other profile
					// - if the oldest is the current profile, then purge it
					// - else choose the profile which has older data and we
					// should to look in the profile list
					return findProfileToPurge(curProfile);
			}
		}
		return null;
	}

	protected void findNextSummerizedProfile(PurgeProfile purgedProfile) throws SQLException, PssInternalException {
		Set<String> nextSummaryLevels = purgedProfile.getNextSummaryLevel();

		m_nextPurgeProfiles = new HashSet<PurgeProfile>();
		for (String curSummaryLevel : nextSummaryLevels) {
			addNextProfile(curSummaryLevel, purgedProfile);
		}
	}

	private void addNextProfile(String nextSummaryLevel, PurgeProfile purgedProfile) throws SQLException,
			PssInternalException {
		PurgeProfile nextProfile = null;
		StringBuffer hashKey = null;
		
		hashKey = new StringBuffer(String.valueOf(purgedProfile.getInstanceId()));
		hashKey.append('_').append(purgedProfile.getDataTypeResource());
		// The summary level string is turned into the numeric level enum so the key matches keys
		// built from int levels.
		hashKey.append('_').append(StatisticsTable.getLevelEnum(nextSummaryLevel));
		nextProfile = m_purgeProfileHashList.get(hashKey.toString());

		if (nextProfile == null) {
			// next profile don't exist, need to create it(there is data in the
			// summary level, but the number
			// of records there is not enough to exceed the allowed size)

			DataTypes productDataTypes = m_ddmlReader.getTables().getProductDataTypes(purgedProfile.getTechnology());
			HashMap<Integer,DataType> dataTypesList = productDataTypes.getDataTypes();
			DataType curDataType = dataTypesList.get(new Integer(purgedProfile.getDataTypeResource()));
			List<String> tablesNames = curDataType.getTablesNames();
			nextProfile = PurgeProfile.handlerFactory(DBType.getPWDBType());

			// A profile created here is built from the purged profile for the next summary level
			// and only enters the sorted list after updateProfileInList.
			nextProfile.initProfile(m_jobGroup, purgedProfile, nextSummaryLevel, tablesNames);
			m_profilesNumber += nextProfile.getPriority();
		}

		// add profile to the set, don't add it to the list, profiles insert
		// after purge
		m_nextPurgeProfiles.add(nextProfile);
	}

	/**
	 * get the DB size in KB
	 */
	abstract protected double getDBSizeInKB() throws SQLException, PssInternalException;
	/**
	 * the method shrinks the database to it's minimum size  
	 * 
	 */
	abstract protected void shrinkDatabase() throws SQLException, ConnectionPoolException;

	/**
	 * get size of all stat_pw tables in the DB in KB
	 */
	abstract protected double getAllStatTableSizeInKB() throws SQLException, ConnectionPoolException;

	/**
	 * checks if the given constraint are exceeded
	 */
	abstract protected boolean isExceededSize();
}
