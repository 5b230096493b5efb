/*
 * Extracts the value of one named argument from a command line. Subclasses supply the command line
 * and process name for an instance. getCommandLineArg reads the argument name from the "arg"
 * parameter and passes all three to extractArgFromCmdLine, which returns "" when the argument is
 * absent. A process name of java, javaw, java.exe or javaw.exe turns on Java handling of -D system
 * properties and of the trailing main class.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.Map;

public abstract class CommandLineHelper {
	
	private static final String COMMAND_LINE_ARG = "arg";
	private static final String NEXT_ARG_DELIMITER1 = " -";
	private static final String NEXT_ARG_DELIMITER2 = " \"-";
	
	public abstract String getCommandLine(ProbeResult probeResult,int instanceIdx,Map<String,String> params);
	
	protected abstract String getProcessName(ProbeResult probeResult,int instanceIdx,Map<String,String> params);
	
	public String getCommandLineArg(ProbeResult probeResult,int instanceIdx,Map<String,String> params) {
		 String cmdLine = getCommandLine(probeResult,instanceIdx,params);
		 String processName = getProcessName(probeResult,instanceIdx,params);
		 
		 String argName = params.get(COMMAND_LINE_ARG);
		 String argVal = extractArgFromCmdLine(cmdLine,argName,processName);
		 return argVal;
	}
	
	protected static String extractArgFromCmdLine(String cmdLine,String argName,String processName) {
		String rcArgValue = "";
		int indexOfArgNameStart = -1;
		int indexOfArgValueStart = -1;
		int indexOfArgValueEnd = -1;
		boolean isJavaSystemProperty = false;
		
		boolean isJavaProcess = isJavaProcess(processName);
		
		String argWithDelimiter;
		// For a Java process "-Dfoo" is searched as "-Dfoo=". Anything else is searched as "name "
		// and then as "\"name\" ", so the trailing space keeps "-port" from matching inside
		// "-portal".
		if ((isJavaProcess) && (argName.startsWith("-D"))) {
			isJavaSystemProperty = true;
			argWithDelimiter = new StringBuffer().append(argName).append("=").toString();
			indexOfArgNameStart = cmdLine.indexOf(argWithDelimiter);
		}
		else {
			argWithDelimiter = new StringBuffer().append(argName).append(" ").toString();
			indexOfArgNameStart = cmdLine.indexOf(argWithDelimiter);
			if (indexOfArgNameStart == -1) {
				argWithDelimiter = new StringBuffer().append("\"").append(argName).append("\" ").toString();
				indexOfArgNameStart = cmdLine.indexOf(argWithDelimiter);
			}
		}
		 
		if (indexOfArgNameStart >= 0){
			indexOfArgValueStart = indexOfArgNameStart + argWithDelimiter.length();
			 
			// The value ends at the next " -" or " \"-" found from its start. In "java -Dfoo=bar
			// -cp x Main" the value is "bar".
			indexOfArgValueEnd = StringUtils.indexOf(cmdLine,NEXT_ARG_DELIMITER1,NEXT_ARG_DELIMITER2,indexOfArgValueStart);
 
			if (indexOfArgValueEnd == -1) {
				// For a Java process, an argument with no following option ends at the first space
				// outside quotes, which leaves out the trailing main class or jar and its arguments.
				// For others it runs to the end of the line.
				if (isJavaProcess) {
					boolean startsInQuotes = isJavaSystemProperty && (indexOfArgNameStart > 0) && (cmdLine.charAt(indexOfArgNameStart-1) == '"');
					indexOfArgValueEnd = indexOfArgEnd(cmdLine,indexOfArgValueStart,startsInQuotes);
				}
				else {
					indexOfArgValueEnd = cmdLine.length();
				}
			}
			
			// A quoted system property such as "\"-Dfoo=a b\" Main" opens its quote before the
			// name, so only the closing quote is dropped, giving "a b". Otherwise a value wrapped
			// in quotes, as in "-name \"a b\" -x", loses both quotes. Trimming removes the space
			// before the next option.
			if (indexOfArgValueEnd  > indexOfArgValueStart) {
				if (isJavaSystemProperty && (indexOfArgNameStart > 0) && (cmdLine.charAt(indexOfArgNameStart-1) == '"') && (cmdLine.charAt(indexOfArgValueEnd-1) == '"')) {
					indexOfArgValueEnd-- ;
				}
				else if ((cmdLine.charAt(indexOfArgValueStart) == '"') && (cmdLine.charAt(indexOfArgValueEnd-1) == '"')) {
					indexOfArgValueStart++;
					indexOfArgValueEnd--;		
				}
				rcArgValue = cmdLine.substring(indexOfArgValueStart,indexOfArgValueEnd).trim();
			}
		}
		
		return rcArgValue;
	}

	private static boolean isJavaProcess(String processName) {
		boolean isJavaProcess = (processName.equals("javaw"))
				|| ((processName.equals("javaw.exe")) 
				|| ((processName.equals("java")) 
				|| ((processName.equals("java.exe")))));
		return isJavaProcess;
	}

	/**
	 * Returns the first space outside quotes from the given position, flipping the quote state at
	 * each double quote, or the line length if there is none. For "a b\" Main" started inside
	 * quotes, it stops at the space after the closing quote.
	 */
	private static int indexOfArgEnd(String cmdLine,int from,boolean inQuotes) {
		for (int i = from; i < cmdLine.length(); i++) {
			char c = cmdLine.charAt(i);
			if (c == '"') {
				inQuotes = !inQuotes;
			}
			else if ((c == ' ') && !inQuotes) {
				return i;
			}
		}
		return cmdLine.length();
	}
	
}
