/*
 * Derives a record's id by running a configured normalization step on the record and reading the
 * resulting long value from the configured field; parent and root ids are ignored.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.Step;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.LinkedList;

public class NormalizationIdHandler extends AbstractRecordIdHandler {

    private Step normalizationStep;
    private String fieldNormalized;

    public void init(Conf conf) {
        super.init(conf);
        normalizationStep = (Step)
                InstanceFactory.newInstance(conf.getConf("normalization-step"));
        fieldNormalized = conf.getString("field-normalized");
    }

    public Object computeRecordId(Record record, Object parentId, Object rootId) {
        try {
            // The id is read from the record after the step runs, so the step must leave the
            // normalized value in fieldNormalized; a StepException is rethrown unchecked as
            // ApiRTException.
            normalizationStep.doStep(record, new LinkedList<>());
            return new Long(record.getLongValue(fieldNormalized));
        } catch (StepException e) {
            throw new ApiRTException(e);
        }
    }
}
