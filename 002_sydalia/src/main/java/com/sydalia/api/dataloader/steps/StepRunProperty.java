package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class takes a set of configured properties, each with its allowed
 * values, and returns true if the record's value of every property is one of
 * its allowed values.
 */

public class StepRunProperty implements Configurable {

    protected HashMap<String,HashSet<String>> propertyMap = null;

    public void init(Conf conf) {
        // This is rebuilt on every init. A repeated property name replaces the earlier set of
        // values.
        propertyMap = new HashMap<String,HashSet<String>>();
        Conf propertyConf;
        Iterator<Conf> propertyIter = conf.getConfs("property");
        Iterator<Conf> valIter;
        String propertyName;
        String value;
        HashSet<String> valSet;
        while (propertyIter.hasNext()) {
            propertyConf = propertyIter.next();
            propertyName = propertyConf.getString("property-name");
            valIter = propertyConf.getConfs("property-values");
            valSet = new HashSet<String>();
            while (valIter.hasNext()) {
                // Only the first property-value of each property-values entry is read.
                value = valIter.next().getString("property-value");
                valSet.add(value);
            }

            propertyMap.put(propertyName, valSet);
        }
    }

    // returns true if all conditions are met
    public boolean shouldRun(ReadOnlyRecord record) {
        // An empty property map makes this return true, so the step always runs.
        Iterator<String> keyIter = propertyMap.keySet().iterator();
        String keyStr;
        boolean result = true;
        HashSet<String> valSet;
        while (keyIter.hasNext()) {
            keyStr = keyIter.next();
            valSet = propertyMap.get(keyStr);
            // The record's string value must exactly match one of the allowed values. A null value
            // only matches if null is in the set.
            result = valSet.contains(record.getStringValue(keyStr));
            if(!result)
                break;

        }// end while
        return result;
    }

}// StepRunProperty
