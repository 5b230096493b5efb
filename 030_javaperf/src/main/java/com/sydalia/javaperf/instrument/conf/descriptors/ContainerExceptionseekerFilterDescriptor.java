/*
 * Castor descriptor for the container-exceptionseeker-filter element. It reuses the field mappings
 * of ExceptionseekerRulesDescriptor and only changes the element name and target class.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class ContainerExceptionseekerFilterDescriptor extends ExceptionseekerRulesDescriptor {
    /**
     * These private fields are separate from any the superclass declares; the getters below read
     * only this class's copies.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    

    static Class containerExceptionseekerFilterClass;


      public ContainerExceptionseekerFilterDescriptor() {
            // Runs the superclass constructor, which supplies the field descriptors this element
            // shares.
            super();
        // Declares that this type extends the rules type without flattening, so the base type's
        // fields are not copied in as separate descriptors.
        setExtendsWithoutFlatten(new ExceptionseekerRulesDescriptor());
            // Set after super() so that getXMLName reports this element's name.
            _xmlName = "container-exceptionseeker-filter";
        _elementDefinition = true;
    } //-- ContainerExceptionseekerFilterDescriptor()

    
      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          // Without an identity of its own, the descriptor falls back to whatever the superclass
          // reports.
          if (_identity == null) {
              return super.getIdentity();
          }
          return _identity;
      }

      public java.lang.Class getJavaClass(
      ) {
          // Resolves ContainerExceptionseekerFilter on the first call and reuses the cached Class
          // afterwards.
          return containerExceptionseekerFilterClass == null ? (containerExceptionseekerFilterClass = classForName("com.sydalia.javaperf.instrument.conf.ContainerExceptionseekerFilter")) : containerExceptionseekerFilterClass;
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
	 * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the cause attached.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
