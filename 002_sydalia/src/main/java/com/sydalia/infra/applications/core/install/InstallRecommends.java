/*
 * Collects install recommendations into a list that can answer list and filter requests. Each
 * static loader starts from an empty list and fills it through the private add, which drops
 * ignored rows and merges a row into an existing entry when indexOf finds an equal one.
 * loadByApptier narrows one proxy and technology to a tier. loadByProxy covers every technology of
 * a proxy, and loadAll covers every proxy. filterByUser and print then work on a loaded list.
 */
package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Element;

/**
 * The install recommendations that are not ignored, one per technology, server and instance; rows
 * for the same one are merged into it as further reasons.
 */
public class InstallRecommends extends ObjectWithParametersList<InstallRecommend>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A row that indexOf matches to an existing entry is appended to that entry, so two rows for
	 * the same target give one entry with both reasons.
	 */
	private void add(DbInstallRecommends dbInstallRecommends) throws PssInternalException
	{
		for (DbInstallRecommend dbInstallRecommend : dbInstallRecommends)
		{
			if (dbInstallRecommend.getIgnore())
				continue;
			InstallRecommend recommend = new InstallRecommend(dbInstallRecommend);
			int index = indexOf(recommend);
			if (index == -1)
				add(recommend);
			else
				get(index).append(recommend);
		}
	}

	/**
	 * The recommendations of the technology on the environment's proxy whose sources are in the app
	 * tier; with no app tier, all of them.
	 */
	public static InstallRecommends loadByApptier(DbAppTier dbAppTier, TechnologyCode technology, DbEnvironment dbEnvironment)
			throws PssInternalException
	{
		InstallRecommends result = new InstallRecommends();
		// Rows are loaded by the environment's proxy and technology; the tier plays no part until
		// the pass below.
		result.add(DbInstallRecommends.loadByProxyAndTechnology(dbEnvironment.getProxy(), technology));
		// The iterator's own remove is used because removing through the list during a for-each
		// loop would throw ConcurrentModificationException.
		for (Iterator<InstallRecommend> iterator = result.iterator(); iterator.hasNext();)
		{
			if (!iterator.next().isMatchBySourceApptier(dbAppTier))
				iterator.remove();
		}
		return result;
	}

	public static InstallRecommends loadByProxy(DbProxy dbProxy) throws PssInternalException
	{
		InstallRecommends result = new InstallRecommends();
		// One load per known technology. Merging happens across all of them, because they go into
		// the same result through add.
		for (DbTechnology dbTechnology : DbTechnologies.loadAll())
		{
			result.add(DbInstallRecommends.loadByProxyAndTechnology(dbProxy, dbTechnology.getTechnologyCode()));
		}
		return result;
	}

	public static InstallRecommends loadByApplication(DbEnvironment dbEnvironment) throws PssInternalException
	{
		// Only the environment's proxy decides the result, so environments on the same proxy get
		// the same recommendations.
		return loadByProxy(dbEnvironment.getProxy());
	}

	public static InstallRecommends loadAll() throws PssInternalException
	{
		InstallRecommends result = new InstallRecommends();
		for (DbProxy dbProxy : DbProxies.loadAll(true))
		{
			result.addAll(loadByProxy(dbProxy));
		}
		return result;
	}

	/**
	 * The recommendations the user may see.
	 */
	public InstallRecommends filterByUser(UserPermissionsManager user) throws PssInternalException
	{
		// The result is a new list; this one is left unchanged.
		InstallRecommends result = new InstallRecommends();
		for (InstallRecommend recommend : this)
		{
			if (recommend.hasPermission(user))
				result.add(recommend);
		}
		return result;
	}

	public void print(Element request, PrintStream out, UiLanguage language) throws PssInternalException
	{
		// The language configuration is applied before the list or filter request is handled and
		// written to out.
		setConfiguration(language);
		handleListOrFilterRequest(request, out, null, null, null, null);
	}
}
