/*
 * Represents the availability SLA entry, a subtype that keeps its own language, environment and
 * user. It overrides the name, the parameters and the printing instead of reading an XML
 * definition. printSelfAndTable first loads, once, the environment's instance availabilities that
 * the user may view. It then prints this entry's parameter XML followed by the instance list.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceSlaAvailabilities;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Element;

public class SlaTypeAvailability extends SlaType
	{
	/**
	 * Separate from the base class's language field, which the empty protected base constructor
	 * leaves null; the overrides here read this one.
	 */
	private UiLanguage	m_language;
	/**
	 * Null until loadInstances runs; keyed by instance id, so a second availability row for the
	 * same instance replaces the first.
	 */
	private HashMap<Integer,InstanceAvailability>	m_instances;
	private DbEnvironment	m_environment;
	private UserPermissionsManager	m_user;

	public SlaTypeAvailability(UiLanguage language,
							   DbEnvironment environment,
							   int userId)
	throws PssInternalException
		{
		m_language=language;
		m_instances=null;
		m_environment=environment;
		m_user=new UserPermissionsManager(userId);
		}
	
	/**
	 * The result is cached after the first call, even when empty. Availability rows whose instance
	 * is missing from the environment's instances, or that the user may not view, are skipped.
	 */
	private void loadInstances() throws PssInternalException
		{
		if (m_instances!=null)
			{
			return;
			}

		HashMap<Integer,InstanceAvailability>	instances=new HashMap();

		DbInstances	dbInstances=DbInstances.loadByEnvironment(m_environment,true);
		DbInstanceSlaAvailabilities	availabilities=DbInstanceSlaAvailabilities.loadByEnvironment(m_environment);
		for (DbInstanceSlaAvailability dbInstanceSlaAvailability : availabilities)
			{
			DbInstance instance=dbInstances.getByInstanceId(dbInstanceSlaAvailability.getInstance().getId());
			if (instance==null)
				{
				continue;
				}
			
			InstanceAvailability instanceAvailability=new InstanceAvailability(m_language,dbInstanceSlaAvailability,instance);

			// If user is not allowed to view this instance, don't add it
			if (!instanceAvailability.hasViewPermissions(m_user))
				{
				continue;
				}

			instances.put(instance.getId(),instanceAvailability);
			}

		m_instances=instances;

		}
	
	/**
	 * Returns a fixed message constant; SlaTypes.get compares the requested name against it before
	 * searching its list.
	 */
	public String getDisplayName() throws PssInternalException
		{
		UiMessageConstants con=new UiMessageConstants(m_language);
		return con.getConstant("11656");
		}
			
	/**
	 * Unlike the base class, writes AVAILABILITY as true and writes no SHOW_NON_RESPONDING key.
	 */
	public Parameters getParameters(Object messages) throws PssInternalException
		{
		Parameters	params=new Parameters();
		params.setParameter(NAME,getDisplayName());
		params.setParameter(AVAILABILITY,true);
		return params;
		}

		public void printSelfAndTable(Element request, PrintStream ps) throws PssInternalException
			{
			loadInstances();
			
			Element	object=toXml();
			XmlPrinter	printer=new XmlPrinter(object);
			printer.print(ps);
			ObjectWithParametersList<InstanceAvailability>	objectList=new ObjectWithParametersList();
			objectList.addAll(m_instances.values());
			objectList.handleListOrFilterRequest(request,ps,null,null,null,null);
			}
		
	/**
	 * Always true, so permissions never hide this entry; instance-level permissions are applied in
	 * loadInstances instead.
	 */
	public boolean hasViewPermissions(UserPermissionsManager permissionsManager)
	throws PssInternalException
		{
		return true;
		}
	}
