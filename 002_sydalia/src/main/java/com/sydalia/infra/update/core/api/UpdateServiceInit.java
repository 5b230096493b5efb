package com.sydalia.infra.update.core.api;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Merges a service init file taken from an update with the one it replaces: where the replaced
 * file's class path or JVM options differ from what the previous version shipped, the user changed
 * them, and the replaced file's element is kept in the new file.
 */
public class UpdateServiceInit
{
	private String m_oldInitFile;
	private String m_newInitFile;
	private String m_previousJavaClasspath;
	private String m_previousJvmOptions;

	/**
	 * @param oldInitFile the replaced init file
	 * @param newInitFile the init file of the update, rewritten by update
	 * @param previousJavaClasspath the class-path element that the previous version shipped
	 * @param previousJvmOptions the jvm-options element that the previous version shipped
	 */
	public UpdateServiceInit(String oldInitFile, String newInitFile, String previousJavaClasspath, String previousJvmOptions)
	{
		m_oldInitFile = oldInitFile;
		m_newInitFile = newInitFile;
		m_previousJavaClasspath = previousJavaClasspath;
		m_previousJvmOptions = previousJvmOptions;
	}

	public void update() throws PssInternalException
	{
		// The old file is only read; the new file is rewritten in place.
		Element oldRoot = new XmlBuilder(m_oldInitFile).getRoot();
		Document newDocument = new XmlBuilder(m_newInitFile).getDocument();
		// Each element is merged on its own. A null previous value leaves that element as the
		// update ships it.
		keepChanged(oldRoot, newDocument.getRootElement(), m_previousJavaClasspath);
		keepChanged(oldRoot, newDocument.getRootElement(), m_previousJvmOptions);
		new XmlPrinter(newDocument).print(m_newInitFile);
	}

	private void keepChanged(Element oldRoot, Element newRoot, String previous) throws PssInternalException
	{
		if (previous == null)
			return;
		// The element is matched by the name of the previous value's root, wherever it sits in
		// either file.
		Element previousElement = XmlBuilder.loadString(previous).getRoot();
		Element oldElement = find(oldRoot, previousElement.getName());
		Element newElement = find(newRoot, previousElement.getName());
		// Nothing changes when either file lacks the element, or when the user left it as the
		// previous version shipped it.
		if (oldElement == null || newElement == null || getValues(oldElement).equals(getValues(previousElement)))
			return;
		Element parent = newElement.getParentElement();
		// A clone is inserted because a JDOM element has only one parent; the old document keeps
		// its own element.
		parent.setContent(parent.indexOf(newElement), (Element) oldElement.clone());
	}

	private static Element find(Element root, String name)
	{
		// Depth-first, the root itself first; the first match wins.
		if (root.getName().equals(name))
			return root;
		for (Object child : root.getChildren())
		{
			Element found = find((Element) child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * @return the element's text, or its children's texts, with whitespace normalized
	 */
	private static List<String> getValues(Element element)
	{
		List<String> values = new LinkedList<String>();
		// A leaf compares by its text, an element by its children's texts in order. For example, "
		// a  b " and "a b" compare equal, but reordered children differ.
		if (element.getChildren().isEmpty())
			values.add(element.getTextNormalize());
		for (Object child : element.getChildren())
			values.add(((Element) child).getTextNormalize());
		return values;
	}
}
