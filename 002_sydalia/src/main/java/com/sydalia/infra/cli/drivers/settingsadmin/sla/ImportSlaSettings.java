/*
 * Imports SLA definitions from XML. Each definition element becomes an Sla filled from its
 * attributes, with one SlaRule for each child element, named by that child's name attribute.
 * validateDefinition adds checks on SLA type, activity type and the red/yellow thresholds to the
 * base checks. getTechnologyElement finds the configuration for the definition's technology and
 * SLA type. insertDialogEntities validates and then inserts each Sla in list order, so an
 * exception from one entity stops the loop before any later entity.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.sla;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.EntitiesConfiguration;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportInitBasedSettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ImportSlaSettings 
extends ImportInitBasedSettings
{
	protected DialogEntity<?> extractDefinition(Element definition) throws PssInternalException
	{
		// setDefinition parses red and yellow with Integer.parseInt, so a non-numeric threshold
		// throws NumberFormatException here.
		Sla sla = new Sla();
		sla.setDefinition(definition);
		
		extractDialogEntityRules(definition, sla);
		
		return sla;
	}

	protected void insertDialogEntities(List<DialogEntity<?>> dialogEntities) throws PssInternalException 
	{
		for (DialogEntity<?> dialogEntity : dialogEntities) 
		{
			Sla sla = (Sla)dialogEntity;
			// Validation runs before insertion, so a rule name already used by a different
			// definition with the same technology and entity stops that SLA before it is written.
			sla.validate();
			sla.insertToInfraDb();
		}
	}

	protected void extractDialogEntityRules(Element definition,	DialogEntity<?> dialogEntity)
	{
		// Every child element counts as a rule; children are not filtered by element name, and a
		// child without a name attribute gives a rule whose name is null.
		for (Iterator ruleIter = XmlUtility.getChildren(definition).iterator();ruleIter.hasNext();)
		{
			Element identifier = (Element)ruleIter.next();
			String name = identifier.getAttributeValue("name");

			SlaRule slaRule = new SlaRule();
			slaRule.setName(name);
			((Sla)dialogEntity).getDialogEntityRules().add(slaRule);
		}
	}

	protected String getInformerMode()
	{
		return "SLA_UPDATE";
	}

	//Overriding: Validating the SLA type, activity type and that 'red' is not lower than 'yellow'
	protected void validateDefinition(Element definition) throws PssInternalException 
	{
		super.validateDefinition(definition);
		
		String definitionName = definition.getAttributeValue("name");		
		
		//make sure we have a valid sla-type
		String slaType = definition.getAttributeValue(Sla.SLA_TYPE);			
		// Only "S" and "R" are accepted, and the check is case-sensitive, so "s" is rejected.
		if (!(slaType.equals("S") || slaType.equals("R")))
		{
			throw new InfraException(null,"The setting " + definitionName + " must include a valid SLA type.");
		}
		
		//make sure we have a valid activity-type
		String activityType = definition.getAttributeValue(Sla.ACTIVITY_TYPE);			
		// An empty activity type is allowed alongside "T", "R" and "C".
		if (!(activityType.equals("T") || activityType.equals("R") || activityType.equals("C") ||activityType.equals("") ))
		{
			throw new InfraException(null,"The setting " + definitionName + " must include a valid activity type.");
		}
		
		String red = definition.getAttributeValue(Sla.RED);
		String yellow = definition.getAttributeValue(Sla.YELLOW);
	    
		validateSLA(red, yellow, definitionName);
	}

	/**
	 * Both thresholds must parse as int, must not be negative, and red must be at least yellow.
	 * For example, red 20 with yellow 20 passes, red 10 with yellow 20 fails, and "1.5" fails as
	 * non-numeric.
	 */
	private void validateSLA(String red, String yellow, String definitionName) throws PssInternalException
	{
		try
		{
			//Make sure values are integers
			int redInt = Integer.parseInt(red);
			int yellowInt = Integer.parseInt(yellow);
			
			//Make sure red/yellow are not negative 
			if (redInt < 0 || yellowInt < 0)
			{
				throw new InfraException(null,"The threshold values for setting " + definitionName + " must be 0 or higher.");
			}
			//Red must not be lower than yellow
			if (redInt < yellowInt)
			{
				throw new InfraException(null,"The thresholds for setting " + definitionName + "  are invalid. The red field's value must be higher than the yellow's field value.");
			}
			
		}
		catch(NumberFormatException e)
		{
			// Integer.parseInt also throws NumberFormatException for a null attribute, so a
			// missing red or yellow is reported here as non-numeric; the InfraExceptions thrown
			// inside the try are not caught here.
			throw new InfraException(null,"The threshold values for setting " + definitionName + " must be numeric.");
		}
	}
	
	//Overriding: Retrieving SLA configuration according to technology and SLA type
	protected Element getTechnologyElement(Element definition) throws PssInternalException
	{
		String technologyCode = definition.getAttributeValue(Sla.TECHNOLOGY);
		String slaType = definition.getAttributeValue(Sla.SLA_TYPE);
		
		Element technology = EntitiesConfiguration.getInstance().getSlaConfigurationByTechnologyAndType(technologyCode, slaType);
		
		if (technology == null)
		{
			// A null lookup means no configuration exists for that technology and SLA type pair,
			// and both values are named in the message.
			throw new InfraException(null,"Can not locate the configuration for technology:" + technologyCode + " and SLA Type:" + slaType);
		}
		
		return technology;
	}
}
