package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The retriever settings of each product, read once from the *retriever-config.xml files of the
 * "configurations" folder: each child of a file's root element holds the settings of the product
 * that its "product" attribute names.
 */
public class RetrieverConfigurationsCache extends ARetrieverConfigCache
{
	private static final String CONFIG_FOLDER_NAME = "configurations";

	private static final String CONFIG_FILE_FILTER_STRING = "retriever-config.xml";

	private static RetrieverConfigurationsCache m_instance = null;

	private RetrieverConfigurationsCache() throws FocalPointException
	{
		super();
	}

	/**
	 * @return the settings of the product, or null when the product has none or the
	 *         configurations can't be read
	 */
	public static synchronized RetrieverConfig getRetrieverConfig(String productId)
	{
		// The method is synchronized, so the cache is built once. If building fails, the failure
		// is logged, null is returned and m_instance stays null, so the next call tries again.
		try
		{
			if (m_instance == null)
			{
				m_instance = new RetrieverConfigurationsCache();
			}
		}
		catch (FocalPointException e)
		{
			Logger.severe("9020609", new Object[] {CONFIG_FOLDER_NAME}, new Object[] {e});
			return null;
		}
		return (RetrieverConfig) m_instance.getCachedValue(new RetrieverConfigCacheKey(productId));
	}

	protected void initConfigXmlFolderName()
	{
		setCacheXmlFolderName(CONFIG_FOLDER_NAME);
	}

	protected void initFileNameFilterString()
	{
		setFileNameFilterString(CONFIG_FILE_FILTER_STRING);
	}

	protected void loadCacheFromXml(File xmlConfigFile) throws FocalPointException
	{
		try
		{
			SAXBuilder saxBuilder = new SAXBuilder();
			// External entities aren't resolved, so parsing reads nothing beyond the file itself.
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxBuilder.build(xmlConfigFile);
			for (Iterator<?> iter = doc.getRootElement().getChildren().iterator(); iter.hasNext();)
			{
				// Every child of the root counts, whatever its tag, and its product attribute is
				// the key.
				Element element = (Element) iter.next();
				addToCache(new RetrieverConfigCacheKey(element.getAttributeValue(PRODUCT_ID_ATTRIBUTE)),
						new RetrieverConfig(element));
			}
		}
		catch (Exception e)
		{
			// Any failure in the file, whether in parsing or in an element, is reported with the
			// file's path.
			throw new FocalPointException(9020609, xmlConfigFile.getPath(), e);
		}
	}

	private static class RetrieverConfigCacheKey extends ARetrieverConfigCacheKey
	{
		RetrieverConfigCacheKey(String productId)
		{
			super(productId);
		}

		public int compareTo(Object other)
		{
			// Compares product ids only, case-sensitively.
			return getProductId().compareTo(((IRetrieverConfigCacheKey) other).getProductId());
		}
	}
}
