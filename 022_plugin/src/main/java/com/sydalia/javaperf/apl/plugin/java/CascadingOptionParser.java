/*
 * Combines option parsers in the order they were added: parseOption asks each in turn and returns
 * the first non-null Option. Null entries are skipped, and it returns null when no parser matches
 * or none were added.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CascadingOptionParser
	implements OptionParser
{
	public void add(OptionParser optionParser)
	{
		optionParsers.add(optionParser);
	}
	
	public Option parseOption(ArgumentCursor argumentCursor)
	{
		Option option=null;

		for (Iterator optionParserIterator=optionParsers.iterator(); option == null && optionParserIterator.hasNext(); ) {
			OptionParser optionParser=(OptionParser) optionParserIterator.next();
			if (optionParser != null) {
				option=optionParser.parseOption(argumentCursor);
			}
		}
		
		return option;
	}
	
	private final List optionParsers=new LinkedList();
}
