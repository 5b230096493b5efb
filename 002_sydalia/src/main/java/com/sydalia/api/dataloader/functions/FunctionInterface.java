package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * A function of a step: it reads fields of inputRec and sets fields of outputRec.
 */
public interface FunctionInterface extends Configurable
{
	/**
	 * Results go into outputRec, which the caller supplies; nothing is returned.
	 */
	void doFunc(Record inputRec, Record outputRec);
}
