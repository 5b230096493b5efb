package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Collection;

/**
 * This step is a example of data record processing
 * This one we use for testing so not very interesting.
 */

public class TestLogicStep extends AbstractStep {

    public String startTime;
    public String domainName;
    public String url;
    public String domainID;
    public String urlID;
    public String timestamp;
    public String instanceID;    
    public String pageViewSum;
    public String extendedPageViewSum;
    public String basicPageViewSum;
    public String waitPeriod;
   
    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException
    {
        // round start time down to a 15 minutes slot
        record.setLongValue(timestamp, record.getLongValue(startTime)/900000L*900000L);

        record.setLongValue(pageViewSum, 1L);
        record.setLongValue(extendedPageViewSum, 1L);

        record.setLongValue(waitPeriod, 7000L);

        // The domain and url values must be non-null, otherwise hashCode throws.
        String aDomainName = record.getStringValue(domainName);
        String aURL = record.getStringValue(url);

        // String hash codes are used as ids. They can be negative and two different strings can
        // share the same id.
        long longDomainId = aDomainName.hashCode();
        long longURLId = aURL.hashCode();

        record.setLongValue(domainID, longDomainId);
        record.setLongValue(urlID, longURLId);

        recordList.add(record);

        return StepStatus.OK;
    }
}// TestLogicStep
