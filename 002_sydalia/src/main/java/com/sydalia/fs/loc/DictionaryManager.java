package com.sydalia.fs.loc;

import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Holds the translations of each language, read from its txtResource.xml files: every element
 * of a file that has a <code>key</code> attribute gives the translation of that key, its text.
 * A key made of digits only is kept as a number, as <code>SimpleDictionary.get(int)</code> looks
 * it up. A file that can't be read adds nothing.
 *
 * @see SimpleDictionary
 */
public class DictionaryManager
{
	/**
	 * Created lazily under the class lock of getTheDictionary, so all reports share one instance.
	 */
	private static DictionaryManager theDictionary = null;

	/**
	 * Language to its translations. All-digit keys are stored as Integer, every other key as
	 * String.
	 */
	private final Hashtable<String, Hashtable<Object, String>> m_languages =
		new Hashtable<String, Hashtable<Object, String>>();

	/**
	 * @return the dictionary that the reports share
	 */
	public static synchronized DictionaryManager getTheDictionary()
	{
		if (theDictionary == null)
			theDictionary = new DictionaryManager();
		return theDictionary;
	}

	/**
	 * Adds the translations of the files to the language, the later file winning on a key
	 * that two hold.
	 *
	 * @return the translations of every language, by language
	 */
	public synchronized Hashtable<String, Hashtable<Object, String>> addLang(String lang, String[] fileNameVec)
	{
		Hashtable<Object, String> translations = m_languages.get(lang);
		if (translations == null) {
			translations = new Hashtable<Object, String>();
			m_languages.put(lang, translations);
		}
		for (String fileName : fileNameVec)
			readFile(new File(fileName), translations);
		// The live map is returned, not a copy, so later addLang calls show through it.
		return m_languages;
	}

	private static void readFile(File file, Hashtable<Object, String> translations)
	{
		// A missing path or a directory is skipped without notice.
		if (!file.isFile())
			return;
		// A failure part way through a file keeps the keys already put from it.
		try {
			Document doc = new SAXBuilder().build(file);
			Iterator<Element> it = XmlUtility.getChildrenAllLevels(doc.getRootElement(), null);
			while (it.hasNext())
				put(it.next(), translations);
			// The root element is put last, so its key wins over a descendant holding the same
			// key.
			put(doc.getRootElement(), translations);
		}
		catch (Exception e) {
			// an unreadable file leaves the language as it is
		}
	}

	private static void put(Element element, Hashtable<Object, String> translations)
	{
		String key = element.getAttributeValue("key");
		if (key == null)
			return;
		// All-digit keys become Integer so get(int) finds them. "007" and "7" therefore land on
		// the same key. A key too big for int throws, and the rest of the file is skipped.
		translations.put(key.matches("[0-9]+") ? (Object) Integer.valueOf(key) : key, element.getText());
	}
}
