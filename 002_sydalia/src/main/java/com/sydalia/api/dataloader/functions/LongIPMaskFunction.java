/*
 * Applies a per-instance IP mask to a long address and keeps the result as a long. init builds the
 * instance-configuration source and reads the mask's config key and the instance-id field. doFunc
 * reads the instance id from the input, fetches that instance's record, converts its mask string
 * with IPUtil, and writes the AND of mask and address.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class LongIPMaskFunction extends AbstractFunction {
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
      // No string conversion happens, so the result feeds other long-based steps directly.
      outputRec.setLongValue(out,longIP & maskIP);
   }
}
