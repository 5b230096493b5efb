/*
 * Describes to the Castor XML framework how a CallsFromMethodToMethod object maps to a
 * calls-from-method-to-method element. The mapping is a client-type string attribute, then a
 * logger-config child, then any number of invocation-relationship children, in that order. The
 * constructor builds one field descriptor per mapped field. Each descriptor has an anonymous
 * handler that reads or writes the target object through its accessors, plus a field validator.
 * The getters report the element name, target class and namespace that Castor asks for when
 * marshalling or unmarshalling. Class objects are looked up by name on first use and cached in
 * static fields.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.CallsFromMethodToMethod;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.StringValidator;

public class CallsFromMethodToMethodDescriptor extends XMLClassDescriptorImpl {
    /**
     * Set true in the constructor and never changed, so isElementDefinition reports true.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    /**
     * Element name returned by getXMLName; the namespace prefix and URI above are never assigned
     * here, so both getters return null.
     */
    private String _xmlName = "calls-from-method-to-method";
    /**
     * Never assigned in this class, so getIdentity returns null.
     */
    private XMLFieldDescriptor _identity;

    /**
     * Class objects cached per type name by the ternary lookups below. Each stays null until its
     * first use, when classForName fills it. They are shared by every instance of this descriptor.
     */
    static Class stringClass;
    static Class loggerConfigClass;
    static Class invocationRelationshipClass;
    static Class callsFromMethodToMethodClass;


      public CallsFromMethodToMethodDescriptor() {
            _elementDefinition = true;
                    // Sequence compositor: child elements registered with addSequenceElement are
                    // ordered as added, here logger-config before invocation-relationship.
                    setCompositorAsSequence();
                XMLFieldDescriptorImpl desc           = null;
                FieldHandler           handler        = null;
                FieldValidator         fieldValidator = null;
                //-- initialize attribute descriptors

                desc = new XMLFieldDescriptorImpl( stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, "_clientType", "client-type", NodeType.Attribute);
                desc.setImmutable(true);
                // Bridges Castor to the target object. getValue reads the attribute for
                // marshalling, and setValue stores the parsed text during unmarshalling.
                handler = new XMLFieldHandler() {
                    public Object getValue( Object object )
                            throws IllegalStateException
                    {
                        CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                        return target.getClientType();
                    }
                    public void setValue( Object object, Object value)
                            throws IllegalStateException, IllegalArgumentException
                    {
                        try {
                            CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                            target.setClientType( (String) value);
                        } catch (Exception ex) {
                            // Any failure, for example a ClassCastException from a wrong target or
                            // value type, is rethrown as IllegalStateException carrying only the
                            // cause's toString, so the cause's stack trace is dropped.
                            throw new IllegalStateException(ex.toString());
                        }
                    }
                    // Null because the String attribute has no child object for Castor to
                    // instantiate; its value comes from the attribute text.
                    public Object newInstance( Object parent ) {
                        return null;
                    }
                } ;
                desc.setSchemaType("string");
                desc.setHandler(handler);
                desc.setMultivalued(false);
                // Registered as a field only, not as a sequence element, since an attribute takes
                // no part in child element order.
                addFieldDescriptor(desc);

                            fieldValidator = new FieldValidator();
                { //-- local scope
                    StringValidator typeValidator = new StringValidator();
                    fieldValidator.setValidator( typeValidator );
                    // Preserve mode validates the attribute text as written, without trimming or
                    // collapsing whitespace.
                    typeValidator.setWhiteSpace("preserve");
                }
                desc.setValidator(fieldValidator);
                //-- initialize element descriptors

                desc = new XMLFieldDescriptorImpl( loggerConfigClass == null ? (loggerConfigClass = classForName("com.sydalia.javaperf.instrument.conf.LoggerConfig")) : loggerConfigClass, "_loggerConfig", "logger-config", NodeType.Element);
                handler = new XMLFieldHandler() {
                    public Object getValue( Object object )
                            throws IllegalStateException
                    {
                        CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                        return target.getLoggerConfig();
                    }
                    public void setValue( Object object, Object value)
                            throws IllegalStateException, IllegalArgumentException
                    {
                        try {
                            CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                            target.setLoggerConfig( (LoggerConfig) value);
                        } catch (Exception ex) {
                            throw new IllegalStateException(ex.toString());
                        }
                    }
                    // Supplies the empty LoggerConfig that Castor fills from the logger-config
                    // element before handing it to setValue.
                    public Object newInstance( Object parent ) {
                        return new LoggerConfig();
                    }
                } ;
                desc.setSchemaType("com.sydalia.javaperf.instrument.conf.LoggerConfig");
                desc.setHandler(handler);
                desc.setMultivalued(false);
                addFieldDescriptor(desc);
                addSequenceElement(desc);

                            fieldValidator = new FieldValidator();
                desc.setValidator(fieldValidator);
                    // Multivalued descriptor for the repeated invocation-relationship elements,
                    // bound to the target's list field.
                    desc = new XMLFieldDescriptorImpl( invocationRelationshipClass == null ? (invocationRelationshipClass = classForName("com.sydalia.javaperf.instrument.conf.InvocationRelationship")) : invocationRelationshipClass, "_invocationRelationshipList", "invocation-relationship", NodeType.Element);
            handler = new XMLFieldHandler() {
                public Object getValue( Object object )
                        throws IllegalStateException
                {
                    CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                    // Returns the whole collection at once; Castor walks it when marshalling
                    // because the descriptor is multivalued.
                    return target.getInvocationRelationship();
                }
                public void setValue( Object object, Object value)
                        throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                        // Appends instead of replacing. Castor calls setValue once per
                        // invocation-relationship element, so three elements give three add calls
                        // in document order.
                        target.addInvocationRelationship( (InvocationRelationship) value);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                // Clears the list through removeAllInvocationRelationship. Because setValue only
                // appends, this is the only way for Castor to drop existing entries before
                // refilling.
                public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                    try {
                        CallsFromMethodToMethod target = (CallsFromMethodToMethod) object;
                        target.removeAllInvocationRelationship();
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return new InvocationRelationship();
                }
            } ;
            desc.setSchemaType("com.sydalia.javaperf.instrument.conf.InvocationRelationship");
            desc.setHandler(handler);
            desc.setMultivalued(true);
            addFieldDescriptor(desc);
            addSequenceElement(desc);

                        fieldValidator = new FieldValidator();
            	        // minOccurs 0 allows an element with no invocation-relationship children
            	        // at all.
            	        fieldValidator.setMinOccurs(0);
            desc.setValidator(fieldValidator);
        } //-- CallsFromMethodToMethodDescriptor()


      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          return _identity;
      }

      /**
       * Resolves the mapped class by name on the first call and returns the cached Class
       * afterwards.
       */
      public java.lang.Class getJavaClass(
      ) {
          return callsFromMethodToMethodClass == null ? (callsFromMethodToMethodClass = classForName("com.sydalia.javaperf.instrument.conf.CallsFromMethodToMethod")) : callsFromMethodToMethodClass;
      }

      public String getNameSpacePrefix(
      ) {
          return _nsPrefix;
      }

      public String getNameSpaceURI(
      ) {
          return _nsURI;
      }

      public TypeValidator getValidator(
      ) {
          // The descriptor serves as its own TypeValidator, so validating a
          // CallsFromMethodToMethod runs the inherited XMLClassDescriptorImpl checks over the
          // field validators set in the constructor.
          return this;
      }

      public String getXMLName(
      ) {
          return _xmlName;
      }

      public boolean isElementDefinition(
      ) {
          return _elementDefinition;
      }

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * original as cause. This lets the constructor and getJavaClass resolve classes without a
	 * throws clause; a missing class fails the first lookup that needs it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
