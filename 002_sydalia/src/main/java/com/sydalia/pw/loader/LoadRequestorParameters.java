/*
 * Maps each technology to a load type read from the registry tree at REGISTRY_LOCACTION, where
 * each child element's name is a technology and its text is the load type. A technology with no
 * entry gets SIMPLE.
 */
package com.sydalia.pw.loader;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class LoadRequestorParameters {


	private static LoadRequestorParameters lrp = null;
	private static Properties productsLoadType = new Properties();
	private final static String REGISTRY_LOCACTION = "registry/products/pw/loader/load-types";
	private static Class loaderClass;

	private LoadRequestorParameters() throws PssInternalException {
		Element loadType = QuickRegistry.getTree(REGISTRY_LOCACTION);
		List productsLoadTypeList = XmlUtility.getChildren(loadType);
		Iterator productsLoadTypeIterator = productsLoadTypeList.iterator();
		while (productsLoadTypeIterator.hasNext()) {
			Element curProd = (Element) productsLoadTypeIterator.next();
			// A repeated element name overwrites the earlier entry, so the last one wins.
			productsLoadType.setProperty(curProd.getName(), curProd.getText());
		}

	}
	/**
	 * Creates the single instance lazily, checking lrp again inside a lock on
	 * LoadRequestorParameters.class, which the array expression yields and caches in loaderClass.
	 */
	public static LoadRequestorParameters getInstance()	throws com.sydalia.shared.util.exception.PssInternalException {
		Class lockClass;
		if (null == lrp) {
			if ((lockClass = loaderClass) == null) {
				lockClass = (loaderClass = new LoadRequestorParameters[0].getClass().getComponentType());
			}
			synchronized (lockClass) {
				if (null == lrp) {
					lrp = new LoadRequestorParameters();
				}
			}
		}
		return lrp;
	}
	public static String getLoadType(String technology) throws PssInternalException {
		// Called only so the constructor has filled the static table before the lookup. A null
		// technology makes Properties throw NullPointerException.
		getInstance();
		String type = productsLoadType.getProperty(technology);
		if (type == null) {
			type = "SIMPLE";
		}
		return type;
	}

}
