package com.sydalia.infra.db;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Base class for objects with a key of type String
 */
public abstract class DatabaseObjectKeyString extends DatabaseObject implements Comparable {
    /**
     * constructor
     */
    public DatabaseObjectKeyString(String code, boolean addMode) {
        // The code is the key as given; null is allowed until the database is used.
        super(code, addMode);
        }


    /**
     * Constructor to be used when loading all objects, so each object does not need to
     * connect to the database on its own.
     *
     * @throws PssInternalException
     */
    public DatabaseObjectKeyString(HashMap<String, String> dbResult, String parametersPrefix) throws PssInternalException {
        super(dbResult, parametersPrefix);
    }

    /**
     * @return object code. null is possible
     */
    public String getCode() {
        final String key = (String) getKey();
        return key;
    }

    public int compareTo(DatabaseObjectKeyString r) {
        // A null code on either side throws NullPointerException.
        return (getCode().compareTo(r.getCode()));
    }

    public int compareTo(Object obj) {
        return compareTo((DatabaseObjectKeyString) obj);
    }

}
