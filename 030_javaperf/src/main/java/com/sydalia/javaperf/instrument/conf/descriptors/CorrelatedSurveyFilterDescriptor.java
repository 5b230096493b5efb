/*
 * Castor descriptor for the correlated-survey-filter element. Like the container survey filter it
 * inherits the SurveyRulesDescriptor field mappings, and differs only in element name and target
 * class.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;

public class CorrelatedSurveyFilterDescriptor extends SurveyRulesDescriptor {
    /**
     * Private copies that sit alongside any superclass fields of the same names; the getters here
     * read these.
     */
    private boolean _elementDefinition;

    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    

    static Class correlatedSurveyFilterClass;


      public CorrelatedSurveyFilterDescriptor() {
            // Inherited field descriptors are built by the SurveyRulesDescriptor constructor.
            super();
        // Extends the survey rules type without flattening, so the base fields are not copied into
        // this descriptor.
        setExtendsWithoutFlatten(new SurveyRulesDescriptor());
            // Assigned after super() so getXMLName reports correlated-survey-filter.
            _xmlName = "correlated-survey-filter";
        _elementDefinition = true;
    } //-- CorrelatedSurveyFilterDescriptor()

    
      public AccessMode getAccessMode()
      {
          return null;
      }

      public FieldDescriptor getIdentity(
      ) {
          // Defers to the superclass identity when this class has none.
          if (_identity == null) {
              return super.getIdentity();
          }
          return _identity;
      }

      public java.lang.Class getJavaClass(
      ) {
          // Looks up CorrelatedSurveyFilter on the first call and reuses the cached Class
          // afterwards.
          return correlatedSurveyFilterClass == null ? (correlatedSurveyFilterClass = classForName("com.sydalia.javaperf.instrument.conf.CorrelatedSurveyFilter")) : correlatedSurveyFilterClass;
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
	 * Turns ClassNotFoundException into NoClassDefFoundError, keeping the original as cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
