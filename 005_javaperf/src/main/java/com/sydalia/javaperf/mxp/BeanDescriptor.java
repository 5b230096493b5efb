/*
 * Holds the extracted description of one bean: its full and short names, group, localizable ids,
 * schema name and the list of its attribute descriptors. Attributes are gathered through
 * addAttributeDescriptor. toString gives a labelled summary that reports only how many attributes
 * there are.
 */
package com.sydalia.javaperf.mxp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as a container to hold all the extracted information
 * regarding each bean.
 */
public class
    BeanDescriptor
    implements
        Serializable
{
    private static final long serialVersionUID = 1L;
    
    // beanName
    private String beanName;
    public String
        getBeanName() { return this.beanName; }
    public void
        setBeanName( String value ) { this.beanName = value; }

    // beanNameLocalizableId
    private String beanNameLocalizableId;
    public String
        getBeanNameLocalizableId() { return this.beanNameLocalizableId; }
    public void
        setBeanNameLocalizableId( String value )
        { this.beanNameLocalizableId = value; }

    // shortBeanName
    private String shortBeanName;
    public String
        getShortBeanName() { return this.shortBeanName; }
    public void
        setShortBeanName( String value ) { this.shortBeanName = value; }

    // groupName
    private String groupName;
    public String
        getGroupName() { return this.groupName; }
    public void
        setGroupName( String value ) { this.groupName = value; }

    // groupNameLocalizableId
    private String groupNameLocalizableId;
    public String
        getGroupNameLocalizableId() { return this.groupNameLocalizableId; }
    public void
        setGroupNameLocalizableId( String value )
        { this.groupNameLocalizableId = value; }

    // attributeDescriptors
    private List attributeDescriptors;
    /**
     * Returns the live list, or null if no attribute was ever added or set.
     */
    public List
        getAttributeDescriptors() { return this.attributeDescriptors; }
    public void
        setAttributeDescriptors( List value )
        { this.attributeDescriptors = value; }

    // schemaName
    private String schemaName;
    public String
        getSchemaName() { return schemaName; }
    public void
        setSchemaName(String schemaName) { this.schemaName = schemaName; }

    // constructor
    public
        BeanDescriptor
        ( )
    {}

    /**
     * Creates the list on the first call, so a descriptor that never gets an attribute keeps a
     * null list rather than an empty one. The attribute's parent is not changed here, and adding
     * the same descriptor twice stores it twice.
     */
    public void addAttributeDescriptor( BeanAttributeDescriptor adesc )
    {
        if( attributeDescriptors == null )
            attributeDescriptors = new ArrayList( );
        attributeDescriptors.add( adesc );
    }

    public String
        toString( )
    {
        // The short bean name is not printed. For a bean with three attributes the output ends
        // with "Number of Attributes: 3" and no trailing line separator.
        StringBuffer buf = new StringBuffer( );

        buf.append( "BeanName: " + beanName );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "BeanID: " + beanNameLocalizableId );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "GroupName: " + groupName );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "GroupID: " + groupNameLocalizableId );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( "SchemaName: " + schemaName );
        buf.append( System.getProperty( "line.separator" ) );

        // With a null list the count line is left out altogether. An empty list set through
        // setAttributeDescriptors prints a count of 0.
        if( attributeDescriptors != null )
        {
            buf.append(
                "Number of Attributes: " + attributeDescriptors.size( ) );
        }

        return buf.toString( );
    }
}
