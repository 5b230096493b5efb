package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * This filter check if record correlative field contains value that is
 * smaller than threshold value that declared in instance configuration.
 *
 */
public class LongConfFilter extends AbstractConfFilter {
    /**
     * Integer divider: the division below is integer division, so with 1000 a value of 2999
     * becomes 2 before the comparison.
     */
    long devider;
    
  /**
   * {@inheritDoc}
   */
  public void init(Conf conf) {
    super.init(conf);
    // With no "devider" key the value is divided by 1000.
    devider = conf.getLong("devider", 1000);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isToBeFiltered(Record record) {
    ReadOnlyRecord confRec = instanceConf.getRecord(new Long(record.getLongValue(fieldInstanceID)));
    double val = confRec.getDoubleValue(confFieldName);
    long fieldVal = record.getLongValue(fieldName);
    // The long quotient is widened to double only for the comparison. A quotient equal to the
    // configured value keeps the record.
    if (fieldVal/devider >= val) {
      return false;
    }
    else {
      return true;
    }
  }
}
