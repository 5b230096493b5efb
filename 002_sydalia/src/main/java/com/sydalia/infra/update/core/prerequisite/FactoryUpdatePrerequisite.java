package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.prerequisite.type.UpdatePrerequisiteType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Reads a prerequisite from the element that its toXml writes: without an update id it is the
 * mandatory prerequisite; with one it is a bundled update, or a dynamic one with its dependency
 * type.
 */
public class FactoryUpdatePrerequisite
{
	public static UpdatePrerequisite produce(Element xml) throws PssInternalException
	{
		// An empty or blank element means the mandatory prerequisite, and its attributes are then
		// ignored.
		String updateId = xml.getTextTrim();
		if (new EnhancedString(updateId).isEmptyOrNull())
		{
			return new UpdatePrerequisiteMandatory();
		}
		// A missing attribute, or any value other than "true" in any case, reads as false.
		boolean isSubUpdate = Boolean.valueOf(xml.getAttributeValue("is-sub-update")).booleanValue();
		// A bundled prerequisite ignores bundling-allowed and dependency.
		if (Boolean.valueOf(xml.getAttributeValue("bundled")).booleanValue())
		{
			return new UpdatePrerequisiteBundle(new UpdateId(updateId), isSubUpdate);
		}
		boolean isBundlingAllowed = Boolean.valueOf(xml.getAttributeValue("bundling-allowed")).booleanValue();
		UpdatePrerequisiteType type = UpdatePrerequisiteType.produce(xml.getAttributeValue("dependency"));
		return new UpdatePrerequisiteDynamic(new UpdateId(updateId), isSubUpdate, isBundlingAllowed, type);
	}
}
