package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.cpu.CPUDataManager;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * This is the most important class in the data collection infrastructure <br>
 * The Thread stack class is responsible for collecting method invocation events
 * occuring in a single thread. <br>
 * The class provides the push(), pop() and registerException() methods, they
 * are responsible for populating the PerformanceTreeNodes with method metadata.
 * <br>
 * Note that a single thread stack can build multiple performance trees, since
 * there may be multiple "Root" calls.
 */
public class ThreadStack implements IThreadStack {

	public static final Trace trace = Trace.getInstance(ThreadStack.class);
	public static final String TYPE_HTTP = "HTTP";
	public static final String TYPE_EJBS = "EJB";
	public static final String TYPE_EXCEPTION = "EXCEPTION";

    /**
     * holds stack of threads method invocations
     */
    public Stack stack = new Stack();

    private ThreadStackElement smartlinkExitPoint = null;
    
    /**
     * holds pool of thread stack elements to be used. used in order to reduce GC
     */
    public Stack freeThreadStackElements = new Stack();

    /**
     * holds pool of performance tree nodes to be used. used in order to reduce
     * GC
     */
    public Stack freePerformanceTreeNodes = new Stack();

    /**
     * classMethod object (used in EJB depth)
     */
    ClassMethod classMethod = new ClassMethod();

    /**
     * true if this thread stack is mapped to bad CPU, that means the CPU
     * data of its events can not be used. Reset once the stack is emptied
     */
    boolean badCPU = false;

    /**
     * holds the maximum depth of method execution
     */
    int maxDepth;

    /**
     * The thread name. This is redundant, but it is used in case the associated
     * thread is garbage collected before we will send this threadstack's data
     * in a merge message
     */
    String name;

    /**
     * holds weak ref to thread, so GC will clear this
     */
    WeakReference threadWeakReference;

    /**
     * A reference to the listener of this thread stack. Used to remove this
     * thread stack from the listener
     */
    ThreadStackListener listener;

	/**
	 * Holds an indication to whether the thread encountered a service request,
	 * while servicing a transaction
	 */
	boolean encounteredServiceRequest = false;

	/**
	 * holds true iff this threadstack has been events pushed since it has been
	 * issued to the last buffer
	 */
	public boolean isDirty = false;

	/**
	 * true once a pop was found that does not match the pushed element
	 */
	private boolean mismatchedPopFound = false;

	/**
	 * constructor, initializes object
	 */
    ThreadStack(Thread thread, ThreadStackListener listener, int maxDepth) {
        // The thread name is captured now so it stays available after the weak reference to the
        // thread is cleared.
        super();
        this.name = thread.getName();

        this.maxDepth = maxDepth;
        // The thread is held only weakly, so getThread() and clearThreadStack() may see null once
        // the thread has been collected.
        this.threadWeakReference = new WeakReference(thread);
		this.listener = listener;
		// Registers itself with the listener on construction, so every new stack is reachable from
		// the listener before its first event arrives.
		listener.addThreadStack(thread, this);
	}

	public final String getName() {
		return name;
	}

    /**
     * @return Returns the thread.
     */
    public final Thread getThread() {
        return (Thread) threadWeakReference.get();
    }

	/**
	 * clears the thread stack from the global thread dump. <br>
	 * should be called as soon as the thread stack is not needed anymore
	 */
	public final void clearThreadStack() {
        // If the thread was already collected, nothing is removed from the listener here.
        Thread thread = (Thread) threadWeakReference.get();
		if (thread != null) {
        	listener.removeThreadStack(thread);
		}
	}

	public final void clearThreadStack(long nowTime) {
		Thread thread = (Thread) threadWeakReference.get();
		if (thread != null) {
			listener.removeThreadStack(thread, nowTime);
		}
	}

    /**
     * peek utility method, uses underlying peek() func. of stack
     */
    public final ThreadStackElement peek() {
		// return top most element
        return (ThreadStackElement) stack.peek();
    }

    /**
     * pop utility method, uses underlying pop() func. of stack <br>
     * removes element from stack <br>
	 * WARNING !! THIS FUNCTION IS WITHOUT SYNCHRONIZATION, USE WITH CAUTION!!<br>
     */
    public final void pop() {
        // The size is taken before popping so the "stack just emptied" check below sees 1, not 0,
        // for the last element.
        int stackSize = stack.size();
        if (stackSize != 0) {
            ThreadStackElement element = (ThreadStackElement) stack.pop();
			// nullify object references, so that these objects will be kept in
			// the
            // free stack element pool
            element.treeNode = null;
			// References are cleared before the element goes back to the pool, so a reused element
			// never points at an old tree node or smartlink node.
			element.smartlinkNode = null;
			element.pushEvent
					.initialize(null, null, null, 0, null, null, null, null, 0, 0,
							0, 0);

				// Popped elements are recycled rather than dropped; getThreadStackElement() takes
				// them back out.
				freeThreadStackElements.push(element);
	}

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace
					.log(TraceLevel.VERBOSE, new StringBuffer()
							.append("Popped element from stack. Stack size = ")
							.append(stack.size()).toString());
		}

		// process complete invocation, if we just emptied the stack
        if (stackSize == 1) {
            // CPU validity and the service-request flag are per root invocation, so both are reset
            // when the root element leaves the stack.
            badCPU = false;
			encounteredServiceRequest = false;// reset service/transaction
            // trigger.
            processCompleteInvocation();
        }
    }

    /**
     * get method, uses underlying get() func. of stack <br>
     */
    public final ThreadStackElement get(int index) {
        return (ThreadStackElement) stack.get(index);
    }

    /**
     * returns internal stack's size
     */
    public int size() {
        return stack.size();
    }

    /**
     * returns is stack empty
     */
    boolean empty() {
        return stack.empty();
    }

	/**
	 * returns the element at the botton of the stack
	 */
	public ThreadStackElement topLevelElement() {
		if (stack.size() > 0)
			return (get(0));
		else
			return null;
	}

    /**
     * returns threadStackElement objects from pool. if there is no free
     * threadStackelement, a new element is created and return
     */
    public ThreadStackElement getThreadStackElement() {
        // Pool reuse avoids allocation per event; the pool is emptied whenever a root invocation
        // completes.
        if (freeThreadStackElements.empty()) {
            return new ThreadStackElement();
        } else {
            return (ThreadStackElement) freeThreadStackElements.pop();
        }
    }

    /**
     * returns performanceTreeNode objects from pool. if there is no free
     * performancetreenode, a new element is created and return
     */
    public PerformanceTreeNode getPerformanceTreeNode(Event event,
			InvocationIdentifier invoc, int maxSQLContributors, Object argumentsUsedForTree) {
        if (freePerformanceTreeNodes.empty()) {
            return new PerformanceTreeNode(event, invoc, maxSQLContributors, argumentsUsedForTree);
        } else {
            PerformanceTreeNode node = (PerformanceTreeNode) freePerformanceTreeNodes
                    .pop();
			// A pooled node keeps its old state until initialize() runs, so it must be
			// reinitialized before it is returned.
			node.initialize(event, invoc, maxSQLContributors, argumentsUsedForTree);
            return node;
        }
    }

    /**
     * Logs the method's invocation once it's entered into the stack. thus first
     * extracting the required PerformanceTreeNode (from the parent's children
     * or the free pool), then creates a threadstack element for the new event
     * and pushes it into the stack
     */

	public void processPush(LoggerPassedData lpd, GlobalData globalData) {

		try {
			Object modarguments = null;
			Object argumentToUseForPerformanceTreeNode = null;
        // prepare difference data for pushing
			// empty captured arguments are skipped
			if ("Lock".equals(lpd.getInvocationType())) {
				modarguments = null;
				argumentToUseForPerformanceTreeNode = lpd.getCapturedArguments();
			} else {
				// Arguments whose string form is blank after trimming are treated as absent.
				if (lpd.getCapturedArguments() != null && !lpd.getCapturedArguments().toString().trim().equals("")) {
					modarguments=lpd.getCapturedArguments();
				}
				argumentToUseForPerformanceTreeNode=modarguments ;
			}
        InvocationIdentifier invocationIdentifier = lpd.getInvocationIdentifier();
		// The size before the push becomes the event's depth, so the root event gets depth 0.
		int tmpStackSize = stack.size();	// stack size before this event is pushed

        ThreadStackElement element = getThreadStackElement();

			// initialize fields for object
			element.pushEvent
					.initialize(lpd.getInvocationType(), lpd.getClassName(),
							modarguments, lpd.getMessageType(), lpd
									.getMethodName(), lpd.getHttpUril(), lpd
									.getHttpMethod(), lpd.getSql(), lpd
									.getEventTimestamp(), lpd.getCpuTime(),
							lpd.getProcessId(), tmpStackSize);
        // get the node for the new element
        element.treeNode = null;

		// A root call always gets a fresh node, so each root invocation starts a new performance
		// tree.
		if (tmpStackSize == 0) {// top level call
			element.treeNode = getPerformanceTreeNode(element.pushEvent,
						invocationIdentifier, lpd.getTopNSQL(), argumentToUseForPerformanceTreeNode);
		} else {
	            // if stack is not empty- add element to peek's node children
            PerformanceTreeNode parentNode = peek().treeNode;

			// Children are keyed by invocation identifier, so repeated calls to the same method
			// under one parent share and accumulate into one node.
			element.treeNode = parentNode.children
					.get(invocationIdentifier);

        if (element.treeNode == null) {
				element.treeNode = getPerformanceTreeNode(element.pushEvent,
						invocationIdentifier, lpd.getTopNSQL(), argumentToUseForPerformanceTreeNode);
                parentNode.children.put(invocationIdentifier, element.treeNode);
            }
        }

        // push new element to top of the stack
        stack.push(element);

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, new StringBuffer().append(
					"Pushed ").append(lpd.getClassName()).append(":").append(
					lpd.getMethodName()).append(
					" on stack. Stack size = ").append(stack.size())
					.toString());
        }

		// CPU data is unusable if the event's lwpid differs from the root event's
		if (lpd.getProcessId() != ((ThreadStackElement) stack.get(0)).pushEvent.lwpid) {
            badCPU = true;
        }
	} catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "Exception in TreadStack.processPush",
					t);
		}
    }

    /**
     * Logs the method's invocation after it's exits. thus first extracting
     * invocation time of the method and subtracting from total execution, time
     * delta is the time that method excuted. then the times are accumulated
     * into the element's tree node and removed from the parent's work time
     */

	public long processPop(LoggerPassedData lpd) {
		// Size before popping is returned and is used to find the parent at index stackSize - 2.
		long stackSize = stack.size();

		try {
        // get invocation id for testing whether we are out of sync
        InvocationIdentifier invocationIdentifier = lpd.getInvocationIdentifier();

        // get peek Event
			ThreadStackElement	poppedElement = peek();

			// This method only accumulates timings; it never removes the element. The caller is
			// expected to call pop() afterward.
			invocationIdentifier = detectPushPopMismatch(invocationIdentifier, poppedElement);        

        {
            // Times are accumulated into the element that is actually on top, even when the pop's
            // identifier did not match it.
            poppedElement.treeNode.invocations++;
			long eventDuration = lpd.getEventTimestamp()
						- poppedElement.pushEvent.eventTime;
            poppedElement.treeNode.duration += eventDuration;
			// track aggregated sum of squares
			poppedElement.treeNode.sumSquares += (eventDuration * eventDuration);
            // Log min duration
			poppedElement.treeNode.minDuration = Math.min(
					poppedElement.treeNode.minDuration, eventDuration);
            // Log max duration
			poppedElement.treeNode.maxDuration = Math.max(
					poppedElement.treeNode.maxDuration, eventDuration);
        	// accumulate the time really spent in this node
			poppedElement.pushEvent.tmpWorkTime += eventDuration;

			// round up negative work times
			if (poppedElement.pushEvent.tmpWorkTime < 0) {
				trace
						.log(
								TraceLevel.DEBUG,
								new StringBuffer()
										.append(
												"Work time calculation result is smaller than zero ")
										.append(
												poppedElement.pushEvent.tmpWorkTime)
										.append(" rounding up to 0").toString());
				poppedElement.pushEvent.tmpWorkTime = 0;
			}

        	poppedElement.treeNode.workTime += poppedElement.pushEvent.tmpWorkTime;
			// track and store maximal worktime
			poppedElement.treeNode.maxWorkTime = Math.max(
					poppedElement.treeNode.maxWorkTime,
					poppedElement.pushEvent.tmpWorkTime);

        	// remove self time from stack's parent node
			if (stackSize > 1) {
				ThreadStackElement parent = get((int) stackSize - 2);
				// Subtracts this call's full duration from the parent's pending self time; this is
				// how the parent's own exclusive time is computed.
				parent.pushEvent.tmpWorkTime -= eventDuration;
        	}

			SLA sla = poppedElement.treeNode.getSla();
			if (sla != SLA.NULL) {
				poppedElement.treeNode.getSla().countSLA(eventDuration);
			}

			long cpuTime = 0;
            // When any event in this root invocation ran on a different lwpid, CPU time is skipped
            // and left at 0.
            if (!badCPU) {
				if (ConfigManager.isJRMode() || ConfigManager.isSslMode()) {
					if (Utilities.getCurrentJvmJavaVersion() >= 1.5) {
						cpuTime = CPUDataManager.getCurrentThreadCpuTimeBetween(
								poppedElement.pushEvent.CPU, lpd.getCpuTime());
					} else {
						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
							trace.log(TraceLevel.DEBUG,
									new StringBuffer()
											.append(
													"Unsupported JVM Java version for JR mode (")
											.append(
													Utilities
															.getCurrentJvmJavaVersion())
											.append(
													"), will report cpu time = 0")
											.toString());
						}
						cpuTime = 0;
					}
				} else {
					// The CPU values are multiplied by 1000 here, in contrast with the JR/SSL
					// branch, which uses CPUDataManager.
					cpuTime = (long) ((lpd.getCpuTime() - poppedElement.pushEvent.CPU) * 1000);
				}
				
				// CPU time is capped at wall time. For example, 120 CPU in a 100 duration call is
				// recorded as 100.
				if (cpuTime > eventDuration) {
					trace
							.log(
									TraceLevel.DEBUG,
									new StringBuffer()
											.append(
													"CPU time calculation larger than method time, fixing to method time. Method: ")
											.append(eventDuration).append(
													" CPU: ").append(cpuTime)
											.toString());
                    cpuTime = eventDuration;
                }

            	poppedElement.treeNode.CPUDuration += cpuTime;
				// calculate max cpu duration
				poppedElement.treeNode.maxCPUDuration = Math.max(
						poppedElement.treeNode.maxCPUDuration, cpuTime);
            	poppedElement.treeNode.CPUWorkTime += cpuTime;

				// round up negative work times
				if (poppedElement.treeNode.CPUWorkTime < 0) {
					trace
							.log(
									TraceLevel.DEBUG,
									new StringBuffer()
											.append(
													"CPU Work time calculation result is smaller than zero ")
											.append(
													poppedElement.treeNode.CPUWorkTime)
											.append(" rounding up to 0")
											.toString());
					poppedElement.treeNode.CPUWorkTime = 0;
				}

				// remove self time from stack's parent node
				if (stackSize > 1) {
					ThreadStackElement parent = get((int) stackSize - 2);
					// Unlike elapsed time, CPU self time is subtracted directly on the parent's
					// tree node, not on its pending event.
					parent.treeNode.CPUWorkTime -= cpuTime;
				}
            }

			// handle only sql; if the node has sql invocation. The assumption
			// is that a sql node CAN'T have children, that is if we are a leaf,
			// we check for sql indications
			if (stackSize > 1 && isSQLContainer(poppedElement)) {
				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
					StringBuffer bf = new StringBuffer(
							"Discarding SQL container node: ");
					poppedElement.treeNode.appendIndentedString(bf, 0);
					trace.log(TraceLevel.VERBOSE, bf.toString());
				}
				ThreadStackElement parent = get((int) stackSize - 2);
				// The leaf node is unlinked from the parent's children, so it is no longer
				// reachable from the parent.
				parent.treeNode.children
						.remove(poppedElement.treeNode.invocationIdentifier);

				if ((poppedElement.pushEvent.sql != null)
						&& (poppedElement.pushEvent.sql.isValid())
						&& !eventTooShort(eventDuration, lpd
								.getMinSqlThreshold())) {
					parent.treeNode.getSQLContributors().addContributor(
							poppedElement.pushEvent.sql.getDatabase(),
							poppedElement.pushEvent.sql.getSql(),
							eventDuration, cpuTime, 1);
				} else {
					if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
						StringBuffer bf = new StringBuffer(
								"SQL filtered by threshold : ");
						poppedElement.treeNode.appendIndentedString(bf, 0);
						trace.log(TraceLevel.VERBOSE, bf.toString());
					}
					// restore time to parent calculation
					parent.pushEvent.tmpWorkTime += eventDuration;
					parent.treeNode.CPUWorkTime += cpuTime;
				}
			} else {
				// update context of this treeNode to have the SQL indication
				if ((poppedElement.pushEvent.sql != null)
						&& (poppedElement.pushEvent.sql.isValid())
						&& !eventTooShort(eventDuration, lpd
								.getMinSqlThreshold())) {
					poppedElement.treeNode.getSQLContributors().addContributor(
							poppedElement.pushEvent.sql.getDatabase(),
							poppedElement.pushEvent.sql.getSql(),
							eventDuration, cpuTime, 1);

					// compensate so this work time isn't counted as work time
					poppedElement.treeNode.workTime -= eventDuration;
					poppedElement.treeNode.CPUWorkTime -= cpuTime;
            }
        }
        }
		}
		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "Exception in TreadStack.processPop",
					t);
		}
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, new StringBuffer().append(
					"Popping ")
					.append(lpd.getClassName()).append(":").append(
							lpd.getMethodName()).append(
							" from stack. Stack size = ").append(
							stack.size()).toString());
	}
		// This returns the size before any pop; the decorator uses it as the pop status.
		return stackSize;
}

	/**
	 * Detects mismatch in stack push-pop. In case a mismatch is detected the
	 * pushed element's identifier is returned and a warning log is generated.
	 * 
	 * @param invocationIdentifier
	 * @param poppedElement
	 * @return the identifier to use for the pop
	 */
	private InvocationIdentifier detectPushPopMismatch(InvocationIdentifier invocationIdentifier,
			ThreadStackElement poppedElement) {
		// check so that we wont miss-sync
		if (!poppedElement.treeNode.invocationIdentifier.equals(invocationIdentifier)) {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace
						.log(
								TraceLevel.DEBUG,
								new StringBuffer()
										.append(
												"Suspecting mismatched pop - got inequal classMethod objects; was expecting \"")
										.append(invocationIdentifier
														.getFullName())
										.append("\" but got \"")
										.append(
												poppedElement.treeNode.invocationIdentifier
													.getFullName()).append(
												"\" Will verify by comparing toString()\n").toString());
			}
			// We will use toString() to double check (since this eliminates
			// classloader related problems with equality between ClassMethods
			if (!poppedElement.treeNode.invocationIdentifier.toString().equals(invocationIdentifier.toString())) // Now WE LOST SYNC !!!!!!
			{
				mismatchedPopFound = true;
				trace
						.log(TraceLevel.WARNING,
								new StringBuffer()
										.append(
												"Got mismatched pop: was expecting \"")
										.append(invocationIdentifier.getFullName())
										.append("\" but got \"").append(
												poppedElement.treeNode.invocationIdentifier).append(
												"\" \n").append("Using ")
										.append(invocationIdentifier.getFullName())
										.append(" instead.").toString());
				// In this case it's better to dismiss the previous pushed
				// element than the current one
				try {
					// The identifier of the element on top replaces the caller's, so accounting
					// follows the actual stack rather than the incoming event.
					invocationIdentifier = poppedElement.treeNode.invocationIdentifier;
				} catch (Throwable ex) {
					trace.log(TraceLevel.ERROR, this,
							new StringBuffer().append("Failed to set classMethod:").append(ex.toString())
									.toString());
				}
			}
		}
		return invocationIdentifier;
	}

	/**
	 * Handle a case where an exception was detected. We may have to push an
	 * empty element specially for the exception detection, and we will
	 * definitely attach the exception data to the current treeNode
	 * 
	 * @param lpd
	 * @param globalData
	 */
	public long registerException(LoggerPassedData lpd,
			GlobalData globalData) {
		long rc = -1;
        // For an exception with no enclosing invocation, a zero-length wrapper event is pushed and
        // then popped so the exception still gets a node.
        boolean isEmpty = empty();
		// support logging for non-timed methods
		// if the method was NOT pushed ...
        if (isEmpty) {
            // push an empty event and set trivial fields.
			lpd.setLogEvent(0);
			processPush(lpd, globalData);
        }

        // add the exception in the tree node
        PerformanceTreeNode currNode = peek().treeNode;
		currNode.getMethodExceptions().addNewException(lpd.getCapturedArguments(), lpd.getEventTimestamp());

        // if stack was empty
        // pop the empty element
        if (isEmpty) {
			// create an event for method exit
			lpd.setLogEvent(1);
			// process the exit- handle logging
			rc = processPop(lpd);
        }
		return rc;
    }

	public void setDirty(boolean flag) {
		isDirty = flag;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public boolean isBadCPU() {
		return badCPU;
	}

	public void setBadCPU(boolean b) {
		this.badCPU = b;
	}

    public int getMaxDepth() {
        return maxDepth;
    }

	public boolean isEncounteredServiceRequest() {
		return encounteredServiceRequest;
	}

	public void setEncounteredServiceRequest(boolean b) {
		this.encounteredServiceRequest = b;
	}

	public Stack getStack() {
		return stack;
	}

	public ThreadStackElement getSmartlinkExitPoint() {
		return smartlinkExitPoint;
	}

	public void setSmartlinkExitPoint(ThreadStackElement tse) {
		this.smartlinkExitPoint = tse;
	}

	public void keepFreePerformanceTreeNode(PerformanceTreeNode node) {
		freePerformanceTreeNodes.push(node);
	}
	public static boolean eventTooShort(long eventDuration, long minSQLThreshold) {
		return (eventDuration < minSQLThreshold);
	}

	public static boolean isSQLContainer(ThreadStackElement poppedElement) {
		// A node counts as an SQL container only if it is a leaf with valid SQL, no exceptions,
		// and no SQL contributors of its own.
		return (poppedElement.pushEvent.sql != null)
				&& (poppedElement.pushEvent.sql.isValid())
				&& (!poppedElement.treeNode.hasChildren())
				&& (poppedElement.treeNode.methodExceptions == null)
				&& (poppedElement.treeNode.SQLContributors == null || poppedElement.treeNode.SQLContributors
						.getContributorCount() == 0);
	}
	public boolean hasMismatchedPop() {
		return mismatchedPopFound;
	}
	public String getOutgoingColor() {
        if (smartlinkExitPoint == null)
            return null;
        if (smartlinkExitPoint.smartlinkNode == null)
            return null;
        return smartlinkExitPoint.smartlinkNode.getColor();
	}

	public String getTransactionColor() {
		if (stack.size() == 0)
			return null;
		ThreadStackElement elm = (ThreadStackElement) stack.firstElement();
		if (elm.smartlinkNode == null)
			return null;
		return elm.smartlinkNode.getColor();
	}

	public boolean isInsideExitPoint() {
		return (smartlinkExitPoint != null);
	}

	public String getEntryPointType() {
		if (stack.size() == 0)
			return null;
		ThreadStackElement elm = (ThreadStackElement) stack.firstElement();
		return elm.treeNode.getType();
	}

	public String getEntryPointName() {
		if (stack.size() == 0)
			return null;
		ThreadStackElement elm = (ThreadStackElement) stack.firstElement();
		return elm.treeNode.getName();
	}
    
    /**
     * Elements are dropped directly, without returning them to the pool or triggering completion
     * handling.
     */
    public void clear() {
    	stack.clear();
    }
	
    public String printStack(){
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
		sb.append(new StringBuffer().append(" \nstack size:").append(size())
				.toString()).append("\n");
        if (!empty()) {
            for (int i = 0; i < size(); i++) {
                ThreadStackElement tse = (ThreadStackElement) stack.elementAt(i);
                sb.append(" Stack element # ").append(i).append("\n");
                sb.append(tse.toString());
                sb.append("\n");
            }
        }
		return sb.toString();
	
    }
    public String toString(){
    	return printStack();
    }
	public void processCompleteInvocation() {
		// we compact all unnecessary structures and data, so memory usage will
		// be minimized
		freePerformanceTreeNodes.clear();
		freeThreadStackElements.clear();
	}
}
