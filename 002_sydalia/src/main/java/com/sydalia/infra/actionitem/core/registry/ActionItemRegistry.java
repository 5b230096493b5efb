/*
 * Caches action item registry entries by resource id, read once from the product entries under
 * PRODUCTS when the single instance is first requested. Each product with a resources element adds
 * one entry per resource child, after applying the product's includes and building it with the
 * product's defaults. Ids not found in the registry get an entry built from the id alone, which is
 * then cached. refresh drops the instance so the next getInstance reads the registry again. The
 * settings getters read values under SETTINGS directly on each call, with no caching.
 */
package com.sydalia.infra.actionitem.core.registry;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.HashMap;

import org.jdom.Element;

public class ActionItemRegistry
{
    public static final String PRODUCTS = "/registry/products/infrastructure/action-item/products/";
    public static final String SETTINGS = "/registry/products/infrastructure/action-item/settings/";

    public static final String RESOURCES = "resources";

    /**
     * Created on the first getInstance call; refresh sets it back to null.
     */
    private static ActionItemRegistry m_instance = null;

    private HashMap<Integer, ActionItemRegistryEntry> m_entries; 
    
    public static ActionItemRegistry getInstance() throws PssInternalException
    {
        if (m_instance == null) m_instance = new ActionItemRegistry();
        return m_instance;
    }
    
    private ActionItemRegistry() throws PssInternalException
    {
        loadEntries();
    }
    
    private void loadEntries() throws PssInternalException
    {
        m_entries = readEntries();
    }

    @SuppressWarnings("unchecked")  
    private HashMap<Integer, ActionItemRegistryEntry> readEntries() throws PssInternalException
    {
        HashMap<Integer, ActionItemRegistryEntry> entries = new HashMap<Integer, ActionItemRegistryEntry>();
        
        Element root;
        try
        {
            // If the products tree cannot be read, the error is logged at fine level and the
            // registry starts with no entries.
            root = QuickRegistry.getTree(PRODUCTS);
        }
        catch (Exception ex)
        {
            ActionItemLogger.getLogger().fine("no special settings - ignoring error", ex);
            return entries;
        }
        
        for (Object product : root.getChildren())
        {
            Element productXml = (Element) product;
            loadEntriesProduct(entries, productXml);
        }
        
        return entries;
    }
    
    @SuppressWarnings("unchecked") 
    private void loadEntriesProduct(HashMap<Integer, ActionItemRegistryEntry> entries, Element product) throws PssInternalException
    {
        Element resources = product.getChild(RESOURCES);
        // A product without a resources element adds no entries.
        if (resources == null) return;
        
        ProductsRegistryDefaults defaults = new ProductsRegistryDefaults(product);
        ProductIncludes includes = new ProductIncludes(product);
        
        for (Object resource : resources.getChildren())
        {
            Element resourceXml = (Element) resource;
            // Includes are applied before the entry is built, so the entry sees the combined XML.
            resourceXml = includes.replace(resourceXml);
            
            ActionItemRegistryEntry entry = new ActionItemRegistryEntry(resourceXml, defaults);
            // A later resource with the same id, from this or another product, replaces the
            // earlier entry.
            entries.put(Integer.valueOf(entry.getResourceId()), entry);
        }
    }
    
    private synchronized void addEntry(ActionItemRegistryEntry entry) throws PssInternalException
    {
        m_entries.put(Integer.valueOf(entry.getResourceId()), entry);
    }
    
    public ActionItemRegistryEntry getEntry(int resourceId) throws PssInternalException
    {
        // This lookup is not synchronized, unlike addEntry.
        ActionItemRegistryEntry entry = m_entries.get(Integer.valueOf(resourceId));
        if (entry == null)
        {
            // An unknown id still returns an entry, built from the id alone and cached, so later
            // calls reuse it.
            entry = new ActionItemRegistryEntry(resourceId);
            addEntry(entry);
        }
        
        return entry;
    }
    
    public static void refresh() throws PssInternalException
    {
        m_instance = null;
    }
    
    public String getSetting(String name) throws PssInternalException
    {
        // The setting name is appended to the SETTINGS path, so "x" reads SETTINGS followed by
        // "x".
        return QuickRegistry.getValue(new StringBuffer().append(SETTINGS).append(name).toString());
    }

    public long getSettingLong(String name) throws PssInternalException
    {
        // Long.parseLong throws NumberFormatException when the setting is not a whole number or is
        // null.
        return Long.parseLong(getSetting(name));
    }
    
    public boolean getSettingBoolean(String name) throws PssInternalException
    {
        // Boolean.parseBoolean gives false for a null setting and for any text other than "true"
        // in some letter case.
        return Boolean.parseBoolean(getSetting(name));
    }
}
