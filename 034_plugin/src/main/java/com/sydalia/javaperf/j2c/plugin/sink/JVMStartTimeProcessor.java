package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.JVMStartDBHandle;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;

import java.util.Map;

/**
 * The role of this unit is to maintain the association between the JVM instance name and its start time.
 * It maintains one copy of the start time per JVM Instance.
 * The start time is stored in the database only when it is newer than the known value.   
 */
public class JVMStartTimeProcessor implements GlobalDataProcessingUnit {
	
	//-----------------------------------------------------------------------------
	// Implement GlobalDataProcessingUnit
	//-----------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#postProcess(
	 *                                        com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *											  com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void postProcess(GlobalData globalData, DataLoader dataLoader) {
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#preProcess(
	 *                                        com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *		                                    com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void preProcess(GlobalData globalData, DataLoader dataLoader) {
		// Get the map between the JVM instance name and its start time.
		Map startupTimes = ApplicationStatusManager.getInstance().getStartupTimes();
		// The map is shared across cycles, so the stored value is the newest start time seen for
		// this JVM name.
		Long prevStartupTime = (Long)startupTimes.get(globalData.getJVMName());
		// An equal or older start time means no restart was seen, so nothing is written; a first
		// sighting has no entry and always falls through.
		if ((prevStartupTime != null) && (prevStartupTime >= globalData.getJvmStartupTime())) {
			return;
		}
		Long jvmStartTime = new Long(globalData.getJvmStartupTime());
		// The map is updated before the database handle is created, so a failure below still
		// leaves the new time recorded.
		startupTimes.put(globalData.getJVMName(), jvmStartTime);
		// Update new JVM Start time in the database.
		JVMStartDBHandle handle = dataLoader.createJVMStartDBHandle();
		handle.setJVMStartTime(jvmStartTime);
	}
}
