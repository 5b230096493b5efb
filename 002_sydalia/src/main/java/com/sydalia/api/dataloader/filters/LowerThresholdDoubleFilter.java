package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * This class represents a filter which filters a field which value is smaller
 * than a certain threshold.<br> 
 * It gets a filed name and a threshold and filter any record which the field's
 * value is smaller than the given threshold.
 *  
 *
 */
public class LowerThresholdDoubleFilter extends AbstractThresholdFilter {
	
	/** The double threshold. */
	private double doubleThreshold;
	
	/**
	 * Init the filter by the field name and threshold, and parse the threashold
	 */
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		// A threshold that is not a number throws NumberFormatException from init.
		doubleThreshold = Double.parseDouble(threshold);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isToBeFiltered(Record record) {
		//record which is smaller then threshouls should be filtered
	    if(record.getDoubleValue(fieldName) < doubleThreshold){
	    	// Only values strictly below the threshold are filtered. A value equal to the
	    	// threshold is kept.
	    	return true;
	    }
		return false;
	}
	
}
