/*
 * Describes to Castor XML how the i3logger-mapping-config element maps onto I3loggerMappingConfig,
 * so the library can marshal and unmarshal it through handlers rather than by reflecting on field
 * names. The constructor builds the only field descriptor, a multivalued one for repeated
 * level-map child elements. Its handler passes each parsed LevelMap to addLevelMap and clears the
 * collection with removeAllLevelMap. The remaining getters report the element name, namespace and
 * bound Java class fixed in the constructor, and classes are resolved lazily through loadClass and
 * then cached in static fields.
 */
package com.sydalia.javaperf.trace.plugin.xml.descriptors;

import com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig;
import com.sydalia.javaperf.trace.plugin.xml.LevelMap;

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

/**
 * Castor obtains the mapping for I3loggerMappingConfig from this descriptor; one instance holds
 * the whole mapping, built once in the constructor.
 */
public class I3loggerMappingConfigDescriptor extends XMLClassDescriptorImpl {
    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private boolean _elementDefinition;
    private XMLFieldDescriptor _identity;
    /**
     * Stays null until the first lookup, then the ternary in the constructor stores the Class
     * returned by loadClass so later instances skip Class.forName.
     */
    static Class class$com$precise$javaperf$trace$plugin$xml$LevelMap;
    static Class class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig;

    public I3loggerMappingConfigDescriptor() {
        super();
        _nsURI = "http://www.sydalia.com/javaperf/Trace.xsd";
        _xmlName = "i3logger-mapping-config";
        _elementDefinition = true;
        // Child elements must then appear in the order they are passed to addSequenceElement
        // below.
        setCompositorAsSequence();
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;

        // The Java type given is LevelMap, the element type, not the list type, because each
        // level-map element is handled one object at a time.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$LevelMap == null ? (class$com$precise$javaperf$trace$plugin$xml$LevelMap = I3loggerMappingConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.LevelMap"))
                        : class$com$precise$javaperf$trace$plugin$xml$LevelMap), "_levelMapList", "level-map",
                NodeType.Element);

        handler = (new XMLFieldHandler() {

            // When marshalling, the whole result of getLevelMap is handed back, and Castor walks
            // it as a multivalued field.
            public Object getValue(Object object) throws IllegalStateException {
                I3loggerMappingConfig target = (I3loggerMappingConfig) object;
                return target.getLevelMap();
            }

            // Castor calls this once per level-map element, so values are appended, not replaced;
            // any failure, a bad cast included, is rethrown as IllegalStateException carrying only
            // the message text.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    I3loggerMappingConfig target = (I3loggerMappingConfig) object;
                    target.addLevelMap((LevelMap) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Empties the collection so that later setValue calls start from nothing.
            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                try {
                    I3loggerMappingConfig target = (I3loggerMappingConfig) object;
                    target.removeAllLevelMap();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Supplies the empty LevelMap that Castor fills from a level-map element before
            // passing it to setValue.
            public Object newInstance(Object parent) {
                return new LevelMap();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.LevelMap");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        addSequenceElement(desc);

        fieldValidator = new FieldValidator();
        // A minimum of zero lets the element have no level-map children at all; no maximum is set.
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);

    }

    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * _identity is never assigned in this class, so this returns null and the type has no identity
     * field.
     */
    public FieldDescriptor getIdentity() {
        return _identity;
    }

    public Class getJavaClass() {
        return (class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig = I3loggerMappingConfigDescriptor
                .loadClass("com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig"))
                : class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig);
    }

    public String getNameSpacePrefix() {
        return _nsPrefix;
    }

    public String getNameSpaceURI() {
        return _nsURI;
    }

    /**
     * The descriptor is its own TypeValidator, so validation uses the field validators attached in
     * the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return _xmlName;
    }

    public boolean isElementDefinition() {
        return _elementDefinition;
    }

    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError that
     * keeps it as the cause. The cast is needed because initCause returns Throwable.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
