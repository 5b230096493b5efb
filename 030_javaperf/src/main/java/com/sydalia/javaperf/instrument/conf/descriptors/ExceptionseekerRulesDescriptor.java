/*
 * Fills in the exceptionseeker side of FilterRulesDescriptor: the constructor passes the prefix
 * and the three classes, and each hook casts the rules object to ExceptionseekerRules and calls
 * its matching exceptionseeker accessor. Castor's generic field handlers in the base class reach
 * the flag and both filters only through these hooks.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRules;

/**
 * Castor XML class descriptor for ExceptionseekerRules, read as the "exceptionseeker-rules" element.
 */
public class ExceptionseekerRulesDescriptor extends FilterRulesDescriptor {

    public ExceptionseekerRulesDescriptor() {
        // The prefix gives the elements exceptionseeker-filter-enabled,
        // exceptionseeker-include-filter and exceptionseeker-exclude-filter, in that order, and
        // field names such as _exceptionseekerFilterEnabled.
        super("exceptionseeker", ExceptionseekerRules.class, ExceptionseekerIncludeFilter.class, ExceptionseekerExcludeFilter.class);
    }

    protected boolean hasFilterEnabled(Object rules) {
        return ((ExceptionseekerRules) rules).hasExceptionseekerFilterEnabled();
    }

    protected boolean getFilterEnabled(Object rules) {
        return ((ExceptionseekerRules) rules).getExceptionseekerFilterEnabled();
    }

    protected void setFilterEnabled(Object rules, boolean enabled) {
        ((ExceptionseekerRules) rules).setExceptionseekerFilterEnabled(enabled);
    }

    protected void deleteFilterEnabled(Object rules) {
        ((ExceptionseekerRules) rules).deleteExceptionseekerFilterEnabled();
    }

    protected Object getFilter(Object rules, boolean include) {
        ExceptionseekerRules target = (ExceptionseekerRules) rules;
        // The Object cast gives the two unrelated filter types one common type in the conditional.
        return include ? (Object) target.getExceptionseekerIncludeFilter() : target.getExceptionseekerExcludeFilter();
    }

    protected void setFilter(Object rules, boolean include, Object filter) {
        // A filter of the wrong class for the chosen side throws ClassCastException, which the
        // base handler rethrows as IllegalStateException.
        if (include) {
            ((ExceptionseekerRules) rules).setExceptionseekerIncludeFilter((ExceptionseekerIncludeFilter) filter);
        } else {
            ((ExceptionseekerRules) rules).setExceptionseekerExcludeFilter((ExceptionseekerExcludeFilter) filter);
        }
    }
}
