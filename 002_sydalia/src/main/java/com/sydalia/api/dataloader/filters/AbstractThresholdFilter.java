package com.sydalia.api.dataloader.filters;

import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * This class is an abstract filter that is configured by filed name and threashold.<br>
 * Classes that extends this class should implement the isToBeFiltered method, according to thier filering logic. 
 *
 */
public abstract class AbstractThresholdFilter implements FilterInterface {
	
	/** The threshold. */
	protected String threshold;
	
	/** The field name. */
	protected String fieldName;
	
	/**
	 * Set the threashold and field name for filter
	 */
	public void init(Conf configuration) throws Exception {
		// Both values are kept as raw strings; subclasses parse the threshold into the numeric
		// type they compare against.
		fieldName = configuration.getString("field-name");
		threshold = configuration.getString("threshold");
	}
	
}
