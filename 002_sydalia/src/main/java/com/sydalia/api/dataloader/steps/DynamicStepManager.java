/*
 * Chooses, per record, a subset of the configured steps, keyed by a long field of the record. The
 * key fetches an instance configuration record, and each step is kept only if its shouldRun
 * accepts that record. The resulting ordered array is cached per key, and an
 * instance-configuration update clears the cache so flows are rebuilt on next use.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.InstanceConfTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicStepManager extends StepManager implements InstanceConfTopicInterface {

    protected InstanceConf instanceConf;
    /**
     * Name of the record field whose long value selects the flow and is the cache key.
     */
    protected String fieldKey;

    // cache of step flows per key
    // Key is the InstanceId
    HashMap<Long, Step[]> stepFlowMap = new HashMap<Long, Step[]>();

    public void init(Conf conf) {
        super.init(conf);

        Conf instanceConfConf = conf.getConf("instance-conf");
        instanceConf = (InstanceConf) InstanceFactory.newInstance(instanceConfConf);
        fieldKey = conf.getString("step-flow-key-field");

    }

    protected Step[] getStepArray(Record record) {
        Long key = new Long(record.getLongValue(fieldKey));
        Step[] stepFlowArr;
        // A cached flow is reused without asking instanceConf again.
        if (stepFlowMap.containsKey(key)) {
            stepFlowArr = stepFlowMap.get(key);
        } else { // new step flow
            int arrSize = arrStep.length;
            ArrayList<Step> al = new ArrayList<Step>(arrSize);
            Logger.trace(Logger.FINE, new StringBuffer().append("new instance entered: ").append(key.longValue()).toString());
            Logger.trace(Logger.FINE, new StringBuffer().append("instance ").append(key.longValue()).append(" step flow").toString());
            ReadOnlyRecord instanceRec = null;
            instanceRec = instanceConf.getRecord(key);
            // An unknown key returns null without caching, so StepManager.doStep reports an empty
            // flow, and the lookup is retried for the next record with that key.
            if (instanceRec == null) {
                return null;
            }
            // Configuration order is kept; e.g. steps A, B, C where only B rejects the instance
            // record give the flow [A, C].
            for (int i = 0; i < arrSize; i++) {
                if (arrStep[i].shouldRun(instanceRec)) {
                    Logger.trace(Logger.FINE, "include step:");
                    Logger.trace(Logger.FINE, arrStep[i]);
                    al.add(arrStep[i]);
                } else {
                    Logger.trace(Logger.FINE, "not include step:");
                    Logger.trace(Logger.FINE, arrStep[i]);
                }
            }
            stepFlowArr = new Step[al.size()];
            System.arraycopy(al.toArray(), 0, stepFlowArr, 0, al.size());
            stepFlowMap.put(key, stepFlowArr);
        }
        return stepFlowArr;
    }

    public void doUpdateConf() throws TopicException {
        // Emptying the cache makes every key re-evaluate shouldRun against the new instance
        // configuration.
        stepFlowMap.clear();

    }

}// DynamicStepManager
