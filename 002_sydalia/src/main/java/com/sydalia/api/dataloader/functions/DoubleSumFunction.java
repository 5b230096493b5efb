/*
 * Keeps a running double total: each doFunc call adds the input record's in field to the output
 * record's out field, whose names init binds from configuration.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Adds the input value to the existing value.
 * 
 *
 */
public class DoubleSumFunction extends AbstractFunction {

        /** The in. */
        public String in;

        /** The out. */
        public String out;

        /**
         * {@inheritDoc}
         */
        public void init(Conf conf) {
                super.init(conf);
        }

        /**
         * {@inheritDoc}
         */
        public void doFunc(Record inputRec, Record outputRec) {
                // Example: an out of 2.5 and an in of 1.5 leave out at 4.0.
                outputRec.setDoubleValue(out, inputRec.getDoubleValue(in)
                                + outputRec.getDoubleValue(out));
        }

}
