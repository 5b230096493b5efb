/*
 * Base for command-line parameters holding a list, whose values and query string come from the
 * validator cast to AbstractListValidator. Each subclass's validator name must therefore map to a
 * list validator in ValidatorsFactory. Both accessors throw until validate has run on the calling
 * thread.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.alerts.settings.cli.validators.AbstractListValidator;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public abstract class AbstractListCliParameter extends AbstractSimpleCliParameter {
    
    /**
     * {@inheritDoc}
     */
    public AbstractListCliParameter(String parameterName, String originalValue) throws PssInternalException {
        super(parameterName, originalValue);
    }

    /**
     * {@inheritDoc}
     */
    public String getValueForQuery()  throws PssInternalException{
        return   getListAsStringForQuery();
    }
    
    public List<String> getValues() throws PssInternalException{
        this.verifyValidated();
        return ((AbstractListValidator)this.getValidator()).getValues();
    }
    
    public String getListAsStringForQuery()  throws PssInternalException{
        this.verifyValidated();
        return ((AbstractListValidator)this.getValidator()).getListAsStringForQuery();
    }
 
    
    public String getAllIndication() throws PssInternalException{
    	return getAllIndication(this.getValueForQuery());
    }
    
    /**
     * Returns "1" only when the text equals 'all' with its single quotes, ignoring case: 'ALL'
     * gives "1", while 'all','MOM' gives "0". A null argument throws NullPointerException.
     */
    public static String getAllIndication(String parameter) throws PssInternalException{
        String rc = null;
        if(parameter.equalsIgnoreCase("'all'")){
            rc = "1";
        }else{
            rc = "0";
        }
        return rc;        
    }

    
}
