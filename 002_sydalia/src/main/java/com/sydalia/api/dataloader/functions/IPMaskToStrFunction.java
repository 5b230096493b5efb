/*
 * Masks an IP address that arrives as a string and writes the masked address back as a string.
 * init builds the instance-configuration source and reads the mask's config key and the
 * instance-id field name. doFunc fetches the per-instance record, converts both mask and address
 * to longs with IPUtil, ANDs them and formats the result.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class IPMaskToStrFunction extends AbstractFunction {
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
      // Unlike the long-input variant, the address is parsed here, so both operands share one
      // numeric form before the bitwise AND.
      long longIP = IPUtil.getIpInLong(inputRec.getStringValue(in));
      long afterMask = longIP & maskIP;
      outputRec.setStringValue(out, IPUtil.getIpInString(afterMask));
   }
}
