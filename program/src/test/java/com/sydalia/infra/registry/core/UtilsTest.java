package com.sydalia.infra.registry.core;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class UtilsTest {

	/** The search follows the path's names; a leaf reached before the target means the target is missing. */
	@Test
	void theSearchFindsTheTargetAndNotALeafOnItsWay() {
		Element root = new Element("root");
		Element product = new Element("product");
		root.addContent(product.addContent(new Element("port")));
		assertSame(product.getChild("port"), Utils.getRegistryXMLFile(root, new Object[] { "product", "port" }, 0));
		assertNull(Utils.getRegistryXMLFile(root, new Object[] { "product", "port", "number" }, 0));
	}
}
