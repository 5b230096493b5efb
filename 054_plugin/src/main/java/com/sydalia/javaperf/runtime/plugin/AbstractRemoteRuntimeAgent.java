/*
 * Client side of a request and reply protocol with a runtime agent server. Each public operation
 * gets a fresh ServerConnection from the subclass's createServerConnection. Its connect first
 * sends a setClientType request carrying this agent's client type. The operation then writes a
 * command name with a bracketed number, writes its arguments as primitives or serialized objects,
 * flushes, and reads any replies. It ends with finish's zero byte and closes the connection in a
 * finally block. Every operation but execute logs failures at error level and swallows them. The
 * trace flags are static and kept current by a trace listener.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.runtime.RuntimeAgentCommand;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.Pattern;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Subclasses supply only the transport through createServerConnection; every request layout and
 * reply parsing lives here, and the server must read and write the same order of fields.
 */
abstract class AbstractRemoteRuntimeAgent extends AbstractRuntimeAgent {

    /**
     * The client type given here is what ServerConnection.connect sends as the first request on
     * every connection.
     */
    protected AbstractRemoteRuntimeAgent(
        ClientType clientType
    ){
        super(clientType);
    }
    
    /**
     * Sends the dump request and reads nothing back, so it returns as soon as the request is
     * written and flushed.
     */
    public void dump(File dumpFile) {
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "dump"
            });
            // If creating or connecting the connection throws, the catch below logs it and the
            // finally closes whatever was created.
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("dump(1)");
            // A zero byte goes between the command name and the file argument; the server must
            // expect it in exactly this position.
            outputStream.writeByte(0);
            // The File is sent as a serialized object, so the path is resolved on the server side.
            outputStream.writeObject(
                dumpFile
            );
            outputStream.flush();
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            // Any failure, including a connect error or a broken stream, is only logged; the
            // caller gets no sign that the dump was not requested.
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            // connection stays null when createServerConnection itself threw, so there is nothing
            // to close.
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Streams class instance records from the server to the listener, which may be null; the
     * records are read and logged even without a listener.
     */
    public void getClassInstanceData(
        RuntimeAgent.GetClassInstanceDataListener listener
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "getClassInstanceData", 
                "listener", listener
            });
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("getClassInstanceData(3)");
            // A constant true is always sent as the first argument, ahead of the listener flag.
            outputStream.writeBoolean(
                true
            );
            // This flag decides whether the server sends a record count before the records.
            outputStream.writeBoolean(
                listener != null
            );
            outputStream.flush();
            // The count is read only when the flag above was true; reading it without a listener
            // would shift every later read by four bytes.
            if (listener != null){
                int classInstanceDataCount = inputStream.readInt();
                listener.receivedClassInstanceDataCount(
                    classInstanceDataCount
                );
                if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                    "getClassInstanceData", 
                    "n", String.valueOf(classInstanceDataCount)
                });
            }
            boolean next;
            // Each record is preceded by a true boolean and the list ends with false. For example,
            // true, record, true, record, false gives two callbacks.
            while((next = inputStream.readBoolean())){
                // The ClassInstanceData constructor reads its own fields from the stream, so it
                // must consume exactly the bytes the server wrote for one record.
                ClassInstanceData data = new ClassInstanceData(inputStream);
                if (listener != null){
                    listener.receivedClassInstanceData(
                        data
                    );
                }
                // Diagnostic tracing logs the whole record; verbose tracing alone logs only its
                // class name.
                if (AbstractRemoteRuntimeAgent.diagnostic) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[]{
                    "getClassInstanceData", 
                    "data", data
                });
                else if (AbstractRemoteRuntimeAgent.verbose) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                    "getClassInstanceData", 
                    "data", data == null ? null : data.getClassName()
                });
            }
            // The terminating byte is sent only after the false marker has been read, so the whole
            // reply is drained before the request is ended.
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Asks the server whether the named method is instrumented, and returns its answer.
     */
    public boolean isInstrumented(
        String methodName
    ){
        // Starts false, so any failure before the reply is read makes the method report not
        // instrumented.
        boolean result = false;
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "isInstrumented", 
                "methodName", String.valueOf(methodName)
            });
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("isInstrumented(1)");
            // The name goes out as a serialized object, so null is sent as a null reference rather
            // than failing.
            outputStream.writeObject(
                methodName
            );
            outputStream.flush();
            // This is a single boolean reply and the only value read on this connection.
            result = inputStream.readBoolean();
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "isInstrumented", 
                "result", String.valueOf(result)
            });
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            // The exception is logged and swallowed, so callers cannot tell a server false from a
            // failed call.
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }        
        return result;
    }
    
    /**
     * Sends a bare command with no arguments and reads no reply.
     */
    public void generateThreadDump(
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "generateThreadDump"
            });
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("generateThreadDump(1)");
            outputStream.flush();
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Same bare request shape as generateThreadDump, differing only in the command name.
     */
    public void generateHandleManagerDump(
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "generateHandleManagerDump"
            });
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("generateHandleManagerDump(1)");
            outputStream.flush();
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }
    
    /**
     * Changes callee conditionals for methods matching the patterns. When a listener is given, it
     * reports each affected method with a boolean state.
     */
    public void setCalleeConditionalEnabled(
        Pattern[] methodPatterns, 
        CalleeConditionalType calleeConditionalType, 
        boolean enabled, 
        RuntimeAgent.SetCalleeConditionalEnabledListener1 listener
    ){
        ServerConnection connection = null;
        try {
            // The debug entry is logged in one of two forms, and the second form adds an explicit
            // null for the pattern array.
            if (AbstractRemoteRuntimeAgent.debug) {
                if (methodPatterns != null) {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCalleeConditionalEnabled", 
                        "type", calleeConditionalType, 
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener)
                    });
                } else {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCalleeConditionalEnabled", 
                        "type", calleeConditionalType, 
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener),
                        "methodPatterns", null
                    });
                }
                // Patterns are logged one per entry only when verbose is on as well as debug,
                // since this check is nested inside the debug branch.
                if(AbstractRemoteRuntimeAgent.verbose) {
                    if(methodPatterns != null) {
                        for(Pattern methodPattern: Arrays.asList(methodPatterns)) {
                            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                                "setCalleeConditionalEnabled", 
                                "methodPattern", methodPattern
                            });
                        }
                    }
                }
            }
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("setCalleeConditionalEnabled1(1)");
            // The pattern array is written as one serialized object, so a null array reaches the
            // server as null.
            outputStream.writeObject(
                methodPatterns
            );
            outputStream.writeObject(
                calleeConditionalType
            );
            outputStream.writeBoolean(
                enabled
            );
            // Without a listener the server is told not to send method records, and none are read
            // below.
            outputStream.writeBoolean(
                listener != null
            );
            outputStream.flush();
            if (listener != null) {
                String methodClassName = null;
                String methodName = null;
                String methodSignature = null;
                boolean state;
                // A null class name marks the end of the list. For example, "A", "m", "()V", true,
                // null yields exactly one callback.
                while(
                    (methodClassName = (String)inputStream.readObject()) != null      
                ) {
                    methodName = (String)inputStream.readObject();
                    methodSignature = (String)inputStream.readObject();
                    // Each record's fields are read in a fixed order: class name, method name,
                    // signature, then state. The order must match the server's writes.
                    state = inputStream.readBoolean();
                    listener.receivedMethodData(
                        methodClassName,
                        methodName,
                        methodSignature,
                        state
                    );
                	if (AbstractRemoteRuntimeAgent.verbose) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                		"setCalleeConditionalEnabled", 
                		"className", methodClassName, 
                		"methodName", methodName, 
                		"signature", methodSignature, 
                		"state", String.valueOf(state)
                	});
                }
            }
            // The terminator is written only after the null end marker is read, whether or not
            // records were expected.
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            // Errors, including a ClassCastException from a record field that is not a String, are
            // only logged.
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }        
    }  

    /**
     * Same request as the listener1 variant under a different command name. Each reply record
     * carries two ints instead of one boolean.
     */
    public void setCalleeConditionalEnabled(
        Pattern[] methodPatterns, 
        CalleeConditionalType calleeConditionalType, 
        boolean enabled, 
        RuntimeAgent.SetCalleeConditionalEnabledListener2 listener
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) {
                if (methodPatterns != null) {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCalleeConditionalEnabled", 
                        "type", calleeConditionalType,
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener)
                    });
                } else {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCalleeConditionalEnabled", 
                        "type", calleeConditionalType,
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener),
                        "methodPatterns", null
                    });
                }
                if(AbstractRemoteRuntimeAgent.verbose) {
                    if(methodPatterns != null) {
                        for(Pattern methodPattern: Arrays.asList(methodPatterns)) {
                            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                                "setCalleeConditionalEnabled", 
                                "methodPattern", methodPattern
                            });
                        }
                    }
                }
            }
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("setCalleeConditionalEnabled2(1)");
            outputStream.writeObject(
                methodPatterns
            );
            outputStream.writeObject(
                calleeConditionalType
            );
            outputStream.writeBoolean(
                enabled
            );
            outputStream.writeBoolean(
                listener != null
            );
            outputStream.flush();
            if (listener != null) {
                String methodClassName = null;
                String methodName = null;
                String methodSignature = null;
                // not and enabled2 are passed to the listener exactly as read, with no
                // interpretation here.
                int not, enabled2;
                while(
                    (methodClassName = (String)inputStream.readObject()) != null      
                ) {
                    methodName = (String)inputStream.readObject();
                    methodSignature = (String)inputStream.readObject();
                    // The two ints are read in this order, so swapping them would swap the values
                    // handed to the listener.
                    not = inputStream.readInt();
                    enabled2 = inputStream.readInt();
                    listener.receivedMethodData(
                        methodClassName,
                        methodName,
                        methodSignature,
                        not,
                        enabled2
                    );
                    // The ints are boxed only for the trace entry.
                    if (AbstractRemoteRuntimeAgent.verbose) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                        "setCalleeConditionalEnabled", 
                        "className", methodClassName, 
                        "methodName", methodName, 
                        "signature", methodSignature, 
                        "not", new Integer(not), 
                        "enabled", new Integer(enabled2)
                    });
                }
            }
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }
    
    /**
     * Changes caller conditionals for groups of patterns. When a listener is given, it reports
     * each caller and callee pair with a boolean state.
     */
    public void setCallerConditionalEnabled(
        Pattern[][] methodPatterns, 
        CallerConditionalType callerConditionalType, 
        boolean enabled, 
        RuntimeAgent.SetCallerConditionalEnabledListener1 listener
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) {
                if (methodPatterns != null) {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "type", callerConditionalType, 
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener)
                    });
                } else {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "type", callerConditionalType, 
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener),
                        "methodPatterns", null
                    });
                }
                if(AbstractRemoteRuntimeAgent.verbose) {
                    if(methodPatterns != null) {
                        // Each group is logged as a list, and a null group is logged as null
                        // instead of failing.
                        for(Pattern[] methodPatternGroup: Arrays.asList(methodPatterns)) {
                            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                                "setCallerConditionalEnabled", 
                                "methodPatterns", methodPatternGroup == null ? null : Arrays.asList(methodPatternGroup)
                            });
                        }
                    }
                }
            }
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("setCallerConditionalEnabled1(1)");
            // The two-dimensional array is sent as one serialized object, null groups included.
            outputStream.writeObject(
                methodPatterns
            );
            outputStream.writeObject(
                callerConditionalType
            );
            outputStream.writeBoolean(
                enabled
            );
            outputStream.writeBoolean(
                listener != null
            );
            outputStream.flush();
            if (listener != null) {
                String methodClassName = null;
                String methodName = null;
                String methodSignature = null;
                String methodClassNameOfCallee = null;
                String methodNameOfCallee = null;
                String methodSignatureOfCallee = null;
                boolean state;
                // Each record holds the caller's three strings, then the callee's three strings,
                // then a boolean. The null end marker is checked only in the caller class name
                // position.
                while(
                    (methodClassName = (String)inputStream.readObject()) != null      
                ) {
                    methodName = (String)inputStream.readObject();
                    methodSignature = (String)inputStream.readObject();
                    // The callee fields follow the caller fields directly, so a server sending
                    // them in another order would scramble the callback arguments without raising
                    // any error.
                    methodClassNameOfCallee = (String)inputStream.readObject();
                    methodNameOfCallee = (String)inputStream.readObject();
                    methodSignatureOfCallee = (String)inputStream.readObject();
                    state = inputStream.readBoolean();
                    listener.receivedMethodData(
                        methodClassName,
                        methodName,
                        methodSignature,
                        methodClassNameOfCallee,
                        methodNameOfCallee,
                        methodSignatureOfCallee,
                        state
                    );
                    if (AbstractRemoteRuntimeAgent.verbose) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "className", methodClassName, 
                        "methodName", methodName, 
                        "signature", methodSignature, 
                        "classNameOfCallee", methodClassNameOfCallee, 
                        "methodNameOfCallee", methodNameOfCallee,
                        "signatureOfCallee", methodSignatureOfCallee,
                        "state", String.valueOf(state)
                    });
                }
            }
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            // As in the other operations, failures only reach the trace and partial results
            // already given to the listener stand.
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }    

    /**
     * Same request as the listener1 caller variant under its own command name. Each reply record
     * ends with two ints instead of a boolean.
     */
    public void setCallerConditionalEnabled(
        Pattern[][] methodPatterns, 
        CallerConditionalType callerConditionalType, 
        boolean enabled, 
        RuntimeAgent.SetCallerConditionalEnabledListener2 listener
    ){
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) {
                if (methodPatterns != null) {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "type", callerConditionalType,
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener)
                    });
                } else {
                    AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "type", callerConditionalType,
                        "enabled", String.valueOf(enabled), 
                        "listener", String.valueOf(listener),
                        "methodPatterns", null
                    });
                }
                if(AbstractRemoteRuntimeAgent.verbose) {
                    if(methodPatterns != null) {
                        for(Pattern[] methodPatternGroup: Arrays.asList(methodPatterns)) {
                            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                                "setCallerConditionalEnabled", 
                                "methodPatterns", methodPatternGroup == null ? null : Arrays.asList(methodPatternGroup)
                            });
                        }
                    }
                }
            }
            connection = this.createServerConnection();
            connection.connect();
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("setCallerConditionalEnabled2(1)");
            outputStream.writeObject(
                methodPatterns
            );
            outputStream.writeObject(
                callerConditionalType
            );
            outputStream.writeBoolean(
                enabled
            );
            outputStream.writeBoolean(
                listener != null
            );
            outputStream.flush();
            if (listener != null) {
                String methodClassName = null;
                String methodName = null;
                String methodSignature = null;
                String methodClassNameOfCallee = null;
                String methodNameOfCallee = null;
                String methodSignatureOfCallee = null;
                // These ints are read as raw values and passed straight to the listener.
                int not, enabled2;
                while(
                    (methodClassName = (String)inputStream.readObject()) != null      
                ) {
                    methodName = (String)inputStream.readObject();
                    methodSignature = (String)inputStream.readObject();
                    methodClassNameOfCallee = (String)inputStream.readObject();
                    methodNameOfCallee = (String)inputStream.readObject();
                    methodSignatureOfCallee = (String)inputStream.readObject();
                    // The ints come after all six strings, in the order not then enabled2.
                    not = inputStream.readInt();
                    enabled2 = inputStream.readInt();
                    listener.receivedMethodData(
                        methodClassName,
                        methodName,
                        methodSignature,
                        methodClassNameOfCallee,
                        methodNameOfCallee,
                        methodSignatureOfCallee,
                        not,
                        enabled2
                    );
                    if (AbstractRemoteRuntimeAgent.verbose) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.VERBOSE, "data", new Object[]{
                        "setCallerConditionalEnabled", 
                        "className", methodClassName, 
                        "methodName", methodName, 
                        "signature", methodSignature, 
                        "classNameOfCallee", methodClassNameOfCallee, 
                        "methodNameOfCallee", methodNameOfCallee,
                        "signatureOfCallee", methodSignatureOfCallee,
                        "not", new Integer(not),
                        "enabled", new Integer(enabled2)
                    });
                }
            }
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "unexpected", e);
        } finally {
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Sends a command object to the server and lets the command run the rest of the exchange over
     * the open streams. Unlike the other operations, failures are rethrown.
     */
    public void execute(
        RuntimeAgentCommand command
    ) throws Exception {
        ServerConnection connection = null;
        try {
            if (AbstractRemoteRuntimeAgent.debug) AbstractRemoteRuntimeAgent.trace.log(TraceLevel.DEBUG, "data", new Object[]{
                "execute",
                "runtimeAgentCommand", command
            });
            // A null command is rejected before any connection is opened, and it still leaves
            // through the RuntimeException catch, so it is logged and rethrown.
            if(command == null) throw new NullPointerException("runtimeAgentCommand");
            connection = this.createServerConnection();
            connection.connect();      
            ObjectOutputStream outputStream = connection.getOutputStream();
            ObjectInputStream inputStream = connection.getInputStream();
            outputStream.writeUTF("execute(1)");
            // Plugin name and class name go ahead of the serialized command, in that order.
            outputStream.writeObject(
                command.getPlugInName()
            );
            outputStream.writeObject(
                command.getClass().getName()
            );
            outputStream.writeObject(
                command
            );
            outputStream.flush();
            // The command reads and writes the remaining protocol itself; finish is called only
            // after it returns normally.
            command.execute(
                inputStream,
                outputStream
            );
            AbstractRemoteRuntimeAgent.finish(outputStream);
        } catch(RuntimeException e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "cause", e);
            throw e;
        } catch(Exception e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "cause", e);
            throw e;
        } catch(Error e) {
            AbstractRemoteRuntimeAgent.trace.log(TraceLevel.ERROR, "cause", e);
            throw e;
        } catch(Throwable e) {
            AbstractRemoteRuntimeAgent.trace.log(
                TraceLevel.ERROR,
                "unexpected",
                e
            );
            throw new Exception("unexpected");
        } finally {
            // The connection is closed on every path, including after a rethrow.
            if(connection != null) {
                connection.close();
            }
        }
    }

    /**
     * One connection carries exactly one operation. Operations call the stream getters again after
     * connect and keep writing and reading on what they return, so the handshake and the command
     * share the same exchange.
     */
    protected abstract class ServerConnection {

        /**
         * Sends the client type handshake as a complete request, ending with the zero byte, before
         * any command. No reply is read, so the next request follows it directly on the same
         * stream.
         */
        public void connect(
        ) throws IOException {
            ObjectOutputStream outputStream = this.getOutputStream();
            ObjectInputStream inputStream = this.getInputStream();
            outputStream.writeUTF("setClientType(1)");
            // getClientType is called on the enclosing agent, so the type passed to this agent's
            // constructor is what the server receives.
            outputStream.writeObject(
                AbstractRemoteRuntimeAgent.this.getClientType()
            );
            outputStream.flush();
            AbstractRemoteRuntimeAgent.finish(outputStream);
        }

        public abstract ObjectInputStream getInputStream(
        );

        public abstract ObjectOutputStream getOutputStream(
        );      

        /**
         * Declared without a checked exception; the finally blocks call it unguarded.
         */
        public abstract void close(
        );
        
    }

    // Writes the zero byte that ends a request.
    protected static void finish(OutputStream outputStream){
        // A failure writing the terminator is logged at debug level and dropped, so the calling
        // operation never fails at this step.
        try {
            outputStream.write(0);        
        } catch(Throwable t) {
            AbstractRemoteRuntimeAgent.trace.log(
                TraceLevel.DEBUG,
                "ignored",
                t
            );
        }
    }

    /**
     * Called once per operation, and the result is connected and closed by that operation alone.
     * An IOException thrown here goes to each caller's catch clause.
     */
    protected abstract ServerConnection createServerConnection(          
    ) throws IOException; 

    /**
     * Shared by every instance; all logging in this class goes through it.
     */
    private static final Trace trace;
    /**
     * The three flags are cached copies of the trace's enabled levels. They let the guards skip
     * building log arrays when a level is off.
     */
    private static boolean debug;
    private static boolean verbose;
    private static boolean diagnostic;

    static {
        trace = Trace.getInstance(AbstractRemoteRuntimeAgent.class);
        AbstractRemoteRuntimeAgent.debug = AbstractRemoteRuntimeAgent.trace.isTraceLevelEnabled(TraceLevel.DEBUG);
        AbstractRemoteRuntimeAgent.verbose = AbstractRemoteRuntimeAgent.trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
        AbstractRemoteRuntimeAgent.diagnostic = AbstractRemoteRuntimeAgent.trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
        AbstractRemoteRuntimeAgent.trace.addTraceListener(
            new TraceListener(){
                public void traceChanged(Trace trace){
                    AbstractRemoteRuntimeAgent.debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
                    AbstractRemoteRuntimeAgent.verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
                    AbstractRemoteRuntimeAgent.diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
                }
            }
        );
    }
}
