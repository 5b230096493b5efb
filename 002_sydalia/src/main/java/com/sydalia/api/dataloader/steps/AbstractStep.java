/*
 * Base for configurable steps. init announces itself, names the step and starts its statistics
 * holder, then binds configured names into public String fields by reflection. It can also build a
 * StepRunProperty that decides per configuration record whether the step runs. Maintenance records
 * pass through unchanged, and subscribe registers the step with the topic manager.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

/**
 * generic step.
 */
public abstract class AbstractStep extends AbstractStatistics implements Step {

    public String _DEBUG = "NONE";

    protected StepRunProperty stepRunProperty;

    private String stepName;

    /**
     * implementation for initialization of configuration requires field
     * mapping. each bound field should be a public String field of the step.
     */
    public void init(Conf conf) {

        announceInitStart(conf);

        // getStepName caches its result, so the init announcement and the statistics holder use
        // the same name.
        super.init(getStepName(conf));
        Conf confFields = null;
        try {
            // A missing "fields" section is ignored: the catch leaves confFields null and no field
            // is bound.
            confFields = conf.getConf("fields");
        } catch (ConfigurationException ex) {
        }

        if (confFields != null) {
            Iterator<Conf> fields = confFields.getConfs("field");
            Conf filedsConf = null;
            Field currField = null;

            while (fields.hasNext()) {
                filedsConf = fields.next();
                try {
                    // Each entry names a public field of the concrete class by "name" and sets it
                    // to the "bind-name" string; e.g. name "url", bind-name "URL" sets this.url to
                    // "URL". A missing, non-public or non-String field surfaces as
                    // ConfigurationException.
                    currField = getClass().getField(filedsConf.getString("name"));
                    currField.set(this, filedsConf.getString("bind-name"));
                } catch (Exception ex) {
                    throw new ConfigurationException(ex);
                }
            }
        }

        Conf propertyConf = null;
        try {
            // Without a "step-run-property" section stepRunProperty stays null, and shouldRun then
            // returns true for every record.
            propertyConf = conf.getConf("step-run-property");
        } catch (ConfigurationException ce) {
            stepRunProperty = null;
        }
        if (propertyConf != null)
            stepRunProperty = (StepRunProperty) InstanceFactory.newInstance(propertyConf);

    }

    /**
     * 
     * @see com.sydalia.api.dataloader.steps.Step#subscribe(com.sydalia.api.dataloader.topic.TopicMgr)
     */
    public void subscribe(TopicMgr topicManager) {
        topicManager.subscribe(this);
    }

    // step action methods (alphabetical order)

    /**
     * 
     * @see com.sydalia.api.dataloader.steps.Step#shouldRun(com.sydalia.api.dataloader.infra.record.ReadOnlyRecord)
     */
    public boolean shouldRun(ReadOnlyRecord configurationRecord) {
        boolean shouldRun = true;
        if (stepRunProperty != null)
            shouldRun = stepRunProperty.shouldRun(configurationRecord);
        return shouldRun;
    }

    // Utilities methods (alphabetical order)
    protected void announceInitStart(Conf conf) {
        Logger.trace(Logger.FINEST, new StringBuffer().append(getStepName(conf)).append("::init() start").toString());
    }

    protected String getStepName(Conf conf) {
        // The first call fixes the name, so later calls ignore their conf argument.
        if (stepName != null) return stepName;
        stepName = conf.getString("name", null);

        if (stepName == null) {
            // lastIndexOf gives -1 when there is no dot, so adding 1 keeps the whole name;
            // "a.b.MyStep" becomes "MyStep".
            stepName = getClass().getName();

            // cut package name
            stepName = stepName.substring(Math.max(0, stepName.lastIndexOf('.') + 1));
        }

        return stepName;
    }

    public StepStatus handleMaintenanceRecord(Record record, Collection<Record> recordList) throws StepException {

        // The maintenance record is forwarded unchanged so the following steps receive it too.
        recordList.add(record);
        return StepStatus.OK;
    }

}// AbstractStep
