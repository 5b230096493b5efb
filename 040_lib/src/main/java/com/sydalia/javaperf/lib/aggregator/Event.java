/*
 * Holds one begin or end record of an instrumented call: its type, class, method, captured
 * arguments, HTTP URI and method, SQL, time, CPU time, thread id and stack depth. The fields are
 * package-private so other classes in the package read them directly. initialize is protected and
 * the no-arg constructor leaves the fields at their defaults, so an instance can be filled, or
 * filled again, through initialize. appendString and toString render the record as text.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.sql.SQLInfos;

public class Event {
	String type;
	String className;
	String methodName;
	String capturedArguments;
	/**
	 * Only BEGIN_LOG_EVENT is read as a begin. Any other value prints as END.
	 */
	int    beginEnd;
	String uri;
	String httpMethod;
	SQLInfos sql;
	long eventTime;        // event time
        double CPU;            // accounted cpu time
	int lwpid;
	int depth;
	/**
	 * initialize sets this to 0. No other use is shown in this class.
	 */
	long tmpWorkTime;
	
	public static final int BEGIN_LOG_EVENT = 0;
	
	public Event() {}
		
	public Event(String type, 
		     String obj_name,
		     Object capturedArguments,
		     int begin_end,
		     String tagname,
		     String uri,
			 String method,
		     SQLInfos sql,
	             long event_time,
		     double lwp_cpu_time,
	             int lwpid,
		     int depth){
		super();
	
		initialize(type, obj_name, capturedArguments, begin_end, tagname, uri, method, sql, event_time,
			   lwp_cpu_time, lwpid, depth);
		
	}	
	
	protected void initialize(String type, 
				    String obj_name,
				    Object capturedArguments,
				    int begin_end,
				    String tagname,
				    String uri,
					String method,
				    SQLInfos sql,
				    long event_time,
				    double currentThreadCpuTime,
				    int lwpid,
				    int depth){

		this.type = type;
		// The obj_name parameter becomes className and tagname becomes methodName.
		this.className = obj_name;
		this.methodName = tagname;
		if (capturedArguments != null)
			this.capturedArguments = capturedArguments.toString();
		else
			this.capturedArguments = null;

		this.beginEnd = begin_end;
		// A URI or HTTP method is kept only if it is longer than one character. For example, "/"
		// becomes null while "/a" and "GET" are kept.
		this.uri = (uri != null && uri.length() > 1 ? uri : null);
		this.httpMethod = (method != null && method.length() >1 ? method : null);
		this.sql = sql;
		this.eventTime = event_time;
		this.CPU = currentThreadCpuTime;
		this.lwpid = lwpid;
		this.tmpWorkTime = 0;
		this.depth = depth;
	}

	public void appendString(StringBuffer result){
	   	// Formatting goes through a temporary ClassMethod, so an empty methodName prints as the
	   	// class name alone, and captured arguments are added after "_".
	   	ClassMethod classMethod = new ClassMethod(className, methodName, capturedArguments);
	   	result.append(type)
		   	.append(" ")
		   	.append(classMethod)
		   	.append(beginEnd == Event.BEGIN_LOG_EVENT ? " BEGIN" : " END");
		if (httpMethod != null)
			result.append(" ").append(httpMethod).append(" ");
		if (uri != null)
			result.append(" uri = ").append(uri);
		if (sql != null)
			result.append(" SQL = ").append(sql);
		// Nothing separates this from the previous text. For example, type "X", class "Foo",
		// method "bar", begin, with no URI, SQL or HTTP method, gives "X Foo.bar BEGINdepth = 3"
		// when depth is 3.
		result.append("depth = ").append(depth);
	}
	
	public String getClassName() {return className;}
	public String getMethodName(){return methodName;}	
	public String getURI() { return uri;}
	public String getType(){return type;}
	public String getHttpMethod(){return httpMethod;}	
	public long getEventTime(){return eventTime;}	
	protected int getDepth(){return depth;}
	
	@Override
	public String toString(){
	   // Starts with the runtime class name and then puts one field per line. CPU and tmpWorkTime
	   // are not included.
	   StringBuffer sb = new StringBuffer(this.getClass().getName());
	   sb.append("\ntype:").append(type).append("\n");
	   sb.append("depth:").append(depth).append("\n");
	   sb.append("className:").append(className).append("\n");
	   sb.append("methodName:").append(methodName).append("\n");
	   sb.append("capturedArguments:").append(capturedArguments).append("\n");
	   sb.append("beginEnd:").append(beginEnd).append("\n");
	   sb.append("uri:").append(uri).append("\n");
	   sb.append("httpMethod:").append(httpMethod).append("\n");
	   sb.append("lwpid:").append(lwpid).append("\n");
	   sb.append("eventTime:").append(eventTime).append("\n");
	   sb.append("sql:").append(sql);
	   return sb.toString();
	}

}
