/*
 * Builds a complete Castor descriptor in its constructor: one boolean field and two filter fields,
 * each with an anonymous XMLFieldHandler that calls back into the abstract hooks. Each field is
 * added both as a field descriptor and as a sequence element, so the XML children must come in the
 * order they are added. The handlers are only created during construction and call the hooks
 * later, when Castor marshals or unmarshals. Subclasses supply just the prefix, the classes and
 * the six hooks; the descriptor is its own type validator and declares no namespace, identity or
 * access mode.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.BooleanValidator;

/**
 * Castor XML class descriptor shared by the rules types of one prefix (survey, exceptionseeker):
 * a "PREFIX-rules" element whose children come in this order: PREFIX-filter-enabled,
 * PREFIX-include-filter, PREFIX-exclude-filter. Each rules type's descriptor names its classes and
 * reaches its accessors.
 */
public abstract class FilterRulesDescriptor extends XMLClassDescriptorImpl {

    private final Class _rulesClass;

    /**
     * For the prefix "survey" this is "survey-rules".
     */
    private final String _xmlName;

    protected FilterRulesDescriptor(String prefix, Class rulesClass, final Class includeFilterClass, final Class excludeFilterClass) {
        _rulesClass = rulesClass;
        _xmlName = prefix + "-rules";
        // The sequence compositor makes element order significant; the order is that of the
        // addSequenceElement calls below.
        setCompositorAsSequence();
        // Primitive boolean field, so presence is tracked separately through the has-accessor
        // rather than by a null value.
        XMLFieldDescriptorImpl desc = new XMLFieldDescriptorImpl(boolean.class, "_" + prefix + "FilterEnabled", prefix + "-filter-enabled", NodeType.Element);
        desc.setHandler(new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                // An unset flag yields null, so the marshaller gets no value for the
                // filter-enabled element.
                if (!hasFilterEnabled(object)) {
                    return null;
                }
                // Boxes with the shared Boolean constants instead of creating new Boolean objects.
                return getFilterEnabled(object) ? Boolean.TRUE : Boolean.FALSE;
            }
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    // a null value clears the flag
                    if (value == null) {
                        deleteFilterEnabled(object);
                        // Returning here keeps the null from reaching the Boolean unboxing below,
                        // which would throw.
                        return;
                    }
                    setFilterEnabled(object, ((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    // Any failure, such as a ClassCastException for a value that is not a Boolean,
                    // is rethrown as IllegalStateException carrying only ex.toString(), not the
                    // cause.
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setSchemaType("boolean");
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // Being added first, the flag becomes the first child of the rules element.
        addSequenceElement(desc);
        FieldValidator validator = new FieldValidator();
        validator.setValidator(new BooleanValidator());
        desc.setValidator(validator);
        // Called after the flag, so the include filter and then the exclude filter follow it in
        // the sequence.
        addFilter(prefix, "Include", includeFilterClass, true);
        addFilter(prefix, "Exclude", excludeFilterClass, false);
    }

    /**
     * A single, optional include or exclude filter element, bound to a new instance of its class.
     */
    private void addFilter(String prefix, String kind, final Class filterClass, final boolean include) {
        // For the prefix "survey" and the kind "Include" this gives the field name
        // _surveyIncludeFilter and the element name survey-include-filter.
        XMLFieldDescriptorImpl desc = new XMLFieldDescriptorImpl(filterClass, "_" + prefix + kind + "Filter", prefix + "-" + kind.toLowerCase() + "-filter", NodeType.Element);
        desc.setHandler(new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                // The captured include flag picks which of the two filters the hook returns.
                return getFilter(object, include);
            }
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    setFilter(object, include, value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance(Object parent) {
                try {
                    // Castor gets the empty filter object here and then fills it from the
                    // element's children; the filter class needs an accessible no-argument
                    // constructor.
                    return filterClass.newInstance();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
        });
        // The schema type is set to the Java class name here.
        desc.setSchemaType(filterClass.getName());
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        desc.setValidator(new FieldValidator());
    }

    /**
     * Each hook receives the rules object Castor hands to the handler and must cast it to its own
     * rules type.
     */
    protected abstract boolean hasFilterEnabled(Object rules);

    protected abstract boolean getFilterEnabled(Object rules);

    protected abstract void setFilterEnabled(Object rules, boolean enabled);

    protected abstract void deleteFilterEnabled(Object rules);

    /**
     * include true selects the include filter, false the exclude filter; setFilter uses the same
     * convention.
     */
    protected abstract Object getFilter(Object rules, boolean include);

    protected abstract void setFilter(Object rules, boolean include, Object filter);

    public AccessMode getAccessMode() {
        return null;
    }

    public FieldDescriptor getIdentity() {
        // The rules types have no identity field.
        return null;
    }

    public Class getJavaClass() {
        // The class Castor maps, as passed in by the subclass constructor.
        return _rulesClass;
    }

    public String getNameSpacePrefix() {
        return null;
    }

    public String getNameSpaceURI() {
        return null;
    }

    public TypeValidator getValidator() {
        // Returning this makes Castor validate rules objects through XMLClassDescriptorImpl,
        // against the field descriptors and validators added above.
        return this;
    }

    public String getXMLName() {
        return _xmlName;
    }

    public boolean isElementDefinition() {
        return false;
    }
}
