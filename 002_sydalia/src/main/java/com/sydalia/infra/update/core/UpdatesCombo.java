package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The choice of updates that the GUI offers: the upgrades, each base version that updates apply
 * to, and the updates, highest version first, each base version before its updates.
 */
public class UpdatesCombo
{
	/**
	 * The version an update is listed at when it names no version of its own.
	 */
	private static final String NO_VERSION = "0.0.0";

	private LinkedList<InterfaceObjectWithParameters> m_entries = new LinkedList<InterfaceObjectWithParameters>();

	public UpdatesCombo(UpdatesList upgrades, UpdatesList updates) throws PssInternalException
	{
		// One base per distinct version that any update names. contains relies on the bases'
		// equals, and the list keeps first-seen order.
		LinkedList<UpdateBaseVersion> bases = new LinkedList<UpdateBaseVersion>();
		for (Update update : updates)
		{
			for (UpdateVersion version : update.getManifest().getVersions())
			{
				UpdateBaseVersion base = new UpdateBaseVersion(version);
				if (!bases.contains(base))
					bases.add(base);
			}
		}
		// The order of adding matters: bases, then upgrades, then updates. Entries that compare
		// equal keep this order after the sort.
		m_entries.addAll(bases);
		m_entries.addAll(upgrades);
		m_entries.addAll(updates);
		// The sort is stable, so at the same version a base stays before its updates.
		Collections.sort(m_entries, new UpdatesAndVersionsComparator());
	}

	/**
	 * @return the version an entry is listed at: a base's own, an upgrade's target, or the highest
	 * version an update applies to (0.0.0 for one that applies to all)
	 */
	public static UpdateVersion getVersion(InterfaceObjectWithParameters entry)
	{
		try
		{
			if (entry instanceof UpdateBaseVersion)
				return ((UpdateBaseVersion) entry).getVersion();
			// Any entry that is not a base is cast to an update, so another type fails here.
			Update update = (Update) entry;
			if (update.getManifest().getVersions().isUpgrade())
				return update.getManifest().getVersions().getI3UpgradeVersion();
			// For example, an update for 9.6.1 and 9.6.3 is listed at 9.6.3.
			UpdateVersion highest = null;
			for (UpdateVersion version : update.getManifest().getVersions())
			{
				if (highest == null || version.compareTo(highest) > 0)
					highest = version;
			}
			return highest == null ? new UpdateVersion(NO_VERSION) : highest;
		}
		catch (PssInternalException e)
		{
			// Wrapped unchecked, so callers need not declare the checked exception.
			throw new PssInternalRuntimeException(e, "cannot get the version of " + entry);
		}
	}

	/**
	 * Writes the entries as a rowset, a row each with its update-id and description.
	 */
	public void print(UiLanguage language, PrintStream out) throws PssInternalException
	{
		// Rows are written in sorted order inside a single rowset element.
		out.print("<rowset>");
		for (InterfaceObjectWithParameters entry : m_entries)
			out.print(new XmlPrinter(ParametersXml.toXml(entry.getParameters(language), "row", XmlSyntax.ROWSET)).toString());
		out.print("</rowset>");
	}
}
