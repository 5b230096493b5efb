package com.sydalia.infra.dialogs;

import com.sydalia.infra.dialogs.utils.DialogRulesComparator;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the definitions list of a dialog from the repository's answer: the first rowset holds the
 * definitions, the second (when the dialog has rules) their rules, joined by the rule's def_id.
 * Each row becomes an element whose attributes are its columns, the way a set request answers.
 */
public class DialogsHierarchy
{
	public Document getHirarchyDoc(Document pwResponse, DialogsMain dialog, boolean hasRules,
			int userId, UiLanguage language, String technology) throws PssInternalException
	{
		List<?> rowsets = pwResponse.getRootElement().getChildren("rowset");
		// Rules need the second rowset, so with hasRules a single rowset is not enough.
		if (rowsets.isEmpty() || (hasRules && rowsets.size() < 2))
		{
			throw new InfraException(null, "Invalid XML element: rowsets");
		}
		Element definitions = new Element("definitions");
		Map<String, List<Element>> rulesByDefinition = new HashMap<String, List<Element>>();
		for (Object row : ((Element)rowsets.get(0)).getChildren("row"))
		{
			Element definition = toElement((Element)row, "definition");
			definitions.addContent(definition);
			if (hasRules)
			{
				// Every definition gets a list, even an empty one, so that each gets a rules
				// element below.
				rulesByDefinition.put(definition.getAttributeValue("id"), new ArrayList<Element>());
			}
		}
		if (hasRules)
		{
			for (Object row : ((Element)rowsets.get(1)).getChildren("row"))
			{
				Element rule = toElement((Element)row, "rule");
				List<Element> rules = rulesByDefinition.get(rule.getAttributeValue("def_id"));
				// A rule whose def_id names no definition of the first rowset is dropped.
				if (rules != null)
				{
					// The rule's place under its definition already shows its def_id.
					rule.removeAttribute("def_id");
					rules.add(rule);
				}
			}
			for (Object child : definitions.getChildren("definition"))
			{
				Element definition = (Element)child;
				List<Element> rules = rulesByDefinition.get(definition.getAttributeValue("id"));
				// Sorted in place before the list becomes the rules element's content.
				Collections.sort(rules, new DialogRulesComparator());
				definition.addContent(new Element("rules").setContent(rules));
			}
		}
		return new Document(definitions);
	}

	private static Element toElement(Element row, String name)
	{
		Element element = new Element(name);
		for (Object child : row.getChildren())
		{
			Element column = (Element)child;
			// Column names are lowercased, so a column ID becomes the attribute id that the
			// lookups above read.
			element.setAttribute(column.getName().toLowerCase(), column.getText());
		}
		return element;
	}
}
