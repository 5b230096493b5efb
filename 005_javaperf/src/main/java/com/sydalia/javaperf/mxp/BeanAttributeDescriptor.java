/*
 * Holds the extracted description of one bean attribute: its name, type, description, their
 * localizable ids, a configured flag, a property map, the metric class used to compute it and a
 * unit. Each instance keeps a back-reference to the BeanDescriptor that owns it, set when it is
 * built. toString renders every field as labelled lines for logging or display.
 */
package com.sydalia.javaperf.mxp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used as a container to hold all the extracted information
 * regarding each bean attribute.
 */
public class
    BeanAttributeDescriptor
    implements
        Serializable
{
    private static final long serialVersionUID = 1L;

    // attributeName
    private String attributeName;
    public String
        getAttributeName() { return this.attributeName; }
    public void
        setAttributeName( String value ) { this.attributeName = value; }

    // attributeNameLocalizableId
    private String attributeNameLocalizableId;
    public String
        getAttributeNameLocalizableId()
        { return this.attributeNameLocalizableId; }
    public void
        setAttributeNameLocalizableId( String value )
        { this.attributeNameLocalizableId = value; }

    // attributeType
    private String attributeType;
    public String
        getAttributeType() { return this.attributeType; }
    public void
        setAttributeType( String value ) { this.attributeType = value; }

    // description
    private String description;
    public String
        getDescription() { return this.description; }
    public void
        setDescription( String value ) { this.description = value; }

    // descriptionLocalizableId
    private String descriptionLocalizableId;
    public String
        getDescriptionLocalizableId()
        { return this.descriptionLocalizableId; }
    public void
        setDescriptionLocalizableId( String value )
        { this.descriptionLocalizableId = value; }

    // configured
    private boolean configured;
    public boolean
        isConfigured() { return this.configured; }
    public void
        setConfigured( boolean value ) { this.configured = value; }

    // properties
    private HashMap properties;
    /**
     * The map is handed out directly, so changes a caller makes through the returned map are seen
     * here. It stays null until set, and toString then leaves out the property section.
     */
    public HashMap
        getProperties() { return this.properties; }
    public void
        setProperties( HashMap value ) { this.properties = value; }

    // metricClassType
    private MetricClassType metricClassType = MetricClassType.PASS_THRU;
    /**
     * Starts as PASS_THRU when no metric class is set. toString calls toString on it, so it must
     * not be set to null before the descriptor is printed.
     */
    public MetricClassType
        getMetricClassType() { return this.metricClassType; }
    public void
        setMetricClassType( MetricClassType value )
        { this.metricClassType = value; }

    // unitType
    private String unitType;
    public String
        getUnitType() { return unitType; }
    public void
        setUnitType( String unitType ) { this.unitType = unitType; }

    // parent
    private BeanDescriptor parent;
    /**
     * The parent is part of the serialized state, so serializing an attribute also writes its
     * owning bean descriptor and, through it, that bean's attribute list.
     */
    public BeanDescriptor
        getParent() { return this.parent; }
    public void
        setParent( BeanDescriptor value ) { this.parent = value; }

    // constructor
    public
        BeanAttributeDescriptor
        ( BeanDescriptor parent )
    {
        // The parent passed in is only stored, and this descriptor is not put into the parent's
        // attribute list; that takes a separate call to addAttributeDescriptor.
        this.parent = parent;
    }

    public String
        toString( )
    {
        // Each field goes on its own line, ended by the platform line separator, for example
        // "AttributeName: heapSize" followed by "Configured: false". Unset strings print as
        // "null".
        StringBuffer buf = new StringBuffer( );

        buf.append( "AttributeName: " + attributeName );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "AttributeID: " + attributeNameLocalizableId );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "AttributeType: " + attributeType );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "Description: " + description );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "DescriptionID: " + descriptionLocalizableId );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "Configured: " + configured );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "MetricClassType: " + metricClassType.toString( ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "UnitType: " + unitType );
        buf.append( System.getProperty( "line.separator" ) );

        if( properties != null )
        {
            buf.append(
                "Number of Properties: " + properties.size( ) );
            Iterator keys = properties.keySet( ).iterator( );
            while( keys != null && keys.hasNext( ) )
            {
                // Keys are cast to String, so a map holding a key of any other type makes toString
                // throw ClassCastException. Each entry is written as five spaces, the key, "=" and
                // its value.
                String key = (String)keys.next( );
                buf.append(
                    "     " +
                    key +
                    "=" +
                    properties.get( key ) );
                buf.append( System.getProperty( "line.separator" ) );
            }
        }

        return buf.toString( );
    }
}
