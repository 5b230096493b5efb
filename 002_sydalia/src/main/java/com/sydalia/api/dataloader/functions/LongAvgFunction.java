/*
 * Folds an input value and its weight into a weighted average kept in the output record.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class LongAvgFunction extends AbstractFunction 
{
	
  public String in_value;
  public String in_weight;
  public String out_value;
  public String out_weight;
  
  public void init(Conf conf) 
  {
    super.init(conf);
  }
  
  public void doFunc(Record inputRec, Record outputRec) 
  {
     // Integer arithmetic truncates. For example, out 10 with weight 2 and in 4 with weight 1 give
     // (20+4)/3 = 8. A total weight of 0 makes the division throw. Only out_value is written.
     long avg=(outputRec.getLongValue(out_value)*outputRec.getLongValue(out_weight)+
    		   inputRec.getLongValue(in_value)*inputRec.getLongValue(in_weight))/(outputRec.getLongValue(out_weight) + 
                 inputRec.getLongValue(in_weight));
     
     outputRec.setLongValue(out_value,avg);
        
  }

}
