/*
 * Castor XML class descriptor that maps Trace objects to a "trace" element with three long
 * attributes, id, hits and count, plus a repeatable "method" child element holding Method objects.
 * The constructor builds one field descriptor per property, each with an anonymous handler that
 * reads and writes through Trace's accessors and a validator attached to it. Castor's marshaller
 * and unmarshaller then query the descriptor through the getters at the bottom, which only report
 * the values fixed in the constructor.
 */
package com.sydalia.javaperf.archive.impexp.objects.descriptors;

import com.sydalia.javaperf.archive.impexp.objects.Trace;

/**
 * Class TraceDescriptor.
 */
public class TraceDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _nsPrefix;

    /**
     * Set to null in the constructor, so the trace element is written and matched without a
     * namespace.
     */
    private java.lang.String _nsURI;

    /**
     * Element name "trace", set in the constructor and returned by getXMLName.
     */
    private java.lang.String _xmlName;

    /**
     * Set to true in the constructor and reported by isElementDefinition.
     */
    private boolean _elementDefinition;

    /**
     * Never assigned in this class, so getIdentity always returns null and Trace has no identity
     * field.
     */
    private org.exolab.castor.xml.XMLFieldDescriptor _identity;


      //----------------/
     //- Constructors -/
    //----------------/

    public TraceDescriptor() {
        super();
        _nsURI = null;
        _xmlName = "trace";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsSequence();
        // These three locals are reused for every property in turn; each descriptor is registered
        // before the variable is pointed at the next one, so reordering a block must keep its
        // addFieldDescriptor call ahead of the next "desc =" assignment.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc           = null;
        org.exolab.castor.mapping.FieldHandler             handler        = null;
        org.exolab.castor.xml.FieldValidator               fieldValidator = null;
        //-- initialize attribute descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Long.TYPE, "_id", "id", org.exolab.castor.xml.NodeType.Attribute);
        // Bridges the "id" attribute to Trace's id accessors, casting the untyped object Castor
        // passes in to Trace.
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Trace target = (Trace) object;
                // Reports an unset id as null rather than as the primitive default 0, so an unset
                // value and an explicit 0 stay distinct.
                if(!target.hasId()) { return null; }
                return new java.lang.Long(target.getId());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                // Any failure, such as a ClassCastException when the value is not a Long, is
                // rethrown as IllegalStateException carrying only the original exception's text.
                try {
                    Trace target = (Trace) object;
                    // if null, use delete method for optional primitives 
                    if (value == null) {
                        // A null value clears the id through deleteId, so hasId becomes false
                        // instead of the field holding a stale number.
                        target.deleteId();
                        return;
                    }
                    target.setId( ((java.lang.Long) value).longValue());
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // No instance is supplied from here; the attribute is a primitive long, so there is no
            // child object to construct.
            public java.lang.Object newInstance( java.lang.Object parent ) {
                return null;
            }
        } );
        desc.setSchemaType("long");
        desc.setHandler(handler);
        // Single-valued, so at most one id attribute is expected per trace.
        desc.setMultivalued(false);
        // Registered as an attribute because the descriptor was built with NodeType.Attribute.
        addFieldDescriptor(desc);
        
        //-- validation code for: _id
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.LongValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.LongValidator();
            fieldValidator.setValidator(typeValidator);
            // The bounds equal Long.MIN_VALUE and Long.MAX_VALUE, so every long passes the range
            // check and only the type check can reject a value.
            typeValidator.setMinInclusive(-9223372036854775808L);
            typeValidator.setMaxInclusive(9223372036854775807L);
        }
        desc.setValidator(fieldValidator);
        // The "hits" attribute repeats the id pattern, mapping to hasHits, getHits, setHits and
        // deleteHits.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Long.TYPE, "_hits", "hits", org.exolab.castor.xml.NodeType.Attribute);
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Trace target = (Trace) object;
                // An unset hits value is returned as null, exactly as for id.
                if(!target.hasHits()) { return null; }
                return new java.lang.Long(target.getHits());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Trace target = (Trace) object;
                    // if null, use delete method for optional primitives 
                    if (value == null) {
                        target.deleteHits();
                        return;
                    }
                    // The value must be a Long; any other type fails the cast and surfaces as
                    // IllegalStateException.
                    target.setHits( ((java.lang.Long) value).longValue());
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance( java.lang.Object parent ) {
                return null;
            }
        } );
        desc.setSchemaType("long");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _hits
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.LongValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.LongValidator();
            fieldValidator.setValidator(typeValidator);
            // The full long range again, so any long hit count validates.
            typeValidator.setMinInclusive(-9223372036854775808L);
            typeValidator.setMaxInclusive(9223372036854775807L);
        }
        desc.setValidator(fieldValidator);
        // The "count" attribute follows the same pattern, using hasCount, getCount, setCount and
        // deleteCount.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Long.TYPE, "_count", "count", org.exolab.castor.xml.NodeType.Attribute);
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Trace target = (Trace) object;
                if(!target.hasCount()) { return null; }
                return new java.lang.Long(target.getCount());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Trace target = (Trace) object;
                    // if null, use delete method for optional primitives 
                    if (value == null) {
                        // A null value clears the count rather than storing 0.
                        target.deleteCount();
                        return;
                    }
                    target.setCount( ((java.lang.Long) value).longValue());
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance( java.lang.Object parent ) {
                return null;
            }
        } );
        desc.setSchemaType("long");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _count
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.LongValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.LongValidator();
            fieldValidator.setValidator(typeValidator);
            typeValidator.setMinInclusive(-9223372036854775808L);
            typeValidator.setMaxInclusive(9223372036854775807L);
        }
        // Attaches the full-range validator for count.
        desc.setValidator(fieldValidator);
        //-- initialize element descriptors

        //-- _methodList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.sydalia.javaperf.archive.impexp.objects.Method.class, "_methodList", "method", org.exolab.castor.xml.NodeType.Element);
        // Handler for the repeated "method" child elements; getValue hands back the whole
        // collection, while setValue adds a single Method.
        handler = (new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Trace target = (Trace) object;
                return target.getMethod();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Trace target = (Trace) object;
                    // Called once for each method element read during unmarshalling, appending in
                    // document order instead of replacing the list.
                    target.addMethod( (com.sydalia.javaperf.archive.impexp.objects.Method) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public void resetValue(Object object) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Trace target = (Trace) object;
                    // resetValue empties the list through removeAllMethod, so the method children
                    // can be rebuilt from scratch.
                    target.removeAllMethod();
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance( java.lang.Object parent ) {
                return null;
            }
        } );
        // The schema type is the Java class name of Method rather than an XML schema type.
        desc.setSchemaType("com.sydalia.javaperf.archive.impexp.objects.Method");
        desc.setHandler(handler);
        // Marked multivalued, so each entry of getMethod's result is written as its own method
        // element.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        
        //-- validation code for: _methodList
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Zero occurrences are allowed, so a trace with no method children still validates.
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);
        // Adds the element to the sequence compositor chosen at the top of the constructor, fixing
        // its position among the child elements.
        addSequenceElement(desc);
    } //-- com.sydalia.javaperf.archive.impexp.objects.descriptors.TraceDescriptor()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        // No access mode is specified for Trace.
        return null;
    } //-- org.exolab.castor.mapping.AccessMode getAccessMode() 

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        return _identity;
    } //-- org.exolab.castor.mapping.FieldDescriptor getIdentity() 

    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    public java.lang.Class getJavaClass(
    ) {
        // Must stay Trace.class, because every handler above casts the incoming object to Trace.
        return com.sydalia.javaperf.archive.impexp.objects.Trace.class;
    } //-- java.lang.Class getJavaClass() 

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    public java.lang.String getNameSpacePrefix(
    ) {
        // _nsPrefix is never assigned in this class, so the prefix is always null.
        return _nsPrefix;
    } //-- java.lang.String getNameSpacePrefix() 

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    public java.lang.String getNameSpaceURI(
    ) {
        return _nsURI;
    } //-- java.lang.String getNameSpaceURI() 

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        // The descriptor is its own validator; validation runs through the field validators
        // registered in the constructor.
        return this;
    } //-- org.exolab.castor.xml.TypeValidator getValidator() 

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    public java.lang.String getXMLName(
    ) {
        return _xmlName;
    } //-- java.lang.String getXMLName() 

    /**
     * Method isElementDefinition.
     * 
     * @return true if XML schema definition of this Class is that
     * of a global
     * element or element with anonymous type definition.
     */
    public boolean isElementDefinition(
    ) {
        return _elementDefinition;
    } //-- boolean isElementDefinition() 

}
