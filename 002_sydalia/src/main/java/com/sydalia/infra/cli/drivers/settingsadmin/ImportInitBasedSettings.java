package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * 
 * Abstract class for importing settings into Focal
 * 
 */

public abstract class ImportInitBasedSettings extends ImportSettings
{
	/**
	 * Returns an XML node containing technology information for the input setting definition.
	 * @param definition Table Element with the input setting.
	 * @return XML Element containing technology information.
	 */
	protected abstract Element getTechnologyElement(Element definition) throws PssInternalException;
	
	
	/**
	 * Runs the base checks first (name, length and proxy alias), then the technology and entity
	 * checks, then checks every child element as an identifier.
	 */
	protected void validateDefinition(Element definition) throws PssInternalException
	{
		super.validateDefinition(definition);

		// Get current definition's name.
		String definitionName = definition.getAttributeValue("name");
		
		// validate Technology and Entity from init file
		validateTechnologyAndEntity(definition);
		
		// Get definition's identifiers.
		List<?> identifiers = definition.getChildren();
		// Validate that the definitions's identifiers are correct.
		validateIdentifiers(identifiers, definitionName);
	}

	/**
	 * Compares each pair once, which is O(n²). Names are compared exactly, so "A" and "a" are
	 * different. A missing name on an earlier identifier throws NullPointerException.
	 */
	protected void validateIdentifiers(List<?> identifiers, String definitionName) throws PssInternalException
	{
		// Verify there is at least one identifier and no duplicates
		if (identifiers.size() == 0)
		{
			throw new InfraException(
					null,
					"Setting " + definitionName + " must include at least one identifier.");
		}
		for (int i=0 ; i<identifiers.size(); i++)
		{
			// Get current identifier's name.
			Element identifier = (Element) identifiers.get(i);
			String identifierName = identifier.getAttributeValue("name");
			for (int j=i+1 ; j<identifiers.size(); j++)
			{
				// Get current identifier attribute values.
				Element tmpIdentifier = (Element) identifiers.get(j);
				String tmpIdentifierName = tmpIdentifier.getAttributeValue("name");

				if (identifierName.equals(tmpIdentifierName))
				{
					throw new InfraException(
							null,
							"Setting " + definitionName + " contains duplicate identifiers ("+identifierName+").");
				}
			}
		}
	}
	
	protected void validateTechnologyAndEntity(Element definition) throws PssInternalException
	{
		// Get current definition's Code.
		String technologyCode = definition.getAttributeValue("technology");
		// The entity code is not checked for null here. A null code matches no entity, so it ends
		// up reported as an invalid entity code.
		String entityCode = definition.getAttributeValue("entity");
		String definitionName = definition.getAttributeValue("name");
		if (technologyCode == null)
		{
			throw new InfraException(
					null,
					"Setting " + definitionName + " must include a valid technology code.");
		}
		// Get the technology element matching entity.
		Element technology = getTechnologyElement(definition);
		// get the entity element out of the technology element
		Element entity = getEntityElement(technology, entityCode);
		
		
		// Null means the technology has no ENTITY child whose type equals the code.
		if (entity == null)
		{
			throw new InfraException(
					null,
					"Setting " + definitionName + " must include a valid entity code.");
		}
	}
	
	protected Element getEntityElement(Element technology, String entityCode) throws PssInternalException
	{
		// get the entity element out of the technology element
		ListIterator<?> iterator = technology.getChildren("ENTITY").listIterator();
		
		while (iterator.hasNext())
		{
			Element entityElement = (Element)iterator.next();
			
			// Every ENTITY child must have a "type" attribute, or this throws
			// NullPointerException.
			if ( entityElement.getAttributeValue("type").equals(entityCode) )
			{
				return entityElement;
			}
		}
		
		return null;
	}
}
