package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Comparator;

/**
 * Orders SLA rules by rule type ascending, then by the SLA rule string in descending order within
 * the same type.
 */
public class SLARuleComparator implements Comparator<Object>, Configurable
{
    /**
     * The name of the field containing the rule type
     */
    protected String ruleType;

    /**
     * The name of the field containing the SLA rule.
     */
    protected String slaRule;

    /**
     * Initializes the comparator
     *
     * @param configuration The configuration object that defines how to get configuration
     * values from it.
     *
     */
    public void init(Conf configuration)
            throws Exception
    {
        ruleType=configuration.getString("rule-type-field");
	    slaRule=configuration.getString("sla-rule-field");
    }


   /**
     * Compare function implementation.
     *
     * @param  o1 The first record.
     * @param  o2 The Second record.
     * @return A negative value if record1 should appear before record2, positive
     * if record2 should appear before record1 and 0 if records are equal.
     */
    public int compare(Object o1, Object o2)
    {
    	ReadOnlyRecord r1 = (ReadOnlyRecord) o1;
        ReadOnlyRecord r2 = (ReadOnlyRecord) o2;

        // Rule type is the primary key. The string field is consulted only when both rule types
        // are equal.
        if(r1.getLongValue(ruleType) != r2.getLongValue(ruleType))
            return (int)(r1.getLongValue(ruleType)-r2.getLongValue(ruleType));
        
        // The minus sign reverses the natural string order, for example putting "b" before "a". A
        // null slaRule value in r1 throws here.
        return - r1.getStringValue(slaRule).compareTo(r2.getStringValue(slaRule));
    }
}
