/*
 * Decodes one record of an instrumented class into parallel arrays: per-method arrays indexed by
 * method number, with inner per-callee rows indexed by callee position. Either constructor first
 * sizes the per-method arrays with allocate, then read fills them and creates the per-callee rows.
 * The getters pick values from these arrays and pass class, method and signature questions on to
 * the ClassInstanceData. As a PackedCallerInstrumentationSet it hands out packed bits and logger
 * descriptors but stores nothing new. Each conditional byte holds its enabled flag in bit 0x80 and
 * a client type tag in the low seven bits.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.runtime.instrumentation.Caller;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A snapshot of the instrumentation and metrics of an instrumented class: for each method its
 * instruction counts, conditionals and accumulators, and for each of its callees the call, its
 * conditional, its accumulators and, for an indirect callee found by call correlation, the
 * direct callee through which it was reached. It is read from the record that
 * {@link InstrumentedClassInstanceHandle#writeInstrumentedClassInstanceData} writes; the callees
 * of a method are its direct callees followed by its indirect ones.
 */
public final class InstrumentedClassInstanceData implements Serializable, PackedCallerInstrumentationSet
{
   private static final long serialVersionUID = 1L;

   /**
    * Each accumulator takes two longs, change then total, so the accumulator rows are twice these
    * lengths.
    */
   private static final int CALLEE_ACCUMULATORS_LENGTH = CalleeAccumulatorType.getValues().size();

   private static final int CALLER_ACCUMULATORS_LENGTH = CallerAccumulatorType.getValues().size();

   /**
    * Takes a snapshot of the instrumented handle, through the record that it writes.
    */
   InstrumentedClassInstanceData(InstrumentedClassInstanceHandle handle, ClassInstanceData classInstanceData)
   {
      this.classInstanceData = classInstanceData;
      int methodCount = classInstanceData.getMethodCount();
      allocate(methodCount);
      try
      {
         // The handle's record is written to memory and read back at once, so the snapshot is
         // built from deserialized copies rather than from the handle's own objects.
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(buffer);
         handle.writeInstrumentedClassInstanceData(out, 3);
         out.close();
         read(new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray())), methodCount);
      }
      catch (Exception unexpected)
      {
         // A failure of any kind while writing or reading becomes this unchecked exception; only
         // the exception's string form is kept, not the exception as a cause.
         throw new IllegalStateException(String.valueOf(unexpected));
      }
   }

   /**
    * Reads the record of an instrumented class from the stream.
    */
   InstrumentedClassInstanceData(ClassInstanceData classInstanceData, ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      this.classInstanceData = classInstanceData;
      // allocate has to come first, because read writes straight into the per-method arrays it
      // creates.
      allocate(classInstanceData.getMethodCount());
      read(in, classInstanceData.getMethodCount());
   }

   /**
    * Only the per-method level is sized here; per-callee rows stay null because each method's
    * callee count is known only once read reaches it.
    */
   private void allocate(int methodCount)
   {
      directCalleeCounts = new int[methodCount];
      instrumentationSets = new byte[methodCount][];
      instructionCounts = new int[methodCount][4];
      calleeConditionals = new byte[methodCount][2];
      calleeAccumulators = new long[methodCount][2 * CALLEE_ACCUMULATORS_LENGTH];
      calls = new Object[methodCount][][];
      callerConditionals = new byte[methodCount][];
      packedBits = new short[methodCount][];
      loggerDescriptors = new LoggerDescriptor[methodCount][];
      indirectCallers = new int[methodCount][];
      callerAccumulators = new long[methodCount][][];
   }

   private void read(ObjectInputStream in, int methodCount) throws IOException, ClassNotFoundException
   {
      // A record must start with the -1 marker, else it is rejected before anything is stored.
      if (in.readInt() != -1)
         throw new IOException("unversioned instrumented class record");
      int version = in.readInt();
      lengthBeforeInstrumentation = in.readInt();
      lengthAfterInstrumentation = in.readInt();
      // Only version 3 records carry a metrics class count; older ones leave it 0.
      metricsClassCount = version == 3 ? in.readInt() : 0;
      for (int method = 0; method < methodCount; method++)
      {
         int calleeCount = in.readInt();
         // The record gives the direct count, then the indirect count. With 3 direct and 2
         // indirect, count is 5: indexes 0 to 2 are direct, 3 and 4 indirect.
         int count = calleeCount + in.readInt();
         directCalleeCounts[method] = calleeCount;
         instrumentationSets[method] = (byte[])in.readObject();
         for (int i = 0; i < 4; i++)
            instructionCounts[method][i] = in.readShort() & 0xFFFF;
         calls[method] = new Object[count][];
         callerConditionals[method] = new byte[count];
         packedBits[method] = new short[count];
         loggerDescriptors[method] = new LoggerDescriptor[count];
         indirectCallers[method] = new int[count];
         callerAccumulators[method] = new long[count][2 * CALLER_ACCUMULATORS_LENGTH];
         for (int callee = 0; callee < calleeCount; callee++)
         {
            // Array initializers are evaluated left to right, so the four fields are taken in
            // stream order: class name, method name, signature, call type.
            calls[method][callee] = new Object[] { in.readUTF(), in.readUTF(), in.readUTF(), in.readObject() };
            // Versions 0 and 1 store only an enabled flag; toRaw turns it into a byte tagged with
            // the unknown client type.
            callerConditionals[method][callee] = version <= 1 ? toRaw(in.readBoolean()) : in.readByte();
            // Packed bits and a logger descriptor exist only in version 3 records; otherwise they
            // stay 0 and null.
            if (version == 3)
            {
               packedBits[method][callee] = in.readShort();
               loggerDescriptors[method][callee] = (LoggerDescriptor)in.readObject();
            }
            indirectCallers[method][callee] = -1;
         }
         for (int i = 0; i < 2; i++)
            calleeConditionals[method][i] = version <= 1 ? toRaw(in.readBoolean()) : in.readByte();
         // each metrics class adds its changes and totals, callee accumulators first
         while (in.readBoolean())
         {
            // A true flag comes before each block and false ends them. A block holds the callee
            // accumulator pairs, then each direct callee's caller accumulator pairs in turn;
            // indirect callees have none here.
            for (int i = 0; i < CALLEE_ACCUMULATORS_LENGTH + CALLER_ACCUMULATORS_LENGTH * calleeCount; i++)
            {
               long change = in.readLong();
               long total = in.readLong();
               // Say the callee length is 2, the caller length is 3 and there are 2 direct
               // callees: a block has 2 + 3 * 2 = 8 pairs. At i = 6 the row is callee (6 - 2) / 3
               // = 1 and the slot is (6 - 2) % 3 = 1.
               long[] accumulators = i < CALLEE_ACCUMULATORS_LENGTH
                  ? calleeAccumulators[method]
                  : callerAccumulators[method][(i - CALLEE_ACCUMULATORS_LENGTH) / CALLER_ACCUMULATORS_LENGTH];
               int index = i < CALLEE_ACCUMULATORS_LENGTH ? i : (i - CALLEE_ACCUMULATORS_LENGTH) % CALLER_ACCUMULATORS_LENGTH;
               // Adding rather than assigning sums the blocks of every metrics class into one
               // change and one total per slot.
               accumulators[2 * index] += change;
               accumulators[2 * index + 1] += total;
            }
         }
         // Indirect callees come after the accumulator blocks and carry no conditional, packed
         // bits or descriptor, so those stay 0 and null.
         for (int callee = calleeCount; callee < count; callee++)
         {
            calls[method][callee] = new Object[] { in.readUTF(), in.readUTF(), in.readUTF(), in.readObject() };
            indirectCallers[method][callee] = in.readInt();
            // Only the first two caller accumulator pairs are stored for an indirect callee; they
            // are assigned, and any further pairs stay zero.
            for (int index = 0; index < 2; index++)
            {
               callerAccumulators[method][callee][2 * index] = in.readLong();
               callerAccumulators[method][callee][2 * index + 1] = in.readLong();
            }
         }
      }
   }

   private static byte toRaw(boolean enabled)
   {
      // Enabled sets bit 0x80 over the tag; the readers mask with 0x7F to get the tag back and
      // with 0x80 to get the flag.
      return (byte)(ClientType.UNKNOWN.tag | (enabled ? 0x80 : 0));
   }

   // ===========================================================
   // the class and its methods
   // ===========================================================

   public String getClassName()
   {
      return classInstanceData.getClassName();
   }

   public int getMethodCount()
   {
      return classInstanceData.getMethodCount();
   }

   public String getMethodName(int method)
   {
      return classInstanceData.getMethodName(method);
   }

   public String getSignature(int method)
   {
      return classInstanceData.getSignature(method);
   }

   public int getLengthBeforeInstrumentation()
   {
      return lengthBeforeInstrumentation;
   }

   public int getLengthAfterInstrumentation()
   {
      return lengthAfterInstrumentation;
   }

   public int getMetricsClassCount()
   {
      return metricsClassCount;
   }

   public int getInstructionCount(int method)
   {
      return instructionCounts[method][0];
   }

   public int getBranchInstructionCount(int method)
   {
      return instructionCounts[method][1];
   }

   public int getBackwardBranchInstructionCount(int method)
   {
      return instructionCounts[method][2];
   }

   public int getInvokeInstructionCount(int method)
   {
      return instructionCounts[method][3];
   }

   /**
    * The monitor enter instructions of the method, which it holds as callees.
    */
   public int getMonitorEnterInstructionCount(int method)
   {
      int count = 0;
      // Only direct callees are scanned, so monitor enters are counted from the calls recorded
      // with the MONITORENTER call type.
      for (int callee = 0; callee < directCalleeCounts[method]; callee++)
      {
         if (CallType.MONITORENTER.equals(getCallType(method, callee)))
            count++;
      }
      return count;
   }

   /**
    * The instrumentation of the method, with the callers packed into the callees' bits.
    */
   public InstrumentationSet getInstrumentationSet(int method)
   {
      InstrumentationSet instrumentationSet;
      try
      {
         instrumentationSet = new InstrumentationSet(instrumentationSets[method]);
      }
      catch (Exception unexpected)
      {
         // If building the set from the stored bytes throws anything, an empty set is used, so the
         // callers below are still added.
         instrumentationSet = new InstrumentationSet();
      }
      for (int callee = 0; callee < directCalleeCounts[method]; callee++)
      {
         // Each factory gets this snapshot with the method and callee indexes; a null result is
         // skipped.
         Caller[] callers = {
            FixedCaller.getFixedCaller(this, method, callee),
            ConditionalCaller.getConditionalCaller(this, method, callee),
            SurveyCaller.getSurveyCaller(this, method, callee) };
         for (int i = 0; i < callers.length; i++)
         {
            if (callers[i] != null)
               instrumentationSet.add(callers[i]);
         }
      }
      return instrumentationSet;
   }

   public boolean isConditionalEnabled(int method, CalleeConditionalType type)
   {
      // The flag is bit 0x80 of the byte at the conditional type's index; the tag is read from the
      // same byte below.
      return (calleeConditionals[method][type.index] & 0x80) != 0;
   }

   public ClientType getClientTypeOfConditional(int method, CalleeConditionalType type)
   {
      return ClientType.findByTag(calleeConditionals[method][type.index] & 0x7F);
   }

   public long getAccumulator(int method, CalleeAccumulatorType type)
   {
      // Totals sit in the odd slot of each pair and changes in the even slot.
      return calleeAccumulators[method][2 * type.index + 1];
   }

   public long getChangeInAccumulator(int method, CalleeAccumulatorType type)
   {
      return calleeAccumulators[method][2 * type.index];
   }

   // ===========================================================
   // the callees of a method
   // ===========================================================

   /**
    * The number of callees of the method, direct and indirect.
    */
   public int getCalleeCount(int method)
   {
      // Because the indirect callees follow the direct ones, any index at or above the method's
      // direct callee count is indirect.
      return calls[method].length;
   }

   public String getClassName(int method, int callee)
   {
      return (String)calls[method][callee][0];
   }

   public String getMethodName(int method, int callee)
   {
      return (String)calls[method][callee][1];
   }

   public String getSignature(int method, int callee)
   {
      return (String)calls[method][callee][2];
   }

   public CallType getCallType(int method, int callee)
   {
      return (CallType)calls[method][callee][3];
   }

   /**
    * The direct callee through which an indirect callee was reached, or -1 for a direct callee.
    */
   public int getIndirectCaller(int method, int callee)
   {
      return indirectCallers[method][callee];
   }

   public boolean isConditionalEnabled(int method, int callee, CallerConditionalType type)
   {
      // Each callee has a single conditional byte, so every conditional type gives the same
      // answer.
      return (callerConditionals[method][callee] & 0x80) != 0;
   }

   public ClientType getClientTypeOfConditional(int method, int callee, CallerConditionalType type)
   {
      return ClientType.findByTag(callerConditionals[method][callee] & 0x7F);
   }

   public long getAccumulator(int method, int callee, CallerAccumulatorType type)
   {
      return callerAccumulators[method][callee][2 * type.index + 1];
   }

   public long getChangeInAccumulator(int method, int callee, CallerAccumulatorType type)
   {
      return callerAccumulators[method][callee][2 * type.index];
   }

   // ===========================================================
   // PackedCallerInstrumentationSet
   // ===========================================================

   /**
    * A snapshot takes no new instrumentation.
    */
   public boolean addCallerInstrumentation(int method, Caller instrumentation)
   {
      return false;
   }

   public int getPackedCallerInstrumentationBits(int method, int callee, int bitOffset, int mask)
   {
      // The short is sign-extended before the shift, so the mask decides which bits remain. Packed
      // bits 0x34, offset 4 and mask 0x7 give (0x34 >> 4) & 0x7 = 3.
      return (packedBits[method][callee] >> bitOffset) & mask;
   }

   public LoggerDescriptor getLoggerDescriptor(int method, int callee)
   {
      return loggerDescriptors[method][callee];
   }

   private final ClassInstanceData classInstanceData;

   private int lengthBeforeInstrumentation;

   private int lengthAfterInstrumentation;

   private int metricsClassCount;

   /**
    * Per method: callee indexes below this value are direct, the rest indirect.
    */
   private int[] directCalleeCounts;

   /**
    * Raw instrumentation bytes, turned into a set only when getInstrumentationSet is called.
    */
   private byte[][] instrumentationSets;

   /** Per method: instructions, branches, backward branches, invokes. */
   private int[][] instructionCounts;

   /**
    * Per method: two bytes, indexed by the callee conditional type's index.
    */
   private byte[][] calleeConditionals;

   /** Per method: change and total of each callee accumulator. */
   private long[][] calleeAccumulators;

   /** Per method and callee: class name, method name, signature, call type. */
   private Object[][][] calls;

   /**
    * Per method and callee: one conditional byte, set only for direct callees.
    */
   private byte[][] callerConditionals;

   /**
    * Per method and callee: packed caller bits, nonzero only in version 3 records.
    */
   private short[][] packedBits;

   private LoggerDescriptor[][] loggerDescriptors;

   /**
    * Per method and callee: -1 for a direct callee, else the index of a direct callee.
    */
   private int[][] indirectCallers;

   /** Per method and callee: change and total of each caller accumulator. */
   private long[][][] callerAccumulators;
}
