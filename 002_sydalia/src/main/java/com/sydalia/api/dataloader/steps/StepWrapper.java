package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

/**
 * ******pay attension*****
 * this is a simple dynamic steps way that we require
 * attensions. we don't follow here max performance required rules.
 */
public class StepWrapper extends AbstractStep {

    protected Step innerStep;


    public void init(Conf conf) {
        super.init(conf);

        //create inner record steps
        innerStep = (Step)InstanceFactory.newInstance(conf.getConf("inner-step"));
    }


    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {
        
        // All work is delegated to the inner step, so this wrapper's own debug holder and run
        // property only affect how StepManager handles it.
        return innerStep.doStep(record, recordList);
    }
}// StepWrapper
