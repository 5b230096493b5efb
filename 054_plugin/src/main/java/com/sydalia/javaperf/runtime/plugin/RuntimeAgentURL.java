package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.lib.rmi.ChannelID;
import com.sydalia.javaperf.lib.rmi.CollectorChannelID;
import com.sydalia.javaperf.lib.rmi.JVMChannelID;
import com.sydalia.javaperf.lib.rmi.NamedChannelID;

import java.net.MalformedURLException;

public final class RuntimeAgentURL {
	public RuntimeAgentURL(String location) throws MalformedURLException {
		parse(location);
	}
	protected void parse(String specifier) throws MalformedURLException {
		if(specifier == null) return;
		parse(specifier,0,specifier.length());
	}
	protected void parse(String specifier, int start, int end) throws MalformedURLException {
		if(specifier == null) return;
		parse(specifier,new int[] {start},end);
	}
	protected void parse(String specifier, int[] start, int end) throws MalformedURLException {
		int start0 = start[0];
		String protocol;
		boolean treeRuntime = "jvm".equals(protocol = parse(":",specifier,start,end));
		if(!treeRuntime) start[0] = start0;
		String name;
		if(null != (name = parse("://",specifier,start,end))) {
			type = name;
			String host;
			String port = null;
			if(null != (host = parse(":",specifier,start,end))) {
				// The port ends at the first slash, else at a question mark, else runs to the end.
				if((null == (port = parse("/",specifier,start,end))) && (null == (port = parse("?",specifier,start,end)))) {
					port = specifier.substring(start[0],end);
					start[0] = end;
				}
			}
			else {
				if(null == (host = parse("/",specifier,start,end))) {
					host = specifier.substring(start[0],end);
					start[0] = end;
				}
			}
			int portNumber = 0;
			if(port != null) {
				try {
					portNumber = Integer.parseInt(port);
				}
				catch(NumberFormatException ignored) {
					// A non-numeric port rejects the whole span, quoted from the original start.
					throw new MalformedURLException(specifier.substring(start0,end));
				}
			}
			if(host != null) this.host = host;
			// A missing or zero port leaves the field at its previous value, 0 by default.
			if(portNumber != 0) this.port = portNumber;
		}
		if(null != (name = parse("/",specifier,start,end))) {
			jvmID = name;
		}
		else
		if(null != (name = parse("?",specifier,start,end))) {
			jvmID = name;
		}
		else {
			name = specifier.substring(start[0],end); start[0] = end;
			jvmID = name;
		}
		if(null != (name = parse("?",specifier,start,end))) {
			channel = name;
		}
		else {
			name = specifier.substring(start[0],end); start[0] = end;
			channel = name;
		}
		for(;start[0] < end;) {
			if(null != (name = parse("&",specifier,start,end))) {
				;
			}
			else {
				name = specifier.substring(start[0],end); start[0] = end;
			}
			String key = name;
			String value = "";
			int i;
			if((i = name.indexOf("=")) >= 0) {
				key = name.substring(0,i);
				value = name.substring(i + 1);
			}
		}
	}
	/**
	 * If the delimiter is not found before end, returns null and leaves the cursor unchanged.
	 */
	protected String parse(String delimiter, String specifier, int[] start, int end) {
		int i = start[0], j;
		if((j = specifier.indexOf(delimiter,i)) >= 0 && j < end) {
			String name = specifier.substring(i,j);
			start[0] = j + delimiter.length();
			return name;
		}
		return null;
	}
	public ChannelID createChannelID() {
		// Only the j2c type yields an ID; any other type gives null.
		return ("j2c".equals(type)) ? new CollectorChannelID(host,port,new JVMChannelID(jvmID,new NamedChannelID(channel))) : (ChannelID)null;
	}
	public String toExternalForm() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("jvm");
		buffer.append(":");
		buffer.append(type);
		buffer.append("://");
		buffer.append(host);
		buffer.append(":");
		buffer.append(port);
		buffer.append("/");
		buffer.append(jvmID);
		buffer.append("/");
		buffer.append(channel);
		return buffer.toString();
	}
	private String type;
	private String host;
	private int port;
	private String jvmID;
	private String channel;
}
