/*
 * Describes to Castor XML how the root trace-config element maps onto TraceConfig. The constructor
 * registers one attribute and five child elements, each with a handler that reads the value
 * through a TraceConfig getter and writes it through a setter or an add method. The two
 * single-valued elements, i3logger-mapping-config and i3logger-log-service-config, come first in
 * the sequence. The three repeatable lists, handler-config, formatter-config and subsystem-config,
 * follow in that order and may each be absent. The getters report the fixed element name,
 * namespace and bound class, and classes are loaded once through loadClass and cached in static
 * fields.
 */
package com.sydalia.javaperf.trace.plugin.xml.descriptors;

import com.sydalia.javaperf.trace.plugin.xml.FormatterConfig;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.trace.plugin.xml.I3loggerLogServiceConfig;
import com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig;
import com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig;
import com.sydalia.javaperf.trace.plugin.xml.TraceConfig;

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

public class TraceConfigDescriptor extends XMLClassDescriptorImpl {
    private String _nsPrefix;
    private String _nsURI;
    private String _xmlName;
    private boolean _elementDefinition;
    private XMLFieldDescriptor _identity;
    /**
     * Each of these static fields caches a Class looked up by loadClass the first time a
     * descriptor needs it and stays null until then.
     */
    static Class class$java$lang$String;
    static Class class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig;
    static Class class$com$precise$javaperf$trace$plugin$xml$I3loggerLogServiceConfig;
    static Class class$com$precise$javaperf$trace$plugin$xml$HandlerConfig;
    static Class class$com$precise$javaperf$trace$plugin$xml$FormatterConfig;
    static Class class$com$precise$javaperf$trace$plugin$xml$SubsystemConfig;
    static Class class$com$precise$javaperf$trace$plugin$xml$TraceConfig;

    public TraceConfigDescriptor() {
        super();
        _nsURI = "http://www.sydalia.com/javaperf/Trace.xsd";
        _xmlName = "trace-config";
        _elementDefinition = true;
        setCompositorAsSequence();
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;

        // The xmlns attribute is bound as a plain String. It is an attribute, so it is not added
        // to the element sequence and has no ordering rule.
        desc = new XMLFieldDescriptorImpl(
                (class$java$lang$String == null ? (class$java$lang$String = TraceConfigDescriptor
                        .loadClass("java.lang.String")) : class$java$lang$String), "_xmlns", "xmlns",
                NodeType.Attribute);
        // Strings are immutable, so Castor treats this value as a whole that is set rather than an
        // object whose fields are filled in.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getXmlns();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.setXmlns((String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // This returns null because no empty instance is needed for a String attribute; Castor
            // supplies the parsed text directly to setValue.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setSchemaType("string");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Whitespace is set to preserve, so the attribute text is validated exactly as read,
        // without collapsing or trimming spaces.
        StringValidator typeValidator = new StringValidator();
        fieldValidator.setValidator(typeValidator);
        typeValidator.setWhiteSpace("preserve");
        desc.setValidator(fieldValidator);

        // This is the first child in the sequence and is single-valued, so a later occurrence
        // would go through the setter again and overwrite the earlier one.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig = TraceConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig"))
                        : class$com$precise$javaperf$trace$plugin$xml$I3loggerMappingConfig),
                "_i3loggerMappingConfig", "i3logger-mapping-config", NodeType.Element);

        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getI3loggerMappingConfig();
            }

            // Any exception, a ClassCastException from a wrong value type included, becomes an
            // IllegalStateException that keeps only the original exception's string.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.setI3loggerMappingConfig((I3loggerMappingConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Castor fills this fresh I3loggerMappingConfig from the child element, using
            // I3loggerMappingConfigDescriptor for its contents.
            public Object newInstance(Object parent) {
                return new I3loggerMappingConfig();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        // The order of addSequenceElement calls fixes the child order. A handler-config placed
        // before i3logger-mapping-config does not match this sequence.
        addSequenceElement(desc);

        // Unlike the three list fields below, no minOccurs is set here, so whatever the
        // FieldValidator defaults to applies to this element and to i3logger-log-service-config.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        // This is the second element in the sequence and the other single-valued child, mapped
        // onto I3loggerLogServiceConfig through its own setter.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$I3loggerLogServiceConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$I3loggerLogServiceConfig = TraceConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.I3loggerLogServiceConfig"))
                        : class$com$precise$javaperf$trace$plugin$xml$I3loggerLogServiceConfig),
                "_i3loggerLogServiceConfig", "i3logger-log-service-config", NodeType.Element);

        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getI3loggerLogServiceConfig();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.setI3loggerLogServiceConfig((I3loggerLogServiceConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new I3loggerLogServiceConfig();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.I3loggerLogServiceConfig");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        addSequenceElement(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        // This is the first repeatable child. The given type is HandlerConfig, the element type,
        // while the values are kept in the list behind addHandlerConfig and getHandlerConfig.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$HandlerConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$HandlerConfig = TraceConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.HandlerConfig"))
                        : class$com$precise$javaperf$trace$plugin$xml$HandlerConfig), "_handlerConfigList",
                "handler-config", NodeType.Element);

        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getHandlerConfig();
            }

            // Castor calls this once per handler-config element, so three elements cause three
            // addHandlerConfig calls in document order.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.addHandlerConfig((HandlerConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // This empties the handler list with removeAllHandlerConfig so that later adds start
            // from an empty list.
            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.removeAllHandlerConfig();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new HandlerConfig();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.HandlerConfig");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        // Marking the field multivalued makes Castor call setValue per occurrence and, when
        // marshalling, iterate the collection returned by getValue.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        addSequenceElement(desc);

        fieldValidator = new FieldValidator();
        // A minimum of zero means a trace-config with no handler-config elements is still
        // accepted; no maximum is set.
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);

        // formatter-config follows all handler-config elements in the sequence and uses the same
        // list pattern through addFormatterConfig and removeAllFormatterConfig.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$FormatterConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$FormatterConfig = TraceConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.FormatterConfig"))
                        : class$com$precise$javaperf$trace$plugin$xml$FormatterConfig), "_formatterConfigList",
                "formatter-config", NodeType.Element);

        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getFormatterConfig();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.addFormatterConfig((FormatterConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.removeAllFormatterConfig();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new FormatterConfig();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.FormatterConfig");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        addSequenceElement(desc);

        fieldValidator = new FieldValidator();
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);

        // subsystem-config is last in the sequence. It is repeatable and optional, like the two
        // lists before it.
        desc = new XMLFieldDescriptorImpl(
                (class$com$precise$javaperf$trace$plugin$xml$SubsystemConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$SubsystemConfig = TraceConfigDescriptor
                        .loadClass("com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig"))
                        : class$com$precise$javaperf$trace$plugin$xml$SubsystemConfig), "_subsystemConfigList",
                "subsystem-config", NodeType.Element);

        handler = (new XMLFieldHandler() {

            public Object getValue(Object object) throws IllegalStateException {
                TraceConfig target = (TraceConfig) object;
                return target.getSubsystemConfig();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.addSubsystemConfig((SubsystemConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                try {
                    TraceConfig target = (TraceConfig) object;
                    target.removeAllSubsystemConfig();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new SubsystemConfig();
            }
        });
        desc.setSchemaType("com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/javaperf/Trace.xsd");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        addSequenceElement(desc);

        fieldValidator = new FieldValidator();
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);

    }

    /**
     * This returns null, so no access mode is declared for this class.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * _identity is never assigned here, so TraceConfig has no identity field and this returns
     * null.
     */
    public FieldDescriptor getIdentity() {
        return _identity;
    }

    /**
     * The class is resolved on first call and cached, so later calls return the same Class without
     * another lookup.
     */
    public Class getJavaClass() {
        return (class$com$precise$javaperf$trace$plugin$xml$TraceConfig == null ? (class$com$precise$javaperf$trace$plugin$xml$TraceConfig = TraceConfigDescriptor
                .loadClass("com.sydalia.javaperf.trace.plugin.xml.TraceConfig"))
                : class$com$precise$javaperf$trace$plugin$xml$TraceConfig);
    }

    public String getNameSpacePrefix() {
        return _nsPrefix;
    }

    public String getNameSpaceURI() {
        return _nsURI;
    }

    /**
     * The descriptor acts as its own TypeValidator, so validation applies the per-field validators
     * attached in the constructor.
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
     * A ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError with the original
     * as its cause, so the constructor and getJavaClass need no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
