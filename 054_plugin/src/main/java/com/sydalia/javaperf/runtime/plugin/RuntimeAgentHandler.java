/*
 * Serves one client connection of the runtime agent over Java object streams. It reads UTF command
 * names, sends each to a method that reads that command's arguments, calls RuntimeAgent or a
 * plug-in command, writes the reply, and then waits in finish for one byte from the client.
 * setClientType may be sent any number of times and only changes the client type used by later
 * commands; every other recognized command ends the session, and run then closes both streams.
 * Deserialized classes must pass SerializedEventTransport.isAllowedClass, and plug-in classes
 * named in an execute request are loaded through that plug-in's class loader.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.javaperf.lib.event.SerializedEventTransport;
import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.io.OutputStreamUtilities;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceDataCursor;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.runtime.RuntimeAgentCommand;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Pattern;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

class RuntimeAgentHandler {
	
	/**
	 * The output stream is created and flushed before the input stream. The ObjectInputStream
	 * constructor blocks until it reads the peer's stream header, so if both ends opened their
	 * input first, neither header would ever be sent.
	 */
	RuntimeAgentHandler(InputStream in,OutputStream out) throws IOException {
		this.out = createObjectOutputStream(out);
		this.out.flush();
		this.in = createObjectInputStream(in);
	}
	private ObjectOutputStream createObjectOutputStream(OutputStream out) throws IOException {
		return new ObjectOutputStream(new BufferedOutputStream(out,65536));
	}
	private ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(in,65536)) {
			// Checks the allow-list before any class is loaded. An entry in
			// classLoaderByClassName, added by execute, loads that class through the plug-in's
			// loader; any other class falls back to the default resolution.
			protected Class resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException, StreamCorruptedException {
				if(!SerializedEventTransport.isAllowedClass(streamClass.getName())) {
					throw new InvalidClassException(streamClass.getName(),"Class not permitted in runtime agent request");
				}
				ClassLoader classLoader = (ClassLoader)classLoaderByClassName.get(streamClass.getName());
				if(classLoader != null) {
					return classLoader.loadClass(streamClass.getName());
				}
				else {
					return super.resolveClass(streamClass);
				}
			}
			
		};
	}
	/**
	 * Any Throwable from the request loop is logged as a warning instead of propagating, so in
	 * practice the declared exceptions do not escape; the finally block closes both streams on
	 * every path.
	 */
	public void run() throws IOException, ClassNotFoundException {
		try {
			processRequests();
		}
		catch(Throwable ignored) {
			trace.log(TraceLevel.WARNING,this,"ignored",ignored);
		}
		finally {
			InputStreamUtilities.close(in);
			OutputStreamUtilities.close(out);
		}
	}
	/**
	 * The loop stops after the first recognized command other than setClientType. Example: the
	 * sequence setClientType, isInstrumented runs both and ends the session. An unrecognized name
	 * matches no branch, so the loop simply reads the next command.
	 */
	private void processRequests() throws IOException, ClassNotFoundException {
		for(boolean done = false; !done;) {
			String command = in.readUTF();
			if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,this,"command",command);
			if("getClassInstanceData".equals(command) || "getClassInstanceData(1)".equals(command)) {
				getClassInstanceData(1); done = true;
			}
			else
			if("getClassInstanceData(2)".equals(command)) {
				getClassInstanceData(2); done = true;
			}
			else
			if("getClassInstanceData(3)".equals(command)) {
				getClassInstanceData(3); done = true;
			}
			else
			if("generateThreadDump".equals(command) || "generateThreadDump(1)".equals(command)) {
				generateThreadDump(); done = true;
			}
			else
			if("setCalleeConditionalEnabled".equals(command) || "setCalleeConditionalEnabled(1)".equals(command) || "setCalleeConditionalEnabled1(1)".equals(command)) {
				setCalleeConditionalEnabled1(); done = true;
			}
			else
			if("setCalleeConditionalEnabled2(1)".equals(command)) {
				setCalleeConditionalEnabled2(); done = true;
			}
			else
			if("setCallerConditionalEnabled".equals(command) || "setCallerConditionalEnabled(1)".equals(command) || "setCallerConditionalEnabled1(1)".equals(command)) {
				setCallerConditionalEnabled1(); done = true;
			}
			else
			if("setCallerConditionalEnabled2(1)".equals(command)) {
				setCallerConditionalEnabled2(); done = true;
			}
			else
			if("isInstrumented".equals(command) || "isInstrumented(1)".equals(command)) {
				isInstrumented(); done = true;
			}
			else
			if("generateHandleManagerDump".equals(command) || "generateHandleManagerDump(1)".equals(command)) {
				generateHandleManagerDump(); done = true;
			}
			else
			if("dump".equals(command) || "dump(1)".equals(command)) {
				dump(); done = true;
			}
			else
			if("setClientType".equals(command) || "setClientType(1)".equals(command)) {
				setClientType(); done = false;
			}
			else
			if("execute(1)".equals(command)) {
				execute(); done = true;
			}
		}
	}
	/**
	 * Connects as ClientType.ICU whatever clientType holds. The version byte is read to keep the
	 * stream position, and the File object names the dump target.
	 */
	private void dump() {
		try {
			byte version = in.readByte();
			File file = (File)in.readObject();			
			if(debug) trace.log(TraceLevel.DEBUG,"data",new Object[] {"dump","file",file});
			RuntimeAgent.connect(ClientType.ICU).dump(file);
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * A null client type is stored as ClientType.UNKNOWN. This is the only handler that leaves
	 * done false, so the session continues with the next command.
	 */
	private void setClientType() {
		try {
			ClientType clientType = (ClientType)in.readObject();
			if(clientType == null) clientType = ClientType.UNKNOWN;
			if(debug) trace.log(TraceLevel.DEBUG,"data",new Object[] {"client_type",clientType});
			this.clientType = clientType;
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Reply: an optional count (listener true), then a true flag plus data for each record, then a
	 * false terminator. Example: a cursor over three entries, one with a null handle, with
	 * listener true writes 2, true and data, true and data, false. When the HS check fails, a
	 * single int 0 is written whatever listener says.
	 */
	private void getClassInstanceData(int version) {
		ClassInstanceDataCursor cursor = null;
		try {
			boolean reset = in.readBoolean();
			boolean listener = in.readBoolean();
			if(debug) trace.log(TraceLevel.DEBUG,"data",new Object[] {"getClassInstanceData","reset",String.valueOf(reset),"listener",String.valueOf(listener)});
			boolean isStandardExpert = new InstrumentationListManagerImpl(ConfigManager.getServerId()).isHSEnabled();
			if(isStandardExpert) {
				// The cursor is shared by both passes and is closed in the finally block, even
				// when writing fails.
				cursor = HandleManager.getInstance().getClassInstanceDataCursor();
				if(listener) {
					int n = 0;
					while(cursor.next()) {
						InstrumentedClassInstanceHandle handle = cursor.getInstrumentedClassInstanceHandle();
						if(handle == null) continue;
						++n;
					}
					out.writeInt(n);
					out.flush();
					// Rewinds the cursor so the data pass starts again from the first entry after
					// counting.
					cursor.reset();
					if(debug) trace.log(TraceLevel.DEBUG,"data",new Object[] {"getClassInstanceData","n",String.valueOf(n)});
				}
				while(cursor.next()) {
					InstrumentedClassInstanceHandle handle = cursor.getInstrumentedClassInstanceHandle();
					if(handle == null) continue;
					out.writeBoolean(true);
					handle.getClassInstanceHandle().writeClassInstanceData(out,true,version);
					out.flush();
					// reset clears the stream's back-reference table after each record. Later
					// records are then written in full rather than as references to earlier
					// objects, and the table does not grow across the whole cursor.
					out.reset();
					if(debug) trace.log(TraceLevel.DEBUG,"data",new Object[] {"getClassInstanceData","data",handle != null ? handle.getClassName() : null});
					// Pauses about one millisecond between records.
					yield();
				}
			}
			else {
				out.writeInt(0);
				out.flush();
			}
			// The false flag ends the record list on both branches, so the client always reads
			// until it sees false.
			out.writeBoolean(false);
			out.flush();
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
		finally {
			if(cursor != null) cursor.close();
		}
	}
	/**
	 * Takes a method name and replies with one boolean from the agent connected under the current
	 * clientType.
	 */
	private void isInstrumented() {
		try {
			String methodName = (String)in.readObject();
			boolean result = RuntimeAgent.connect(clientType).isInstrumented(methodName);
			out.writeBoolean(result);
			out.flush();
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Takes no arguments and writes no reply; the client still sends the acknowledgement byte that
	 * finish waits for.
	 */
	private void generateThreadDump() {
		try {
			RuntimeAgent.connect(clientType).generateThreadDump();
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	private void generateHandleManagerDump() {
		try {
			RuntimeAgent.connect(clientType).generateHandleManagerDump();
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Request: a Pattern array, a CalleeConditionalType, the enabled flag and a listener flag.
	 * With a listener, each matched method is streamed as class name, method name, signature and a
	 * boolean, and a null object marks the end of the list.
	 */
	private void setCalleeConditionalEnabled1() {
		try {
			Pattern[] methodPatterns = (Pattern[])in.readObject();
			int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			CalleeConditionalType type = (CalleeConditionalType)in.readObject();
			boolean enabled = in.readBoolean();
			boolean listener = in.readBoolean();
			RuntimeAgent.SetCalleeConditionalEnabledListener1 listenerObject = null;
			if(listener) {
				final ObjectOutputStream output = out;
				listenerObject = new RuntimeAgent.SetCalleeConditionalEnabledListener1() {
					public void receivedMethodData(String className, String methodName, String signature, boolean enabled) {
						// After the first write failure, later callbacks write nothing, so a
						// half-broken stream receives no further partial records.
						if(failed) return;
						try {
							output.writeObject(className);
							output.writeObject(methodName);
							output.writeObject(signature);
							output.writeBoolean(enabled);
						}
						catch(Throwable unexpected) {
							failed = true;
							trace.log(TraceLevel.ERROR,"unexpected",unexpected);
						}
					}
					private boolean failed;
				};
			}
			RuntimeAgent.connect(clientType).setCalleeConditionalEnabled(methodPatterns,type,enabled,listenerObject);
			if(listener) {
				// The null marker is written only after setCalleeConditionalEnabled has returned,
				// so it follows every record the listener wrote.
				out.writeObject(null);
				out.flush();
			}
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Same exchange as setCalleeConditionalEnabled1, except each record ends with two ints, not
	 * and enabled, instead of one boolean.
	 */
	private void setCalleeConditionalEnabled2() {
		try {
			Pattern[] methodPatterns = (Pattern[])in.readObject();
			int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			CalleeConditionalType type = (CalleeConditionalType)in.readObject();
			boolean enabled = in.readBoolean();
			boolean listener = in.readBoolean();
			RuntimeAgent.SetCalleeConditionalEnabledListener2 listenerObject = null;
			if(listener) {
				final ObjectOutputStream output = out;
				listenerObject = new RuntimeAgent.SetCalleeConditionalEnabledListener2() {
					public void receivedMethodData(String className, String methodName, String signature, int not, int enabled) {
						if(failed) return;
						try {
							output.writeObject(className);
							output.writeObject(methodName);
							output.writeObject(signature);
							output.writeInt(not);
							output.writeInt(enabled);
						}
						catch(Throwable unexpected) {
							failed = true;
							trace.log(TraceLevel.ERROR,"unexpected",unexpected);
						}
					}
					private boolean failed;
				};
			}
			RuntimeAgent.connect(clientType).setCalleeConditionalEnabled(methodPatterns,type,enabled,listenerObject);
			if(listener) {
				out.writeObject(null);
				out.flush();
			}
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Caller variant: the patterns are a two-level Pattern array. Each streamed record has six
	 * strings, caller class, method and signature and then the callee's, followed by a boolean,
	 * and a null object ends the list.
	 */
	private void setCallerConditionalEnabled1() {
		try {
			Pattern[][] methodPatterns = (Pattern[][])in.readObject();
			int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			CallerConditionalType type = (CallerConditionalType)in.readObject();
			boolean enabled = in.readBoolean();
			boolean listener = in.readBoolean();
			RuntimeAgent.SetCallerConditionalEnabledListener1 listenerObject = null;
			if(listener) {
				final ObjectOutputStream output = out;
				listenerObject = new RuntimeAgent.SetCallerConditionalEnabledListener1() {
					public void receivedMethodData(String className, String methodName, String signature, String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee, boolean enabled) {
						if(failed) return;
						try {
							output.writeObject(className);
							output.writeObject(methodName);
							output.writeObject(signature);
							output.writeObject(classNameOfCallee);
							output.writeObject(methodNameOfCallee);
							output.writeObject(signatureOfCallee);
							output.writeBoolean(enabled);
						}
						catch(Throwable unexpected) {
							failed = true;
							trace.log(TraceLevel.ERROR,"unexpected",unexpected);
						}
					}
					private boolean failed;
				};
			}
			RuntimeAgent.connect(clientType).setCallerConditionalEnabled(methodPatterns,type,enabled,listenerObject);
			if(listener) {
				out.writeObject(null);
				out.flush();
			}
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Same as setCallerConditionalEnabled1, but each record ends with the ints not and enabled
	 * rather than a boolean.
	 */
	private void setCallerConditionalEnabled2() {
		try {
			Pattern[][] methodPatterns = (Pattern[][])in.readObject();
			int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			CallerConditionalType type = (CallerConditionalType)in.readObject();
			boolean enabled = in.readBoolean();
			boolean listener = in.readBoolean();
			RuntimeAgent.SetCallerConditionalEnabledListener2 listenerObject = null;
			if(listener) {
				final ObjectOutputStream output = out;
				listenerObject = new RuntimeAgent.SetCallerConditionalEnabledListener2() {
					// The failed flag belongs to this listener instance alone, so each request
					// starts with writes enabled.
					public void receivedMethodData(String className, String methodName, String signature, String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee, int not, int enabled) {
						if(failed) return;
						try {
							output.writeObject(className);
							output.writeObject(methodName);
							output.writeObject(signature);
							output.writeObject(classNameOfCallee);
							output.writeObject(methodNameOfCallee);
							output.writeObject(signatureOfCallee);
							output.writeInt(not);
							output.writeInt(enabled);
						}
						catch(Throwable unexpected) {
							failed = true;
							trace.log(TraceLevel.ERROR,"unexpected",unexpected);
						}
					}
					private boolean failed;
				};
			}
			RuntimeAgent.connect(clientType).setCallerConditionalEnabled(methodPatterns,type,enabled,listenerObject);
			if(listener) {
				out.writeObject(null);
				out.flush();
			}
			finish(in);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	/**
	 * Request: plug-in name, command class name, then the serialized RuntimeAgentCommand, which
	 * the command then handles using the same streams.
	 */
	private void execute() {
		try {
			RuntimeAgentCommand runtimeAgentCommand;
			boolean remove = false;
			String className = null;
			try {
				String plugInName = (String)in.readObject();
				className = (String)in.readObject();
				// The mapping must be in place before readObject, because resolveClass looks the
				// command class up in this map. The finally block removes the entry only when the
				// name was already mapped before this call; a newly added entry stays for the life
				// of this handler.
				remove = classLoaderByClassName.containsKey(className);
				classLoaderByClassName.put(className,PlugInManager.getInstance().getPlugInClassLoader(plugInName));
				runtimeAgentCommand = (RuntimeAgentCommand)in.readObject();
			}
			finally {
				if(remove) classLoaderByClassName.remove(className);
			}
			// No finish call follows, so the command owns the rest of the exchange, including any
			// acknowledgement.
			processRequest0(runtimeAgentCommand,in,out);
		}
		catch(Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"unexpected",unexpected);
		}
	}
	private final static void processRequest0(RuntimeAgentCommand runtimeAgentCommand, ObjectInputStream in, ObjectOutputStream out) throws Exception {
		runtimeAgentCommand.processRequest(in,out);
	}
	/**
	 * Starts as UNKNOWN and changes only through setClientType. Most handlers connect to
	 * RuntimeAgent with this value.
	 */
	private ClientType clientType = ClientType.UNKNOWN;
	private ObjectInputStream in;
	/**
	 * Maps a class name to the plug-in class loader used to deserialize it; each handler has its
	 * own map.
	 */
	private Map classLoaderByClassName = new HashMap();
	private ObjectOutputStream out;
	/**
	 * Sleeps one millisecond and ignores interruption or any other Throwable.
	 */
	protected static void yield() {
		try {
			Thread.sleep(1);
		}
		catch(Throwable ignored) {
		}
	}
	/**
	 * Blocks until the client sends one byte or closes the stream, which keeps the connection open
	 * until the client has read the reply. Any failure is logged at debug level only.
	 */
	protected static void finish(InputStream in) {
		try {
			in.read();
		}
		catch(Throwable ignored) {
			trace.log(TraceLevel.DEBUG,"ignored",ignored);
		}
	}
	private static final Trace trace = Trace.getInstance(com.sydalia.javaperf.runtime.plugin.RuntimeAgentHandler.class);
	static {
		// The listener refreshes the cached level flags whenever the trace configuration changes,
		// so hot paths test a static boolean instead of querying trace.
		trace.addTraceListener(new TraceListener() {
			public void traceChanged(Trace trace) {
				debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
				verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
				diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
			}
		});
	}
	/**
	 * These initializers run after the static block, since static initialization follows source
	 * order; they set the first values, and later changes arrive through the listener.
	 */
	private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
	private static boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
	private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
}
