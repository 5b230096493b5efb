/*
 * Applies every function held by a function manager, in the manager's iteration order, reading
 * from an input record and writing into an output record. The no-argument constructor needs init
 * before process; otherwise there is no function manager to iterate.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.functions.FunctionInterface;
import com.sydalia.api.dataloader.functions.FunctionsManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Iterator;

public class RecordProcessor implements Configurable
{
    protected FunctionsManager m_functionManager;

    public RecordProcessor(FunctionsManager functionManager)
    {
        m_functionManager = functionManager;
    }

    public RecordProcessor() {
    }

    public void init(Conf conf)
    {
		Conf functionConf = conf.getConf("functions");
		m_functionManager = (FunctionsManager)InstanceFactory.newInstance(functionConf);
    }

    /**
     * With no functions, outputRec is left untouched; input and output may be the same record, as
     * FilteredSummaryBranch uses it.
     */
    public void process(Record inputRec, Record outputRec)
    {
        Iterator functionIter = m_functionManager.getIterator();
        while (functionIter.hasNext())
        {
            FunctionInterface fi = (FunctionInterface)functionIter.next();
            fi.doFunc(inputRec, outputRec);
        }
    }
}
