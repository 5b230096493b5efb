package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The maintenance of the warehouse's database: the work that OracleMaintain and SqlServerMaintain
 * do each their own way, on the connection and job group they are built with.
 */
public abstract class MaintainDB {

	protected Logger m_logger = Maintain.logger;

	protected Connection m_con;

	protected JobGroup m_jobGroup;

	/** The job history entry of the step running now; used only when addJob() is true. */
	protected JobHistory m_jh;

	protected String m_errorMsg;

	/**
	 * Defaults to true, so every step is recorded until setAddJob(false) is called.
	 */
	private boolean m_addJob = true;

	public MaintainDB(Connection con, JobGroup jobGroup) {
		m_con = con;
		m_jobGroup = jobGroup;
	}

	/**
	 * Builds the maintenance of the warehouse's database type: "oracle" or "mssql".
	 */
	public static MaintainDB produce(Connection con, JobGroup jobGroup) throws PssInternalException {
		// The type is read through DBType, not from con. Any value other than "oracle" or "mssql"
		// (case ignored) throws InfraException.
		String poolType = DBType.getPWDBType();
		if (poolType.equalsIgnoreCase("oracle"))
			return new OracleMaintain(con, jobGroup);
		if (poolType.equalsIgnoreCase("mssql"))
			return new SqlServerMaintain(con, jobGroup);
		throw new InfraException(null, "PW type is not valid: " + poolType);
	}

	/** Whether each step is recorded as a job of its own in the job group. */
	public void setAddJob(boolean addJob) {
		m_addJob = addJob;
	}

	protected boolean addJob() {
		return m_addJob;
	}

	public abstract void computeStatisticsForTable(Table table, String userName) throws PssInternalException;

	public abstract void fixPartitionRange(Connection con);

	public abstract void rebuildIndexes(Connection con, ConnectionManager cm, boolean rebuildJobs);

	public abstract void recompileViews(Connection con);

	/**
	 * Removes the rows of PS_PWPR_PARTITION_RANGE of a partition, or of one of its subpartitions
	 * when subPartitionName is given.
	 */
	protected void deletePartitionRange(Connection con, String tableName,
			String partitionName, String subPartitionName) throws Exception {
		// The subpartition condition and its third placeholder are added together, so the bound
		// values always match the marks. With no subpartition, every row of the table's partition
		// is deleted.
		PreparedStatement stmt = con.prepareStatement("DELETE FROM PS_PWPR_PARTITION_RANGE "
				+ "WHERE PWPR_TABLE_NAME = ? AND PWPR_PARTITION_NAME = ?"
				+ (subPartitionName == null ? "" : " AND PWPR_SUBPARTITION_NAME = ?"));
		try {
			stmt.setString(1, tableName);
			stmt.setString(2, partitionName);
			if (subPartitionName != null)
				stmt.setString(3, subPartitionName);
			stmt.executeUpdate();
		} finally {
			// The statement is closed in finally, so it is released even when the delete throws.
			// The connection is left open because it belongs to the caller.
			stmt.close();
		}
	}
}
