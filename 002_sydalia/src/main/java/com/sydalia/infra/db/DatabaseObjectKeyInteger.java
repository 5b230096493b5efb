package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Base class for objects with a key of type integer
 */
public abstract class DatabaseObjectKeyInteger extends DatabaseObject implements Comparable {

    /**
     * Constructor to be used when loading all objects, so each object does not need to
     * connect to the database on its own.
     *
     * @throws PssInternalException
     */
    public DatabaseObjectKeyInteger(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
        super(dbResult, parametersPrefix);
    }

    /**
     * constructor
     */
    public DatabaseObjectKeyInteger(int moduleId, boolean addMode) {
        // The int is boxed so that getId and compareTo can cast the key to Integer.
        super(new Integer(moduleId), addMode);
    }

    /**
     * constructor
     */
    public DatabaseObjectKeyInteger(int moduleId, boolean addMode, boolean includeDeletedProduct) {
        super(new Integer(moduleId), addMode, includeDeletedProduct);
    }


    public DatabaseObjectKeyInteger() throws PssInternalException {
        // A new object takes its id from the sequence and starts in add mode, so load() never
        // reads it.
        super(new Integer(getNewId()), true);
    }

    /**
     * @return new unique ID for object creation
     */
    public static int getNewId() throws PssInternalException {
        try {
            final int counter = HsqldbSequence.getCounter();
            return counter;
        } catch (Exception e) {
            // Any sequence failure ends the construction with a DatabaseException.
            throw new DatabaseException(e, "cannot get sequence");
        }
    }

    /**
     * @return object ID
     */
    public int getId() {
        final Integer key = (Integer) getKey();
        return key.intValue();
    }

    /**
     * Loads the integer key from the given map.
     */
    protected final void loadObjectFromMemoryKey(HashMap<String, String> prefixDb) throws PssInternalException {
        // The id field must be present and numeric, or the Integer conversion throws.
        setKey(new Integer(prefixDb.get(getIdField())));
    }

    public int compareTo(DatabaseObjectKeyInteger r) {
        final Integer myKey = (Integer) getKey();
        final Integer otherKey = (Integer) r.getKey();
        // Both keys must be Integer and not null.
        return myKey.compareTo(otherKey);
    }

    public int compareTo(Object obj) {
        return compareTo((DatabaseObjectKeyInteger) obj);
    }
}
