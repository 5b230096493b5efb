/*
 * Castor descriptor for the container-survey-filter element. It takes its field mappings from
 * SurveyRulesDescriptor and overrides only the element name and target class.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class ContainerSurveyFilterDescriptor extends SurveyRulesDescriptor {
    /**
     * Private copies that sit alongside any superclass fields of the same names; the getters here
     * read these.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    

    static Class containerSurveyFilterClass;


      public ContainerSurveyFilterDescriptor() {
            // Field descriptors come from the SurveyRulesDescriptor constructor.
            super();
        // Marks the survey rules type as extended without flattening its fields into this
        // descriptor.
        setExtendsWithoutFlatten(new SurveyRulesDescriptor());
            // Set after super() so getXMLName returns container-survey-filter.
            _xmlName = "container-survey-filter";
        _elementDefinition = true;
    } //-- ContainerSurveyFilterDescriptor()

    
      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          // Falls back to the superclass identity when none is set here.
          if (_identity == null) {
              return super.getIdentity();
          }
          return _identity;
      }

      public java.lang.Class getJavaClass(
      ) {
          // Resolves ContainerSurveyFilter by name once and caches it.
          return containerSurveyFilterClass == null ? (containerSurveyFilterClass = classForName("com.sydalia.javaperf.instrument.conf.ContainerSurveyFilter")) : containerSurveyFilterClass;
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
	 * Rethrows ClassNotFoundException as an unchecked NoClassDefFoundError with the cause
	 * attached.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
