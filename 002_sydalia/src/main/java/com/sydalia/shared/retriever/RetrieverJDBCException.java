/*
 * Retriever exception holding a message and an optional cause; the static toMessage builds the
 * message text from a translated message id followed by the query's id, file name, name and SQL
 * text.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.util.logger.Logger;

public class RetrieverJDBCException extends RetrieverException {
    
	
    protected static final Logger log = RetrieverLogger.getLogger();
    
    public RetrieverJDBCException(String message) {
        super(message);
    }

    public RetrieverJDBCException(String message,Throwable cause) {
        super(message,cause);
    }
    
    
    public static String toMessage( String messageId, String queryId, String queryText, String queryName, String queryFileName) {
       
    	
    	StringBuffer buff = new StringBuffer();
    	// The message id is translated through the shared retriever logger with null arguments; a
    	// null query field is appended as the text "null", and the result always ends with a
    	// space.
    	buff.append(log.getMSGTranslation(messageId,null,null));
    	buff.append(" in query id: ");
    	buff.append(queryId);
    	buff.append(", query file: ");
    	buff.append(queryFileName);
    	buff.append(", query name: ");
    	buff.append(queryName);
    	buff.append(", sql text: ");
    	buff.append(queryText);
    	buff.append(" ");
        
        return buff.toString();
    }
}
