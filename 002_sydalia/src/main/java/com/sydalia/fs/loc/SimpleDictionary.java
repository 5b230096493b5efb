package com.sydalia.fs.loc;

import com.sydalia.shared.util.files.TokFileList;

import java.io.File;
import java.util.Hashtable;

/**
* <p>This is the class that provides the service of translation to all Foresight classes.
*
* It uses the <code>DictionaryManager</code> to get its translations.
*
* It has two access methods, one is <code>get(String key)</code> this is a service 
* that gets the translation of the <code>key</code> parameter.
*
* The class also enables the re-translation of the same dictionary by using a different language.
*
* This is done by using the <code>setDict()</code> method:
*
* the first form, <code>setDict(String lang, DictionaryManager dict)</code>, gets as a parameter <code>lang</code>
* which is the name of the directory in which the .txtResource.xml files reside.
* the default directory will be <code>defaultLanguageDir + lang</code>.
*
* This function calls <code>setDict(String lang, String[] fileNameVec, DictionaryManager dict)</code> with
* all the files in that directory ending with <code>txtResource.xml</code>.
*
* the second form, <code>setDict(String lang, String fileName, DictionaryManager dict)</code>, allows
* the setting of specific translation files (localizations for example).
*
* <code>fileName</code> should be the file's full name. <code>"txtResource.xml"</code> will not be added.
*
* the third form, <code>setDict(String lang, String fileName, boolean isPostFix, DictionaryManager dict)</code>,
* when <code>isPostFix</code> is true uses all files in <code>defaultLanguageDir + lang</code>
* ending with <code>fileName</code>; otherwise <code>fileName</code> is used as given.
*
*
* @see DictionaryManager
*/
public class SimpleDictionary
{
	/**
	 * The directory is relative, so it resolves against the process working directory.
	 */
	protected static final String defaultLanguageDir = 	"products" + 
														File.separator + 
														"foresight" + 
														File.separator + 
														"etc"+
														File.separator + 
														"language";
	
	protected static final String resourceFilePostfix = "txtResource.xml";

	protected Hashtable<Object,String> langHash;
	protected String language = "";
	
	/**
	* Sets the dictionary to be used.
	* If <code>lang</code> is new it will add it ( see <code>DictionaryManager</code>.)
	*
	* The <code>lang</code> dictionary will be defined by the <code>language</code> directory
	* paramter <code>lang</code> which should be inside <code>defaultLanguageDir</code>.
	* This function calls <code>setDict(String lang, String[] fileNameVec, DictionaryManager dict)</code>
	*
	* For location of files see <code>defaultLanguageDir</code>
	*
	* @param lang The new Dictionary to use and the new directory that it resides in.
	*/
	public void setDict(String lang, DictionaryManager dict)
	{
		String langDir = defaultLanguageDir + File.separator + lang;
		// Only files ending in txtResource.xml in the language directory are loaded.
		setDict(lang,getFiles(langDir,resourceFilePostfix),dict);
	}
	
	
	/**
	* Sets the dictionary to be used with specific dictionary file (for example: localization).
	*
	* For location of files see <code>defaultLanguageDir</code>
	*
	* @param fileName the name of the file to add to the new dictionary (which has the
	* name of <code>lang</code>), relative to <code>defaultLanguageDir + File.separator + lang</code>.
	*
	* <code>resourceFilePostfix</code> will not be added.
	*
	* @param lang The new Dictionary to use.
	*/
	public void setDict(String lang,String fileName, DictionaryManager dict)
	{
		String[] fileVec = new String[1];
		// The name is appended as given; the postfix is not added.
		fileVec[0] = defaultLanguageDir + File.separator + lang + File.separator + fileName;
		setDict(lang,fileVec, dict);
	}
	
	
	/**
	* Sets the dictionary to be used with specific dictionary file (for example: localization).
	*
	* For location of files see <code>defaultLanguageDir</code>
	*
	* @param fileName if <code>isPostFix</code> is true, a file post fix; all files in
	* <code>defaultLanguageDir + File.separator + lang</code> ending with it are added.
	*
	* if isPostFix is false then <code>fileName</code> is used as given.
	*
	* @param lang The new Dictionary to use and the new directory that it resides in.
	*/
	public void setDict(String lang,String fileName, boolean isPostFix, DictionaryManager dict)
	{
		if ( isPostFix == false )
		{
			String[] fileVec = new String[1];
			// When not a postfix the file name is used unchanged, without the language directory
			// prefix.
			fileVec[0] = fileName;
			setDict(lang,fileVec, dict);	
		}
		else
		{
			String langDir = defaultLanguageDir + File.separator + lang;
			setDict(lang,getFiles(langDir,fileName),dict);	
			
		}
	}
	
		
	/**
	* Sets the dictionary to be used.
	* If <code>lang</code> is new it will add it ( see <code>DictionaryManager</code>.)
	*
	* @param lang The new Dictionary to use and the new directory that it resides in.
	*/
	public void setDict(String lang,String[] fileNameVec, DictionaryManager dict)
	{
		Hashtable<String, Hashtable<Object,String>> hash;
		
		hash = dict.addLang(lang,fileNameVec);
			
		// The table is taken from the manager's result keyed by lang; if the manager holds no
		// entry for it, langHash becomes null and lookups return empty strings.
		langHash = hash.get(lang);

		language = lang;
	}
	
	/**
	* @return String the Language of the translations.
	*/
	public String getLanguage()
	{
		return language;
	}
	
	/*
	* This gets the translation of the key
	*/
	public String get(String key)
	{
		if ( langHash != null )
		{
			// Missing keys and an unset dictionary both return an empty string, never null.
			String tran = langHash.get(key);
			if ( tran == null )
				return "";
			else
				return tran;
		}
		return "";
	}
	
	/*
	* This gets the translation of the key which is a Number
	*/
	public String get(int key)
	{
		if ( langHash != null )
		{
			String tran = langHash.get(new Integer(key));
			if ( tran == null )
				return "";
			else
				return tran;
		}
		return "";
	}
	
	
	/**
	* Get all file names that end with <code>filePostfix</code> in directory <code>dir</code>
	*/
	private String[] getFiles(String dir, String filePostfix)
	{
		// Collects files under dir whose names end with the postfix; the order follows the file
		// list.
		TokFileList filesList = new TokFileList(dir,"",filePostfix,true);
		
		File[] files = filesList.fileList();
		
		String[] stringFiles = new String[files.length];
		for (int i = 0; i < files.length; i ++)
		{
			stringFiles[i] = files[i].toString();
		}
		
		return stringFiles;
	}
}
