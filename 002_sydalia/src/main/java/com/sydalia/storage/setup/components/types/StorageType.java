/*
 * Holds the known storage types as a closed set of codes, with EMC the only one declared, and
 * resolves a string to one of them through a lookup table built on first use.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

public class StorageType extends Code {

    public static final StorageType EMC = new StorageType("EMC");

    /**
     * A factory to restrict/return known objects
     */
    static private ObjectsTable<StorageType> m_types = null;

    /**
     * Do not instantiate!
     */
    private StorageType(String code) {
        super(code);
    }

    protected String getResourceTextPrefix() {
        return "STORAGE_TYPE_";
    }

    public static StorageType produce(String value) throws PssInternalException {

        // The table is built on the first produce call and reused after that, so a new type must
        // be declared as a constant and also added here.
        if (m_types == null) {
            ObjectsTable<StorageType> types = new ObjectsTable<StorageType>();
            types.addType(EMC);
            m_types = types;
        }
        return m_types.get(value);
    }
}
