package com.sydalia.javaperf.upgrade.xml.upgrade;

/**
 * Entry of the upgrade configuration, held in order by its parent bean and bound by Castor. The
 * files of this part name no members of it.
 */
public class RequiredParameters implements java.io.Serializable {
    public RequiredParameters() {
        // Castor builds the entry through this public no-argument constructor.
        super();
    }
}
