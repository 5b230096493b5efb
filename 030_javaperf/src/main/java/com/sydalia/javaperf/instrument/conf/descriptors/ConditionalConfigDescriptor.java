/*
 * Tells Castor how a ConditionalConfig maps to a conditional-config element. Its children are a
 * boolean enabled element, then a callee-side-config element, then a caller-side-config element,
 * and their order is enforced by a sequence compositor. The constructor registers one field
 * descriptor per child, each with an anonymous handler that goes through the ConditionalConfig
 * accessors and a field validator. The enabled handler tracks whether the flag was ever set, so an
 * absent flag differs from false. The getters supply the element name, the lazily resolved target
 * class and the namespace values that Castor queries.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.CalleeSideConfig;
import com.sydalia.javaperf.instrument.conf.CallerSideConfig;
import com.sydalia.javaperf.instrument.conf.ConditionalConfig;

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
import org.exolab.castor.xml.validators.BooleanValidator;

public class ConditionalConfigDescriptor extends XMLClassDescriptorImpl {
    /**
     * Set true in the constructor and returned unchanged by isElementDefinition.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName = "conditional-config";
    /**
     * Never assigned here, so getIdentity returns null.
     */
    private XMLFieldDescriptor _identity;

    /**
     * Lazily filled Class caches, one per type name, set by classForName the first time each is
     * needed and then reused.
     */
    static Class calleeSideConfigClass;
    static Class callerSideConfigClass;
    static Class conditionalConfigClass;


      public ConditionalConfigDescriptor() {
            _elementDefinition = true;
                    // Children registered below with addSequenceElement are ordered as added:
                    // enabled, callee-side-config, caller-side-config.
                    setCompositorAsSequence();
                XMLFieldDescriptorImpl desc           = null;
                FieldHandler           handler        = null;
                FieldValidator         fieldValidator = null;
                //-- initialize element descriptors

                desc = new XMLFieldDescriptorImpl(boolean.class, "_enabled", "enabled", NodeType.Element);
                // Handler for the primitive boolean field, which the target backs with a
                // has/delete pair so that an unset state exists.
                handler = new XMLFieldHandler() {
                    public Object getValue( Object object )
                            throws IllegalStateException
                    {
                        ConditionalConfig target = (ConditionalConfig) object;
                        // Returns null while the flag has never been set, so an unset flag is
                        // reported as absent instead of as false.
                        if (!target.hasEnabled()) { return null; }
                        // Boxes into the shared Boolean constants, so true maps to Boolean.TRUE
                        // and false to Boolean.FALSE.
                        return (target.getEnabled()) ? Boolean.TRUE : Boolean.FALSE;
                    }
                    public void setValue( Object object, Object value)
                            throws IllegalStateException, IllegalArgumentException
                    {
                        try {
                            ConditionalConfig target = (ConditionalConfig) object;
                            // a null value clears the field
                            if (value == null) {
                                target.deleteEnabled();
                                return;
                            }
                            // Unboxes the value; a non-Boolean value raises ClassCastException,
                            // which the catch turns into IllegalStateException.
                            target.setEnabled( ((Boolean) value).booleanValue());
                        } catch (Exception ex) {
                            throw new IllegalStateException(ex.toString());
                        }
                    }
                    // Null because a boolean has no child object to create; Castor converts the
                    // element text itself.
                    public Object newInstance(Object parent) {
                        return null;
                    }
                } ;
                desc.setSchemaType("boolean");
                desc.setHandler(handler);
                desc.setMultivalued(false);
                addFieldDescriptor(desc);
                // Both registered as a field and as the first element of the sequence.
                addSequenceElement(desc);

                            fieldValidator = new FieldValidator();
                { //-- local scope
                    // BooleanValidator checks the enabled content as a boolean value.
                    BooleanValidator typeValidator = new BooleanValidator();
                    fieldValidator.setValidator( typeValidator );
                }
                desc.setValidator(fieldValidator);
                // Single-valued descriptor for the callee-side-config child, built the same way as
                // the one before it.
                desc = new XMLFieldDescriptorImpl( calleeSideConfigClass == null ? (calleeSideConfigClass = classForName("com.sydalia.javaperf.instrument.conf.CalleeSideConfig")) : calleeSideConfigClass, "_calleeSideConfig", "callee-side-config", NodeType.Element);
            handler = new XMLFieldHandler() {
                public Object getValue( Object object )
                        throws IllegalStateException
                {
                    ConditionalConfig target = (ConditionalConfig) object;
                    return target.getCalleeSideConfig();
                }
                public void setValue( Object object, Object value)
                        throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        ConditionalConfig target = (ConditionalConfig) object;
                        // Stores the object Castor built from newInstance and filled from the
                        // element; a wrong type is reported as IllegalStateException.
                        target.setCalleeSideConfig( (CalleeSideConfig) value);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                // Gives Castor an empty CalleeSideConfig to populate from the child element.
                public Object newInstance( Object parent ) {
                    return new CalleeSideConfig();
                }
            } ;
            desc.setSchemaType("com.sydalia.javaperf.instrument.conf.CalleeSideConfig");
            desc.setHandler(handler);
            desc.setMultivalued(false);
            addFieldDescriptor(desc);
            // Sequence position two, after enabled and before caller-side-config.
            addSequenceElement(desc);

                        fieldValidator = new FieldValidator();
            desc.setValidator(fieldValidator);
                    // Last child of the sequence, mapped in the same way as callee-side-config but
                    // through the caller-side accessors.
                    desc = new XMLFieldDescriptorImpl( callerSideConfigClass == null ? (callerSideConfigClass = classForName("com.sydalia.javaperf.instrument.conf.CallerSideConfig")) : callerSideConfigClass, "_callerSideConfig", "caller-side-config", NodeType.Element);
            handler = new XMLFieldHandler() {
                public Object getValue( Object object )
                        throws IllegalStateException
                {
                    ConditionalConfig target = (ConditionalConfig) object;
                    return target.getCallerSideConfig();
                }
                public void setValue( Object object, Object value)
                        throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        ConditionalConfig target = (ConditionalConfig) object;
                        target.setCallerSideConfig( (CallerSideConfig) value);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return new CallerSideConfig();
                }
            } ;
            desc.setSchemaType("com.sydalia.javaperf.instrument.conf.CallerSideConfig");
            desc.setHandler(handler);
            desc.setMultivalued(false);
            addFieldDescriptor(desc);
            addSequenceElement(desc);

                        fieldValidator = new FieldValidator();
            // A plain FieldValidator with no occurrence limits set here.
            desc.setValidator(fieldValidator);
        } //-- ConditionalConfigDescriptor()


      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          return _identity;
      }

      public java.lang.Class getJavaClass(
      ) {
          // Resolves ConditionalConfig by name on the first call and caches it in the static
          // field.
          return conditionalConfigClass == null ? (conditionalConfigClass = classForName("com.sydalia.javaperf.instrument.conf.ConditionalConfig")) : conditionalConfigClass;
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
          // Returns the descriptor itself, so validation uses the inherited checks over the field
          // validators set in the constructor.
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
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached, so class
	 * lookups need no throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
