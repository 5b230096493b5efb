package com.sydalia.javaperf.version.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;

/**
 * Class VersionIdentification: the version identification file, the list of product versions
 * by build number range.
 */
public class VersionIdentification implements java.io.Serializable {

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    private List _versionList = new ArrayList();

    //-----------/
    //- Methods -/
    //-----------/

    public void addVersion(final Version vVersion) {
        // Null is accepted and kept in its place in the order.
        this._versionList.add(vVersion);
    }

    /**
     * Walks the live list, so adding a version while enumerating makes it throw
     * ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateVersion() {
        return Collections.enumeration(this._versionList);
    }

    /**
     * Returns a new array in the order versions were added. Changing the array leaves the list
     * unchanged.
     */
    public Version[] getVersion() {
        return (Version[]) this._versionList.toArray(new Version[0]);
    }

    /**
     * Method unmarshal.
     *
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance according to the schema
     * @return the unmarshaled VersionIdentification
     */
    public static VersionIdentification unmarshal(final java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (VersionIdentification) Unmarshaller.unmarshal(VersionIdentification.class, reader);
    }
}
