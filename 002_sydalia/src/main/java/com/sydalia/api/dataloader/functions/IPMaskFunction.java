/*
 * Writes a masked IP for each input record to the output record. A mask string is looked up per
 * instance in the instance configuration, IPUtil turns both addresses into longs, and their
 * bitwise AND is stored in the out field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class IPMaskFunction extends AbstractFunction {

	/** The out. */
	public String out;

	/** The in. */
	public String in;

	/** The instance conf. */
	protected InstanceConf instanceConf;

	/** The field instance id. */
	protected String fieldInstanceID;

	/** The function name. */
	protected String functionName;

	/**
	 * {@inheritDoc}
	 */
	public void init(Conf conf) {
		super.init(conf);
		instanceConf = (InstanceConf) InstanceFactory.newInstance(conf
				.getConf("instance-conf"));
		// Names the instance-configuration field that holds the mask string.
		functionName = conf.getString("function-name");
		// Names the input field whose long value keys the instance-configuration lookup in doFunc.
		fieldInstanceID = conf.getString("instance-id-field");
	}

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		ReadOnlyRecord confRec = instanceConf.getRecord(new Long(inputRec.
				getLongValue(fieldInstanceID)));
		long maskIP = IPUtil.getIpInLong(confRec.getStringValue(functionName));
		long longIP = IPUtil.getIpInLong(inputRec.getStringValue(in));
		outputRec.setLongValue(out, longIP & maskIP);
	}

}
