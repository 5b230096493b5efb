/*
 * Holds the ordered Java transformers for one JVM instance, read from its "jvm-settings" and
 * "jvm-settings-ref" children. Inline settings become new transformers, and references pick a
 * shared one from the supplied map by trimmed id. findJavaTransformer chooses the one to apply for
 * a launch, and generateXML writes the list back as a jvm-instance element.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.java.transformer.JavaTransformer;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JavaInstanceLauncherDescriptor
	implements XMLGenerator
{
	protected JavaInstanceLauncherDescriptor()
	{
		
	}
	
	public JavaInstanceLauncherDescriptor(XMLPath xmlPath, XPath jvmInstanceXPath, Map javaTransformers)
	{
		int index=0;
		for (Iterator xpathIterator=jvmInstanceXPath.getIterator("jvm-settings|jvm-settings-ref"); xpathIterator.hasNext(); )
		{
			XPath javaTransformerRefXPath=(XPath) xpathIterator.next();
			String name=javaTransformerRefXPath.getString("name(.)");
			if ("jvm-settings".equals(name))
			{
				// The index counts inline settings only: children [jvm-settings, jvm-settings-ref,
				// jvm-settings] get indices 0 and 1.
				JavaTransformer javaTransformer=new JavaTransformer(new XMLPath(xmlPath, "jvm-settings", index++), javaTransformerRefXPath);
				this.javaTransformers.add(javaTransformer);
			}
			else
			{
				java.lang.String id=StringUtilities.trim(javaTransformerRefXPath.getStringIf("id"));
				// The shared map's own instance is added, not a copy; an unknown id is dropped
				// silently.
				JavaTransformer javaTransformer=(JavaTransformer) javaTransformers.get(id);
				if (javaTransformer != null)
				{
					this.javaTransformers.add(javaTransformer);
				}
			}
		}
	}
	
	public JavaInstanceLauncherDescriptor(JavaInstanceLauncherDescriptor that)
	{
		// A null source gives an empty descriptor.
		if (that == null)
		{
			return;
		}
		
		for (Iterator transformerIterator=that.javaTransformers.iterator(); transformerIterator.hasNext(); )
		{
			JavaTransformer javaTransformer=(JavaTransformer) transformerIterator.next();
			// Copies go through createJavaTransformer, so subclasses can choose the transformer
			// type.
			javaTransformers.add(createJavaTransformer(javaTransformer));
		}
	}
	
	protected JavaTransformer createJavaTransformer(JavaTransformer that)
	{
		return new JavaTransformer(that);
	}
	
	public List getJavaTransformers()
	{
		// A read-only view of the live list, so later additions show through it.
		return unmodifiableJavaTransformers;
	}

	/**
	 * Adds a copy of the specified java transformer to the list of Java transformers.
	 */
	protected void addJavaTransformer(JavaTransformer javaTransformer)
	{
		javaTransformers.add(new JavaTransformer(javaTransformer));
	}
	
	public JavaTransformer findJavaTransformer(JavaLauncherContext javaLauncherContext, String mode)
	{
		// Order the list of javaTransformers.
		List javaTransformers=new LinkedList();
		for (Iterator javaTransformerIterator=this.javaTransformers.iterator(); javaTransformerIterator.hasNext(); )
		{
			JavaTransformer javaTransformer=(JavaTransformer) javaTransformerIterator.next();
			javaTransformers.add(javaTransformer.bind(javaLauncherContext.getRuleContext()));
		}
		// Collections.sort is stable, so transformers of equal specificity keep their document
		// order.
		Collections.sort(javaTransformers, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);
		
		JavaTransformer selectedJavaTransformer=null;		
		// Returns the most specific bound transformer that matches the context and mode, or null
		// if none match.
		for (Iterator javaTransformerIterator=javaTransformers.iterator(); selectedJavaTransformer == null && javaTransformerIterator.hasNext(); )
		{
			JavaTransformer javaTransformer=(JavaTransformer) javaTransformerIterator.next();
			if (javaTransformer.matches(javaLauncherContext, mode))
			{
				selectedJavaTransformer=javaTransformer;
			}
		}
		
		return selectedJavaTransformer;
	}
	
	public void generateXML(XMLWriter out)
		throws XMLWriterException, IOException, Exception
	{
		try
		{
			out.start("jvm-instance");
			for (Iterator javaTransformerIterator=getJavaTransformers().iterator(); javaTransformerIterator.hasNext(); )
			{
				JavaTransformer javaTransformer=(JavaTransformer) javaTransformerIterator.next();
				javaTransformer.generateXML(out);
			}
		}
		finally
		{
			// end runs even when a transformer fails, so the jvm-instance element is always
			// closed.
			out.end();
		}
	}
	
	private final List javaTransformers=new LinkedList();
	private final List unmodifiableJavaTransformers=Collections.unmodifiableList(javaTransformers);
}
