/*
 * Describes to Castor how a survey-include-filter element maps onto the SurveyIncludeFilter class.
 * All of its content rules come from a SurveyRuleDescriptor attached as parent in the constructor;
 * no field descriptors are added here. The target class is resolved by name once and then cached
 * statically.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class SurveyIncludeFilterDescriptor extends SurveyRuleDescriptor
{
    private String _nsPrefix;
    private String _nsURI;
    private boolean _elementDefinition;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    static Class surveyIncludeFilterClass;

    public AccessMode getAccessMode()
    {
        return null;
    }
    public FieldDescriptor getIdentity()
    {
        // With no identity of its own, the parent rule descriptor's identity is reported instead.
        if(_identity==null)
        {
            return super.getIdentity();
        }
        return _identity;
    }
    public Class getJavaClass()
    {
        return (surveyIncludeFilterClass==null)?(surveyIncludeFilterClass=loadClass("com.sydalia.javaperf.instrument.conf.SurveyIncludeFilter")):surveyIncludeFilterClass;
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
    public SurveyIncludeFilterDescriptor()
    {
        // Without flattening, the parent keeps its if-package, if-class, if-implements and
        // if-extends descriptors, and this descriptor defers to it for them.
        setExtendsWithoutFlatten(new com.sydalia.javaperf.instrument.conf.descriptors.SurveyRuleDescriptor());
        _xmlName = "survey-include-filter";
        _elementDefinition = true;
    }

    /**
     * Converts ClassNotFoundException into the unchecked NoClassDefFoundError, with the original
     * as cause.
     */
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
