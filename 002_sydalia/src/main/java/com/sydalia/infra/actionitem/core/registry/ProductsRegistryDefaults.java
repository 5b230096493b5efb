/*
 * Reads a product's default block-start and remove-uninstall-in-reinstall flags from its defaults
 * child. The defaults are true and false when the product element, its defaults child or a value
 * is missing. ActionItemRegistryEntry applies these before its own per-entry overrides.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

public class ProductsRegistryDefaults {
	private boolean m_blockStart = true;
	private boolean m_removeUninstallInReinstall = false;
	
	public ProductsRegistryDefaults(String product) throws PssInternalException{
		// A product with no child in the registry tree passes null, which leaves both defaults
		// unchanged.
		this(QuickRegistry.getTree("/registry/products/infrastructure/action-item/products/").getChild(product));
	}
	public ProductsRegistryDefaults(Element product) {
		if(product == null)
			return;
		Element xml = product.getChild("defaults");
		if(xml == null)
			return;
		String blockStart = xml.getChildText("block-start");
		if(blockStart != null)
			m_blockStart = Boolean.parseBoolean(blockStart);
		String removeUninstallInReinstall = xml.getChildText("remove-uninstall-in-reinstall");
		if(removeUninstallInReinstall != null)
			m_removeUninstallInReinstall = Boolean.parseBoolean(removeUninstallInReinstall);
	}
	public boolean getBlockStart() {
		return m_blockStart;
	}
	public boolean getRemoveUninstallInReinstall() {
		return m_removeUninstallInReinstall;
	}
}
