package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Change the value of the output value to be the avarage of input value and
 * previous value, according to avarage formula: [v1*w1 + v2*w2] / [w1+w2]
 * 
 *
 */
public class DoubleAvgFunction extends AbstractFunction {

        /** The in_value. */
        public String in_value;

        /** The in_weight. */
        public String in_weight;

        /** The out_value. */
        public String out_value;

        /** The out_weight. */
        public String out_weight;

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
                // When the combined weight is zero the stored value is left unchanged, which
                // avoids dividing by zero.
                if (outputRec.getDoubleValue(out_weight)
                                + inputRec.getDoubleValue(in_weight) != 0) {
                        // The input value is read as a long and the stored one as a double. For
                        // example, 10 with weight 1 and 20 with weight 3 gives (10 + 60) / 4 =
                        // 17.5.
                        double avg = (outputRec.getDoubleValue(out_value)
                                        * outputRec.getDoubleValue(out_weight)
                                        + inputRec.getLongValue(in_value)
                                        * inputRec.getDoubleValue(in_weight))
                                        / (outputRec.getDoubleValue(out_weight)
                                                        + inputRec.getDoubleValue(in_weight));
                        // Only the value is written. Summing the weights into out_weight is left
                        // to another function.
                        outputRec.setDoubleValue(out_value, avg);
                }
        }

}
