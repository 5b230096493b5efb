package com.sydalia.shared.retriever;

import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class RetrieverRegistryHelper {
	
	protected static Logger log = RetrieverLogger.getLogger();
	
	
	/**
	 * 
	 * @param responseHandler
	 * @param id
	 * @return null if the execution didn't find any element with the input id otherwise it return properties
	 * @throws RetrieverException
	 */
	public static Properties transformResponseToProerties(RegistryResponseHandler responseHandler,int id) 
										throws RetrieverException{
		
		 Properties properties = null;
		 Element element = null;
		 int currentElement = 0;
		 List<Element> eList = null;
		 
		 try{
		 	// A failure to read the children is treated as an empty response, so the method
		 	// returns null instead of throwing.
		 	eList = XmlUtility.getChildren(responseHandler.getResponse());
		 } catch (Exception ex) {
			 //No elements found
		 }
		 
		 
		 // Stops at the first child whose id attribute equals the decimal form of id. Every child
		 // checked before the match must carry an id attribute.
		 while (null == element && eList != null && currentElement < eList.size()){
			 element = eList.get(currentElement);
			 if (!element.getAttributeValue("id").equals(Integer.toString(id))){
				 element = null;
				 currentElement++;
			 }
		 }
		 
		 if (element != null){
		 
	        //Get error code
	        String errorCode = element.getChild("error").getChildText("code");
	        
	        if (null== errorCode)
	        	throw new RetrieverException(log.getMSGTranslation("2050131",null,null));
	        // Only the code "0" counts as success. Any other code is put into the thrown message.
	        if (!errorCode.equals("0"))
	        	throw new RetrieverException(log.getMSGTranslation("2050132",null,new Object[]{errorCode}));
	        // The error child is dropped so it does not turn into properties alongside the
	        // payload.
	        if (!element.removeChild("error"))
	        	throw new RetrieverException(log.getMSGTranslation("2050133",null,null));
	        
	        //At this point we know the repsonse doesn't contain an error.
	    	
	        //build properties
	        properties = new Properties();
	        
	    	// A match with no children other than error yields empty properties, not null.
	    	buildProperties ("",XmlUtility.getChildren(element),properties);
		 	
		 }
    	
        return properties;
        
	} 
	
	/**
	 * Flattens nested elements into dotted keys, e.g. <a><b>x</b></a> gives a.b=x. A repeated path
	 * keeps the last value read.
	 */
	private static void buildProperties(String initial,List<Element> elementList,Properties properties){
		
		List<Element> eList = null;
		String value = null;
		
		if (0 == elementList.size()) //end of Recursion 
			return;
		
		for (int listCounter = 0; listCounter < elementList.size() ; listCounter ++){
			
			eList = XmlUtility.getChildren(elementList.get(listCounter));
			
			if (eList.size() > 0){//is it a parent Node
				buildProperties(initial + elementList.get(listCounter).getName() + ".",eList,properties);
			}else{//then it is a leaf
				if (null != (value = elementList.get(listCounter).getTextTrim())){
					properties.put(initial + elementList.get(listCounter).getName(),value);
				 }
			}
		}
		
	}

}
