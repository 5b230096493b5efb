/*
 * Builds a lookup from source field name to parser using configuration. init walks every "field"
 * entry under "fields". For each one it takes the entry's "name" and the object InstanceFactory
 * creates from that same entry, casts the object to ParserInterface, and registers it with
 * addParser. Callers later fetch the parser for a field with getParser.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.HashMap;
import java.util.Iterator;

public class ParserManager implements Configurable {

    private HashMap<String, ParserInterface> parsersHash = new HashMap<String, ParserInterface>();

    @Override
    public void init(Conf conf) {
        Iterator<Conf> confIterator = conf.getConf("fields").getConfs("field");
        while (confIterator.hasNext()) {
            Conf fieldConf = confIterator.next();
            // If two entries share a "name", the later one replaces the earlier one in the map. A
            // created object that does not implement ParserInterface fails here with
            // ClassCastException.
            addParser(fieldConf.getString("name"), (ParserInterface) InstanceFactory.newInstance(fieldConf));
        }
    }

    public void addParser(String fieldName, ParserInterface pi) {
        parsersHash.put(fieldName, pi);
    }

    public ParserInterface getParser(String fieldName) {
        // Returns null for a field name that has no registered parser.
        return parsersHash.get(fieldName);
    }
}
