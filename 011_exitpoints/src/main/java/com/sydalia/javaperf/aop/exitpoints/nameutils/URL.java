/*
 * Expands ${URL.action{url}}: it parses the url with java.net.URL and puts in the part named by
 * action, which is path, port, host, protocol or query, compared without regard to case.
 * transformOnce returns null in four cases: no expression is found, the action is unknown
 * (logged), the part is absent (for example a URL with no query), or parsing throws (logged).
 */
package com.sydalia.javaperf.aop.exitpoints.nameutils;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URL extends PatternExpression {
	
	private static final Trace trace  = Trace.getInstance(URL.class); 

	private Pattern pattern = Pattern
			.compile("\\$\\{URL\\.(.*?)\\s*\\{(.*?)\\}\\s*\\}");

	public boolean relevantFor(String namePattern) {
		Matcher match = pattern.matcher(namePattern);
		return match.find();
	}

	protected String transformOnce(String name, Object[] arguments) {
		try { 
			Matcher match = pattern.matcher(name);
			if (!match.find()) {
				return null;
			}
			String url = match.group(2);
			final String action = match.group(1);
			String res = null; 
			if ("path".equalsIgnoreCase(action)) {
				res = new java.net.URL(url).getPath(); 
			} else if ("port".equalsIgnoreCase(action)) { 
				java.net.URL tmpUrl = new java.net.URL(url);
				int port = tmpUrl.getPort();
				if (port==-1) { 
					port = tmpUrl.getDefaultPort();
				}
				res =  Integer.toString(port);
			} else if ("host".equalsIgnoreCase(action)) { 
				res = new java.net.URL(url).getHost(); 
			} else if ("protocol".equalsIgnoreCase(action)) {
				res = new java.net.URL(url).getProtocol(); 
			} else if ("query".equalsIgnoreCase(action)) {
				res = new java.net.URL(url).getQuery(); 
			} else { 
				trace.log(TraceLevel.ERROR, 
						new StringBuffer("Unknown URL action: ").append(action).toString());
			}
			if (res==null) 
				return null;
			
			return match.replaceFirst(quoteReplacement(res));
		} catch (Throwable t) { 
			trace.log(TraceLevel.ERROR, "Error extracting URI data" ,t);
			return null;
		}
	}

}
