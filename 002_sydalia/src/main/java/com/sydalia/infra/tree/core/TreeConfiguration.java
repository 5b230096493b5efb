package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;

/**
 * The settings of the instances tree, under /registry/products/infrastructure/tree/settings.
 */
public class TreeConfiguration extends CachedRegistryTree
	{
	private static volatile TreeConfiguration m_instance;

	private TreeConfiguration() throws PssInternalException
		{
		// Reads the settings node under the tree's registry path.
		super("/registry/products/infrastructure/tree", "settings", null);
		}

	/**
	 * Built on the first call and kept afterwards; synchronized so that concurrent first calls
	 * create only one instance.
	 */
	public static synchronized TreeConfiguration getInstance() throws PssInternalException
		{
		if (m_instance == null)
			{
			m_instance = new TreeConfiguration();
			}
		return m_instance;
		}

	/**
	 * How many children of a node the tree prints before it shows a "more" row.
	 */
	public int getMaxTreeChildren() throws PssInternalException
		{
		return getSettingInt("max-tree-children");
		}
	}
