package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedHashMap;

/**
 * Builds the instances list of the tree from its rows, one row for each link of an instance to an
 * application tier: either one entry for each row, or one entry for each instance holding all its
 * links; template instances are left out unless asked for.
 */
public class GetInstancesOptions
	{
	private boolean m_joinMultipleApptiers;
	private boolean m_includeTemplate;
	private I3Instances m_instances = new I3Instances();
	/**
	 * Keyed by instance id; insertion order keeps instances in the order of their first row.
	 */
	private LinkedHashMap<Integer, I3Instance> m_joined = new LinkedHashMap<Integer, I3Instance>();

	public GetInstancesOptions(boolean joinMultipleApptiers, boolean includeTemplate)
		{
		m_joinMultipleApptiers = joinMultipleApptiers;
		m_includeTemplate = includeTemplate;
		}

	public void add(I3Instance instance) throws PssInternalException
		{
		// Templates are dropped before joining, so they never add links.
		if (!m_includeTemplate && instance.isTemplateInstance())
			{
			return;
			}
		if (!m_joinMultipleApptiers)
			{
			m_instances.add(instance);
			return;
			}
		I3Instance joined = m_joined.get(instance.getId());
		if (joined == null)
			{
			// A copy, so that joining links leaves the tree's own rows as they are.
			m_joined.put(instance.getId(), new I3Instance(instance));
			}
		else
			{
			// Later rows of an instance add only their links to the copy of the first row; their
			// other columns are dropped.
			joined.addEnvironment(instance.getEnvironmentLinks());
			}
		}

	public I3Instances getInstances()
		{
		if (m_joinMultipleApptiers)
			{
			I3Instances instances = new I3Instances();
			instances.addAll(m_joined.values());
			return instances;
			}
		return m_instances;
		}
	}
