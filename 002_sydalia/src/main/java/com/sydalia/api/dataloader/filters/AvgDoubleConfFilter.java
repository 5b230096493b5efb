package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * This filter check if record correlative field contains average value that is
 * smaller than threshold value that declared in instance configuration.
 *
 */
public class AvgDoubleConfFilter extends AbstractConfFilter {

  /** The sum field arr. */
  public String sumFieldArr[];

  /**
   * {@inheritDoc}
   */
  public void init(Conf conf) {
    // Unlike AvgConfFilter, "sum-fields" is required here, and the average is not divided by
    // anything.
    super.init(conf);
    sumFieldArr = conf.getStringArray("sum-fields", "field-name");
  }

  /**
   * {@inheritDoc}
   */
  public boolean isToBeFiltered(Record record) {
    ReadOnlyRecord confRec = instanceConf.getRecord(new Long(record.getLongValue(fieldInstanceID)));
    double val = confRec.getDoubleValue(confFieldName);
    double counterVal = record.getDoubleValue(fieldName);
    double fieldVal = 0;
    for (int i = 0; i < sumFieldArr.length; i++) {
      fieldVal += record.getDoubleValue(sumFieldArr[i]);
    }
    // A zero counter never filters. For example, sums totalling 30 over a counter of 3 give 10,
    // which is filtered only when the configured value is above 10.
    if(counterVal != 0 && !((fieldVal/counterVal) >= val))
    	return true;
    else{
    	return false;
    }
  }
}
