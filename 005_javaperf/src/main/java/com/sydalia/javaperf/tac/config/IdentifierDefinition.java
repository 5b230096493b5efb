package com.sydalia.javaperf.tac.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One identifier definition of a TAC domain member: its type (0 = activated, 1 = activator,
 * 2 = additional, 3 = an id nested in the additional definition), its label, the identifier fields
 * that make up its value and the attributes of a nested id.
 */
public class IdentifierDefinition {
    private int identifierType;
    private String label;
    private List identifierFields = new ArrayList();
    /**
     * Declared as ArrayList because getNestedDefinitions hands out this list itself.
     */
    private ArrayList nestedDefinitions = new ArrayList();
    private Map attributes = new HashMap();

    public IdentifierDefinition(int identifierType, String label) {
        this.identifierType = identifierType;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The type as a digit string, e.g. "1" for an activator.
     */
    public String getIdentifierTypeAsString() {
        return String.valueOf(identifierType);
    }

    /**
     * The field names, in order; callers iterate it while holding its lock.
     */
    public List getIdentifierFields() {
        // Returns the live list, not a copy; setIdentifierFields locks this same list while
        // replacing its content.
        return identifierFields;
    }

    /**
     * Replaces the fields with the comma separated names of the given value, e.g. "session_id,url".
     */
    public void setIdentifierFields(String fields) {
        // Locked, so a reader iterating under the list's lock never sees it half replaced.
        synchronized (identifierFields) {
            identifierFields.clear();
            // Blank names, as in "a,,b", are dropped; a null value throws NullPointerException.
            StringTokenizer tokens = new StringTokenizer(fields, ",");
            while (tokens.hasMoreTokens()) {
                String field = tokens.nextToken().trim();
                if (field.length() > 0) {
                    identifierFields.add(field);
                }
            }
        }
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addNestedDefinition(IdentifierDefinition definition) {
        // Locked on the list, like the fields, so readers can iterate it under the same lock.
        synchronized (nestedDefinitions) {
            nestedDefinitions.add(definition);
        }
    }

    /**
     * The live list; iterate it while holding its lock.
     */
    public ArrayList getNestedDefinitions() {
        return nestedDefinitions;
    }

    public String toString() {
        return "IdentifierDefinition[type=" + identifierType + ", label=" + label + ", fields=" + identifierFields
                + ", attributes=" + attributes + ", nested=" + nestedDefinitions + "]";
    }
}
