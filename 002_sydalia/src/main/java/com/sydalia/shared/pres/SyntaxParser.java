package com.sydalia.shared.pres;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Syntax parser for pss escape syntax
 *
 * @see Configuration
 * @see ParametersParser
 */
public class SyntaxParser
{
	private static final char ESCAPE_OPEN = '{';
	private static final int ESCAPE_OPEN_LENGHT = 1;
	private static final char ESCAPE_CLOSE = '}';
	private static final int ESCAPE_CLOSE_LENGHT = 1;
	private static final String  ESCAPE_PREFIX = "pss";
	/**
	 * Lowercase and uppercase prefixes are both recognised, but mixed case such as "Pss" is not.
	 */
	private static final String  ESCAPE_PREFIX_UPPER = EnhancedString.upper(ESCAPE_PREFIX);
	private static final int ESCAPE_PREFIX_LENGHT = ESCAPE_PREFIX.length();

	private Configuration presConfig;
	private String        packageName;

	/**
	 * Constructor.
	 *
	 * @see Configuration
	 */
	public SyntaxParser() throws PresException
	{
		presConfig  = new Configuration();
		packageName = this.getClass().getName();
		int lastDotOccurrence = packageName.lastIndexOf('.');
		// Keeps the trailing dot, so a name from the configuration is appended directly to form a
		// fully qualified class name in this package.
		if (lastDotOccurrence > 0)
			packageName = packageName.substring(0,lastDotOccurrence+1);
		else
			packageName = "";
	}

	/**
	 * Takes an sql statement as an input and returns the statement where all the pres
	 * commands was substituted with their coresspondent dbms-specific syntax according
	 * to the *dbms* and *version* params.
	 *
	 * @param sqlCommand sql statement
	 * @param dbms name.
	 * @param version of the dbms specified.
	 */
	public String substitutePresCommands(String sqlCommand, String dbms, String version) 
	throws
		InvalidPresFunctionException,
		ClassNotFoundException,
		NoSuchMethodException,
		InstantiationException,
		IllegalAccessException,
		InvocationTargetException,
		ParseException,
		IOException
	{
		StringBuffer sqlCommandBuffer = new StringBuffer(sqlCommand);

		int presLocation = locatePres(sqlCommandBuffer);
		// Each pass replaces the first escape in the buffer and rescans from the start, so
		// replacement text that still contains "{pss" is expanded again.
		while (presLocation >= 0)
		{
			String presCommand = retrievePresCommand(sqlCommandBuffer,presLocation);
			String subPresCommand = substitutePresCommand(presCommand,dbms,version);
			if (subPresCommand == null)
				throw new InvalidPresFunctionException(presCommand);
			// The delete relies on retrievePresCommand returning a non-null command; unbalanced
			// braces leave it null here.
			sqlCommandBuffer.delete(presLocation,presLocation+presCommand.length());
			sqlCommandBuffer.insert(presLocation,subPresCommand);

			presLocation = locatePres(sqlCommandBuffer);
		}

		return sqlCommandBuffer.toString();
	}

	/**
	 * Takes a single pres command as an input and returns its dbms-specific
	 * substitution.
	 *
	 * @param command single pres command
	 * @param dbms name.
	 * @param version of the dbms specified.
	 */
	private String substitutePresCommand(String command, String dbms, String version) 
	throws
		InvalidPresFunctionException,
		ClassNotFoundException,
		NoSuchMethodException,
		InstantiationException,
		IllegalAccessException,
		InvocationTargetException,
		ParseException,
		IOException
	{
		// Skips "{" plus "pss", so offsets below are measured relative to the start of the
		// function name.
		int prefixLen = ESCAPE_OPEN_LENGHT+ESCAPE_PREFIX_LENGHT;

		// check if already contains nested commands
		int presLocation = locatePres(new StringBuffer(command.substring(prefixLen)));
		while (presLocation >= 0)
		{
			String presCommand = retrievePresCommand(new StringBuffer(command), presLocation+prefixLen);
			String subPresCommand = substitutePresCommand(presCommand, dbms, version);
			if (subPresCommand == null)
				throw new InvalidPresFunctionException(presCommand);
			command = command.substring(0,presLocation+prefixLen) +
				subPresCommand +
				command.substring(prefixLen+presLocation+presCommand.length());

			presLocation = locatePres(new StringBuffer(command.substring(prefixLen)));
		}

		// find function name (and locate afterwards next part)
		int funcNameStart = prefixLen;
		int funcNameEnd;
		int nextPart;
		// find start
		while (Character.isWhitespace(command.charAt(funcNameStart)) &&
			funcNameStart < command.length())
			++funcNameStart;
		if (funcNameStart == command.length())
			return null; // invalid func name: pss not followed by func name
		// find end
		funcNameEnd = funcNameStart;
		while (!Character.isWhitespace(command.charAt(++funcNameEnd)) &&
			command.charAt(funcNameEnd) != '(' &&
			funcNameStart < command.length());
		if (funcNameEnd == command.length())
			return null; // invalid func name: pss not followed by func name
		nextPart = funcNameEnd;

		// find func params (by looking for '(')
		int parametersStart = nextPart;
		while (Character.isWhitespace(command.charAt(parametersStart)) &&
			parametersStart < command.length())
			++parametersStart;
		if (parametersStart == command.length())
			return null; // invalid func name: pss not followed by func name and params
		if (command.charAt(parametersStart) != '(')
			return null; // invalid function: args must appear in brackets
		// find next part (by looking for ')')
		int parametersEnd = command.length()-1;
		// The command's last char is "}", so parametersEnd-1 walks back from just before the brace
		// to the closing ")".
		while (Character.isWhitespace(command.charAt(parametersEnd-1)))
			--parametersEnd;
		if (command.charAt(parametersEnd-1) != ')')
			return null; // invalid function: args must appear in brackets
		nextPart = parametersEnd;

		// parse the function arguments
		ParametersParser parser = new ParametersParser(new StringReader(command.substring(parametersStart+1,parametersEnd-1)));
		Vector<?> params = parser.Parameters();

		// check if supported
		String funcClassName = presConfig.getClassName(command.substring(funcNameStart,funcNameEnd));
		if (funcClassName == null)
			throw new InvalidPresFunctionException(Configuration.logger.getMSGTranslation("2050145", null, new Object[] {command.substring(funcNameStart,funcNameEnd)}));

		// get specific function class
		Class<?> functionClass = Class.forName(packageName+funcClassName);

		// get class constructor
		Constructor<?> functionClassConstructor = null;
		Class<?>[] constructorArgsClasses;
		Object[] constructorArgs = null;
		// A constructor taking one String per argument is tried first; if none exists, a
		// constructor that takes the whole Vector is used instead.
		try 
		{
			constructorArgsClasses = new Class[params.size()];
			for (int currentArg = 0; currentArg < params.size(); ++currentArg)
				constructorArgsClasses[currentArg] = Class.forName("java.lang.String");
			functionClassConstructor = functionClass.getConstructor(constructorArgsClasses);
			constructorArgs = new Object[params.size()];
			for (int currentArg = 0; currentArg < params.size(); ++currentArg)
				constructorArgs[currentArg] = params.elementAt(currentArg);
		}
		catch (java.lang.NoSuchMethodException e)
		{
			constructorArgsClasses = new Class[1];
			constructorArgsClasses[0] = Class.forName("java.util.Vector");
			functionClassConstructor = functionClass.getConstructor(constructorArgsClasses);
			constructorArgs = new Object[1];
			constructorArgs[0] = params;
		}

		// now create instance
		Object functionClassInstance = functionClassConstructor.newInstance(constructorArgs);

		// get specfic dbms function for the specific dbms/version
		Class<?>[] dbmsSpecificMethodArgs = {Class.forName("java.lang.String"), Class.forName("java.lang.String")};
		Method dbmsSpecificMethod = functionClass.getMethod("getDbmsSpecificFunction",dbmsSpecificMethodArgs);
		Object[] arguments = new Object[2];
		arguments[0] = dbms;
		arguments[1] = version;
		// Every command class must expose getDbmsSpecificFunction(String, String); exceptions it
		// throws arrive wrapped in InvocationTargetException.
		String stringNotConvertQuote = (String)dbmsSpecificMethod.invoke(functionClassInstance, arguments);
		String stringConvertQuote = null;
		
		if (stringNotConvertQuote != null) 
		{
			// Commands write "specialQuote" in place of a double quote, and the marker is turned
			// into a real quote only here, after the command is built.
			stringConvertQuote = net.sourceforge.retroweaver.runtime.java.lang.String_.replace(stringNotConvertQuote,"specialQuote","\"");
		}
		return stringConvertQuote;
	}

	/**
	 * Returns the location of the start of the first pres sub-command in the
	 * sql code that was specified as the input command.
	 */
	private int locatePres(StringBuffer command)
	{
		// The lowercase form is searched first, so an uppercase escape that appears earlier is
		// still found only after every lowercase one is gone.
		int index = command.indexOf(ESCAPE_OPEN+ESCAPE_PREFIX);
		if (index < 0) // check for UPPER case prefix
			index = command.indexOf(ESCAPE_OPEN+ESCAPE_PREFIX_UPPER);
		return index;
	}

	/**
	 * Returns the first pres sub-command in the sql code that was specified
	 * as the input command.
	 */
	private String retrievePresCommand(StringBuffer command, int startLocation)
	{
		int location = startLocation+ESCAPE_OPEN_LENGHT+ESCAPE_PREFIX_LENGHT;
		int escapeSyntaxOpens = 0;
		while (location < command.length())
		{
			// check if current location char is part of a string
			while (command.charAt(location) == '\'')
			{
				while (command.charAt(++location) != '\'');
				++location;
			}

			if (command.charAt(location) == ESCAPE_OPEN)
			{
				++escapeSyntaxOpens;
				++location;
			}
			else if (command.charAt(location) == ESCAPE_CLOSE)
			{
				// A close with no open pending ends this command; the returned text includes the
				// "{pss" and the closing "}".
				if (escapeSyntaxOpens == 0)
					return command.substring(startLocation,location+ESCAPE_CLOSE_LENGHT);
				--escapeSyntaxOpens;
				++location;
			}
			else
				++location;
		}
		return null; // invalid syntax
	}

	/**
	 * Entry point (for testing purpose).
	 */
	public static void main(String[] args)
	{
		try
		{
			SyntaxParser parser = new SyntaxParser();

			System.out.println(parser.substitutePresCommands("SELECT {PSS CONCAT({PSS TO_CHAR(RPD.FSRP_ID)},'#',{PSS TO_CHAR(RPD.FSRP_NAME)})} REPORT_NAME,"+
				"\t\t\t\t\t\t  2 VALUE,"+
				"\t\t\t\t\t\t  PA.FSPA_REPORT_ID REPORT_ID,"+
				"\t\t\t\t\t\t  PA.FSPA_INSTANCE_ID INSTANCE_ID"+
				"\t\t\t\t\t   FROM   PS_FSPA_PULSE_ALERTS PA, PS_FSRP_REPORTS RPD"+
				"\t\t\t\t\t   WHERE  PA.FSPA_REPORT_DATE > ?"+
				"\t\t\t\t\t     AND  PA.FSPA_INSTANCE_ID = ?"+
				"\t\t\t\t\t     AND  PA.FSPA_REPORT_ID = RPD.FSRP_ID"+
				"\t\t\t\t\t     AND  RPD.FSRP_PULSE_METRIC = ?"+
				"\t\t\t\t\t     AND  ~MULTIPLE_INCLUDE_LIST~"+
				"\t\t\t\t\t     AND  ~MULTIPLE_EXCLUDE_LIST~","MSSQL","8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
