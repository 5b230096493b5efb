package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.MethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.trace.TraceLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.GotoInstruction;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.JSR;
import org.apache.bcel.generic.JSR_W;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MONITORENTER;
import org.apache.bcel.generic.MONITOREXIT;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {

    /**
     * Per-method state. prepare scans the body, inject accumulates prologue, epilogue and handler
     * code with a running size estimate, and finalCommit writes it all into the method once.
     */
    protected final class MethodInfo implements MethodInstrumenterContext {

        /**
         * Original exception handlers, held with exclusive end handles between prepare and
         * finalCommit.
         */
        private ArrayList handlers;
	public MethodGen methodGen;
	public String methodName;
	public String signature;
	public InstructionList instructionList;
        public int method;
        public InstrumentationSet instrumentationSet;
        public MethodPlan plan;

	public final List returnInstructionHandleList = new LinkedList();
	public final List targetInstructionHandleList = new LinkedList();
        /**
         * Keyed by MONITORENTER handle, holding its ordinal.
         */
        public final Map ordinals = new HashMap();
        /**
         * Keyed by MONITORENTER handle, not by ordinal, holding the decoded lock name.
         */
        public final Map ordinalToName = new HashMap();
	
	private InstructionList prologueInstructionList;
	private InstructionList epilogueInstructionList;
	private InstructionList exceptionHandlerInstructionList;
	/**
	 * Body size, including branch fix-ups and the synchronized monitor entry.
	 */
	private int codeLength;
	private int prologueCodeLength;
	private int epilogueCodeLength;
	private int exceptionHandlerCodeLength;
	private int returnInstructionCount;
	/**
	 * Latest estimate for the whole instrumented method.
	 */
	private int instrumentedCodeLength;
	
        private List instructionInfoList = new LinkedList();

	private int returnLocalVariable;
        
        private int exceptionLocalVariable = -1;
        
	private boolean loadedMethodInstrumentationPlans;
	private boolean finalCommitExecuted;
	private boolean requiresCommit;
                
        private boolean jikesOptimized;
        
        /**
         * Returns the plan for the type only when it is present and enabled, otherwise null.
         */
        private MethodInstrumentationPlan getMethodInstrumentationPlan(final Class type) {
            final MethodInstrumentationPlan candidate = this.plan.getMethodInstrumentationPlan(type);
            if (null != candidate && 
                candidate.isEnabled()) {
                return candidate;
            }
            
            return null;
        }
        
        private boolean verify(final CodeExceptionGen exceptionHandlerGen) {
            int level = 0;
            
            // "<loose>" and "<strict>" both run the checks below; any other value skips them and
            // accepts every handler.
            if ("<loose>".equals(NGInstrumentationEngine.verifier)) {
               level = 1;
            } else if ("<strict>".equals(NGInstrumentationEngine.verifier)) {
               level = 2;
            }
            
            if (level >= 1 && !verifyStartLessThanEnd(exceptionHandlerGen)) {
                return false;
            }
            
            if (level >= 1 && !verifyJikesOptimization(exceptionHandlerGen)) {
                return false;
            }
            
            return true;
        }
        
        private boolean verifyStartLessThanEnd(final CodeExceptionGen exceptionHandlerGen) {
            if (exceptionHandlerGen.getStartPC().getPosition() > exceptionHandlerGen.getEndPC().getPosition()) {
                NGInstrumentationEngine.trace.log(TraceLevel.WARNING, this, "verifier.exception.handler.invalid StartPC > EndPC", new Object[] {NGInstrumentationEngine.this.classInfo.className, this.methodGen.getName(), this.methodGen.getSignature(), "start.gt.end", "start", new Integer(exceptionHandlerGen.getStartPC().getPosition()), "end", new Integer(exceptionHandlerGen.getEndPC().getPosition()), "handler", new Integer(exceptionHandlerGen.getHandlerPC().getPosition())});
                return false;
            }
            
            return true;
        }
        
        private boolean verifyJikesOptimization(final CodeExceptionGen exceptionHandlerGen) {
            // A handler at or after its range start passes. Otherwise a range starting at JSR or
            // JSR_W is rejected when ignoreJikes is set. When it is not set, such a range that
            // covers only that one instruction marks the method as jikes-optimized.
            if (exceptionHandlerGen.getStartPC().getPosition() <= exceptionHandlerGen.getHandlerPC().getPosition()) {
                return true;
            }

            final Instruction instruction = exceptionHandlerGen.getStartPC().getInstruction();
            if (instruction instanceof JSR || instruction instanceof JSR_W) {
                
                if (NGInstrumentationEngine.ignoreJikes) {
                    NGInstrumentationEngine.trace.log(TraceLevel.WARNING, this, "verifier.exception.handler.invalid Instruction is JSR", new Object[] {NGInstrumentationEngine.this.classInfo.className, this.methodGen.getName(), this.methodGen.getSignature(), "jikes.optimization"});
                    return false;
                } else if (exceptionHandlerGen.getEndPC().getPosition() == exceptionHandlerGen.getStartPC().getPosition()) {
                    if (NGInstrumentationEngine.verbose) {
                        NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Found jikes like optimization in ").append(NGInstrumentationEngine.this.classInfo.className).append(".").append(this.methodGen.getName()).toString());
                    }

                    setJikesOptimized(true);
                }
            }
            
            return true;
        }
        
        public boolean isJikesOptimized() {
            return this.jikesOptimized;
        }
        
        public void setJikesOptimized(final boolean flag) {
            this.jikesOptimized = flag;
        }
        
        /**
         * Names the operand of an instruction. An invoke that returns an object type gives "TYPE_"
         * plus that type with slashes as underscores, so "()Ljava/lang/String;" gives
         * "TYPE_java_lang_String". An invoke with any other return type, arrays included, gives
         * its class name. A field access gives "FIELD_" plus the field name. Any other instruction
         * gives "TYPE_java_lang_Object".
         */
        private String decodeInstructionOperand(final Instruction instruction) {
            String clazz = "java_lang_Object";
            String method = "synchronized";
            String sig    = "java.lang.Object";
            String objectName = new StringBuffer().append("TYPE_").append(clazz).toString();
            
            if (instruction instanceof FieldOrMethod) {
                final FieldOrMethod fieldOrMethod = (FieldOrMethod) instruction;
                final ConstantPoolGen constantPoolGen = NGInstrumentationEngine.this.getConstantPoolGen();
                                                                
                method = fieldOrMethod.getName(constantPoolGen);
                clazz  = fieldOrMethod.getClassName(constantPoolGen);
                sig    = fieldOrMethod.getSignature(constantPoolGen);
                                                                
                if (instruction instanceof InvokeInstruction) {
                    final int start = sig.indexOf(")L");
                    
                    if (-1 == start) {
                        objectName = clazz;
                    } else {
                        sig = sig.substring(start + 2);
                        final int end = sig.indexOf(";");
                        
                        if (-1 != end) {
                            sig = sig.substring(0, end);
                        }
                        
                        objectName = new StringBuffer().append("TYPE_").append(sig.replace('/','_')).toString();
                    }
                } else {
                    objectName = new StringBuffer().append("FIELD_").append(method).toString();
                }
            }
            
            return objectName;
        }

	public boolean prepare() {
            // Any exception handler failing verification aborts preparation; the others get an exclusive end.
            final CodeExceptionGen[] original = this.methodGen.getExceptionHandlers();
            
            this.handlers = new ArrayList();
            
            for (int i = 0; i < original.length; i++) {
                // Verification sees the original inclusive end, because the end is only moved
                // after the handler passes. One rejected handler makes prepare return false, and
                // the handlers checked before it are already converted.
                if (!verify(original[i])) {
                    return false;
                } else {
                    // Handler ends are made exclusive, meaning the handle after the last covered
                    // instruction, so that code later appended after a covered return falls inside
                    // the range. finalCommit turns them back with getPrev. A range ending at the
                    // method's last instruction has no next handle and fails the assertion.
                    final InstructionHandle exclusive = original[i].getEndPC().getNext();
                    assertTrue(null != exclusive);
                    original[i].setEndPC(exclusive);
                    handlers.add(original[i]);
                }
            }
                                    
            this.codeLength = 0;
            this.instructionList = this.methodGen.getInstructionList();
            if (null != this.instructionList) {
                int monitorEnterOrdinal = 1;
                final Iterator instructionIterator = this.instructionList.iterator();
                int instructionCount = 0;
                final List instStack = new LinkedList();
                while (instructionIterator.hasNext()) {
                    final InstructionHandle instructionHandle = (InstructionHandle) instructionIterator.next();
                    final Instruction instruction = instructionHandle.getInstruction();
                    instStack.add(instruction);
                    this.codeLength += instruction.getLength();
                    
                    if (instruction instanceof ReturnInstruction) {
                        this.returnInstructionHandleList.add(instructionHandle);
                    } else if (instruction instanceof InvokeInstruction) {
			this.targetInstructionHandleList.add(instructionHandle);
                    } else if (instruction instanceof MONITORENTER) {
                        this.targetInstructionHandleList.add(instructionHandle);
                        // The lock name is read from the instruction three places before the
                        // MONITORENTER. instStack and instructionCount advance together, so the
                        // current instruction sits at index instructionCount.
                        final int listItem = instructionCount - 3;

                        // Body MONITORENTERs are numbered from 1 in list order; 0 belongs to the
                        // one synthesized for a synchronized method.
                        this.ordinals.put(instructionHandle, new Integer(monitorEnterOrdinal++));

                        final Instruction myInst = (Instruction)instStack.get(listItem);
                        final String objectName = decodeInstructionOperand(myInst);

                        this.ordinalToName.put(instructionHandle, objectName);
                    } else if (instruction instanceof MONITOREXIT) {
			this.targetInstructionHandleList.add(instructionHandle);
                    } else if (NGInstrumentationEngine.fixUpBranches && instruction instanceof IfInstruction) {
                        // An if-branch is rewritten as the negated branch to the next instruction,
                        // followed by a GOTO_W to the old target. If-branches carry 16-bit offsets
                        // and GOTO_W a 32-bit one, so the jump survives growth of the body. Only a
                        // forward if that is directly followed by a goto, and that targets the
                        // instruction after that goto, is left alone.
                        final IfInstruction ifInstruction = (IfInstruction) instruction;
                        boolean fix = false;
                        final InstructionHandle target = ifInstruction.getTarget();
                        final InstructionHandle nextInstruction = instructionHandle.getNext();
                        final InstructionHandle afterNextInstruction = (null != nextInstruction) ? nextInstruction.getNext() : null;

                        if (null != target &&
                            target.getPosition() < instructionHandle.getPosition()) {
                            // Branch backward always require fix up.
                            fix = true;
                        } else if (null != nextInstruction && nextInstruction.getInstruction() instanceof GotoInstruction) {
                            // We apply a valid idiom because each branch targets the next 
                            // instruction after the Goto.
                            if (afterNextInstruction != target) {
                                fix = true;
                            }
                        } else {
                            fix = true;
                        }

                        if (fix) {
                            final GOTO_W replacement = new GOTO_W(target);
                            final IfInstruction negated = (IfInstruction) ifInstruction.negate();

                            negated.setTarget(nextInstruction);
                            instructionHandle.setInstruction(negated);
                            this.instructionList.append(instructionHandle, replacement);

			    // Negation keeps the if's length, so only the GOTO_W adds bytes.
			    this.codeLength += replacement.getLength();
                        }
			}
                    instructionCount++;
		}
		
		
		this.instrumentedCodeLength = this.codeLength;

		this.returnInstructionCount = this.returnInstructionHandleList.size();
                instStack.clear();
            }
											
            this.loadedMethodInstrumentationPlans = loadMethodInstrumentationPlans(); 

            // Non-static synchronized methods are converted to synchronized blocks.

            if (null != this.instructionList) {
                // Only instance methods are rewritten. The flag is cleared and an ALOAD 0 /
                // MONITORENTER pair is put at the start of the body. The matching MONITOREXIT is
                // injected both as epilogue and as handler code, so the monitor is released on
                // every return and throw. Static synchronized methods keep their flag.
                final boolean rewriteMethod = !this.methodGen.isStatic();

                if (this.methodGen.isSynchronized()) {
                    if (rewriteMethod) {
                        this.methodGen.setAccessFlags(this.methodGen.getAccessFlags()&~Constants.ACC_SYNCHRONIZED);
                        final String clazzName = getClassName();

                        final InstructionList sprologue = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            sprologue.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            sprologue.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {
                            sprologue.append(new ALOAD(0));
                        }

                        final InstructionHandle monitorenter = sprologue.append(new MONITORENTER());
                        // The monitor entry goes into the body itself, not the prologue list, so
                        // it counts toward codeLength and lies inside the catch-all range.
                        this.codeLength += getCodeLength(sprologue);
                        this.instructionList.insert(sprologue);

                        final InstructionList sepilogue = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            sepilogue.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            sepilogue.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {                            
                            sepilogue.append(new ALOAD(0));
                        }

                        sepilogue.append(new MONITOREXIT());
                        final InstructionList shandler = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            shandler.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            shandler.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {                            
                            shandler.append(new ALOAD(0));
                        }
                        
                        shandler.append(new MONITOREXIT());
                        inject(null, sepilogue, shandler);

                        // Put first in the target list with ordinal 0, ahead of any MONITORENTER
                        // found in the body.
                        this.targetInstructionHandleList.add(0, monitorenter);

                        this.ordinals.put(monitorenter, new Integer(0));
                    }
                }
            }
                            
            return true;
	}
	
	public void inject(final InstructionList nprologueInstructionList) {
		final int nprologueCodeLength = getCodeLength(nprologueInstructionList);
				
		int ninstrumentedCodeLength = 
			this.prologueCodeLength + nprologueCodeLength + 1 + this.codeLength + 
			(this.returnInstructionCount * (4 + this.epilogueCodeLength));
				
		if (0 < this.exceptionHandlerCodeLength) {
			ninstrumentedCodeLength += (5 + this.exceptionHandlerCodeLength);
                        
                        if (-1 != this.exceptionLocalVariable) {
                            if (this.exceptionLocalVariable <= Constants.MAX_BYTE) {
                                if (this.exceptionLocalVariable <= 3) {
                                    ninstrumentedCodeLength += 2;
                                } else {
                                    ninstrumentedCodeLength += 6;
                                }
                            } else {
                                ninstrumentedCodeLength += 12;
                            }
                        }
		}

		// Only the prologue grows here, but the whole-method estimate is checked before anything
		// is appended.
		if (ninstrumentedCodeLength >= NGInstrumentationEngine.codeLengthLimit) {
			throw new ByteCodeLimitExceededException("codeLength");
		}
						
		if (null != nprologueInstructionList) {
			getPrologueInstructionList().append(nprologueInstructionList);
		}
				
		this.prologueCodeLength += nprologueCodeLength;
                
		this.instrumentedCodeLength = ninstrumentedCodeLength;
	}
		
	public void inject(final InstructionList nprologueInstructionList, final InstructionList nepilogueInstructionList, final InstructionList nexceptionHandlerInstructionList) {
		final int nprologueCodeLength = getCodeLength(nprologueInstructionList);
		final int nepilogueCodeLength = getCodeLength(nepilogueInstructionList);
		final int nexceptionHandlerCodeLength = getCodeLength(nexceptionHandlerInstructionList);
								
		int ninstrumentedCodeLength = 
			this.prologueCodeLength + nprologueCodeLength + 1 + this.codeLength + 
			(this.returnInstructionCount * (1 + this.epilogueCodeLength + nepilogueCodeLength));

		if (0 < (this.exceptionHandlerCodeLength + nexceptionHandlerCodeLength)) {
			ninstrumentedCodeLength += (5 + this.exceptionHandlerCodeLength + nexceptionHandlerCodeLength);

                        if (-1 != this.exceptionLocalVariable) {
                            if (this.exceptionLocalVariable <= Constants.MAX_BYTE) {
                                if (this.exceptionLocalVariable <= 3) {
                                    ninstrumentedCodeLength += 2;
                                } else {
                                    ninstrumentedCodeLength += 6;
                                }
                            } else {
                                ninstrumentedCodeLength += 12;
                            }
                        }
		}
			
		if (NGInstrumentationEngine.verbose) {
                    NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "code", new Integer(this.codeLength), "prologue", new Integer(this.prologueCodeLength) , new Integer(nprologueCodeLength), "return", new Integer(this.returnInstructionCount), "epilogue", new Integer(this.epilogueCodeLength), new Integer(nepilogueCodeLength), "handler", new Integer(this.exceptionHandlerCodeLength), new Integer(nexceptionHandlerCodeLength), "estimate", new Integer(ninstrumentedCodeLength) });
		}

		// The limit is checked before any list or length changes, so a rejected injection leaves
		// this method's state unchanged. Example: code 100, no earlier prologue or epilogue, new
		// prologue 10, new epilogue 4, 2 returns and no handler gives 0 + 10 + 1 + 100 + 2 * (1 +
		// 0 + 4) = 121.
		if (ninstrumentedCodeLength >= NGInstrumentationEngine.codeLengthLimit) {
			throw new ByteCodeLimitExceededException("codeLength");
		}
						
		if (null != nprologueInstructionList) {
			getPrologueInstructionList().append(nprologueInstructionList);
		}
				
		this.prologueCodeLength += nprologueCodeLength;
				
		if (null != nepilogueInstructionList) {
			// Epilogue and handler code are inserted at the front, so the latest injection runs
			// first on exit. Prologue code is appended and runs in injection order, so paired
			// injections nest.
			getEpilogueInstructionList().insert(nepilogueInstructionList); // Force the code to be applied in order
		}
				
		this.epilogueCodeLength += nepilogueCodeLength;
				
		if (null != nexceptionHandlerInstructionList) {
			getExceptionHandlerInstructionList().insert(nexceptionHandlerInstructionList); // Force the code to be applied in order
		}
	
		this.exceptionHandlerCodeLength += nexceptionHandlerCodeLength;
				
		this.instrumentedCodeLength = ninstrumentedCodeLength;
	}
		
        public void finalCommit() {
            // Runs at most once. The flag is set before the code check, so a method without code
            // is also marked done. Without requiresCommit nothing is written.
            if (this.finalCommitExecuted) {
                return;
            }

            if (!this.requiresCommit) {
                return;
            }

            this.finalCommitExecuted = true;

            if (null == this.instructionList) {
                if (NGInstrumentationEngine.debug) {
                    NGInstrumentationEngine.trace.log(TraceLevel.DEBUG, this, "instructionList is null in finalCommit()", new Object[] { this.methodName, this.signature });
                }

                return;
            }

            for (final Iterator instructionInfoIterator = this.instructionInfoList.iterator(); instructionInfoIterator.hasNext();) {
                final InstructionInfo instructionInfo = (InstructionInfo) instructionInfoIterator.next();

                instructionInfo.finalCommit();
            }

            if (null != this.epilogueInstructionList) {
                // Returns are expanded before the prologue and handler are added, while the list
                // still holds only the body. Each return handle is kept and turned into a NOP, so
                // branches aimed at it now run the epilogue. A fresh copy of the epilogue plus the
                // original return is appended after it, since one instruction list cannot serve
                // several sites.
                for (final Iterator returnHandleIterator = this.returnInstructionHandleList.iterator(); returnHandleIterator.hasNext();) {
                    final InstructionHandle instructionHandle = (InstructionHandle) returnHandleIterator.next();
                    final Instruction instruction = instructionHandle.getInstruction();
                    instructionHandle.setInstruction(new NOP());

                    final InstructionList epilogueInstructionListCopy = this.epilogueInstructionList.copy();

                    // When a return local exists, the value on the stack is stored before the
                    // epilogue and reloaded after it, so the epilogue runs with the return value
                    // off the stack.
                    if (0 <= this.returnLocalVariable) {
                        final Type type = ((ReturnInstruction) instruction).getType();

                        epilogueInstructionListCopy.insert(NGInstrumentationEngine.this.saveReturnValueFromStack(type, this.returnLocalVariable));
                        epilogueInstructionListCopy.append(NGInstrumentationEngine.this.restoreReturnValueToStack(type, this.returnLocalVariable));
                    }
                    epilogueInstructionListCopy.append(instruction);

                    final InstructionHandle next = epilogueInstructionListCopy.getEnd();
                    this.instructionList.append(instructionHandle, epilogueInstructionListCopy);
                    NGInstrumentationEngine.this.adjustExceptionHandlers(instructionHandle, next);
                }
            }

            // The NOP is inserted first and the prologue then goes ahead of it, so the prologue
            // lies outside the catch-all range that starts at this NOP.
            final InstructionHandle startTry = this.instructionList.insert(new NOP());

            if (null != this.prologueInstructionList) {
                this.instructionList.insert(this.prologueInstructionList);
            }

            if (null != this.exceptionHandlerInstructionList) {
                // The exception local is allocated only when handler code exists; -1 means none
                // yet.
                if (0 > this.exceptionLocalVariable) {
                    this.exceptionLocalVariable = addLocalVariable("exception", "Ljava/lang/Throwable;"); 
                }

                // The catch-all handler has a null catch type. It stores the throwable, runs the
                // handler code, then reloads and rethrows it, so the exception still propagates.
                final InstructionHandle catcher = this.instructionList.append(new ASTORE(this.exceptionLocalVariable));
                this.instructionList.append(this.exceptionHandlerInstructionList);
                this.instructionList.append(new ALOAD(this.exceptionLocalVariable));
                this.instructionList.append(new ATHROW());
                NGInstrumentationEngine.this.appendExceptionHandler(startTry, catcher, catcher, null);
            }

            this.methodGen.removeExceptionHandlers();

            final CodeExceptionGen[] cegs = (CodeExceptionGen[]) this.handlers.toArray(new CodeExceptionGen[0]);
            for (int i = 0; i < cegs.length; i++) {
                final CodeExceptionGen ceg = cegs[i];
                // The stored end is exclusive. Its predecessor is now the last instruction before
                // it, which includes any epilogue code appended after a covered return, so the
                // range widens to cover that code.
                final InstructionHandle inclusive = ceg.getEndPC().getPrev();
                
                this.methodGen.addExceptionHandler(ceg.getStartPC(), inclusive, ceg.getHandlerPC(), ceg.getCatchType());
            }

            if (null != NGInstrumentationEngine.testCoordinator &&
                NGInstrumentationEngine.testCoordinator.isInstrumentationSetRecordingEnabled() &&
                null != this.instrumentationSet &&
                0 < this.instrumentationSet.size()) {
                Attribute preciseInstr = 
                    NGInstrumentationEngine.this.pjc.findAttribute("PreciseInstr", this.methodGen.getAttributes());

                // Any existing PreciseInstr attribute is removed first, so the method carries only
                // one.
                if (null != preciseInstr) {
                    this.methodGen.removeAttribute(preciseInstr);
                }

                preciseInstr = NGInstrumentationEngine.this.pjc.createAttribute("PreciseInstr",this.instrumentationSet.toByteArray());

                if (null != preciseInstr) {
                    this.methodGen.addAttribute(preciseInstr);
                }
            }

            this.methodGen.setInstructionList(this.instructionList);

            if (NGInstrumentationEngine.verbose) {
                NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "estimate", new Integer(this.instrumentedCodeLength), "actual", new Integer(getCodeLength(this.instructionList)) });
            }

            if (null != this.instrumentationSet && null != NGInstrumentationEngine.this.outputAudit) {
                NGInstrumentationEngine.this.instrumentedClassInstanceHandle.setInstrumentationSet(this.method, this.instrumentationSet);
                NGInstrumentationEngine.this.outputAudit.put(new Integer(this.method), this.instrumentationSet);
            }

            if (NGInstrumentationEngine.debug) {
                NGInstrumentationEngine.trace.log(TraceLevel.DEBUG, this, "code_length", new Object[] { this.methodName, this.signature, new Integer(this.codeLength), new Integer(this.prologueCodeLength), new Integer(this.epilogueCodeLength), new Integer(this.exceptionHandlerCodeLength), new Integer(this.instrumentedCodeLength) });
            }

            NGInstrumentationEngine.this.pjc.instrument(this.methodGen);
	}
    }

	protected final ClassInfo classInfo = new ClassInfo();
	
	protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;
        private Map outputAudit;
    
    private static TestCoordinator testCoordinator;
    
    private NGPreciseJavaClass pjc;

    private static boolean fixUpBranches = true;
    private static String verifier = "<strict>";
    /**
     * Estimates equal to or above this throw ByteCodeLimitExceededException.
     */
    private static int codeLengthLimit = 65535;
    private static boolean debug;
    private static boolean verbose;
    private static boolean ignoreJikes = false;
}
