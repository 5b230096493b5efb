/*
 * Runs a record through an ordered flow of steps, feeding every output of one step as input to the
 * next. init builds the optional maintenance record prototype and instantiates each configured
 * step in order. getStepArray picks the flow, here always the full list, and subclasses may choose
 * per record. Maintenance records go through handleMaintenanceRecord instead of doStep. A failing
 * step does not stop the flow: that call's outputs are dropped, the failure is logged, and the
 * returned status becomes an error while remaining records and steps still run.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.MaintenanceRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.LoopDebugTopicInterface;
import com.sydalia.api.dataloader.topic.MaintenanceRecordTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StepManager extends AbstractStatistics implements Step, MaintenanceRecordTopicInterface {

    /**
     * Steps in configuration order; shared by every record and by the nested subscriptions.
     */
    protected Step[] arrStep = null;
    protected MaintenanceRecord maintenanceRecord;

    public void init(Conf conf) {
        // A missing "maintenance-record" section leaves maintenanceRecord null, and
        // sendMaintenanceRecord then only logs and returns.
        initMaintenanceRecord(conf);
        Conf stepFlowConf = conf.getConf("step-flow");
        List<Conf> stepList = stepFlowConf.getConfsList("step");
        super.init(getName(conf));

        int listSize = stepList.size();
        arrStep = new Step[listSize];

        Conf stepConf = null;
        for (int i = 0; i < listSize; i++) {
            stepConf = stepList.get(i);
            // Each nested step is built and initialised from its own step section.
            arrStep[i] = (Step) InstanceFactory.newInstance(stepConf);
        }
    }

    private void initMaintenanceRecord(Conf conf) {
        try {
            maintenanceRecord = (MaintenanceRecord) InstanceFactory.newInstance(conf
                    .getConf("maintenance-record"));
        } catch (ConfigurationException e) {
            maintenanceRecord = null;
        }
    }

    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {

        StepStatus stepStatus = StepStatus.OK;

        startDebugHolder();

        List<Record> listIn = new LinkedList<Record>();
        listIn.add(record);
        List<Record> listOut = new LinkedList<Record>();
        List<Record> listTemp = null;
        // Cleared before each step call, so every call's outputs are kept or dropped according to
        // that call's own status.
        List<Record> listStepOut = new LinkedList<Record>();  //buffer for catching records produced by a particular step.
        StepStatus status = null;
        Record currRecord = null;
        Iterator<Record> iterator = null;

        Step[] curArrStep = null;
        curArrStep = getStepArray(record);

        // go through all the steps in flow
        if (curArrStep != null) {

            for (int i = 0; i < curArrStep.length; i++) {
                // listIn holds the records produced by the previous step; on the first pass only
                // the original record. E.g. if step 0 splits one record into two and step 1 drops
                // one of them, one record reaches the next step.
                iterator = listIn.iterator();

                while (iterator.hasNext()) // Execute step on each input record and add all outputs to listOut
                {
                    currRecord = iterator.next();

                    listStepOut.clear();

                    if (currRecord instanceof MaintenanceRecord) {
                        status = curArrStep[i].handleMaintenanceRecord(currRecord, listStepOut);
                    } else {
                        // Per-step timing brackets only doStep on data records; maintenance
                        // handling is not timed.
                        if (curArrStep[i] instanceof LoopDebugTopicInterface)
                            ((LoopDebugTopicInterface) curArrStep[i]).startDebugHolder();

                        status = curArrStep[i].doStep(currRecord, listStepOut);

                        if (curArrStep[i] instanceof LoopDebugTopicInterface)
                            ((LoopDebugTopicInterface) curArrStep[i]).stopDebugHolder();

                    }

                    // NOTE: simple set method wouldn't give here any result
                    if (status.isDebug() && stepStatus.isOK()) {
                        // A debug status only upgrades a plain OK; once a failure is recorded it
                        // stays, since a later debug status finds stepStatus not OK.
                        stepStatus = StepStatus.OK_WITH_DEBUG;
                    }

                    if (status.isOK()) {
                        listOut.addAll(listStepOut);// collect step out records
                    }else{
                        // Step failure
                        Logger.severe("9010019", curArrStep[i].getClass().getName(), status.getMessage());
                        Logger.config("9010048", curArrStep[i].getClass().getName(), status.getMessage(), currRecord);

                        // Each failure replaces stepStatus, so the returned message is that of the
                        // last failing call.
                        stepStatus = new StepStatus(new StringBuffer().append("Step faliure. status = ").append(status.getMessage()).toString());
                    }

                } // end while

                // prepare to next step new input and output
                listTemp = listIn;
                // Swapping reuses the two lists; clearing after the swap discards the consumed
                // inputs and gives the next step an empty output buffer.
                listIn = listOut;
                listOut = listTemp;
                listOut.clear();
                listTemp = null;

            } // end for looping all steps in flow
            // After the last step listIn holds the final outputs of the whole flow.
            if (recordList != null) // the file input manager passes no list
                recordList.addAll(listIn);
            
        }else{
            // A null flow, e.g. from DynamicStepManager for an unknown key, runs no step and adds
            // nothing to recordList.
            stepStatus = new StepStatus("Step Manager: Step flow is empty!!!");
        }

        // Timing is closed only on success, so a failed record leaves a start with no matching end
        // in the holder.
        if (stepStatus.isOK()) {
            stopDebugHolder();
        }

        return stepStatus;

    }// doStep

    /**
     * delegate to all nested steps.
     * 
     * @param topicManager
     * @see com.sydalia.api.dataloader.steps.Step#subscribe(com.sydalia.api.dataloader.topic.TopicMgr)
     */
    public void subscribe(TopicMgr topicManager) {
        topicManager.subscribe(this);
        // Each nested step subscribes itself, so topics reach the inner steps as well as this
        // manager.
        for (int i = 0; i < arrStep.length; i++) // subscribe our steps
            arrStep[i].subscribe(topicManager);
    }

    protected Step[] getStepArray(Record record) {
        return arrStep;
    }

    /*
     * defult for step manager is true(always runs)
     * 
     * @see
     * com.sydalia.api.dataloader.steps.Step#shouldRun(com.sydalia.api.dataloader
     * .infra.record.ReadOnlyRecord)
     */
    public boolean shouldRun(ReadOnlyRecord configurationRecord) {
        return true;
    }

    protected String getName(Conf conf) {
        String Name = conf.getString("name", null);
        if (Name == null) {
            Name = getClass().getName();
            // cut package name
            Name = Name.substring(Math.max(0, Name.lastIndexOf('.') + 1));
        }
        return Name;
    }

    public StepStatus handleMaintenanceRecord(Record record, Collection<Record> recordList) throws StepException {
        recordList.add(record);
        return StepStatus.OK;

    }

    /**
     * A fresh record from the maintenance prototype runs through the whole flow; outputs go to a
     * local list that is not kept, and a StepException is rethrown as TopicException.
     */
    public void sendMaintenanceRecord() throws TopicException {
        if (maintenanceRecord == null) {
            Logger.trace(LoggerContextInterface.DL_STATISTICS, Logger.FINE, "9010151");
            return;
        }
        Record maintenanceRecordToSend = maintenanceRecord.createNew();
        Collection<Record> outputRecords = new ArrayList<Record>(); 
        try {
            doStep(maintenanceRecordToSend, outputRecords);
        } catch (StepException se) {
            throw new TopicException(se); 
        }       
    }

}// class
