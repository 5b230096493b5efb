/*
 * Masks an IP address that is already held as a long and writes the result in string form. init
 * builds the instance-configuration source and reads which config key holds the mask and which
 * input field carries the instance id. doFunc looks up that instance's record, converts its mask
 * string with IPUtil, ANDs it with the input value and formats the result.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class IPMaskLongToStrFunction extends AbstractFunction {
   protected InstanceConf instanceConf;
   protected String fieldInstanceID;
   protected String functionName;

   public String out;
   public String in;

   public void init(Conf conf) {
      super.init(conf);

      instanceConf = (InstanceConf) InstanceFactory.newInstance(conf.getConf("instance-conf"));
      functionName = conf.getString("function-name");
      fieldInstanceID = conf.getString("instance-id-field");
   }

   public void doFunc(Record inputRec, Record outputRec) {
      ReadOnlyRecord confRec = instanceConf.getRecord(new Long(inputRec.getLongValue(fieldInstanceID)));
      long maskIP = IPUtil.getIpInLong(confRec.getStringValue(functionName));
      long longIP = inputRec.getLongValue(in);
      // Only bits set in both values survive, e.g. 0xC0A8054D & 0xFFFFFF00 gives 0xC0A80500.
      long afterMask = longIP & maskIP;
      outputRec.setStringValue(out,IPUtil.getIpInString(afterMask));
   }
}
