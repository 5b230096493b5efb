package com.sydalia.fs.loc;

import com.sydalia.fs.shared.Parameter;

import java.util.ArrayList;
import java.util.Map;

/**
* <p>This is the class that provides the service of translation to all Foresight classes.
* It uses the <code>DictionaryManager</code> to get its translations.
*
* It has two access methods, one is <code>get(key)</code> this is a service 
* that gets the translation of the <code>key</code> parameter.
* It will also handle the substitution of <code>key</code>'s inner tokens.
* In other words if there are any substrings of form <code>${key}</code>,
* this method will also translate these substrings.
*
* For Example if there is a translation file that has <code>key1</code> then it is possible
* that its value could be <code>This is a ${key2}.</code> this will be translated to 
* <code>this is a sentence.</code> if <code>key2</code>'s value is <code>sentence</code>.
*
* The <code>get(key,parameters,args)</code> method also receives two parameters
* <code>parameters</code> a map where the key is the parameter name and
* the value is the parameter value.
*
* <code>args</code> is an array of values referenced by position, <code>$A{1}</code>
* being <code>args[0]</code>.
*
* For Example if key is <code>This $P{Parameter} has $P{NotQuiteAParameter} translated. there are $P{x1} dictionary
* files used $A{1}</code>, the parameters and <code>args</code> should look like this:
*
* <ul> <li> parameters.put("Parameter","$");
* 		 <li> parameters.put("NotQuiteAParameter","$");
*		 <li> parameters.put("x1","4");
* </ul>
* 
* <ul> <li> args[0] = 1 ;
* </ul>
*
* The returned value is the string <code>This $ has $ translated. there are 4 dictionary files used 1</code>.
*
* The class also enables the re-translation of the same dictionary by using a different language
* using the <code>setDict()</code> method. Read more about this in <code>SimpleDictionary</code>.
*
* The class also enables the retrieval of the language string using the <code>getLanguage()</code> method.
*
* @see SimpleDictionary
*/

public class MultiLevelDictionary extends SimpleDictionary
{
    public static final String startKey = "${";
    public static final String startParam = "$P{";
    public static final String startArg = "$A{";
	public static final String titleCase = "$TC{";
	public static final String sentenceCase = "$SC{";
    public static final String endToken = "}";

	
	
	//---------------------------------
    /** 
    * This method gets the translation of the <code>key</code> parameter.
    * It also handles the substitution of <code>key</code>'s inner tokens.
    *
    * returns <code>key</code> in case no translation was found.
    *
    * @return String the translation of <code>key</code> parameter if available
    * otherwise it will return <code>key</code>.
    */
   	public String get(String key)
   	{
   		
   		// With no token and no numeric match the key itself is returned, unlike
   		// SimpleDictionary.get which returns an empty string.
   		String returnedValue = key;
   		String translation = null;
		   
		//First get the direct translation, if available
   		if ( langHash != null )
		{
   				//Probably we have here something like ${aaa} or ${bbb} ...
   				//Try to find whole key, my be it's like ${c.c3}

   				Token t = find(key,startKey,endToken);
   				if ( t.isFound() )
   				{//yes, we have a token!
   				
   					 // The token's text without the ${ and } markers is looked up; a missing key
   					 // becomes an empty string rather than leaving the token in place, so the
   					 // recursion always makes progress.
   					 translation = langHash.get(t.value);
   					 
   					 if ( translation == null )
   					 	translation = "";
   					 
   					 // Replaces from the ${ through the closing brace (end is inclusive, hence +1)
   					 // and recurses so nested or further tokens are resolved; a translation that
   					 // contains its own token recurses without end.
   					 returnedValue = get( new StringBuffer(key).
   					 						replace(t.start, t.end +1, translation).
   					 							toString());
   				}
   				else
   				//Not a token, try to get as is
   				{
   					try
   					{//try to get a number
   						// A purely numeric key is also tried as an Integer key, matching entries
   						// stored by get(int); any parse failure leaves the key unchanged.
   						int nkey = Integer.parseInt(key);
   					
   						String tran = langHash.get(new Integer(nkey));
   						if ( tran != null )
   							returnedValue = tran;
   					}
   					catch (Exception e)
   					{
   					
   					}// not a number - default to default.
   				}
		}
		
		//Now process inner tokens if any
		Token t = find(returnedValue,startKey,endToken);
		// Runs even when langHash is null, in which case the lookup below throws a
		// NullPointerException if the text holds a ${ token.
		if ( t.isFound() )
		{
			 translation = langHash.get(t.value);
			 if ( translation == null )
				translation = "";
			 returnedValue = get( new StringBuffer(returnedValue).
			 						replace(t.start, t.end +1, translation).
			 							toString());
		}
		
		return returnedValue;
	}
	
	
	/*
	* Translates <code>key</code> as a <code>${key}</code> token.
	*/
	public String getTranslatedStr(String key)
	{
		// Wrapping the key forces the token branch, so an unknown key yields an empty string
		// instead of the key.
		return get("${" + key + "}");
	}
	
	public ArrayList<String> get(ArrayList<String> arr)
	{
		ArrayList<String> returnList = new ArrayList<String>();
		for ( int i = 0; i < arr.size() ; i ++)
		{
			String value = arr.get(i);
			// Output keeps the input order and size; each element is translated independently.
			returnList.add(i,get(value));
		}
			
		return returnList;
	}
   	//---------------------------------

    /**
    * This method gets the translation of the <code>key</code> parameter.
    *
    * It also handles the substitution of <code>key</code>'s inner tokens.
    * Same as <code>get(String key)</code> plus the ability to handle parameters.
    *
    * A parameter is a substring in form of: <code>${key}</code>, <code>$P{key}</code> or <code>$A{key}</code>
    * The first form refers to values from the <code>langHash</code> hashtable (not from parameters
    * map or the <code>args</code> array), it's an access to translation values.
    * <code>key</code> is the name of the key in the dictionary file. 
    *
    * The second and third forms represent parameters that are substituting tokens in the 
    * translation strings.
    * 
    * The second format substitutes the values from the <code>parameters</code> map.
    * The third skips this step and works according to the array index, the <code>key</code>
    * is not a name, it's the 1-based index in the <code>args</code> array.
    *
    * Here, the order is irrelevant.
    * 
    * Each substituted token is followed by a recursive call to this method until no tokens
    * remain; title and sentence case tokens are then applied.
    *
    * If only translation is needed then a call to <code>get(String key)</code> will do.
    *
    * For example if key is <code>This $P{Parameter} has $P{NotQuiteAParameter} translated. there are $P{x1} translation
    * files used $A{1}</code>
    *
    * If the parameters and <code>args</code> look like this:
    * <ul> <li> parameters.put("Parameter","$");
    * 		 <li> parameters.put("NotQuiteAParameter","$");
    *		 <li> parameters.put("x1","4");
    * </ul>
    * 
    * <ul> <li> args[0] = 1 ;
    * </ul>
    *
    * The returned value is the string <code>This $ has $ translated. there are 4 translation files used 1</code>.
    *
    * @return String a string of the translation of <code>key</code> parameter substituting its parameters
    * if defined.
    * It will return <code>key</code> in case no translation was found but the parameters are
    * being substituted.
    *
    * @see #get(String)
    */
   	public String get(String key,Map<String, Object> parameters, Object[] args )
   	{
   		
   		String returnedValue = "";
   		
   		// Only the first token of any kind is handled per call; the order ${ then $P{ then $A{
   		// decides which one is replaced first, and the recursion handles the rest.
   		Token t = find(key,startKey,endToken);
   		if ( t.isFound() )
   		{						//This is a  ${KEY} type parameter.
   			returnedValue = get("${" + t.value + "}");
   		}
   		else
   		{
   			t = find(key,startParam,endToken);
   			
   			if ( t.isFound() )
   			{						//This is a  $P{KEY} type parameter.
   				Object param = parameters.get(t.value);
   				// A Parameter contributes its real value; any other object must be a String or the
   				// cast throws. A missing name gives the text "null".
   				if ( param instanceof Parameter )
   					returnedValue = ((Parameter)param).getRealValue();
   				else
   					returnedValue = String.valueOf((String)param);
   			}
   			else
   			{
   				t = find(key,startArg,endToken);
   				if ( t.isFound() ) 
   				{
   					int idx = Integer.parseInt(t.value);
   					// $A{} indexes are 1-based: $A{1} is args[0]. A non-numeric index throws
   					// NumberFormatException and an out-of-range one
   					// ArrayIndexOutOfBoundsException.
   					returnedValue = args[idx-1].toString();
   				}
   				else
   				{//no parameters or cases
   					// Case tokens are applied only after no substitution tokens remain, so
   					// substituted values are cased too.
   					return handleCase(key);
   				}
   			}
   			
   		}
   		returnedValue = new StringBuffer(key).replace(t.start, t.end +1, returnedValue).toString();
   		return get(returnedValue,parameters,args);
   	}
	
	//applies title case and sentence case tokens once all parameters are substituted
	private String handleCase(String key)
	{
		String result;
		Token t = find(key,titleCase,endToken);
		if ( t.isFound() )
		{						
			// Only the token's inner text is cased, and the whole $TC{...} is replaced; for
			// "$TC{big red}" the result is "Big Red".
			result = toTitleCase(new StringBuffer(t.value)).toString();
		}
		else
		{
			t = find(key,sentenceCase,endToken);
			if (t.isFound())				
			{						
				result = toSentenceCase(new StringBuffer(t.value)).toString();
			}
			else
			{//no parameters or cases
				return key;
			}
		}
		// Recurses so later case tokens in the same string are processed; a case token nested
		// inside another ends at the first closing brace.
		return handleCase(new StringBuffer(key).replace(t.start, t.end +1, result).toString());
	}
	
   	/**
   	* returns param str where each firstALHA-NUMNUM letter is capitalized.
   	* any preceeding/proceeding chars to a word are ignored.
   	*/
   	StringBuffer toTitleCase(StringBuffer title)
   	{
   		// Uppercases the first letter or digit after any non-alphanumeric run; the rest of each
   		// word is left as is, so "aBC dEF" becomes "ABC DEF".
   		boolean inword = false;
   		int i;
   		for( i = 0; i < title.length(); i ++)
			if( Character.isLetterOrDigit(title.charAt(i)) )
			{//word found
				if( ! inword )
				{//word is new
					title.setCharAt(i,Character.toUpperCase(title.charAt(i)));
					inword = true;
				}
			}
			else
			{//not word
				if( inword )
				{//word ended
					inword = ! inword;
				}
			}
		return title;
   	}
   	
	/**
   	* returns param str where each first ALPHA-NUM letter is capitalized.
   	* any preceeding/proceeding chars to a sentence are ignored.
   	*/
   	StringBuffer toSentenceCase(StringBuffer sentence)
	{
		int i = 0;
		while( i < sentence.length() )
		{
			while( i < sentence.length() )
			{//go to word
				if (Character.isLetterOrDigit(sentence.charAt(i)) )
				{
					sentence.setCharAt(i,Character.toUpperCase(sentence.charAt(i)));
					break;
				}
				i ++;
			}		
			// Skips to the next period; the outer loop then capitalises the first letter or digit
			// after it, so "hi. yo" becomes "Hi. Yo". The period itself is consumed by the inner
			// skip loop.
			while( i < sentence.length() && sentence.charAt(i) != '.' )
			{//go to end of sentence
				i ++;
			}
		}
		return sentence;
	}
   	
 	/*
    * <p> holds the first occurrence of <code>what</code>,
    * followed by some value up to a first occurrence of <code>end</code>,
    * as found by <code>find</code>.
    *
    * Used mainly for substituting of tokens.
    *
    * the <code>end</code> is searched from the position of <code>what</code>;
    * if it is not found, the token is not found.
    *
    */
    static class Token
    {
    	int start = -1;
    	int end = -1;
    	String value = null;
    	
    	boolean isFound()
    	{
    		// A token is found only when both the start marker and a later end marker exist.
    		if ( value == null )
    			return false;
    		
    		Character.isTitleCase('a');
    		
    		return true;
    	}
    }
    
    private Token find(String where, String what, String end) 
    {
    
    	Token t = new Token();
    	t.start = where.indexOf(what);
    
    	if ( t.start != -1 )
    	{
    		// The end marker is searched from the start marker, not after it, so with end "}" the
    		// first brace after the start is matched.
    		t.end = where.indexOf(end,t.start);
    		if ( t.end != -1 )
    			t.value = where.substring(t.start+what.length(),t.end);
    	}
    	
   	return t;
    
    }

}
