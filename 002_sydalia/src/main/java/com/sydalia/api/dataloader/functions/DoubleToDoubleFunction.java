package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Receives double value and sets it the value of another "out" field.
 * 
 *
 */
public class DoubleToDoubleFunction extends AbstractFunction {
  
  /** The in. */
  public String in;
  
  /** The out. */
  public String out;

  /**
   * {@inheritDoc}
   */
  public void doFunc(Record inputRec, Record outputRec) {
    // Overwrites the output field, whatever it held before.
    outputRec.setDoubleValue(out , inputRec.getDoubleValue(in));
  }
}
