/*
 * Maps a GraphViews object to the graph-views element for the Castor XML framework. The
 * constructor registers two field descriptors in sequence order: a required int
 * graph-view-selected-index element, then one or more graph-view elements. The int handler uses a
 * has-flag on the target so that an unset index is written as absent. The list handler appends
 * each unmarshalled GraphView with addGraphView and clears the list through resetValue. As in the
 * sibling descriptors, the Java classes are loaded by name lazily and cached in static fields.
 */
package com.sydalia.javaperf.advisor.conf.descriptors;

import com.sydalia.javaperf.advisor.conf.GraphView;
import com.sydalia.javaperf.advisor.conf.GraphViews;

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

public class GraphViewsDescriptor extends XMLClassDescriptorImpl {
    private boolean _elementDefinition;

    private String _nsPrefix;

    private String _nsURI;

    private String _xmlName;

    private XMLFieldDescriptor _identity;

    /**
     * Cache shared by all instances for the GraphView element class, loaded on the first
     * constructor call.
     */
    static Class graphViewClass;

    static Class graphViewsClass;

    public GraphViewsDescriptor() {
        super();
        _nsURI = "http://www.vendor.example/indepth/j2ee/SmarTuneConfigurator";
        _xmlName = "graph-views";
        _elementDefinition = true;
        // -- set grouping compositor
        setCompositorAsSequence();
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;
        // -- initialize element descriptors

        // -- _graphViewSelectedIndex
        desc = new XMLFieldDescriptorImpl(
            java.lang.Integer.TYPE,
            "_graphViewSelectedIndex",
            "graph-view-selected-index",
            NodeType.Element);
        // Boxes and unboxes the primitive index between the framework and GraphViews.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object)
                    throws IllegalStateException
            {
                GraphViews target = (GraphViews) object;
                // An index that was never set is reported as null, so it is treated as having no
                // value. For a set index of 3, the return is Integer 3.
                if (!target.hasGraphViewSelectedIndex()) { return null; }
                return new java.lang.Integer(target.getGraphViewSelectedIndex());
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    GraphViews target = (GraphViews) object;
                    // A null value is ignored, so the target's has-flag stays as it was.
                    if (value == null) { return; }
                    // For example, element text 2 arrives as Integer 2 and is stored by
                    // setGraphViewSelectedIndex(2). A non-Integer value fails the cast and is
                    // rethrown below as IllegalStateException.
                    target.setGraphViewSelectedIndex( ( (java.lang.Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance(Object parent) {
                // A primitive needs no child object, so nothing is created.
                return null;
            }
        } );
        // This element uses the same namespace as the graph-view list that follows it.
        desc.setSchemaType("int");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.vendor.example/indepth/j2ee/SmarTuneConfigurator");
        // With the minimum occurrence of one below, a graph-views element lacking the index fails
        // validation.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // Added to the sequence first, so the index must come before any graph-view element.
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
            org.exolab.castor.xml.validators.IntValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.IntValidator();
            fieldValidator.setValidator(typeValidator);
            // The bounds span the full range of a Java int, so this validator only requires the
            // text to be a valid int.
            typeValidator.setMinInclusive(-2147483648);
            typeValidator.setMaxInclusive(2147483647);
        }
        desc.setValidator(fieldValidator);
        // -- _graphViewList
        desc = new XMLFieldDescriptorImpl(
            graphViewClass == null? (graphViewClass = classForName("com.sydalia.javaperf.advisor.conf.GraphView"))
                                  : graphViewClass,
            "_graphViewList",
            "graph-view",
            NodeType.Element);
        // Handles the repeating graph-view children. The framework calls setValue once per
        // element.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object)
                    throws IllegalStateException
            {
                GraphViews target = (GraphViews) object;
                return target.getGraphView();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    GraphViews target = (GraphViews) object;
                    // Appends rather than replaces. For example, three graph-view elements produce
                    // three addGraphView calls in document order.
                    target.addGraphView( (GraphView) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Empties the list through removeAllGraphView. Any failure is wrapped like setValue's.
            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    GraphViews target = (GraphViews) object;
                    target.removeAllGraphView();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance(Object parent) {
                // Creates the empty GraphView that each nested element is read into.
                return new GraphView();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.advisor.conf.GraphView");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.vendor.example/indepth/j2ee/SmarTuneConfigurator");
        desc.setRequired(true);
        // Marks the field as a collection, so repeated graph-view elements map to repeated
        // setValue calls instead of overwriting one value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        { //-- local scope
            // Requires at least one graph-view element.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.sydalia.javaperf.advisor.conf.descriptors.GraphViewsDescriptor()

    public AccessMode getAccessMode() {
        return null;
    } //-- org.exolab.castor.mapping.AccessMode getAccessMode() 

    public FieldDescriptor getIdentity() {
        return _identity;
    } //-- org.exolab.castor.mapping.FieldDescriptor getIdentity()

    public Class getJavaClass() {
        // Resolves the GraphViews class on first use and keeps it in the static field.
        return graphViewsClass == null? (graphViewsClass = classForName("com.sydalia.javaperf.advisor.conf.GraphViews")):
                graphViewsClass;
    } //-- java.lang.Class getJavaClass()

    public String getNameSpacePrefix() {
        return _nsPrefix;
    } //-- java.lang.String getNameSpacePrefix()

    public String getNameSpaceURI() {
        return _nsURI;
    } //-- java.lang.String getNameSpaceURI()

    public TypeValidator getValidator() {
        // The descriptor validates itself through the field validators registered above.
        return this;
    } //-- org.exolab.castor.xml.TypeValidator getValidator()

    public String getXMLName() {
        return _xmlName;
    } //-- java.lang.String getXMLName()

    public boolean isElementDefinition() {
        return _elementDefinition;
    } //-- boolean isElementDefinition()

     static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Turns a missing class into an unchecked NoClassDefFoundError whose cause is the
         // original exception.
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
     }
}
