/*
 * Filters a record when the average of its summed fields, divided by a configurable divider, falls
 * below a threshold looked up per instance in the instance configuration. init reads the sum-field
 * lists once; isToBeFiltered then sums, averages over the counter field and compares for each
 * record.
 */
package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

/**
 * AvgConfFilter check if record correlative field contains average value that
 * is smaller than threshold value that declared in instance configuration.
 *
 */
public class AvgConfFilter extends AbstractConfFilter {
  
	/** The long sum field arr. */
	public String longSumFieldArr[];
	
  /** The double sum field arr. */
  public String doubleSumFieldArr[];
  
  /** The devider. */
  double devider;

  /**
   * {@inheritDoc}
   */
  public void init(Conf conf) {
    super.init(conf);
    devider = conf.getDouble("devider", 1000);
    try{
      // Either sum-field list may be absent: its ConfigurationException is swallowed, the array
      // stays null, and the null checks below skip that list.
      longSumFieldArr = conf.getStringArray("long-sum-fields", "field-name");
    }
    catch(ConfigurationException ce){}
    try{
      doubleSumFieldArr = conf.getStringArray("double-sum-fields",
              "field-name");
    }
    catch(ConfigurationException ce){}
  }

  /**
   * {@inheritDoc}
   */
  public boolean isToBeFiltered(Record record) {
    ReadOnlyRecord confRec = instanceConf.getRecord(new Long(record.
            getLongValue(fieldInstanceID)));
    double val = confRec.getDoubleValue(confFieldName);
    double counterVal = record.getDoubleValue(fieldName);
    double fieldVal = 0;
    if (longSumFieldArr != null){
      for (int i = 0; i < longSumFieldArr.length; i++){
        fieldVal += (double)record.getLongValue(longSumFieldArr[i]);
      }
    }
    if (doubleSumFieldArr != null) {
      for (int i = 0; i < doubleSumFieldArr.length; i++){
        fieldVal += record.getDoubleValue(doubleSumFieldArr[i]);
      }
    }
    // A zero counter never filters. Example: sums of 6000, a counter of 2 and a divider of 1000
    // give 3.0, so against a threshold of 5 the record is filtered.
    if(counterVal != 0 && !((fieldVal/counterVal)/devider >= val))
    	return true;
    else{
    	return false;
    }
  }
}
