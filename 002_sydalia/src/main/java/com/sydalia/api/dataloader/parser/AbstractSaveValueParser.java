/*
 * Adds an optional second destination field to the base parser. init first reads "dst-name"
 * through the superclass, then tries "original-name". If that lookup throws
 * ConfigurationException, the field is set to null. Subclasses check for null before also storing
 * the raw input.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

public abstract class AbstractSaveValueParser extends AbstractParser{
    private static final String ORIGINAL_NAME = "original-name";
    public String originalValueFieldName;

    @Override
    public void init(Conf conf){
        super.init(conf);
        try {
            originalValueFieldName = conf.getString(ORIGINAL_NAME);
        }catch(ConfigurationException ex){
            originalValueFieldName = null;
        }
    }
}
