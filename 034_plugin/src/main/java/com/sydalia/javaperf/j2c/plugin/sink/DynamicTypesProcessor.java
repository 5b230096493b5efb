/*
 * Does nothing before processing, then after processing asks the shared DynamicTypesManager
 * singleton to refresh types asynchronously, passing false.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.types.DynamicTypesManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;

public class DynamicTypesProcessor implements GlobalDataProcessingUnit {

	/**
	 * Obtained once when the class loads and shared by every instance of this processor.
	 */
	private static final DynamicTypesManager dynamicTypesManager = DynamicTypesManager.getInstance();

	public void preProcess(GlobalData globalData, DataLoader loader) {
	}
	
	public void postProcess(GlobalData globalData, DataLoader loader) {
		dynamicTypesManager.asyncRefreshTypes(false);
	}
}
