/*
 * Base for record field parsers: init reads the "dst-name" setting into recordFieldName, the
 * record field each subclass writes its result into.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.sharedutil.configuration.Conf;

public abstract class AbstractParser implements ParserInterface{

    public String recordFieldName;
    @Override
    public void init(Conf conf){
        recordFieldName = conf.getString("dst-name");
    }

}
