package com.sydalia.infra.setup.core.types.technology;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Registry of technology codes keyed by code string; a later code with the same key replaces the
 * earlier one.
 */
public class TechnologiesCodes {

    // codes will be added to <b>m_codes</b>
    private HashMap<String, TechnologyCode> m_codes = new HashMap<String, TechnologyCode>();

    /**
     * Add a {@link TechnologyCode} to the list
     * 
     * @param code the entry to add
     * @throws PssInternalException
     */
    public void add(TechnologyCode code) throws PssInternalException {
        // The key is getCode() as given; lookups upper-case their input, so a code stored with
        // lower-case letters is never found by getTechnology.
        m_codes.put(code.getCode(), code);
    }

    /**
     * Add additional codes to our list.
     * 
     * @param codes
     */
    public void add(TechnologiesCodes codes) {
        // Entries from the other registry overwrite ours on duplicate keys; the TechnologyCode
        // objects are shared, not copied.
        m_codes.putAll(codes.m_codes);

    }

    /**
     * Return the {@link TechnologyCode} for the input code.
     * 
     * <p>
     * If <i>mandatory</i> was specified, an exception is thrown if the code was not found.
     * 
     * <p>
     * Use <b>getTechnologyDynamic</b> for the SDK technologies, use this interface for the known
     * technologies.
     * 
     * @param code the code to search for
     * @param mandatory indication if a return value is mandatory
     * @return the found {@link TechnologyCode}
     * @throws PssInternalException
     */
    public TechnologyCode getTechnology(String code, boolean mandatory) throws PssInternalException {
        // Upper-casing makes lookups case-insensitive, e.g. "pw" and "PW" find the same entry.
        TechnologyCode technologyCode = m_codes.get(EnhancedString.upper(code));
        if (mandatory && technologyCode == null) {
            // The message lists every known key, so the caller can see the valid choices.
            String error = "invalid technology code (" + code + "). It should be one of " + (new EnhancedSet(m_codes.keySet()).toNiceString());
            throw new InfraException(null, error);
        }

        return technologyCode;
    }

    /**
     * Get any technology - a code that isn't known is treated as an SDK technology.
     * 
     * @param code the technology base
     * @return the found {@link TechnologyCode}
     */
    public TechnologyCode getTechnologyDynamic(String code) throws PssInternalException {
        return this.getTechnologyDynamic(code, false);
    }

    /**
     * Same as {@link #getTechnologyDynamic(String)} but supports delay loading.
     */
    public TechnologyCode getTechnologyDynamic(String code, boolean delayLoad) throws PssInternalException {
        // Known codes win; only an unknown code becomes an SDK technology, and a new instance is
        // built on each such call.
        TechnologyCode technologyCode = getTechnology(code, false);
        if (technologyCode == null) {
            technologyCode = new TechnologyCodeSdk(code, delayLoad);
        }

        return technologyCode;
    }

    /**
     * Return the codes by name (not by code).
     * 
     * @param language the language requested
     * @return the sorted by name
     * @throws PssInternalException
     */
    public LinkedList<TechnologyCode> getSortedByName(UiLanguage language) throws PssInternalException {
        // get sorted by name
        HashMap<String, TechnologyCode> all = new HashMap<String, TechnologyCode>();
        // Keyed by localized name, so two codes sharing the same display text collapse into one
        // entry and one is dropped from the result.
        for (TechnologyCode code : m_codes.values()) {
            all.put(code.getResourceText(language), code);
        }

        LinkedList<String> sorted = new LinkedList<String>();
        sorted.addAll(all.keySet());
        // Natural String order, so the sort is case-sensitive and not locale-aware.
        Collections.sort(sorted);

        LinkedList<TechnologyCode> result = new LinkedList<TechnologyCode>();
        for (String name : sorted) {
            result.add(all.get(name));
        }

        return result;

    }

    /**
     * Return all the main {@link TechnologyCode}'s registered. (with no specific order).
     * 
     * @return the codes found.
     */
    public Collection<TechnologyCode> getAll() throws PssInternalException {
        // This is a live view of the internal map; later add calls show up in it.
        return m_codes.values();
    }

    /**
     * True if the input code is one of ours
     * 
     * @param technologyCode the technology code to search
     * @return
     */
    public boolean contains(TechnologyCode technologyCode) {
        // Matches by TechnologyCode equality over the values, not by key, so it is a linear scan.
        return m_codes.containsValue(technologyCode);
    }

    /**
     * Render the codes in Xml format.
     * 
     * @param rootName the root name to use
     * @param language the language requested
     * @return the rendered xml
     * @throws PssInternalException
     */
    public Element toXml(String rootName, UiLanguage language) throws PssInternalException {
        // Rows come out in display-name order for the requested language.
        return Code.getRowset(rootName, language, null, getSortedByName(language));

    }
}
