package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 
 * FormattersCache is a singleton that loads the formaters configuration  
 * and returns the specific formatter.
 * 
 *
 */
public class FormattersCache extends ARetrieverConfigCache {
	
	private static final String FORMATTERS_CONFIG_FOLDER_NAME = "formatters";
	private static final String FORMATTERS_CONFIG_FILE_FILTER_STRING = "formatters.xml";
	
	private static final String FORMATTER_NAME_ATTRIBUTE = "name";
	private static final String FORMATTER_CLASS_ATTRIBUTE = "class";
	private static final String FORMAT_INFO_CLASS_ATTRIBUTE = "formatInfoClass";
		
	/*
	 * The singleton instance of this class
	 */
	private static FormattersCache m_instance = null;
	
	protected FormattersCache() throws FocalPointException {
		super();
	}
	
	/**
	 * Returns the single instance of this class
	 * @return the instance of this class
	 * @throws FocalPointException
	 */
	public static FormattersCache getInstance() throws FocalPointException {
		// Lazy creation is not synchronized, so concurrent first calls can create more than one
		// instance.
		if (m_instance == null)
			m_instance = new FormattersCache();
		return m_instance;
	}
	
	protected void initConfigXmlFolderName() {
		setCacheXmlFolderName(FORMATTERS_CONFIG_FOLDER_NAME);
	}
	
	protected void initFileNameFilterString() {
		setFileNameFilterString(FORMATTERS_CONFIG_FILE_FILTER_STRING);
	}
	
	protected void loadCacheFromXml(File xmlConfigFile) throws FocalPointException {
		Document doc = null;
		
		try {
			// we use SAXBuilder to build a JDOM from the above file
			SAXBuilder saxBuilder = new SAXBuilder();
			// external entities are not resolved
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turning off external entities keeps the parser from loading other files or URLs
			// named in the config.
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = saxBuilder.build(xmlConfigFile);
			
			Iterator<?> docIterator = doc.getRootElement().getChildren().iterator();
			while (docIterator.hasNext()) {
				Element formatterElement = (Element) docIterator.next();
				
				String productId = formatterElement.getAttributeValue("product");
				String formatterName = formatterElement.getAttributeValue(FORMATTER_NAME_ATTRIBUTE);
				
				Element formatterClassElement = formatterElement.getChild(FORMATTER_CLASS_ATTRIBUTE);
				String formatterClassName = formatterClassElement.getText();
				
				
				
		        Class<?> formatterClass = null;
				IFormatter formatter = null;
				
		        try {
		            // An unknown formatter class is only traced at finest level below, and that
		            // entry is skipped.
		            formatterClass = Class.forName(formatterClassName);
		        }
		        catch (ClassNotFoundException e) {
		                 
		        }

		                
		        if (formatterClass != null){		                	

		        	try {
		        		formatter = (IFormatter) formatterClass.newInstance();
		        	}
		                    
		        	catch (Exception e) { 
		        		Logger.severe("9020013", new Object[] {formatterClassName, "formatter"}, new Object[] {e});
		        		formatter = null;
		        	}

		        	// A formatter that failed to instantiate is not cached.
		        	if (formatter != null){
		        		
                    // Load the formatInfo class for formatter if possible
		        		Class<?> formatInfoClass = getFormatInfoClass (formatterElement);
		        		if (formatInfoClass != null)
		        			formatter.setFormatInfoClass(formatInfoClass);
		        		
		        		// Entries without a product or name attribute are dropped quietly in
		        		// addFormatter.
		        		addFormatter (productId, formatterName, formatter);
		        	}
		        }
		        
		        else {
                   Logger.finest ("9020605", new Object[] {formatterClassName, "formatters"});	                	
                }
			}
		}
		catch (Exception jdomex) {
			String errorCode = "9020013";
			Logger.severe(errorCode, new Object[] {this.getClass().getName()}, null);
			throw new FocalPointException (9020013, Logger.getLogMSG(errorCode, new Object[] {this.getClass().getName()}), jdomex);
		}
	}
	
	/**
	 * Returns a formatter which corresponds to the given product and formatter name
	 * @param productId the productId ("psai")
	 * @param formatterName the formatter name
	 * @return a IFormatter object
	 */
	public IFormatter getFormatter (String productId, String formatterName) {
		// Names are stored and looked up in lower case, so the lookup ignores case only if the
		// config names are lower case.
		String formatterNameInLowCase = EnhancedString.lower(formatterName);
		FormatterConfigCacheKey key = new FormatterConfigCacheKey (productId, formatterNameInLowCase);
		IFormatter formatter = (IFormatter) getCachedValue (key);
		
		// Falls back to the "psai" product's formatter; it may still be null.
		if (formatter == null) {
		
			// If formatter is not found then check in default product:
			FormatterConfigCacheKey apiFormatterKey = new FormatterConfigCacheKey ("psai", formatterNameInLowCase);
			formatter = (IFormatter) getCachedValue(apiFormatterKey);
					
		}
		
		return formatter; 
	}
	
	/**
	 * Add the given formatter object with the given formatter name to the cache 
	 * which corresponds to the given productId. If there are some invalid arguments
	 * then nothing is done.  
	 * @param productId the productId ("psai")
	 * @param formatterName the formatter name 
	 * @param formatter the IFormatter object to add to the cache
	 */
	private void addFormatter (String productId, String formatterName, IFormatter formatter)
	{
		// Check that all argument are OK.
		if ((productId != null) && (formatterName != null) && (formatter != null)) {
			FormatterConfigCacheKey key = new FormatterConfigCacheKey (productId, formatterName);
			addToCache (key, formatter);
		}
	}
	
	// Just for debugging purposes
	private void printCache() {
		Iterator<?> it = getCacheEntriesIterator();
		while (it.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry) it.next();
			// This cast assumes the cache key is a String, but entries are added with
			// FormatterConfigCacheKey.
			String formatterName = String.valueOf(entry.getKey());
			IFormatter formatter = (IFormatter) entry.getValue();
			System.out.println("Printing cache");
			System.out.println("Formatter name: " + formatterName);
			System.out.println("Formatter object: " + formatter);
		}
	}
    
    /**
     * Getting the class for formatting data for the formatter.
     * The method returns null in case the formatInfoClass element doesn't exist,
     * or in case the class of that element can't be found (the error is logged).
     * 
     * @param formatterElement the formatter element of the formatters configuration document.
     * @return the format info class or null. 
     */
    private Class<?> getFormatInfoClass (Element formatterElement) {
        
        Class<?>         formatInfoClass        =      null; 
        Element     formatInfoClassElement  =    formatterElement.getChild(FORMAT_INFO_CLASS_ATTRIBUTE);
        if (formatInfoClassElement != null){
            
            String formatInfoClassName = formatInfoClassElement.getText();
            try{    
                formatInfoClass = Class.forName(formatInfoClassName);
            }
            catch(ClassNotFoundException e){
                
               Logger.severe ("9020605", new Object[] {formatInfoClassName, "formatters"}, new Object[] {e});           
            }
        }
        
        return formatInfoClass;
    }
	
	/**
	 * For testing purposes
	 */
	public static void main (String[] args) {
		try {
			FormattersCache cache = getInstance();
			cache.printCache();
		}
		catch(Exception e){
			System.err.println("Exception ... :-(");
			(e).printStackTrace();
		}		
	}
}
