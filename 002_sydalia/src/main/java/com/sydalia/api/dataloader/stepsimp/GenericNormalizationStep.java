package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.functions.FunctionInterface;
import com.sydalia.api.dataloader.functions.FunctionsManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Iterator;

/**
 * Normalization step whose filling is driven entirely by the configured functions under
 * "functions", instead of by fixed field copies.
 */
public class GenericNormalizationStep extends BasicNormalizationStep
{
    FunctionsManager functionsManager;
    /**
     * @see Step#init(Conf) Step#init(Conf)
     */
    public void init(Conf conf)
    {
        super.init(conf);
        Conf functionConf = conf.getConf("functions");
        // The manager type comes from the configuration, so any FunctionsManager implementation
        // can be plugged in here.
        functionsManager = (FunctionsManager) InstanceFactory.newInstance(functionConf);
    }
    /**
     * Fill the new record.
     *
     * @param newRecord  The new record.
     * @param baseRecord The base record with the new values.
     * @return The <code>newRecord</code> after it was filled.
     */
    protected Record fillRecord
    (Record newRecord, Record baseRecord) throws StepException
    {
        // Functions run in the manager's iteration order, each reading the base record and writing
        // into the new one. A later function can overwrite a field set by an earlier one, so the
        // order matters. With no functions, newRecord comes back untouched.
        Iterator<FunctionInterface> functionIter = functionsManager.getIterator();
        FunctionInterface fi;
        while (functionIter.hasNext())
        {
            fi = functionIter.next();
            fi.doFunc(baseRecord,newRecord);
        }
        return newRecord;
    }

}
