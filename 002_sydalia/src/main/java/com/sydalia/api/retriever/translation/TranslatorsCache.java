package com.sydalia.api.retriever.translation;

import com.sydalia.api.retriever.ARetrieverConfigCache;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The Cache for all the translators related to the current I3 system.<br>
 * The cache is a singleton that we load by using a Configuration repository that holds list of all the
 * defined translators and creates the translators objects.
 */
public class TranslatorsCache extends ARetrieverConfigCache {
	
	private static final String TRANSLATORS_CONFIG_FOLDER_NAME = "translators";
	private static final String TRANSLATORS_CONFIG_FILE_FILTER_STRING = "translators.xml";

	private static final String TRANSLATOR_DATASOURCE_ATTRIBUTE = "datasource";
	private static final String TRANSLATOR_CLASS_ATTRIBUTE = "class";
	
	// Cache instance
	private static TranslatorsCache m_instance = null; 

	

	/**
	 * Constructor
	 * 
	 * @throws FocalPointException
	 */
	protected TranslatorsCache() throws FocalPointException {
		super();
	}
	
	/**
	 * Gets the instance.
	 *
	 * @return the instance.
	 * @throws FocalPointException
	 */
	public static TranslatorsCache getInstance() throws FocalPointException {
		if (m_instance == null) {
			m_instance = new TranslatorsCache();
		} 
		return m_instance;
	}
	
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.ARetrieverConfigCache#initConfigXmlFolderName()
	 */
	protected void initConfigXmlFolderName() {
		// The base class calls this to learn the folder this cache loads from.
		setCacheXmlFolderName(TRANSLATORS_CONFIG_FOLDER_NAME);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.ARetrieverConfigCache#initFileNameFilterString()
	 */
	protected void initFileNameFilterString() {
		// The base class calls this to learn which file names are treated as translator
		// configuration.
		setFileNameFilterString(TRANSLATORS_CONFIG_FILE_FILTER_STRING);
	}

	/**
	 * Load cache values from a translators.xml file.<br>
	 * The translators.xml holds all the translators configuration: each child of the root
	 * element has "product" and "datasource" attributes and a "class" child element
	 * holding the translator class name.
	 * 
	 * @param xmlConfigFile the cache values as XML
	 * @throws FocalPointException in case of failure.
	 */
	protected void loadCacheFromXml(File xmlConfigFile) throws FocalPointException {
	
		org.jdom.Document doc = null;
		
		try {
			
			// Parse the xml
	        SAXBuilder saxBuilder = new SAXBuilder();
	        // Do not resolve external entities
	        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        doc = saxBuilder.build(xmlConfigFile);
	        
	        // get the list of translators
	        Iterator<?> docIterator = doc.getRootElement().getChildren().iterator();
	        
	        // For each translator
	        while (docIterator.hasNext()) {
		        Element translatorElement = (Element) docIterator.next();
		        
		        String productId = translatorElement.getAttributeValue("product");
		        String datasource = translatorElement.getAttributeValue(TRANSLATOR_DATASOURCE_ATTRIBUTE);
		        
		        // The "class" child is required. If it is missing, getText fails on null, and the
		        // outer catch aborts loading of the whole file.
		        Element translatorClassElement = translatorElement.getChild(TRANSLATOR_CLASS_ATTRIBUTE);
		        
		        String translatorClassName = translatorClassElement.getText();
		        
		        Class<?> translatorClass = null;
		        ITranslator translator = null;
		        try {
		            // An unavailable class is not an error. The entry is skipped and logged only
		            // at finest level.
		            translatorClass = Class.forName(translatorClassName);
		        } catch (ClassNotFoundException e) {
		            // Class not available; logged below
		        }
		
		        if (translatorClass != null) {
		            // Class found; instantiate the translator
		            try {
		                // The class needs an accessible no-argument constructor and must implement
		                // ITranslator. A failure here skips only this entry, and the remaining
		                // elements still load.
		                translator = (ITranslator) translatorClass.newInstance();
		            } catch (Exception e) {
		                // Can't instantiate the translator in the load
		                Logger.severe("9020604",
		                        new Object[]{translatorClassName, "translator"},
		                        new Object[]{e});
		                translator = null;
		            }
		            if (translator != null) {
		                // Entries missing the product or datasource attribute are dropped by
		                // addTranslator without any log.
		                addTranslator(productId, datasource, translator);
		            }
		        } else {
		        	Logger.finest("9020605", 
		        			new Object[]{translatorClassName, "translators"});
		        }
	        }
		} catch (Exception e) {
            // In case of an Exception, log it and rethrow.
            String errorCode = "9020013";
            Logger.severe(errorCode, new Object[]{this.getClass().getName()}, null);
            // Any failure not caught per entry (malformed XML, a missing class element) stops
            // processing of the remaining elements. Entries already passed to addToCache are not
            // removed here.
            throw new FocalPointException(9020013, Logger.getLogMSG(errorCode, new Object[]{this.getClass().getName()}), e);
		}
	}

	public ITranslator getTranslator(String productId, String datasource) {
		TranslatorConfigCacheKey key = new TranslatorConfigCacheKey(productId, datasource);
		ITranslator retVal = (ITranslator)getCachedValue(key);
		// The exact product and datasource key is tried first, then the "psai" product with the
		// same datasource. The result is null when neither exists, and TranslationManager treats
		// that as an error.
		if (retVal == null) {
			// Fall back to the API translator for this datasource
			TranslatorConfigCacheKey apiTranslatorKey = new TranslatorConfigCacheKey("psai", datasource);
			retVal = (ITranslator)getCachedValue(apiTranslatorKey);
		}
		return retVal;
	}

	private void addTranslator(String productId, String datasource, ITranslator translator) {
		// Null parts are rejected here because TranslatorConfigCacheKey equality and hashing
		// dereference them.
		if ((productId != null) && (datasource != null) && (translator != null)) {
			TranslatorConfigCacheKey key = new TranslatorConfigCacheKey(productId, datasource);
			addToCache(key, translator);
		}		
	}
	
	private void printCache() {
		Iterator<?> it = getCacheEntriesIterator();
		while(it.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			String translatorName = String.valueOf(entry.getKey());
			ITranslator translator = (ATranslator)entry.getValue();
			System.out.println("Printing cache");
			System.out.println("translator name: " + translatorName);
			System.out.println("translator object: " + translator);
		}
		
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
			TranslatorsCache cache = TranslatorsCache.getInstance();
			cache.printCache();
		} catch(Exception e) {
			System.err.println("Exception ... :-(");
			e.printStackTrace();
		}
	}	

}
