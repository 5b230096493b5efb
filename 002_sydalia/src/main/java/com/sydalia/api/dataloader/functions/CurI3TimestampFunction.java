package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.I3Time;

/**
 * Put the current time as the value of the field "out" in the
 * output record
 * using the I3Time class.
 * 
 *
 */
public class CurI3TimestampFunction extends AbstractFunction {

        /** The out. */
        public String out;

        /**
         * {@inheritDoc}
         */
        public void doFunc(Record inputRec, Record outputRec) {
                // The value comes from I3Time rather than System.currentTimeMillis, so its unit is
                // whatever I3Time uses.
                outputRec.setLongValue(out, I3Time.getTime());
        }
}
