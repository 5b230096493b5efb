/*
 * Java command line split into four parts: options, an optional -jar option, a main class name and
 * program arguments. It can be built from explicit parts, parsed from a generic Command, or copied
 * from another Java. The no-argument constructor leaves the JAR option and main class null. log
 * writes every part to the trace, one record per item.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.APLException;
import com.sydalia.javaperf.apl.plugin.APLUsageException;
import com.sydalia.javaperf.apl.plugin.command.ArgumentCursor;
import com.sydalia.javaperf.apl.plugin.command.ArgumentList;
import com.sydalia.javaperf.apl.plugin.command.Command;
import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Arrays;
import java.util.Iterator;

public class Java
	extends Command
{
	public Java()
	{
		optionList=new OptionList();
	}
	
	public Java(
		String dir,
		String[] prefix,
		String executable,
		OptionList optionList,
		JAROption jarOption,
		ArgumentList argumentList,
		Environment environment
		)
	{
		super(dir, prefix, executable, argumentList, environment);
		this.optionList=new OptionList(optionList);
		this.jarOption=jarOption;
		// jarOption must be non-null here, since its main class name is read at once.
		this.mainClassName=jarOption.getMainClassName();
	}

	public Java(
		String dir,
		String[] prefix,
		String executable,
		OptionList optionList,
		String mainClassName,
		ArgumentList argumentList,
		Environment environment
		)
	{
		super(dir, prefix, executable, argumentList, environment);
		this.optionList=new OptionList(optionList);
		this.mainClassName=mainClassName;
	}
	
	public Java(Command command, RuleContext parentRuleContext)
		throws APLException
	{
		super(command, parentRuleContext);
		ArgumentCursor argumentCursor=new ArgumentCursor(getArgumentList());
		// Leading arguments are consumed as options while StandardOptionParser accepts them; the
		// next token decides the rest.
		optionList=new OptionList(argumentCursor, new StandardOptionParser());
		String mainClassName;
		JAROption jarOption=null;
		String argument=argumentCursor.peek(0);
		// Example: "-Xmx1g -jar app.jar x y" yields options [-Xmx1g], a JAR option for app.jar
		// with its main class, and arguments [x, y].
		if ("-jar".equals(argument))
		{
			jarOption=(JAROption) StandardJAROption.OPTION_PARSER.parseOption(argumentCursor);
			if (jarOption == null) {
				throw new APLUsageException("error.java.option.jar.expectedPath");
			}
			mainClassName=jarOption.getMainClassName();
		}
		else if (argument != null && argument.startsWith("-"))
		{
			// A dash-prefixed token the option parser did not accept is a usage error rather than
			// a main class.
			throw new APLUsageException("error.java.option.unexpected", argument);
		}
		else
		{
			mainClassName=argumentCursor.get();
		}
		// Reached when there is no token left, or the JAR option gives no main class.
		if (mainClassName == null)
		{
			throw new APLUsageException("error.java.mainClass.unspecified");
		}
		
		this.jarOption=jarOption;
		this.mainClassName=mainClassName;
		setArgumentList(argumentCursor.cut());
	}
	
	public Java(Java that, RuleContext parentRuleContext)
	{
		super(that, parentRuleContext);
		this.optionList=new OptionList(that.optionList);
		JAROption jarOption=null;
		if (that.jarOption != null) {
			// The JAR option is cloned so that later edits to it in either command do not reach
			// the other.
			jarOption=(JAROption) that.jarOption.cloneOption();
		}
		this.jarOption=jarOption;
		this.mainClassName=that.mainClassName;
	}
	
	public OptionList getOptionList()
	{
		return optionList;
	}
	
	public JAROption getJAROption() {
		return jarOption;
	}
	
	public void setJAROption(JAROption jarOption) {
		this.jarOption=jarOption;
	}
	
	public String getMainClassName()
	{
		return mainClassName;
	}
	
	public void setMainClassName(String mainClassName)
	{
		this.mainClassName=mainClassName;
	}
	
	public void log(Trace trace, TraceLevel traceLevel, String message)
	{
		// Every record uses the same message key, with the item kind as the first parameter;
		// arguments and environment entries also carry their zero-based index.
		trace.log(traceLevel, this, message, new Object[] { "dir", getDir() });
		trace.log(traceLevel, this, message, new Object[] { "executable", getExecutable() });
		for (Iterator optionListIterator=optionList.iterator(); optionListIterator.hasNext(); )
		{
			Option option=(Option) optionListIterator.next();
			trace.log(traceLevel, this, message, new Object[] { "option", Arrays.asList(option.toArguments()) } );
		}
		if (jarOption != null)
		{
			trace.log(traceLevel, this, message, new Object[] { "option.jar", Arrays.asList(jarOption.toArguments()) } );
		}
		trace.log(traceLevel, this, message, new Object[] { "main.class", mainClassName });
		int argumentIndex=0;
		for (Iterator argumentIterator=getArgumentList().iterator(); argumentIterator.hasNext(); )
		{
			String argument=(String) argumentIterator.next();
			trace.log(traceLevel, this, message, new Object[] { "argument", new Integer(argumentIndex), argument });
			argumentIndex++;
		}
		int envIndex=0;
		for (Iterator envIterator=Arrays.asList(getEnvironment().toArray()).iterator(); envIterator.hasNext(); )
		{
			String env=(String) envIterator.next();
			trace.log(traceLevel, this, message, new Object[] { "env", new Integer(envIndex), env });
			envIndex++;
		}
	}
	
	/**
	 * Set by every constructor, so it is never null.
	 */
	private final OptionList optionList;
	private JAROption jarOption;
	private String mainClassName;
}
