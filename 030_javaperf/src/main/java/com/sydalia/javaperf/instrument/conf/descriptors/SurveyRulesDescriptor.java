/*
 * Supplies the survey prefix and classes to FilterRulesDescriptor and implements its hooks by
 * casting the rules object to SurveyRules and calling its survey accessors.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.SurveyExcludeFilter;
import com.sydalia.javaperf.instrument.conf.SurveyIncludeFilter;
import com.sydalia.javaperf.instrument.conf.SurveyRules;

/**
 * Castor XML class descriptor for SurveyRules, read as the "survey-rules" element.
 */
public class SurveyRulesDescriptor extends FilterRulesDescriptor {

    public SurveyRulesDescriptor() {
        // The elements become survey-filter-enabled, survey-include-filter and
        // survey-exclude-filter, in that order, inside survey-rules.
        super("survey", SurveyRules.class, SurveyIncludeFilter.class, SurveyExcludeFilter.class);
    }

    protected boolean hasFilterEnabled(Object rules) {
        return ((SurveyRules) rules).hasSurveyFilterEnabled();
    }

    protected boolean getFilterEnabled(Object rules) {
        return ((SurveyRules) rules).getSurveyFilterEnabled();
    }

    protected void setFilterEnabled(Object rules, boolean enabled) {
        ((SurveyRules) rules).setSurveyFilterEnabled(enabled);
    }

    protected void deleteFilterEnabled(Object rules) {
        ((SurveyRules) rules).deleteSurveyFilterEnabled();
    }

    protected Object getFilter(Object rules, boolean include) {
        SurveyRules target = (SurveyRules) rules;
        // The Object cast gives the two unrelated filter types one common type in the conditional.
        return include ? (Object) target.getSurveyIncludeFilter() : target.getSurveyExcludeFilter();
    }

    protected void setFilter(Object rules, boolean include, Object filter) {
        // A filter of the wrong class throws ClassCastException, which the base handler turns into
        // IllegalStateException.
        if (include) {
            ((SurveyRules) rules).setSurveyIncludeFilter((SurveyIncludeFilter) filter);
        } else {
            ((SurveyRules) rules).setSurveyExcludeFilter((SurveyExcludeFilter) filter);
        }
    }
}
