package com.sydalia.api.dataloader.inputmanagement.xml;

/**
 * Class represents an object which holds both the name of an element and
 * its calculated id.
 */
public class XmlRecordIdHandler
{
    private Object id;

    private String elementName;

// Constructors /////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new XmlRecordIdHandler and populates it with the current
     * element name and current element ID.
     *
     * @param currentName the name of the element
     * @param currentId the currentId of the element
     *
     */
    public XmlRecordIdHandler(String currentName, Object currentId)
    {
        this.id = currentId;
        this.elementName = currentName;
    }

// Accessors ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the id of the current element
     *
     * @return the id of the current element
     */
    public Object getId()
    {
        return id;
    }

    /**
     * Returns the name of the current element
     *
     * @return the name of the current element
     */
    public String getName()
    {
        return elementName;
    }

// Public methods ///////////////////////////////////////////////////////////////////////////////

    /**
     * Converts the current XmlRecordIdHandler object into a string
     * @return Name and id of the current element
     */
    public String toString()
    {
        return "name = " + getName() + " id = " + getId();
    }
}
