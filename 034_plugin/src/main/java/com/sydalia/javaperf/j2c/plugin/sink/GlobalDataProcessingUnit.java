package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.lib.aggregator.GlobalData;

/**
 * Defines two callbacks, preProcess and postProcess, each given the GlobalData and the DataLoader
 * in use.
 */
public interface GlobalDataProcessingUnit {
	public void preProcess(GlobalData globalData, DataLoader loader);
	public void postProcess(GlobalData globalData, DataLoader loader);

}
