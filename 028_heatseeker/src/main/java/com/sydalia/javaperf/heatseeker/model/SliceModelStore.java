/*
 * Contract for loading a SliceModel from some backing storage and saving one back to it.
 */
package com.sydalia.javaperf.heatseeker.model;

public interface SliceModelStore {
	
	public SliceModel loadSliceModel(boolean retainData) throws Exception;
	
	public void saveSliceModel(SliceModel surveyModel) throws Exception;
	
}
