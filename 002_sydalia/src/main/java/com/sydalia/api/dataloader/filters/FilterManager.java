package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Filter Manager is responsible for the filters that processing the records.
 * The public methods of the FilterManager class are:
 * <ul>
 *  <li>
 *    isToBeFiltered(Record record): the method gets a valid record and return
 *    boolean value that says whether or not the record need to be filtered.
 *  </li>
 * </ul>
 * 
 * The following code segment relates to those methods:<br>
 * <pre>
 *   :
 *   record = ...
 *   if(filterManager == null || !filterManager.isToBeFiltered(record)){
 *     //do the process record here
 *   }
 *   else{
 *     //the record was filtered
 *   }
 * </pre>
 *
 */
public class FilterManager implements Configurable {
	
	/** The filter array. */
	private ArrayList<FilterInterface> filterArray = new ArrayList<FilterInterface> ();
	
	/**
	 * Init the manager filter with the list of filters from the given configuration
	 */
	public void init(Conf conf) {
		
		// Filters are created in the order they appear under "filters", and that order decides
		// which filter is asked first.
		Iterator<Conf> confIterator =conf.getConf("filters").getConfs("filter");
		Conf fieldConf = null;
	    FilterInterface filterObj = null;
		while (confIterator.hasNext()){
			fieldConf = confIterator.next();
			// Each filter entry names its own class through InstanceFactory, so one list can mix
			// any FilterInterface implementations.
			filterObj = (FilterInterface)InstanceFactory.newInstance(fieldConf);
			filterArray.add(filterObj);
		}
	}
	
	/**
	 * Get the iterator of filters list
	 *
	 * @return the iterator
	 */
	public Iterator<FilterInterface> getIterator(){
	 // The iterator reads the live list, so changing the list while iterating would fail.
	 return filterArray.iterator();	
	}
	
	/**
	 * Check if the given record should be filtered. 
	 *
	 * @param record the record
	 *
	 * @return true if the record should be filtered, false otherwise
	 */
	public boolean isToBeFiltered(Record record){
		// With no filters configured the loop never runs and no record is filtered.
		boolean result = false;
		// The loop stops at the first filter that returns true, so later filters are not asked
		// about that record. The filters are therefore combined with OR.
		for(Iterator<FilterInterface> filterIter = getIterator() ; filterIter.hasNext() && !result ;){
			result = filterIter.next().isToBeFiltered(record);
		}
		return result;
	}
}
