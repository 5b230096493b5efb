package com.sydalia.pulse.pulseInfra.ivp;

import java.io.Serializable;

/**
 * Keys order and compare by name first, then by sub key; both must be non-null for equals,
 * hashCode and compareTo to work.
 */
public class IVPMessageKey
  implements Comparable,
             Serializable {

    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // M E M B E R S   S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    private String m_name;
    private String m_subKey;


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    I N T E R F A C E    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////


    /**
     *
     * @param     name            The name informs in general about the kind
     *                            of IVPMessage that this key is corresponded to.
     */
    public IVPMessageKey(String       name) {
        // Stores the NOSUBKEY marker as the sub key, so this key equals one built with an explicit
        // null sub key.
        this(name,null);
    }

     /**
     *
     * @param     name            The name informs in general about the kind
     *                            of IVPMessage that this key is corresponded to.
     * @param     subKey          If not null reflects a more detailed reference
     *                            to the IVPMessage that this key is corresponded to.
     */
    public IVPMessageKey(String       name,
                         String       subKey) {

        // Set name
        m_name = name;

        // Set subKey
        if (subKey == null) {
            // The sub key is never null after construction, so equals and compareTo only require
            // name to be non-null.
            m_subKey = IVPMessage.NOSUBKEY;
        }
        else {
            m_subKey = subKey;
        }

    }


    /**
     * Returns the key's hash code.
     * The has code is generated from the name and the sub key.
     *
     * @return The hash code.
     */
    public int hashCode() {

        // Name and sub key are joined with no separator, so ("ab","c") and ("a","bc") hash alike;
        // equals still tells them apart.
        String key = m_name +
                     m_subKey.toString();

        return key.hashCode();
    }



    /**
     * Indicates whether some other object is "equal to" this one.
     * @param other the IVPMessageKey to compare with
     * @see   java.lang.Object#hashCode
     * @see   java.util.HashMap
     */
    public boolean equals(Object other) {

        // If same
        if (other == this) {
            // A non-IVPMessageKey argument throws ClassCastException below, and null throws
            // NullPointerException, instead of returning false.
            return true;
        }

        // Assuming that its of the correct type...
        return m_name.equals(((IVPMessageKey)other).getName()) &&
               m_subKey.equals(((IVPMessageKey)other).getSubKey());
    }

    /**
     * Compares the name to another IVPMessageKey, returning an integer quantifying
     * their relative positions in the sort order.
     *
     * @return If another string is greater than this string, a negative integer
     *         is returned.  If this string is greater, a positive integer is returned.
     *         If the strings are equal, 0 is returned.
     */
    public int compareTo(IVPMessageKey other) {

        String      otherName;
        String      otherSubKey;
        int         rc;


        otherName   = other.getName();
        otherSubKey = other.getSubKey();
        
        // Example: ("a","z") sorts before ("b","a") because names decide first; the sub key only
        // breaks ties.
        rc = m_name.compareTo(otherName);
        if (rc == 0) {
            rc = m_subKey.compareTo(otherSubKey);
        }

        // Return the result
        return rc;
    }




    /**
     * Returns the message's name.
     *
     * @return Message's name.
     */
    public String getName() {
        return m_name;
    }


    /**
     * Returns the message's sub key.
     *
     * @return Message's subKey.
     */
    public String getSubKey() {
        return m_subKey;
    }


    /**
     * Return string representation of the key.
     * The string format is: (Name=... : SubKey=...)
     *
     * @return string representation
     */
    public String toString() {

        String strForm = "(Name=" + m_name + " : SubKey=" + m_subKey + ")";

        return strForm;
    }

    /**
     * Raw Comparable bridge used by TreeMap; any other type throws ClassCastException.
     */
    public int compareTo(Object other) {
        return compareTo((IVPMessageKey)other);
    }

}
