/*
 * Castor descriptor for the container-leakseeker-filter element. It inherits the field mappings of
 * LeakseekerRulesDescriptor and only sets its own element name and target class.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class ContainerLeakseekerFilterDescriptor extends LeakseekerRulesDescriptor {
    /**
     * Private copies that sit alongside any superclass fields of the same names; the getters here
     * read these.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    

    static Class containerLeakseekerFilterClass;


      public ContainerLeakseekerFilterDescriptor() {
            // The superclass constructor provides the inherited field descriptors.
            super();
        // Records the rules descriptor as the extended type without flattening its fields into
        // this one.
        setExtendsWithoutFlatten(new LeakseekerRulesDescriptor());
            // Assigned after super() so this element name is the one getXMLName returns.
            _xmlName = "container-leakseeker-filter";
        _elementDefinition = true;
    } //-- ContainerLeakseekerFilterDescriptor()

    
      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          // With no identity set here, the superclass identity is returned.
          if (_identity == null) {
              return super.getIdentity();
          }
          return _identity;
      }

      public java.lang.Class getJavaClass(
      ) {
          // Looks up ContainerLeakseekerFilter by name once and keeps it in the static cache.
          return containerLeakseekerFilterClass == null ? (containerLeakseekerFilterClass = classForName("com.sydalia.javaperf.instrument.conf.ContainerLeakseekerFilter")) : containerLeakseekerFilterClass;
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
	 * Converts a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as
	 * its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
