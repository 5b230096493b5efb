/*
 * Describes to Castor how a survey-exclude-filter element maps onto the SurveyExcludeFilter class.
 * The constructor adds no field descriptors of its own. Instead it links a SurveyRuleDescriptor as
 * parent, so the rule's child elements are described there. getJavaClass loads the target class by
 * name on first use and keeps it in a static field.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class SurveyExcludeFilterDescriptor extends SurveyRuleDescriptor
{
    private String _nsPrefix;
    private String _nsURI;
    private boolean _elementDefinition;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    static Class surveyExcludeFilterClass;

    public AccessMode getAccessMode()
    {
        return null;
    }
    /**
     * Falls back to the parent descriptor's identity when this class holds none of its own.
     */
    public FieldDescriptor getIdentity()
    {
        if(_identity==null)
        {
            return super.getIdentity();
        }
        return _identity;
    }
    public Class getJavaClass()
    {
        return (surveyExcludeFilterClass==null)?(surveyExcludeFilterClass=loadClass("com.sydalia.javaperf.instrument.conf.SurveyExcludeFilter")):surveyExcludeFilterClass;
    }
    public String getNameSpacePrefix()
    {
        return _nsPrefix;
    }
    public String getNameSpaceURI()
    {
        return _nsURI;
    }
    public TypeValidator getValidator()
    {
        return this;
    }
    public String getXMLName()
    {
        return _xmlName;
    }
    public boolean isElementDefinition()
    {
        return _elementDefinition;
    }
    public SurveyExcludeFilterDescriptor()
    {
        // Extending without flattening leaves the rule's field descriptors in the parent instance
        // rather than copying them here. Element kinds registered in SurveyRuleDescriptor
        // therefore also apply to this filter.
        setExtendsWithoutFlatten(new com.sydalia.javaperf.instrument.conf.descriptors.SurveyRuleDescriptor());
        _xmlName = "survey-exclude-filter";
        // True marks this as the descriptor of a named element, unlike SurveyRuleDescriptor, which
        // sets false.
        _elementDefinition = true;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
