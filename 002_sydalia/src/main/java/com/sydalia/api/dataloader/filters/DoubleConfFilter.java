package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * This filter checks if a certain counter field in a record is smaller than
 * a double value which is defined in the instance conf.
 *
 */
public class DoubleConfFilter extends AbstractConfFilter {

  /**
   * {@inheritDoc}
   */
  public void init(Conf conf) {
    super.init(conf);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isToBeFiltered(Record record) {
    // The threshold comes from the configuration record of the instance named in this record, so
    // it can differ from record to record.
    ReadOnlyRecord confRec = instanceConf.getRecord(new Long(record.getLongValue(fieldInstanceID)));
    double val = confRec.getDoubleValue(confFieldName);
    double fieldVal = record.getDoubleValue(fieldName);

    // the record should be filtered only if the given field value is smaller
    // than the value from the instance conf.
    if (fieldVal >= val) {
      return false;
    }
    else {
      return true;
    }
  }
}
