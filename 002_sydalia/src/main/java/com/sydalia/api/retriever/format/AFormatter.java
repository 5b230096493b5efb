/*
 * Base for formatters: it holds an optional format-info class, from which getNewFormatInfoInstance
 * builds fresh instances by reflection, and a type string that subclass constructors set, as
 * FilterFormatter sets "filter".
 */
package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

public abstract class AFormatter implements IFormatter {
	
	/**
	 * Stays null until setFormatInfoClass is called, which FormattersCache does only when the
	 * configuration names a format-info class that loads.
	 */
	private Class<?>    m_formatInfoClass = null; 
    private String      m_formatterType;
    
    /**
     * Formatter class constructor
     */
    protected AFormatter(){
    }

    /**
     * Returns null when no format-info class is set; otherwise it calls the no-argument
     * constructor, and any reflection failure is logged and rethrown as FocalPointException
     * 9020616.
     */
    public IFormatInfo getNewFormatInfoInstance() throws FocalPointException{
        
        IFormatInfo formatInfo = null;
        
        if (isFormatInfoNeeded())
            
            try {
                formatInfo = (IFormatInfo) m_formatInfoClass.newInstance();
            }
            catch (Exception e) {
                
                Logger.severe ("9020616", new Object[] {m_formatInfoClass.getName()}, null);
                throw new FocalPointException (9020616, e);
            }
        
            return formatInfo;
    }

    public boolean isFormatInfoNeeded() {
        
        return (m_formatInfoClass != null);
    }
    
	/**
	 * Set the formatter format info class that uses with the specific formatter
	 * @param infoClass
	 */
	public void setFormatInfoClass (Class<?> infoClass) {

	    m_formatInfoClass = infoClass;
	}
	
	/**
     * Returns current formatter type.
     */
	public String getFormatterType() {
	    
	    return m_formatterType;
	}
	
	/**
	 * Sets the formatter type.
	 * @param type
	 */
	protected void setFormatterType(String type) {
	    m_formatterType = type;
	}

}
