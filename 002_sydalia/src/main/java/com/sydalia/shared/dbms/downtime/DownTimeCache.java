package com.sydalia.shared.dbms.downtime;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.DataProvider.DstRequestNotifyOnly;
import com.sydalia.shared.util.sync.SyncComm.DstMsgHandlerNotifyOnly;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * This Class keeps in memory all time slices that should be treated as down-time
 */
public class DownTimeCache extends DstMsgHandlerNotifyOnly
{

	//a windows of time (2 days by default) forward and backward from current time
	//the singleton is automatically created when the first request occurs.

	private static DownTimeCache singelton = null;

	//holds all installations down-time mapping for each installation.
	//each installation can keep few ranges which are not sequential. 
	//the inner HashMap keeps slices (5 minutes) with null value.
	private HashMap<Integer, HashMap<Timestamp, Object> > dtHash = null;

	//includes offset from now
	private Timestamp fromDay = null;
	private Timestamp toDay = null; 

	//forward and backward window time
	private static final int DEFAULT_DAYS_RANGE = 2;

	private Logger m_logger = LogService.loadLogger
			("com.sydalia.shared.dbms.downtime", null, "IN", "INBA", null, null, false, null);

	private Object syncObj = new Object();


	public synchronized static DownTimeCache getInstance() throws PssInternalException
	{
		if (singelton == null) {
			DownTimeCache cache = new DownTimeCache();
			cache.refreshCache();
			singelton = cache;
		}
		return singelton;
	}


	/**
	 * Public method to determine if a slice (5 min interval) is in down-time
	 * @param instance
	 * @param sliceTime
	 * @return 
	 * @throws Exception
	 */
	public boolean isSliceInDownTime(int instance, Timestamp sliceTime) throws Exception
	{
		//drop the sub-second part so the slice matches the cached keys
		Timestamp tempSliceTime = new Timestamp(sliceTime.getTime());
		// Keys are stored as whole timestamps from the query, so a slice only matches when its
		// sub-second part is zero; sliceTime must not be null.
		tempSliceTime.setNanos(0);

		// The window bounds are inclusive; a slice equal to fromDay or toDay is answered from the
		// current cache without a reload.
		if (tempSliceTime.getTime() < fromDay.getTime() || 
				tempSliceTime.getTime() > toDay.getTime()) {
			//correct the cache (behind or forward)
			//if the window start is three or more days old, refresh it around now
			if (DateUtil.addDays(fromDay, 3).getTime() <= I3Time.getTime())
				refreshCache();
			//extend the window so that it covers the requested slice
			if (tempSliceTime.getTime() < fromDay.getTime())
				synchronized (syncObj) {
					// Widening rebuilds the whole map for every instance over the new range, so
					// one far-off slice can make the reload span many days.
					refreshCache(tempSliceTime, toDay);
				}
			else if (tempSliceTime.getTime() > toDay.getTime())
				synchronized (syncObj) {
					refreshCache(fromDay, tempSliceTime);
				}
		}
		HashMap<Timestamp, Object> instanceHash;		
		synchronized (syncObj) {
			// A missing entry means no down-time range intersected the window for that instance,
			// which is reported as not in down-time.
			instanceHash = dtHash.get(new Integer(instance));
		}

		if (instanceHash == null) {
			return false;
		}
		return instanceHash.containsKey(tempSliceTime);
	}

	/**
	 * Refresh the cache with data relative to now using default forward and backward time range.
	 * start and end dates are both set to 0:0:0
	 * @throws PssInternalException
	 */
	public void refreshCache() throws PssInternalException 
	{
		Timestamp t = new Timestamp(System.currentTimeMillis());
		String sTimestamp = t.toString();
		// Keeps the first 11 characters ("yyyy-mm-dd ") and appends midnight, e.g. 2003-11-14
		// 16:20:05.3 becomes 2003-11-14 00:00:00.0.
		t = Timestamp.valueOf(new StringBuffer().append(sTimestamp.substring
				(0,11) ).append("00:00:00.0").toString());

		// With the default of 2 days the window runs from midnight two days back to midnight two
		// days ahead, four days in all.
		Timestamp from = DateUtil.DecreaseDays(t, DEFAULT_DAYS_RANGE);
		Timestamp to = DateUtil.addDays(t, DEFAULT_DAYS_RANGE);
		refreshCache(from, to);
	}


	/**
	 * refresh the cache for all installations in given time window
	 *
	 */
	private void refreshCache(Timestamp fromTime, Timestamp toTime) throws PssInternalException 
	{		
		// The bounds are assigned outside syncObj, so a reader may briefly see new bounds with the
		// old map.
		fromDay = fromTime;
		toDay = toTime;
		synchronized (syncObj) {
			// A new map replaces the old one rather than clearing it, so a caller already holding
			// an instance map keeps reading the previous data.
			dtHash = new HashMap<Integer, HashMap<Timestamp,Object> >();
			buildCache(fromTime, toTime, -1);
		}
	}

	/**
	 * Builds inner HashMap for given timer range. 
	 * If instance is given then get all slices in range only for installation with instance id instanceId
	 * @param fromTime
	 * @param toTime
	 * @param instance
	 * @throws PssInternalException
	 */
	private void buildCache(Timestamp fromTime, Timestamp toTime, int instance) throws PssInternalException 
	{
		ConnectionManager cm = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sqlQuery = null;

		sqlQuery = new StringBuffer().
				append(" SELECT INDC_INCE_ID, INDC_START_TIME, INDC_END_TIME FROM " +
						"PS_INDC_DOWNTIME_CALENDAR WHERE " +
						"((INDC_START_TIME between ? and ?) or (INDC_END_TIME between ? and ?) " +
						"or (INDC_START_TIME < ? and INDC_END_TIME > ?)) " +
				" AND INDC_DELETED = 'F'").
				append((instance != -1 ? new StringBuffer().append(" AND INDC_INCE_ID = ").append(instance).toString(): "")).
				append(" ORDER BY INDC_INCE_ID, INDC_START_TIME").toString();

		try {
			cm =  ConnectionManager.getInstance();
			con = cm.getConnection("pw");

			//This will keep presentation object alive
			((ConnectionTimestamp)con).setActivatePres(true);
			pstmt = con.prepareStatement(sqlQuery);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 1, fromTime);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 2, toTime);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 3, fromTime);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 4, toTime);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 5, fromTime);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 6, toTime);

			rs = pstmt.executeQuery();

			int lastInstance = -1;
			HashMap<Timestamp,Object> currHash = null;

			while (rs.next()) {
				int currInstance = rs.getInt(1);
				Timestamp currFrom = rs.getTimestamp(2);
				Timestamp currTo = rs.getTimestamp(3);

				//new instance
				if (lastInstance != currInstance) {
					lastInstance = currInstance;
					//initial capacity: 48 hours of 5 minute slices
					currHash = new HashMap<Timestamp,Object>(576);
					dtHash.put(new Integer(currInstance), currHash);
				}

				// Both ends are included: a range 10:00 to 10:10 yields slices 10:00, 10:05 and
				// 10:10. A range with end before start adds nothing.
				while (currFrom.getTime() <= currTo.getTime()) {
					//step through the range in 5 minute slices
					Timestamp currTimeSlice = new Timestamp(currFrom.getTime());
					if (currHash != null) {
						currHash.put(currTimeSlice, null);
					}
					// 300000 ms is 5 minutes. Slices follow the row's start time, so a start not
					// on a 5 minute boundary gives keys that whole-slice lookups will not match.
					currFrom.setTime(currFrom.getTime() + 300000L);
				}				
			}

			rs.close();
			pstmt.close();
			cm.freeConnection(con);

		} catch (Exception ex) {
			m_logger.log(Level.SEVERE, "2050147",null, new Object[]{sqlQuery}, ex);
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
				if (cm != null)
					cm.freeConnection(con);
			} catch (Exception ex1) {}

			// The error is rethrown as InfraException so callers see the refresh fail; fromDay and
			// toDay are already moved and the map is partly filled.
			throw new InfraException(ex,"refresh failed");
		} 
	}



	/**
	 * Callback method that should be called when new down time time range is been updated in down time calendar screens
	 * @param data
	 */
	public void handleEvent(DstRequestNotifyOnly data)
	{
		try
		{
			// Each calendar change reloads the default window around now and drops any widening
			// done for earlier lookups.
			getInstance().refreshCache();
		}catch (Exception ex) 
		{
			//refresh failures are ignored
		}
	}

	public static void main(String[] args)
	{
		try {		
			DownTimeCache downTimeCache1 = DownTimeCache.getInstance();

			Timestamp t = Timestamp.valueOf("2003-11-14 16:00:00.0");
			boolean b = downTimeCache1.isSliceInDownTime(1031, t);
			System.out.println(new StringBuffer().append("result of ").append(t.toString())
					.append(" = ").append(b).toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
