/*
 * Builds a log message text either from a message passed in or from a key looked up in a
 * properties dictionary file. Loaded dictionaries are cached per file name across all instances,
 * and files named in include directives on '!' lines are merged into the same Properties.
 * getMessage fills %d and %s placeholders from the parameters in order. It then swaps #name#
 * markers for entries in the shared m_consts table and turns each unescaped ~ into the formatter
 * delimiter.
 */
package com.sydalia.shared.util.logger;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

public class LogResourceTranslator implements LogResource {
	
	public static final String PARAMETER_D_DELIMITER = "%d";
	public static final String PARAMETER = "%";
	public static final String CONST = "#";
	public static final String PARAMETER_S_DELIMITER = "%s";	
	public static final String NEW_LINE_DELIMITER = "~";	
	public static final String CANNOT_LOAD_MESSAGE = "Cannot load message from resource file.Path is:";
	public static final String CANNOT_LOAD_MESSAGE_BAD_CONT = "Cannot load message %s.Bad number or content.";
	public static final String INCLUDE = "<include ";
	public static final String INCLUDE_OPTIONAL = "<includeoptional ";
	
	private static volatile Hashtable<String , Properties> m_parsedFiles = new Hashtable<String , Properties>();

	public static volatile Hashtable<String,String> m_consts = new Hashtable<String,String>();

	
	private String m_id;
	private String m_message;
	private Object[] m_parameters;
	private Properties m_dictionary = null;
	private String m_file;
	/**
	 * Holds the absolute paths of files this instance is loading right now, so an include cycle
	 * stops instead of recursing.
	 */
	private HashSet<String> m_loadingFiles = new HashSet<String>();

	protected LogResourceTranslator(String DictionaryFile,String id , String message , Object[] parameters)
	{
		m_id = id;	
		m_message = message;
		m_parameters = parameters;
		m_file = DictionaryFile;
		load();
	}
	
	private void load()	
	{
		//resource file is not used for this message
		if ("-1".equals(m_id))
			return;
		
		//no dictionary file, m_message is used
		if (m_file == null)
			return;

		//check if file was already loaded
		m_dictionary = m_parsedFiles.get(m_file);
		if (m_dictionary != null)
			return;
				
		m_dictionary = new Properties();
		// The entry is cached before the file is read, so later translators for this file reuse it
		// even when the read below fails partway.
		m_parsedFiles.put(m_file , m_dictionary);

		load(m_file);		
	}

	private void load(String file)
	{	
		String key = new File(file).getAbsolutePath();
		if (!m_loadingFiles.add(key))
			return;
		FileInputStream fis = null;
		try
        {
	        fis = new FileInputStream(file);
			// Properties treats '!' lines as comments, so the file is read a second time, line by
			// line, to find include directives on those lines.
			m_dictionary.load(fis);	
			fis.close();
			fis = new FileInputStream(file);
	        BufferedReader in = new BufferedReader(new InputStreamReader(fis));

	        while (true)
	        {
	        	String line = in.readLine();
	        	if (line == null)
	        	{
	        		in.close();
	        		fis.close();
	        		break;
	        	}
	        	
	        	if (line.length() > 0)
	        	{
	        		if (line.charAt(0) == '!')
	        		{
		        		//check if <include exist
		        		loadInclude(line.substring(1)); 
	        		}
	        	}
	        }
        }
        catch (Exception e) 
        {
        	//close current fis
        	try {
        		if (fis != null)
        			fis.close();
            }
            catch (Exception ex) {
            	
            }
        	
			LogService.loadLoggerLocal("Logger.creating").log(Level.SEVERE , "-1" , "Loading failed for error dictionary file :" + file , null,e);
        }
		// The path is removed once loading is done, so a file included twice without a cycle is
		// read twice.
		m_loadingFiles.remove(key);
	}

	private void loadInclude(String include)
	{
		//a line may carry both include and includeoptional
		if (include.indexOf(INCLUDE) >= 0){
			loadInclude(include, INCLUDE, false);
		}	
		if (include.indexOf(INCLUDE_OPTIONAL) >= 0){
			loadInclude(include, INCLUDE_OPTIONAL, true);
		}

	}
	
	private void loadInclude(String include, String prefix, boolean optional){
		
		int begin = include.indexOf(prefix);
		int end = include.indexOf(">");
		if (begin < 0)
			return;
		if (end < prefix.length())
			return;

		// For "!<include common.properties>", the text after '!' yields the path
		// common.properties, which is then translated below.
		String path = include.substring(begin + prefix.length() , end);
		
		//translate the path macros into a real path
		path = FilePathTranslation(path);
		if (path == null)
			return;
		
		//we did not find the dictionary file and it is optional - do not produce an error
		if (optional && !(new File(path).exists()))
			return;

		// If a mandatory include is missing, the nested load fails and logs it as SEVERE. Keys
		// that the include does load override earlier keys of the same name.
		load(path);
	}
	

	//translate the path to an absolute real path, return null if it fails
	public static String FilePathTranslation(String DictionaryPath) 
	{	
		// Any failure of the name translation returns null, which makes the caller skip the
		// include.
		try
        {
	        return (new SafeFile(LoggerOperations.loggerNameTranslate(null, DictionaryPath, null, null, null, null, null, null, false, null))).getAbsolutePath();
        }
        catch (Exception ex)
        {
        	return null;
        }
	}	
	
	public String getID(){
		return m_id;
	}

	public String getMessage()
	{
		if (m_id==null)
		{
			return replaceParams(CANNOT_LOAD_MESSAGE_BAD_CONT , new Object[]{" Null id "} );
		}			
		
		if (m_id.equals("-1") || m_dictionary == null)
		{
			return replaceParams(m_message , m_parameters);
		}
		else
		{
			// A key missing from the dictionary yields null here, and replaceParams turns that
			// into the cannot-load text with the file name and parameters.
			return replaceParams(m_dictionary.getProperty(m_id) , m_parameters);
		}
	}

	private String replaceParams(String message , Object[] parameters)
	{
		if (message == null){
			return (CANNOT_LOAD_MESSAGE + m_file + getParams(parameters) + "Stack: " + PssInternalException.getMessageStackTrace(new Exception() , true));
		}
		
		//modify the message to apply logger translation
		StringBuffer sb = new StringBuffer(message);
		int index = -1; 
		int lastConstDel = -1;
		
		String strTmp = null;
		
		//replace parameters; a '%' not followed by 'd' or 's' consumes no parameter
		if (parameters != null)
		{
			int i = 0;
			while (i < parameters.length)
			{
				index = message.indexOf(PARAMETER , index + 1);
				
				if (index <= -1 || message.length() <= (index + 1))
				{
					break;
				}
				else
				{
					char chrTmp= message.charAt(index + 1);
					// For "User %s has %d items" with {"bob", 3}, %s at index 5 becomes bob and %d
					// at index 13 becomes 3. Extra placeholders stay as written, and extra
					// parameters are unused.
					if (chrTmp == 'd' || chrTmp == 's')
					{
						if (parameters[i] == null)
						{
							strTmp = "";
						}
						else
						{
							strTmp = parameters[i].toString();
						}

						sb.replace(index , index + 2 , strTmp);
						// The search resumes just past the inserted text, so a '%' inside a
						// parameter value is never expanded.
						index = index -1 + strTmp.length();
						message = sb.toString();
						i++;
					}
				}
			}
		}
		
		//loop over constants in Hashtable
		index = -1; // start from the beginning
		do 
		{
			index = message.indexOf("#" , index + 1);
			if (index > -1)
			{
				lastConstDel = message.indexOf("#" , index + 1);
				if (lastConstDel > index && message.length() > lastConstDel)
				{
					// Text between two '#' marks is looked up, so #HOST# becomes the m_consts
					// value for HOST, while unknown names stay in place.
					strTmp = m_consts.get(message.substring(index + 1, lastConstDel));
					if (strTmp != null)
					{				
						sb.replace(index , lastConstDel + 1 , strTmp);
						message = sb.toString();
					}
				}
			}
		} while (index > -1);
		
		//replace every ~ not preceded by @ with the delimiter
		String temp;
		// For example, "a~b@~c" becomes a, then the delimiter, then b~c once the next line strips
		// the @.
		temp = message.replaceAll("(?<!@)~", PssFormatter.DELIMETER);
		//replace @~ to ~
		temp = temp.replaceAll("@~", "~");
		return temp;	
		
		
	}
	
	/**
	 * Lists only non-null parameters but keeps their positions. For example, {"x", null, "z"}
	 * gives " parameters: parameter[0]-x parameter[2]-z".
	 */
	private String getParams(Object[] parameters)
	{
		StringBuffer strTmp = new StringBuffer();
		if (parameters != null){
			strTmp.append(" parameters:");
			for (int i = 0 ; i < parameters.length ; i++){
				if (parameters[i] != null){
					strTmp.append(" parameter[");
					strTmp.append(i);
					strTmp.append("]-");
					strTmp.append(parameters[i].toString());
				}
			}		
		}
		return strTmp.toString();
	}
}
