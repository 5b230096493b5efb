/*
 * Builds a modified copy of the runtime class library as a JAR at the output file, using BCEL to
 * rewrite class files read through this class's own class loader. Every class read goes through a
 * byte cache, and every rewritten class is put back into that cache, so the patches in execute
 * build on one another in call order. The define methods of java.lang.ClassLoader get a generated
 * wrapper that passes the class bytes through a static instrument hook before the original define
 * runs, and java.lang.Thread gets an extra public field. Diagnostic settings can also add
 * reporting hooks and toString methods to class-path classes. Once patching is done, execute
 * queues a launcher class and an XML description of the running VM, then writes every queued entry
 * once, in the order it was first queued.
 */
package com.sydalia.javaperf.apl.tools.modrt;

import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.util.Pattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumber;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.I2B;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LineNumberGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.Type;

/**
 * Runs once per output JAR: configure it with the setters and setModifications, call execute, and
 * read the mode lists afterwards. As an XMLGenerator it also supplies the XML document that
 * execute embeds in the JAR.
 */
public class ModRT implements XMLGenerator {
  /**
   * Written as the text of the version element by generateXML.
   */
  public static final String VERSION = "1.1";

  /**
   * Destination JAR file; execute creates its parent directories if they are missing and
   * overwrites the file.
   */
  private File out;

  public ModRT(File out) {
    this.out = out;
  }

  /**
   * Optional; when null, generateXML leaves out the executable-path element.
   */
  private String executablePath;

  public String getExecutablePath() {
    return executablePath;
  }

  public void setExecutablePath(String executablePath) {
    this.executablePath = executablePath;
  }

  /**
   * generateXML writes this only when it is greater than zero, so the default 0 means unknown.
   */
  private long executableSize;

  public long getExecutableSize() {
    return executableSize;
  }

  public void setExecutableSize(long executableSize) {
    this.executableSize = executableSize;
  }

  /**
   * generateXML writes this only when it is greater than zero, so the default 0 means unknown.
   */
  private long executableTimestamp;

  public long getExecutableTimestamp() {
    return executableTimestamp;
  }

  public void setExecutableTimestamp(long executableTimestamp) {
    this.executableTimestamp = executableTimestamp;
  }

  /**
   * Returns a new Properties filled from the live system properties, so a caller can change the
   * result without touching System.getProperties().
   */
  public Properties getSystemProperties() {
    Properties systemProperties = new Properties();
    systemProperties.putAll(System.getProperties());
    return systemProperties;
  }

  /**
   * Returns the live list rather than a copy, so a caller's changes show up in the XML that
   * execute embeds.
   */
  public List getSupportedModes() {
    return supportedModes;
  }

  /**
   * Live list of modes. execute adds "rt" to it while checking each ClassLoader patch and removes
   * it again only on success.
   */
  public List getUnsupportedModes() {
    return unsupportedModes;
  }

  /**
   * Copies the list so later changes to the caller's list have no effect. Every entry must be a
   * Pattern, because isModificationEnabled casts each one. Passing null enables every
   * modification, while an empty list enables none.
   */
  public void setModifications(List modifications) {
    if (modifications != null) {
      this.modifications = new ArrayList(modifications);
    } else {
      this.modifications = null;
    }
  }

  /**
   * Prefixes each line with "@@@" and the runtime class name, so subclasses report under their own
   * names.
   */
  private void diagnostic(String message) {
    System.out.println("@@@ " + getClass().getName() + ":" + message);
  }

  /**
   * Entries are not written to the JAR as the patches run. Each step queues its bytes through
   * putResourceInJAR, and the loop at the end writes them all. Because the manifest is queued
   * first, it is the first entry in the file. The diagnostic setting picks the steps: "only" skips
   * the ClassLoader and Thread patches and runs the diagnostic hooks alone, "true" runs both, and
   * any other value (the default is "false") runs the patches only. Matching ignores case.
   */
  public void execute() throws Exception {
    diagnostic("Modifying rt.jar ...");
    JarOutputStream jar = null;
    FileOutputStream fileOut = null;
    try {
      // getParentFile returns null for a bare file name, and mkdirs is skipped in that case.
      File parent = out.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      fileOut = new FileOutputStream(out);
      // fileOut is kept in its own variable so the finally block can still close it if creating
      // the JarOutputStream fails.
      jar = new JarOutputStream(fileOut);

      // Embed the meta-data
      embedManifest(jar);

      if (!diagnostic.equalsIgnoreCase("only")) {
        // Each define variant is patched only when the parsed ClassLoader declares a method with
        // that name, so a library that has only defineClass1 and defineClass2, for example, is
        // patched for those two. The check reads through the cache, so it sees any earlier patch.
        if (isMethodDeclared("java.lang.ClassLoader", "defineClass0")) {
          // Remembers whether "rt" was already unsupported before this check. If it was, success
          // here must not clear it, so one failed patch keeps "rt" unsupported for every later
          // check in this run.
          boolean isRTMode = unsupportedModes.contains("rt");
          // "rt" is marked unsupported before the attempt, so a disabled modification or a patch
          // that returns false leaves it marked.
          unsupportedModes.add("rt");
          // && short-circuits: a patch runs only when its modification is enabled, and "rt" is
          // removed only when the patch returned true and "rt" was not there before. If the patch
          // throws, the exception leaves execute with "rt" still in the list.
          if (isModificationEnabled("java.lang.ClassLoader.defineClass0") && patchDefineClass0(jar) && !isRTMode) {
            unsupportedModes.remove("rt");
          }
        }

        if (isMethodDeclared("java.lang.ClassLoader", "defineClass1")) {
          boolean isRTMode = unsupportedModes.contains("rt");
          unsupportedModes.add("rt");
          if (isModificationEnabled("java.lang.ClassLoader.defineClass1") && patchDefineClass1(jar) && !isRTMode) {
            unsupportedModes.remove("rt");
          }
        }

        if (isMethodDeclared("java.lang.ClassLoader", "defineClass2")) {
          boolean isRTMode = unsupportedModes.contains("rt");
          unsupportedModes.add("rt");
          if (isModificationEnabled("java.lang.ClassLoader.defineClass2") && patchDefineClass2(jar) && !isRTMode) {
            unsupportedModes.remove("rt");
          }
        }

        if (isMethodDeclared("java.lang.ClassLoader", "defineClassImpl")) {
          boolean isRTMode = unsupportedModes.contains("rt");
          unsupportedModes.add("rt");
          if (isModificationEnabled("java.lang.ClassLoader.defineClassImpl") && patchDefineClassImpl(jar) && !isRTMode) {
            unsupportedModes.remove("rt");
          }
        }

        // Thread is patched only when enabled, and its result does not affect the mode lists.
        if (isModificationEnabled("java.lang.Thread")) {
          patchThread(jar);
        }
      }

      // These diagnostic patches read through the cache. patchLoadClass therefore rewrites the
      // ClassLoader bytes that already carry any define wrappers added above, instead of the
      // untouched original.
      if (diagnostic.equalsIgnoreCase("only") || diagnostic.equalsIgnoreCase("true")) {
        // Patch the classes
        addToString("sun/misc/URLClassPath$Loader.class", "Loader", "base", "Ljava/net/URL;");
        addToString("sun/misc/URLClassPath$FileLoader.class", "FileLoader", "dir", "Ljava/io/File;");
        addToString("sun/misc/URLClassPath$JarLoader.class", "JarLoader", "csu", "Ljava/net/URL;");
        // Adds RuntimeReporter calls around resource lookups in URLClassPath. That class is queued
        // by addRuntimeReporter below, and the patched code links against it by name.
        patchGetResource("sun/misc/URLClassPath.class");
        patchLoadClass("java/lang/ClassLoader.class");
        // Queues RuntimeReporter itself, which the patched getResource and loadClass methods call.
        addRuntimeReporter();
      }

      // Embed the main class
      embedRTJarMain(jar);

      // Embed the XML
      embedXML(jar);

      // Add in any resources that we've modified
      Iterator resourceNames = outboundResourceNames.iterator();
      // Names are kept in first-queued order and each appears once, while the map holds the latest
      // bytes. A class patched several times, such as ClassLoader, is therefore written once with
      // its final bytes. JarOutputStream rejects a second entry with the same name.
      while (resourceNames.hasNext()) {
        String resourceName = (String)resourceNames.next();
        byte[] bytes = (byte[])outboundResources.get(resourceName);
        jar.putNextEntry(new JarEntry(resourceName));
        jar.write(bytes);
        jar.flush();
      }
    } finally {
      // Closing the JarOutputStream also closes fileOut. The second close is a no-op, but it still
      // matters when the jar stream was never created.
      close(jar);
      close(fileOut);
    }
  }

  /**
   * Returns true when no filter is set. Otherwise it returns true as soon as any Pattern matches
   * the dotted name, such as "java.lang.ClassLoader.defineClass1".
   */
  private boolean isModificationEnabled(String modification) {
    if (modifications == null) {
      return true;
    }
    Iterator patterns = modifications.iterator();
    while (patterns.hasNext()) {
      Pattern pattern = (Pattern)patterns.next();
      if (pattern.matches(modification)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the class declares any method with the given name, whatever its signature. The
   * class is read through the same cache the patches use, and displayLocation prints where the
   * class loader found it.
   */
  private boolean isMethodDeclared(String className, String methodName) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      // Turns a dotted name into a resource path, for example java.lang.ClassLoader becomes
      // java/lang/ClassLoader.class.
      String osClassName = className.replace('.', '/') + ".class";
      displayLocation(className, osClassName);

      in = getResourceAsStream(osClassName);
      javaClass = new ClassParser(in, osClassName).parse();
    } catch (IOException cause) {
      throw new Exception("Could not read " + className.replace('.', '/') + ".class...");
    } finally {
      close(in);
    }

    ClassGen classGen = new ClassGen(javaClass);
    classGen.getConstantPool();

    // The loop condition stops at the first method whose name matches.
    List methods = Arrays.asList(classGen.getMethods());
    Method declaredMethod = null;
    for (Iterator methodIterator = methods.iterator(); declaredMethod == null && methodIterator.hasNext();) {
      Method method = (Method)methodIterator.next();
      if (methodName.equals(method.getName())) {
        declaredMethod = method;
      }
    }

    return declaredMethod != null;
  }

  /**
   * Rewrites ClassLoader so every INVOKESPECIAL of defineClass0 inside it calls a new private
   * final wrapper with the same signature. The wrapper first calls the static
   * Instrumenter.instrument with this and the define arguments. When instrument returns a non-null
   * array, the wrapper swaps it in for the bytes and sets the offset to 0 and the length to the
   * array's length. The wrapper then calls the original defineClass0. Returns false, with a
   * message on stderr, when the method is missing or its signature does not start as expected. The
   * jar parameter is not used, because the result goes through putResourceInJAR.
   */
  private boolean patchDefineClass0(JarOutputStream jar) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream("java/lang/ClassLoader.class");
      javaClass = new ClassParser(in, "java/lang/ClassLoader.class").parse();
    } catch (IOException cause) {
      throw new Exception("Could not read java/lang/ClassLoader.class...");
    } finally {
      close(in);
    }

    // All changes are made on this ClassGen and its constant pool. The JavaClass produced at the
    // end is the one that gets cached and queued.
    ClassGen classGen = new ClassGen(javaClass);
    ConstantPoolGen constantPool = classGen.getConstantPool();

    List methods = Arrays.asList(classGen.getMethods());
    Method defineClass0 = null;
    for (Iterator methodIterator = methods.iterator(); defineClass0 == null && methodIterator.hasNext();) {
      Method method = (Method)methodIterator.next();
      if ("defineClass0".equals(method.getName())) {
        defineClass0 = method;
      }
    }

    if (defineClass0 == null) {
      System.err.println("java.lang.ClassLoader.defineClass0 not found.");
      return false;
    }

    // The full signature is reused unchanged for the redirect reference and for the final call to
    // the original, so the wrapper takes exactly the same arguments.
    String signature = defineClass0.getSignature();
    // Only the leading parameter types are checked: (String, byte[], int, int, ProtectionDomain).
    // The fixed local slots 1 to 5 that the wrapper passes to instrument rely on this prefix.
    if (!signature.startsWith("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;")) {
      System.err.println("java.lang.ClassLoader.defineClass0 does not have expected signature.");
      return false;
    }

    // The argument types come from the original method. They give the wrapper's parameter list and
    // drive the loop below that reloads each argument.
    Type[] argumentTypes = new MethodGen(defineClass0, classGen.getClassName(), constantPool).getArgumentTypes();
    int argumentCount = argumentTypes != null ? argumentTypes.length : 0;

    // Update all method code that invokes java.lang.ClassLoader#defineClass0
    boolean replacedMethod;
    // Every method of ClassLoader is scanned, and each one that calls defineClass0 is rebuilt with
    // the redirected call.
    Iterator methodIterator = methods.iterator();
    int instrumentedDefineClass0Ref = -1;
    while (methodIterator.hasNext()) {
      replacedMethod = false;
      Method method = (Method)methodIterator.next();
      MethodGen methodGen = new MethodGen(method, classGen.getClassName(), constantPool);
      InstructionList instructionHandles = methodGen.getInstructionList();
      // Native and abstract methods have no code, so getInstructionList returns null for them.
      if (instructionHandles == null) {
        // Nothing to do with this method because it has no code (abstract or native).
        continue;
      }
      Iterator instructionIterator = instructionHandles.iterator();
      while (instructionIterator.hasNext()) {
        InstructionHandle instructionHandle = (InstructionHandle)instructionIterator.next();
        Instruction instruction = instructionHandle.getInstruction();
        // Only INVOKESPECIAL calls are matched. A call to defineClass0 compiled as any other kind
        // of invoke is left alone.
        if (!(instruction instanceof INVOKESPECIAL)) {
          continue;
        }
        INVOKESPECIAL invokeSpecial = (INVOKESPECIAL)instruction;
        String className = invokeSpecial.getClassName(constantPool);
        String methodName = invokeSpecial.getName(constantPool);
        if (className.equals("java.lang.ClassLoader") && methodName.equals("defineClass0")) {
          // -1 means the reference has not been added yet, so the constant-pool entry for the
          // wrapper is created once and shared by every redirected call.
          if (instrumentedDefineClass0Ref == -1) {
            instrumentedDefineClass0Ref = constantPool.addMethodref("java/lang/ClassLoader", "$com$precise$javaperf$instrumenter$Instrumenter$defineClass0", signature);
          }
          invokeSpecial.setIndex(instrumentedDefineClass0Ref);
          // The whole instruction is replaced with an INVOKEVIRTUAL of the wrapper reference. Its
          // operand stack use matches the original call, because the signature is the same.
          instructionHandle.setInstruction(new INVOKEVIRTUAL(instrumentedDefineClass0Ref));
          replacedMethod = true;
        }
      }
      // The old Method is removed and a new one is added from the edited MethodGen. setMaxLocals
      // and setMaxStack recompute the limits before getMethod builds it.
      if (replacedMethod) {
        // Replace the method
        classGen.removeMethod(method);
        methodGen.setInstructionList(instructionHandles);
        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        method = methodGen.getMethod();
        classGen.addMethod(method);
      }
    }

    // Add the new instrument method
    InstructionList instructionList = new InstructionList();
    // Start of the wrapper body, marked as the start of the protected range for the catch-all
    // handler added below. Slots 0 to 5 hold this, the name, the bytes, the offset, the length and
    // the ProtectionDomain.
    InstructionHandle tryStart =            instructionList.append(new ALOAD(0));
                                            instructionList.append(new ALOAD(1));
                                            instructionList.append(new ALOAD(2));
                                            instructionList.append(new ILOAD(3));
                                            instructionList.append(new ILOAD(4));
                                            instructionList.append(new ALOAD(5));
                                            // The static hook returns the bytes to define, or null
                                            // to keep the original bytes.
                                            instructionList.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.instrumenter.Instrumenter", "instrument", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)[B")));
                                            // The result goes in local 6, the first slot after the
                                            // five checked parameters, so it can be null-checked
                                            // and then read twice.
                                            instructionList.append(new ASTORE(6));
                                            instructionList.append(new ALOAD(6));
    // A null result branches straight to the call of the original with the arguments unchanged.
    // The target is set once that instruction exists.
    IFNULL ifNull =                         new IFNULL(null);
                                            instructionList.append(ifNull);
                                            // For a non-null result the stack becomes array,
                                            // array, length. ISTORE 4 stores the length, ICONST 0
                                            // and ISTORE 3 set the offset, and ASTORE 2 replaces
                                            // the bytes. For example, a 3000-byte result gives
                                            // offset 0, length 3000 and the new array.
                                            instructionList.append(new ALOAD(6));
                                            instructionList.append(new DUP());
                                            instructionList.append(new ARRAYLENGTH());
                                            instructionList.append(new ISTORE(4));
                                            instructionList.append(new ICONST(0));
                                            instructionList.append(new ISTORE(3));
                                            instructionList.append(new ASTORE(2));
    // Jumps over the handler to the shared call of the original, whose target is set further down.
    GOTO gotoEnd =                          new GOTO(null);
                                            instructionList.append(gotoEnd);
    // Handler entry: the caught Throwable is on the stack, and printStackTrace uses it up.
    // Execution then falls through to the call of the original, so the class is still defined with
    // whatever arguments the locals hold.
    InstructionHandle catchStart =          instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.Throwable", "printStackTrace", "()V")));
    InstructionHandle loadThisTarget =      instructionList.append(new ALOAD(0));
    // Three paths meet at this ALOAD 0: the null result, the end of the swap, and the fall-through
    // from the handler.
    ifNull.setTarget(loadThisTarget);
    gotoEnd.setTarget(loadThisTarget);
    // Slot 0 is this, so the arguments start at slot 1.
    int index = 1;
    for (int argIndex = 0; argIndex < argumentCount; argIndex++) {
      // The codes are BCEL type tags. Tags 4, 5, 8, 9 and 10 load with ILOAD, 6 with FLOAD, 7 with
      // DLOAD and 11 with LLOAD, and the reference tags 13 to 16 load with ALOAD. For the checked
      // signature (String, byte[], int, int, ProtectionDomain), this gives ALOAD 1, ALOAD 2, ILOAD
      // 3, ILOAD 4, ALOAD 5.
      switch (argumentTypes[argIndex].getType()) {
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
          instructionList.append(new ILOAD(index));
          index++;
          break;
        case 6:
          instructionList.append(new FLOAD(index));
          index++;
          break;
        case 7:
          instructionList.append(new DLOAD(index));
          // Doubles and longs take two local slots, so the index moves on by two for them.
          index += 2;
          break;
        case 11:
          instructionList.append(new LLOAD(index));
          index += 2;
          break;
        case 13:
        case 14:
        case 15:
        case 16:
          instructionList.append(new ALOAD(index));
          index++;
          break;
      }
    }
                                            // This is built after the redirect loop has finished,
                                            // so this call still goes to the original
                                            // defineClass0. Redirecting it too would make the
                                            // wrapper call itself.
                                            instructionList.append(new INVOKESPECIAL(constantPool.addMethodref("java.lang.ClassLoader", "defineClass0", signature)));
                                            instructionList.append(new ARETURN());

    // Access flags 18: private final
    MethodGen instrumentedDefineClass0Gen = new MethodGen(18, Type.getType("Ljava/lang/Class;"), argumentTypes, null, "$com$precise$javaperf$instrumenter$Instrumenter$defineClass0", classGen.getClassName(), instructionList, constantPool);
    // A null catch type makes this a catch-all handler. Its range starts at the first instruction
    // and ends at the handler itself, and the handler code sits inside that same range.
    instrumentedDefineClass0Gen.addExceptionHandler(tryStart, catchStart, catchStart, (ObjectType)null);
    instrumentedDefineClass0Gen.setMaxLocals();
    instrumentedDefineClass0Gen.setMaxStack();
    // The method is built once here only to get final instruction positions. It is then reopened
    // to attach a line number table.
    Method instrumentedDefineClass0 = instrumentedDefineClass0Gen.getMethod();

    // Update the line numbers
    instrumentedDefineClass0Gen = new MethodGen(instrumentedDefineClass0, classGen.getClassName(), constantPool);
    // The instruction list of the rebuilt MethodGen belongs to the reopened method, so the
    // LineNumberGen entries point at its handles.
    instructionList = instrumentedDefineClass0Gen.getInstructionList();
    List lineNumbers = new LinkedList();
    Iterator instructionIterator = instructionList.iterator();
    int line = 1;
    while (instructionIterator.hasNext()) {
      lineNumbers.add(new LineNumberGen((InstructionHandle)instructionIterator.next(), line).getLineNumber());
      line++;
    }
    // The attribute length is 2 bytes for the entry count plus 4 bytes per entry (start pc and
    // line). For 25 entries that is 2 + 4*25 = 102.
    LineNumberTable lineNumberTable = new LineNumberTable(constantPool.addUtf8("LineNumberTable"), 2 + 4 * lineNumbers.size(), (LineNumber[])lineNumbers.toArray(new LineNumber[0]), constantPool.getConstantPool());
    instrumentedDefineClass0Gen.addAttribute(lineNumberTable);
    instrumentedDefineClass0 = instrumentedDefineClass0Gen.getMethod();

    // Add the method to the class
    classGen.addMethod(instrumentedDefineClass0);

    // Update the class in the JAR
    javaClass = classGen.getJavaClass();
    // Caching the rewritten bytes makes a later patch, isMethodDeclared or patchLoadClass read the
    // patched ClassLoader rather than the original.
    putResourceInJAR("java/lang/ClassLoader.class", javaClass.getBytes(), true);
    return true;
  }

  /**
   * Same rewrite as patchDefineClass0, for the variant whose parameters also end with a String
   * after the ProtectionDomain. The hook is Instrumenter1_5.instrument, which also receives that
   * String. The result uses local 7, and the handler throws away the exception without printing
   * it.
   */
  private boolean patchDefineClass1(JarOutputStream jar) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream("java/lang/ClassLoader.class");
      javaClass = new ClassParser(in, "java/lang/ClassLoader.class").parse();
    } catch (IOException cause) {
      throw new Exception("Could not read java/lang/ClassLoader.class...");
    } finally {
      close(in);
    }

    ClassGen classGen = new ClassGen(javaClass);
    ConstantPoolGen constantPool = classGen.getConstantPool();

    List methods = Arrays.asList(classGen.getMethods());
    Method defineClass1 = null;
    for (Iterator methodIterator = methods.iterator(); defineClass1 == null && methodIterator.hasNext();) {
      Method method = (Method)methodIterator.next();
      if ("defineClass1".equals(method.getName())) {
        defineClass1 = method;
      }
    }

    if (defineClass1 == null) {
      System.err.println("java.lang.ClassLoader.defineClass1 not found.");
      return false;
    }

    String signature = defineClass1.getSignature();
    // The prefix fixes slots 1 to 6 as name, bytes, offset, length, ProtectionDomain and String.
    // The wrapper passes these slots to the hook.
    if (!signature.startsWith("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;")) {
      System.err.println("java.lang.ClassLoader.defineClass1 does not have expected signature.");
      return false;
    }

    Type[] argumentTypes = new MethodGen(defineClass1, classGen.getClassName(), constantPool).getArgumentTypes();
    int argumentCount = argumentTypes != null ? argumentTypes.length : 0;

    // Update all method code that invokes java.lang.ClassLoader#defineClass1
    boolean replacedMethod;
    Iterator methodIterator = methods.iterator();
    int instrumentedDefineClass1Ref = -1;
    while (methodIterator.hasNext()) {
      replacedMethod = false;
      Method method = (Method)methodIterator.next();
      MethodGen methodGen = new MethodGen(method, classGen.getClassName(), constantPool);
      InstructionList instructionHandles = methodGen.getInstructionList();
      if (instructionHandles == null) {
        // Nothing to do with this method because it has no code (abstract or native).
        continue;
      }
      Iterator instructionIterator = instructionHandles.iterator();
      while (instructionIterator.hasNext()) {
        InstructionHandle instructionHandle = (InstructionHandle)instructionIterator.next();
        Instruction instruction = instructionHandle.getInstruction();
        if (!(instruction instanceof INVOKESPECIAL)) {
          continue;
        }
        INVOKESPECIAL invokeSpecial = (INVOKESPECIAL)instruction;
        String className = invokeSpecial.getClassName(constantPool);
        String methodName = invokeSpecial.getName(constantPool);
        if (className.equals("java.lang.ClassLoader") && methodName.equals("defineClass1")) {
          if (instrumentedDefineClass1Ref == -1) {
            instrumentedDefineClass1Ref = constantPool.addMethodref("java/lang/ClassLoader", "$com$precise$javaperf$instrumenter$Instrumenter$defineClass1", signature);
          }
          invokeSpecial.setIndex(instrumentedDefineClass1Ref);
          instructionHandle.setInstruction(new INVOKEVIRTUAL(instrumentedDefineClass1Ref));
          replacedMethod = true;
        }
      }
      if (replacedMethod) {
        // Replace the method
        classGen.removeMethod(method);
        methodGen.setInstructionList(instructionHandles);
        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        method = methodGen.getMethod();
        classGen.addMethod(method);
      }
    }

    // Add the new instrument method
    InstructionList instructionList = new InstructionList();
    InstructionHandle tryStart =            instructionList.append(new ALOAD(0));
                                            instructionList.append(new ALOAD(1));
                                            instructionList.append(new ALOAD(2));
                                            instructionList.append(new ILOAD(3));
                                            instructionList.append(new ILOAD(4));
                                            instructionList.append(new ALOAD(5));
                                            // Local 6 is the trailing String parameter that this
                                            // variant passes to the hook as well.
                                            instructionList.append(new ALOAD(6));
                                            instructionList.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.instrumenter.Instrumenter1_5", "instrument", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;)[B")));
                                            // Local 7 is the first slot free after the six checked
                                            // parameters.
                                            instructionList.append(new ASTORE(7));
                                            instructionList.append(new ALOAD(7));
    IFNULL ifNull =                         new IFNULL(null);
                                            instructionList.append(ifNull);
                                            // Same swap as the byte-array variants: the length
                                            // goes to slot 4, the offset 0 to slot 3, and the new
                                            // array to slot 2.
                                            instructionList.append(new ALOAD(7));
                                            instructionList.append(new DUP());
                                            instructionList.append(new ARRAYLENGTH());
                                            instructionList.append(new ISTORE(4));
                                            instructionList.append(new ICONST(0));
                                            instructionList.append(new ISTORE(3));
                                            instructionList.append(new ASTORE(2));
    GOTO gotoEnd =                          new GOTO(null);
                                            instructionList.append(gotoEnd);
    // The handler pops the Throwable with no output, then falls through to the unchanged call of
    // the original.
    InstructionHandle catchStart =          instructionList.append(new POP());
    InstructionHandle loadThisTarget =      instructionList.append(new ALOAD(0));
    ifNull.setTarget(loadThisTarget);
    gotoEnd.setTarget(loadThisTarget);
    int index = 1;
    for (int argIndex = 0; argIndex < argumentCount; argIndex++) {
      switch (argumentTypes[argIndex].getType()) {
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
          instructionList.append(new ILOAD(index));
          index++;
          break;
        case 6:
          instructionList.append(new FLOAD(index));
          index++;
          break;
        case 7:
          instructionList.append(new DLOAD(index));
          index += 2;
          break;
        case 11:
          instructionList.append(new LLOAD(index));
          index += 2;
          break;
        case 13:
        case 14:
        case 15:
        case 16:
          instructionList.append(new ALOAD(index));
          index++;
          break;
      }
    }
                                            instructionList.append(new INVOKESPECIAL(constantPool.addMethodref("java.lang.ClassLoader", "defineClass1", signature)));
                                            instructionList.append(new ARETURN());

    // Access flags 18: private final
    MethodGen instrumentedDefineClass1Gen = new MethodGen(18, Type.getType("Ljava/lang/Class;"), argumentTypes, null, "$com$precise$javaperf$instrumenter$Instrumenter$defineClass1", classGen.getClassName(), instructionList, constantPool);
    instrumentedDefineClass1Gen.addExceptionHandler(tryStart, catchStart, catchStart, (ObjectType)null);
    instrumentedDefineClass1Gen.setMaxLocals();
    instrumentedDefineClass1Gen.setMaxStack();
    Method instrumentedDefineClass1 = instrumentedDefineClass1Gen.getMethod();

    // Update the line numbers
    instrumentedDefineClass1Gen = new MethodGen(instrumentedDefineClass1, classGen.getClassName(), constantPool);
    instructionList = instrumentedDefineClass1Gen.getInstructionList();
    List lineNumbers = new LinkedList();
    Iterator instructionIterator = instructionList.iterator();
    int line = 1;
    while (instructionIterator.hasNext()) {
      lineNumbers.add(new LineNumberGen((InstructionHandle)instructionIterator.next(), line).getLineNumber());
      line++;
    }
    LineNumberTable lineNumberTable = new LineNumberTable(constantPool.addUtf8("LineNumberTable"), 2 + 4 * lineNumbers.size(), (LineNumber[])lineNumbers.toArray(new LineNumber[0]), constantPool.getConstantPool());
    instrumentedDefineClass1Gen.addAttribute(lineNumberTable);
    instrumentedDefineClass1 = instrumentedDefineClass1Gen.getMethod();

    // Add the method to the class
    classGen.addMethod(instrumentedDefineClass1);

    // Update the class in the JAR
    javaClass = classGen.getJavaClass();
    putResourceInJAR("java/lang/ClassLoader.class", javaClass.getBytes(), true);
    return true;
  }

  /**
   * Same rewrite for the ByteBuffer variant. The hook returns a ByteBuffer, or null to keep the
   * arguments, and a non-null buffer replaces slot 2. Its position and remaining count become the
   * offset and length.
   */
  private boolean patchDefineClass2(JarOutputStream jar) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream("java/lang/ClassLoader.class");
      javaClass = new ClassParser(in, "java/lang/ClassLoader.class").parse();
    } catch (IOException cause) {
      throw new Exception("Could not read java/lang/ClassLoader.class...");
    } finally {
      close(in);
    }

    ClassGen classGen = new ClassGen(javaClass);
    ConstantPoolGen constantPool = classGen.getConstantPool();

    List methods = Arrays.asList(classGen.getMethods());
    Method defineClass2 = null;
    for (Iterator methodIterator = methods.iterator(); defineClass2 == null && methodIterator.hasNext();) {
      Method method = (Method)methodIterator.next();
      if ("defineClass2".equals(method.getName())) {
        defineClass2 = method;
      }
    }

    if (defineClass2 == null) {
      System.err.println("java.lang.ClassLoader.defineClass2 not found.");
      return false;
    }

    String signature = defineClass2.getSignature();
    // Slot 2 is a ByteBuffer here instead of a byte array, and slot 6 must be free for the
    // trailing String that is passed to the hook.
    if (!signature.startsWith("(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;")) {
      System.err.println("java.lang.ClassLoader.defineClass2 does not have expected signature.");
      return false;
    }

    Type[] argumentTypes = new MethodGen(defineClass2, classGen.getClassName(), constantPool).getArgumentTypes();
    int argumentCount = argumentTypes != null ? argumentTypes.length : 0;

    // Update all method code that invokes java.lang.ClassLoader#defineClass2
    boolean replacedMethod;
    Iterator methodIterator = methods.iterator();
    int instrumentedDefineClass2Ref = -1;
    while (methodIterator.hasNext()) {
      replacedMethod = false;
      Method method = (Method)methodIterator.next();
      MethodGen methodGen = new MethodGen(method, classGen.getClassName(), constantPool);
      InstructionList instructionHandles = methodGen.getInstructionList();
      if (instructionHandles == null) {
        // Nothing to do with this method because it has no code (abstract or native).
        continue;
      }
      Iterator instructionIterator = instructionHandles.iterator();
      while (instructionIterator.hasNext()) {
        InstructionHandle instructionHandle = (InstructionHandle)instructionIterator.next();
        Instruction instruction = instructionHandle.getInstruction();
        if (!(instruction instanceof INVOKESPECIAL)) {
          continue;
        }
        INVOKESPECIAL invokeSpecial = (INVOKESPECIAL)instruction;
        String className = invokeSpecial.getClassName(constantPool);
        String methodName = invokeSpecial.getName(constantPool);
        if (className.equals("java.lang.ClassLoader") && methodName.equals("defineClass2")) {
          if (instrumentedDefineClass2Ref == -1) {
            instrumentedDefineClass2Ref = constantPool.addMethodref("java/lang/ClassLoader", "$com$precise$javaperf$instrumenter$Instrumenter$defineClass2", signature);
          }
          invokeSpecial.setIndex(instrumentedDefineClass2Ref);
          instructionHandle.setInstruction(new INVOKEVIRTUAL(instrumentedDefineClass2Ref));
          replacedMethod = true;
        }
      }
      if (replacedMethod) {
        // Replace the method
        classGen.removeMethod(method);
        methodGen.setInstructionList(instructionHandles);
        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        method = methodGen.getMethod();
        classGen.addMethod(method);
      }
    }

    // Add the new instrument method
    InstructionList instructionList = new InstructionList();
    InstructionHandle tryStart =            instructionList.append(new ALOAD(0));
                                            instructionList.append(new ALOAD(1));
                                            instructionList.append(new ALOAD(2));
                                            instructionList.append(new ILOAD(3));
                                            instructionList.append(new ILOAD(4));
                                            instructionList.append(new ALOAD(5));
                                            instructionList.append(new ALOAD(6));
                                            // The hook's descriptor takes and returns ByteBuffer,
                                            // so its result can be stored straight into slot 2.
                                            instructionList.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.instrumenter.Instrumenter1_5", "instrument", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/nio/ByteBuffer;")));
                                            instructionList.append(new ASTORE(7));
                                            instructionList.append(new ALOAD(7));
    IFNULL ifNull =                         new IFNULL(null);
                                            instructionList.append(ifNull);
                                            // Local 7 holds the returned buffer. It is stored into
                                            // slot 2, and slots 3 and 4 are then set from the
                                            // buffer's own state.
                                            instructionList.append(new ALOAD(7));
                                            instructionList.append(new ASTORE(2));
                                            instructionList.append(new ALOAD(7));
                                            // Buffer.position() becomes the offset. For a buffer
                                            // at position 0 with 1200 bytes remaining, the
                                            // original gets offset 0 and length 1200.
                                            instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.nio.Buffer", "position", "()I")));
                                            instructionList.append(new ISTORE(3));
                                            instructionList.append(new ALOAD(7));
                                            // Buffer.remaining(), which is limit minus position,
                                            // becomes the length passed to the original.
                                            instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.nio.Buffer", "remaining", "()I")));
                                            instructionList.append(new ISTORE(4));
    GOTO gotoEnd =                          new GOTO(null);
                                            instructionList.append(gotoEnd);
    // As in defineClass1, the caught Throwable is dropped silently before the original is called.
    InstructionHandle catchStart =          instructionList.append(new POP());
    InstructionHandle loadThisTarget =      instructionList.append(new ALOAD(0));
    ifNull.setTarget(loadThisTarget);
    gotoEnd.setTarget(loadThisTarget);
    int index = 1;
    for (int argIndex = 0; argIndex < argumentCount; argIndex++) {
      switch (argumentTypes[argIndex].getType()) {
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
          instructionList.append(new ILOAD(index));
          index++;
          break;
        case 6:
          instructionList.append(new FLOAD(index));
          index++;
          break;
        case 7:
          instructionList.append(new DLOAD(index));
          index += 2;
          break;
        case 11:
          instructionList.append(new LLOAD(index));
          index += 2;
          break;
        case 13:
        case 14:
        case 15:
        case 16:
          instructionList.append(new ALOAD(index));
          index++;
          break;
      }
    }
                                            instructionList.append(new INVOKESPECIAL(constantPool.addMethodref("java.lang.ClassLoader", "defineClass2", signature)));
                                            instructionList.append(new ARETURN());

    // Access flags 18: private final
    MethodGen instrumentedDefineClass2Gen = new MethodGen(18, Type.getType("Ljava/lang/Class;"), argumentTypes, null, "$com$precise$javaperf$instrumenter$Instrumenter$defineClass2", classGen.getClassName(), instructionList, constantPool);
    instrumentedDefineClass2Gen.addExceptionHandler(tryStart, catchStart, catchStart, (ObjectType)null);
    instrumentedDefineClass2Gen.setMaxLocals();
    instrumentedDefineClass2Gen.setMaxStack();
    Method instrumentedDefineClass2 = instrumentedDefineClass2Gen.getMethod();

    // Update the line numbers
    instrumentedDefineClass2Gen = new MethodGen(instrumentedDefineClass2, classGen.getClassName(), constantPool);
    instructionList = instrumentedDefineClass2Gen.getInstructionList();
    List lineNumbers = new LinkedList();
    Iterator instructionIterator = instructionList.iterator();
    int line = 1;
    while (instructionIterator.hasNext()) {
      lineNumbers.add(new LineNumberGen((InstructionHandle)instructionIterator.next(), line).getLineNumber());
      line++;
    }
    LineNumberTable lineNumberTable = new LineNumberTable(constantPool.addUtf8("LineNumberTable"), 2 + 4 * lineNumbers.size(), (LineNumber[])lineNumbers.toArray(new LineNumber[0]), constantPool.getConstantPool());
    instrumentedDefineClass2Gen.addAttribute(lineNumberTable);
    instrumentedDefineClass2 = instrumentedDefineClass2Gen.getMethod();

    // Add the method to the class
    classGen.addMethod(instrumentedDefineClass2);

    // Update the class in the JAR
    javaClass = classGen.getJavaClass();
    putResourceInJAR("java/lang/ClassLoader.class", javaClass.getBytes(), true);
    return true;
  }

  /**
   * Wraps defineClassImpl in the same way, for two signature shapes. The hook is always the
   * five-argument Instrumenter.instrument that takes a ProtectionDomain, so the wrapper has to
   * make up that argument.
   */
  private boolean patchDefineClassImpl(JarOutputStream jar) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    // 1 for the shape with a trailing Object domain parameter, 2 for the shape without one, -1
    // until the signature is checked.
    int defineClassImplType = -1;
    try {
      in = getResourceAsStream("java/lang/ClassLoader.class");
      javaClass = new ClassParser(in, "java/lang/ClassLoader.class").parse();
    } catch (IOException cause) {
      throw new Exception ("Could not read java/lang/ClassLoader.class...");
    } finally {
      close(in);
    }

    ClassGen classGen = new ClassGen(javaClass);
    ConstantPoolGen constantPool = classGen.getConstantPool();

    List methods = Arrays.asList(classGen.getMethods());
    Method defineClassImpl = null;
    for (Iterator methodIterator = methods.iterator(); defineClassImpl == null && methodIterator.hasNext();) {
      Method method = (Method)methodIterator.next();
      if ("defineClassImpl".equals(method.getName())) {
        defineClassImpl = method;
      }
    }

    if (defineClassImpl == null) {
      System.err.println("java.lang.ClassLoader.defineClassImpl not found.");
      return false;
    }

    String signature = defineClassImpl.getSignature();
    // Shape 1, (String, byte[], int, int, Object): slot 5 holds the domain as a plain Object.
    if (signature.startsWith("(Ljava/lang/String;[BIILjava/lang/Object;)")) {
      defineClassImplType = 1;
    } else if (signature.startsWith("(Ljava/lang/String;[BII)Ljava/lang/Class")){
      defineClassImplType = 2;
    } else {
      System.err.println("java.lang.ClassLoader.defineClassImpl does not have expected signature.");
      return false;
    }

    Type[] argumentTypes = new MethodGen(defineClassImpl, classGen.getClassName(), constantPool).getArgumentTypes();
    int argumentCount = argumentTypes != null ? argumentTypes.length : 0;

    // Update all method code that invokes java.lang.ClassLoader#defineClassImpl
    boolean replacedMethod;
    Iterator methodIterator = methods.iterator();
    int instrumentedDefineClassImplRef = -1;
    while (methodIterator.hasNext()) {
      replacedMethod = false;
      Method method = (Method)methodIterator.next();
      MethodGen methodGen = new MethodGen(method, classGen.getClassName(), constantPool);
      InstructionList instructionHandles = methodGen.getInstructionList();
      if (instructionHandles == null) {
        // Nothing to do with this method because it has no code (abstract or native).
        continue;
      }
      Iterator instructionIterator = instructionHandles.iterator();
      while (instructionIterator.hasNext()) {
        InstructionHandle instructionHandle = (InstructionHandle)instructionIterator.next();
        Instruction instruction = instructionHandle.getInstruction();
        if (!(instruction instanceof INVOKESPECIAL)) {
          continue;
        }
        INVOKESPECIAL invokeSpecial = (INVOKESPECIAL)instruction;
        String className = invokeSpecial.getClassName(constantPool);
        String methodName = invokeSpecial.getName(constantPool);
        if (className.equals("java.lang.ClassLoader") && methodName.equals("defineClassImpl")) {
          if (instrumentedDefineClassImplRef == -1) {
            instrumentedDefineClassImplRef = constantPool.addMethodref("java/lang/ClassLoader", "$com$precise$javaperf$instrumenter$Instrumenter$defineClassImpl", signature);
          }
          invokeSpecial.setIndex(instrumentedDefineClassImplRef);
          instructionHandle.setInstruction(new INVOKEVIRTUAL(instrumentedDefineClassImplRef));
          replacedMethod = true;
        }
      }
      if (replacedMethod) {
        // Replace the method
        classGen.removeMethod(method);
        methodGen.setInstructionList(instructionHandles);
        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        method = methodGen.getMethod();
        classGen.addMethod(method);
      }
    }

    // Add the new instrument method
    InstructionList instructionList = new InstructionList();
    InstructionHandle tryStart = null;

    // For shape 1 the Object in slot 5 is cast to ProtectionDomain and kept in local 7. That first
    // instruction becomes tryStart, so a failing cast goes to the catch-all handler.
    if (defineClassImplType == 1) {
      tryStart =
                            instructionList.append(new ALOAD(5));
                            instructionList.append(new CHECKCAST(constantPool.addClass("java/security/ProtectionDomain")));
                                            instructionList.append(new ASTORE(7));
    }

    // Whichever instruction comes first is marked as tryStart, so the protected range covers the
    // whole hook sequence for both shapes.
    if (tryStart == null) {
      tryStart =            instructionList.append(new ALOAD(0));
    } else {
                            instructionList.append(new ALOAD(0));
    }
                                            instructionList.append(new ALOAD(1));
                                            instructionList.append(new ALOAD(2));
                                            instructionList.append(new ILOAD(3));
                                            instructionList.append(new ILOAD(4));
    // Passes the cast domain for shape 1 and null for shape 2, so the stack matches the hook's
    // descriptor in both cases.
    if (defineClassImplType == 1) {
                                            instructionList.append(new ALOAD(7));
    } else {
                                            instructionList.append(new ACONST_NULL());
    }
                                            instructionList.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.instrumenter.Instrumenter", "instrument", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)[B")));
                                            // The result uses local 6 for both shapes. In shape 1
                                            // that is the free slot after the five parameters, and
                                            // local 7 is used only for the cast domain.
                                            instructionList.append(new ASTORE(6));
                                            instructionList.append(new ALOAD(6));
    IFNULL ifNull =                         new IFNULL(null);
                                            instructionList.append(ifNull);
                                            instructionList.append(new ALOAD(6));
                                            instructionList.append(new DUP());
                                            instructionList.append(new ARRAYLENGTH());
                                            instructionList.append(new ISTORE(4));
                                            instructionList.append(new ICONST(0));
                                            instructionList.append(new ISTORE(3));
                                            instructionList.append(new ASTORE(2));
    GOTO gotoEnd =                          new GOTO(null);
                                            instructionList.append(gotoEnd);
    // The handler prints the stack trace, as in defineClass0, and falls through to the call of the
    // original.
    InstructionHandle catchStart =          instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.Throwable", "printStackTrace", "()V")));
    InstructionHandle loadThisTarget =      instructionList.append(new ALOAD(0));
    ifNull.setTarget(loadThisTarget);
    gotoEnd.setTarget(loadThisTarget);
    // The reload loop uses the real parameter types, so shape 2 reloads only slots 1 to 4.
    int index = 1;
    for (int argIndex = 0; argIndex < argumentCount; argIndex++) {
      switch (argumentTypes[argIndex].getType()) {
        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
          instructionList.append(new ILOAD(index));
          index++;
          break;
        case 6:
          instructionList.append(new FLOAD(index));
          index++;
          break;
        case 7:
          instructionList.append(new DLOAD(index));
          index += 2;
          break;
        case 11:
          instructionList.append(new LLOAD(index));
          index += 2;
          break;
        case 13:
        case 14:
        case 15:
        case 16:
          instructionList.append(new ALOAD(index));
          index++;
          break;
      }
    }
                                            instructionList.append(new INVOKESPECIAL(constantPool.addMethodref("java.lang.ClassLoader", "defineClassImpl", signature)));
                                            instructionList.append(new ARETURN());

    // Access flags 18: private final
    MethodGen instrumentedDefineClassImplGen = new MethodGen(18, Type.getType("Ljava/lang/Class;"), argumentTypes, null, "$com$precise$javaperf$instrumenter$Instrumenter$defineClassImpl", classGen.getClassName(), instructionList, constantPool);
    instrumentedDefineClassImplGen.addExceptionHandler(tryStart, catchStart, catchStart, (ObjectType)null);
    instrumentedDefineClassImplGen.setMaxLocals();
    instrumentedDefineClassImplGen.setMaxStack();
    Method instrumentedDefineClassImpl = instrumentedDefineClassImplGen.getMethod();

    // Update the line numbers
    instrumentedDefineClassImplGen = new MethodGen(instrumentedDefineClassImpl, classGen.getClassName(), constantPool);
    instructionList = instrumentedDefineClassImplGen.getInstructionList();
    List lineNumbers = new LinkedList();
    Iterator instructionIterator = instructionList.iterator();
    int line = 1;
    while (instructionIterator.hasNext()) {
      lineNumbers.add(new LineNumberGen((InstructionHandle)instructionIterator.next(), line).getLineNumber());
      line++;
    }
    LineNumberTable lineNumberTable = new LineNumberTable(constantPool.addUtf8("LineNumberTable"), 2 + 4 * lineNumbers.size(), (LineNumber[])lineNumbers.toArray(new LineNumber[0]), constantPool.getConstantPool());
    instrumentedDefineClassImplGen.addAttribute(lineNumberTable);
    instrumentedDefineClassImpl = instrumentedDefineClassImplGen.getMethod();

    // Add the method to the class
    classGen.addMethod(instrumentedDefineClassImpl);

    // Update the class in the JAR
    javaClass = classGen.getJavaClass();
    putResourceInJAR("java/lang/ClassLoader.class", javaClass.getBytes(), true);
    return true;
  }

  /**
   * Adds a public Object field to java.lang.Thread and queues the class. The field is a per-thread
   * slot that instrumented code can reach directly. Nothing is changed for one vendor and version
   * combination checked by prefix below.
   */
  private void patchThread(JarOutputStream jar) throws Exception {
    String vendor = System.getProperty("java.vendor", "");
    String version = System.getProperty("java.version", "");
    System.getProperty("os.name", "");

    // Both values are checked with startsWith, and empty defaults are used when a property is
    // missing, so an unset vendor or version never causes a skip.
    if (vendor.startsWith("IBM") && version.startsWith("1.5")) {
      return;
    }

    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream("java/lang/Thread.class");
      javaClass = new ClassParser(in, "java/lang/Thread.class").parse();
    } catch (IOException cause) {
      throw new Exception ("Could not read java/lang/Thread.class...");
    } finally {
      close(in);
    }

    // Add the instrumentation field (access flags 1: public)
    ClassGen classGen = new ClassGen(javaClass);
    ConstantPoolGen constantPool = classGen.getConstantPool();
    // The field has no initializer, so it starts as null on every Thread instance.
    classGen.addField(new FieldGen(1, ObjectType.OBJECT, "$com$precise$javaperf$runtime$threadLocal0", constantPool).getField());

    // Update the class in the JAR
    javaClass = classGen.getJavaClass();
    // Cached as well, so any later read of Thread.class in this run sees the added field.
    putResourceInJAR("java/lang/Thread.class", javaClass.getBytes(), true);
  }

  /**
   * Copies the launcher class byte for byte from the class loader into the output. It is not
   * cached, because nothing reads it back.
   */
  private void embedRTJarMain(JarOutputStream jar) throws Exception {
    // Read in the class file
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = null;
    try {
      in = getResourceAsStream(RTJarMain.class.getName().replace('.', '/') + ".class");
      // The check is against a null stream. Reading through getResourceAsStream fills the cache,
      // so a second call would come from memory.
      if (in == null) {
        throw new Exception("Could not read " + RTJarMain.class.getName().replace('.', '/') + ".class...");
      }
      int b;
      // Copies one byte at a time until read returns -1.
      while (-1 != (b = in.read())) {
        out.write(b);
      }
    } catch (IOException cause) {
      throw new Exception("Could not read " + RTJarMain.class.getName().replace('.', '/') + ".class...");
    } finally {
      close(in);
      close(out);
    }

    // Write out the class
    putResourceInJAR(RTJarMain.class.getName().replace('.', '/') + ".class", out.toByteArray(), false);
  }

  /**
   * Queues a manifest whose Main-Class is the launcher class, so the JAR can be run directly with
   * java -jar.
   */
  private void embedManifest(JarOutputStream jar) throws Exception {
    // Fill basic attributes
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    // Names the launcher that embedRTJarMain copies into the same JAR.
    manifest.getMainAttributes().putValue("Main-Class", RTJarMain.class.getName());

    // Write out the manifest
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    manifest.write(out);
    // Queued first in execute, so it is written as the first entry of the JAR.
    putResourceInJAR("META-INF/MANIFEST.MF", out.toByteArray(), false);
  }

  /**
   * Turns this object into XML through XMLUtilities, which is given this object as the
   * XMLGenerator, then queues the bytes under the plugin's rt.xml path. It runs after the patches,
   * so the mode lists show their outcome.
   */
  private void embedXML(JarOutputStream jar) throws Exception {
    // Write out the XML
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      OutputStreamWriter writer = new OutputStreamWriter(out);
      // XMLUtilities is handed this object as the generator, and the XML content comes from
      // generateXML.
      XMLUtilities.write(this, writer);
    } catch (IOException cause) {
      throw new Exception("Could not create com/sydalia/javaperf/apl/plugin/jvm/rt.xml...");
    } finally {
      close(out);
    }

    // Write out the XML
    putResourceInJAR("com/sydalia/javaperf/apl/plugin/jvm/rt.xml", out.toByteArray(), false);
  }

  /**
   * Null-tolerant close helpers. Each one swallows the IOException from close so that cleanup in
   * finally blocks cannot hide the original exception.
   */
  private static void close(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static void close(JarFile file) {
    if (file != null) {
      try {
        file.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static void close(OutputStream out) {
    if (out != null) {
      try {
        out.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Writes one java-vm element containing the version, optional executable details, every system
   * property as a name and value pair, and the supported and unsupported modes. Properties and
   * modes are sorted so the output order stays stable.
   */
  public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
    out.start("java-vm");

      out.start("version");
        out.print(VERSION);
      out.end();

      // The finally block always closes java-vm, even if writing a child element throws.
      try {
        if (executablePath != null) {
          out.start("executable-path");
            out.print(executablePath);
          out.end();
        }

        // A value of 0 means unset, so the size and timestamp elements are written only for
        // positive values.
        if (executableSize > 0) {
          out.start("executable-size");
            out.print(executableSize);
          out.end();
        }

        if (executableTimestamp > 0) {
          out.start("executable-timestamp");
            out.print(executableTimestamp);
          out.end();
        }

        // Reads the live system properties directly rather than the copy from getSystemProperties.
        Properties systemProperties = System.getProperties();
        List names = new LinkedList(systemProperties.keySet());
        // Sorted by name so the property list does not depend on hashtable order.
        Collections.sort(names);
        for (Iterator nameIterator = names.iterator(); nameIterator.hasNext();) {
          String name = (String)nameIterator.next();
          String value = systemProperties.getProperty(name);

          out.start("system-property");
            out.start("name");
              out.print(name);
            out.end();
            out.start("value");
              out.print(value);
            out.end();
          out.end();
        }

        // Sorts a copy, so the fields keep the order in which execute added entries. Any duplicate
        // entry is written once per occurrence.
        List supportedModes = new LinkedList(this.supportedModes);
        Collections.sort(supportedModes);
        for (Iterator supportedModeIterator = supportedModes.iterator(); supportedModeIterator.hasNext();) {
          String supportedMode = (String)supportedModeIterator.next();

          out.start("supported-mode");
            out.print(supportedMode);
          out.end();
        }

        List unsupportedModes = new LinkedList(this.unsupportedModes);
        Collections.sort(unsupportedModes);
        for (Iterator unsupportedModeIterator = unsupportedModes.iterator(); unsupportedModeIterator.hasNext();) {
          String unsupportedMode = (String)unsupportedModeIterator.next();

          out.start("unsupported-mode");
            out.print(unsupportedMode);
          out.end();
        }
      } finally {
        // Closes the java-vm element opened at the top of the method.
        out.end();
      }
  }

  /**
   * Serves resource bytes from the in-memory cache, loading and caching them from this class's own
   * class loader on first use. Every class patch reads through here, so a later patch sees the
   * bytes an earlier one stored with putResourceInJAR.
   */
  private InputStream getResourceAsStream(String resourceName) throws IOException {
    byte[] bytes = (byte[])resources.get(resourceName);
    if (bytes == null) {
      // Read the data from this's ClassLoader's resources
      InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName);
      // The whole resource is buffered byte by byte, so the caller gets a stream over memory that
      // it can parse and close freely.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int b;
      while (-1 != (b = in.read())) {
        buffer.write(b);
      }
      buffer.close();
      in.close();
      bytes = buffer.toByteArray();
      // The original bytes are cached under the resource path. From then on, the class loader is
      // not asked again for this name.
      resources.put(resourceName, bytes);
    }
    // Each call returns a new stream over the same array, so repeated reads start at the
    // beginning.
    return new ByteArrayInputStream(bytes);
  }

  /**
   * Queues bytes for output under the resource path. When cacheResource is true, it also replaces
   * the cached bytes so later reads get this version.
   */
  private void putResourceInJAR(String resourceName, byte[] bytes, boolean cacheResource) {
    // The name is added only the first time, so its position in the write order is fixed by the
    // first queueing, even if the bytes are replaced later.
    if (!outboundResourceNames.contains(resourceName)) {
      outboundResourceNames.add(resourceName);
    }
    // The latest bytes replace earlier ones, so only the final version is written.
    outboundResources.put(resourceName, bytes);
    // Class patches pass true so that patches can be chained. Embedded files that are never read
    // again pass false.
    if (cacheResource) {
      resources.put(resourceName, bytes);
    }
  }

  /**
   * Read by generateXML. In this class's own code, only the public getter can change it.
   */
  private List supportedModes = new LinkedList();
  /**
   * execute adds and removes "rt" here according to the ClassLoader patch results.
   */
  private List unsupportedModes = new LinkedList();
  /**
   * Pattern filters set by setModifications. Null means every modification is enabled.
   */
  private List modifications;

  /**
   * Resource path to current bytes, used by getResourceAsStream. It starts with the original bytes
   * and is updated by cached puts.
   */
  private Map resources = new HashMap();
  /**
   * Output entry names in first-queued order, and the order in which execute writes them.
   */
  private List outboundResourceNames = new LinkedList();
  /**
   * Output entry name to the bytes that will be written for it.
   */
  private Map outboundResources = new HashMap();

  /**
   * Compared ignoring case with "only" and "true" in execute. Any other value, including this
   * default, means the ClassLoader and Thread patches run without the diagnostic hooks.
   */
  private String diagnostic = "false";

  /**
   * Queues RuntimeReporter exactly as parsed, so the patched library classes can call it. Unlike
   * the other readers, a read failure prints a message and returns, so execute goes on without
   * this class.
   */
  protected void addRuntimeReporter() throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream("com/sydalia/javaperf/apl/tools/modrt/RuntimeReporter.class");
      javaClass = new ClassParser(in, "com/sydalia/javaperf/apl/tools/modrt/RuntimeReporter.class").parse();
    } catch (IOException cause) {
      System.err.println("Could not read com/sydalia/javaperf/apl/tools/modrt/RuntimeReporter.class...");
      return;
    } finally {
      close(in);
    }

    // Write the class out
    putResourceInJAR("com/sydalia/javaperf/apl/tools/modrt/RuntimeReporter.class", javaClass.getBytes(), true);
  }

  /**
   * Replaces the class's toString with one that returns tag + "(" + field + ")". For the JarLoader
   * call in execute that is "JarLoader(" plus the csu URL's string form plus ")". The field is
   * read with GETFIELD on this class, so it must be an instance field of the given type.
   */
  protected void addToString(String resourceName, String tag, String fieldName, String fieldType) throws Exception {
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream(resourceName);
      javaClass = new ClassParser(in, resourceName).parse();
    } catch (IOException cause) {
      throw new Exception("Could not read " + resourceName);
    } finally {
      close(in);
    }

    // containsMethod returns null when there is no toString with that descriptor. In that case
    // nothing is removed and the new method is simply added.
    ClassGen classGen = new ClassGen(javaClass);

    // Remove existing toString() method...
    Method toString = classGen.containsMethod("toString", "()Ljava/lang/String;");
    if (toString != null) {
      classGen.removeMethod(toString);
    }

    ConstantPoolGen constantPool = classGen.getConstantPool();
    InstructionList instructionList = new InstructionList();

    // StringBuffer stringBuffer = new StringBuffer();
    instructionList.append(new NEW(constantPool.addClass("java.lang.StringBuffer")));
    instructionList.append(new DUP());
    instructionList.append(new INVOKESPECIAL(constantPool.addMethodref("java.lang.StringBuffer", "<init>", "()V")));
    // The StringBuffer is kept in local 1. This is a no-argument instance method, so slot 0 is
    // this and slot 1 is the first free slot.
    instructionList.append(new ASTORE(1));

    // stringBuffer.append(tag);
    instructionList.append(new ALOAD(1));
    instructionList.append(new LDC(constantPool.addString(tag)));
    instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;")));

    // stringBuffer.append("(");
    instructionList.append(new ALOAD(1));
    instructionList.append(new LDC(constantPool.addString("(")));
    instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;")));

    // stringBuffer.append(this.<fieldName>);
    instructionList.append(new ALOAD(1));
    instructionList.append(new ALOAD(0));
    // The field reference uses the class's own name with the given descriptor, so the same code
    // works for any reference-typed field.
    instructionList.append(new GETFIELD(constantPool.addFieldref(classGen.getClassName(), fieldName, fieldType)));
    // append(Object) takes any reference and calls its toString. A null field value is appended as
    // "null".
    instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.StringBuffer", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuffer;")));

    // stringBuffer.append(")");
    instructionList.append(new ALOAD(1));
    instructionList.append(new LDC(constantPool.addString(")")));
    instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;")));

    // return stringBuffer.toString();
    instructionList.append(new ALOAD(1));
    instructionList.append(new INVOKEVIRTUAL(constantPool.addMethodref("java.lang.StringBuffer", "toString", "()Ljava/lang/String;")));
    instructionList.append(new ARETURN());

    // Access flags 1: public
    MethodGen toStringGen = new MethodGen(1, ObjectType.STRING, new Type[0], null, "toString", classGen.getClassName(), instructionList, constantPool);
    // Stack and locals limits are computed from the generated code instead of being set by hand.
    toStringGen.setMaxLocals();
    toStringGen.setMaxStack();
    toString = toStringGen.getMethod();
    classGen.addMethod(toString);

    // Write the updated class out
    javaClass = classGen.getJavaClass();
    putResourceInJAR(resourceName, javaClass.getBytes(), true);
  }

  /**
   * Reports each lookup in URLClassPath.getResource(String, boolean) to RuntimeReporter. A call at
   * entry passes this and the name. After each call to Loader.getResource inside it, a second call
   * passes this, the name, the loader and the result. The original result stays on the stack, so
   * the method's behavior is unchanged.
   */
  protected void patchGetResource(String resourceName) throws Exception {
    // Modify the Resource sun.misc.URLClassPath.getResource(String name, boolean check)
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream(resourceName);
      javaClass = new ClassParser(in, resourceName).parse();
    } catch (IOException cause) {
      throw new Exception("Could not read " + resourceName);
    } finally {
      close(in);
    }

    ClassGen classGen = new ClassGen(javaClass);
    // The lookup uses the exact (String, boolean) descriptor that returns Resource.
    Method getResource = classGen.containsMethod("getResource", "(Ljava/lang/String;Z)Lsun/misc/Resource;");

    ConstantPoolGen constantPool = classGen.getConstantPool();
    MethodGen getResourceGen = new MethodGen(getResource, classGen.getClassName(), constantPool);
    // The method is removed now and added back after editing, so the class ends up with only the
    // rewritten version.
    classGen.removeMethod(getResource);

    // The entry call is built now but inserted only after the scan, so the scan never visits it.
    InstructionList prologue = new InstructionList();
    prologue.append(new ALOAD(0));
    prologue.append(new ALOAD(1));
    prologue.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.apl.tools.modrt.RuntimeReporter", "getResource", "(Lsun/misc/URLClassPath;Ljava/lang/String;)V")));

    // Four new locals hold the operands and the result of each matched call. addLocalVariable
    // gives their slot numbers past the existing locals.
    int loaderLocal = getResourceGen.addLocalVariable("loader", ObjectType.OBJECT, null, null).getIndex();
    int resourceNameLocal = getResourceGen.addLocalVariable("resourceName", ObjectType.OBJECT, null, null).getIndex();
    int checkLocal = getResourceGen.addLocalVariable("check", BasicType.BOOLEAN, null, null).getIndex();
    int resourceLocal = getResourceGen.addLocalVariable("resource", ObjectType.OBJECT, null, null).getIndex();

    // This is the method's own list, so insert and append below change the method in place.
    InstructionList instructionList = getResourceGen.getInstructionList();
    for (Iterator instructionIterator = instructionList.iterator(); instructionIterator.hasNext();) {
      InstructionHandle instructionHandle = (InstructionHandle)instructionIterator.next();
      Instruction instruction = instructionHandle.getInstruction();
      // Matched calls are the virtual calls to Loader.getResource with the exact descriptor. The
      // inserted code has no INVOKEVIRTUAL, so it can never match again during the scan.
      if (instruction instanceof INVOKEVIRTUAL) {
        INVOKEVIRTUAL invokeVirtual = (INVOKEVIRTUAL)instruction;
        String className = invokeVirtual.getClassName(constantPool);
        String methodName = invokeVirtual.getMethodName(constantPool);
        String signature = invokeVirtual.getSignature(constantPool);
        if ("sun.misc.URLClassPath$Loader".equals(className) && "getResource".equals(methodName) && "(Ljava/lang/String;Z)Lsun/misc/Resource;".equals(signature)) {
          InstructionList before = new InstructionList();
          // At the call the stack holds loader, name and check, with check on top. They are stored
          // in reverse order of pushing, so each value goes to its own local.
          before.append(new ISTORE(checkLocal));
          before.append(new ASTORE(resourceNameLocal));
          before.append(new ASTORE(loaderLocal));
          // The three values are pushed back in their original order, so the original call runs
          // exactly as before.
          before.append(new ALOAD(loaderLocal));
          before.append(new ALOAD(resourceNameLocal));
          before.append(new ILOAD(checkLocal));
          InstructionList epilogue = new InstructionList();
          // DUP keeps the returned Resource on the stack for the original code, and the copy goes
          // into resourceLocal for the report.
          epilogue.append(new DUP());
          epilogue.append(new ASTORE(resourceLocal));
          epilogue.append(new ALOAD(0));
          epilogue.append(new ALOAD(resourceNameLocal));
          epilogue.append(new ALOAD(loaderLocal));
          epilogue.append(new ALOAD(resourceLocal));
          // The report runs after the call returns normally. It gets this, the name, the loader
          // and the Resource, which may be null.
          epilogue.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.apl.tools.modrt.RuntimeReporter", "getResource", "(Lsun/misc/URLClassPath;Ljava/lang/String;Ljava/lang/Object;Lsun/misc/Resource;)V")));
          // insert places the saving code just before the call, and append places the report just
          // after it. Both are relative to the matched handle.
          instructionList.insert(instructionHandle, before);
          instructionList.append(instructionHandle, epilogue);
        }
      }
    }

    // Update the method
    getResourceGen.getInstructionList().insert(prologue);
    // The limits are recomputed because the new locals and the extra pushes add to them.
    getResourceGen.setMaxLocals();
    getResourceGen.setMaxStack();
    getResource = getResourceGen.getMethod();
    classGen.addMethod(getResource);

    // Write the updated class out
    javaClass = classGen.getJavaClass();
    putResourceInJAR(resourceName, javaClass.getBytes(), true);
  }

  /**
   * Reads the class through the cache, so with ClassLoader it is the version that already carries
   * any define wrappers. It applies both loadClass prologues to one ClassGen and queues the result
   * once.
   */
  protected void patchLoadClass(String resourceName) throws Exception {
    // Modify both loadClass methods of the given class
    JavaClass javaClass = null;
    InputStream in = null;
    try {
      in = getResourceAsStream(resourceName);
      javaClass = new ClassParser(in, resourceName).parse();
    } catch (IOException cause) {
      throw new Exception("Could not read " + resourceName);
    } finally {
      close(in);
    }

    // Both patches change this one ClassGen, so the second one sees the constant pool entries
    // added by the first.
    ClassGen classGen = new ClassGen(javaClass);
    patchLoadClass0(classGen);
    patchLoadClass1(classGen);

    // Write the updated class out
    javaClass = classGen.getJavaClass();
    putResourceInJAR(resourceName, javaClass.getBytes(), true);
  }

  /**
   * Puts a call to RuntimeReporter.loadClass(this, name) at the start of loadClass(String), so
   * each call is reported before the original body runs.
   */
  protected void patchLoadClass0(ClassGen classGen) throws Exception {
    Method loadClass = classGen.containsMethod("loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");

    ConstantPoolGen constantPool = classGen.getConstantPool();
    MethodGen loadClassGen = new MethodGen(loadClass, classGen.getClassName(), constantPool);
    classGen.removeMethod(loadClass);

    InstructionList prologue = new InstructionList();
    prologue.append(new ALOAD(0));
    prologue.append(new ALOAD(1));
    prologue.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.apl.tools.modrt.RuntimeReporter", "loadClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V")));
    // insert with no handle puts the prologue before the first instruction of the method.
    loadClassGen.getInstructionList().insert(prologue);

    // Update the method
    loadClassGen.setMaxLocals();
    loadClassGen.setMaxStack();
    loadClass = loadClassGen.getMethod();
    classGen.addMethod(loadClass);
  }

  /**
   * Puts a reporting call with this, the name and the boolean flag at the start of
   * loadClass(String, boolean).
   */
  protected void patchLoadClass1(ClassGen classGen) throws Exception {
    Method loadClass = classGen.containsMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");

    ConstantPoolGen constantPool = classGen.getConstantPool();
    MethodGen loadClassGen = new MethodGen(loadClass, classGen.getClassName(), constantPool);
    classGen.removeMethod(loadClass);

    InstructionList prologue = new InstructionList();
    prologue.append(new ALOAD(0));
    prologue.append(new ALOAD(1));
    // The boolean parameter is in slot 2 and is read with ILOAD, because booleans are stored as
    // ints in local slots.
    prologue.append(new ILOAD(2));
    // The int is narrowed with I2B before the call. The reporter's descriptor takes a Z, and
    // booleans are passed as ints holding 0 or 1.
    prologue.append(new I2B());
    prologue.append(new INVOKESTATIC(constantPool.addMethodref("com.sydalia.javaperf.apl.tools.modrt.RuntimeReporter", "loadClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;Z)V")));
    loadClassGen.getInstructionList().insert(prologue);

    // Update the method
    loadClassGen.setMaxLocals();
    loadClassGen.setMaxStack();
    loadClass = loadClassGen.getMethod();
    classGen.addMethod(loadClass);
  }

  /**
   * Sets the mode that execute checks: "only", "true", or anything else for patches only.
   */
  protected void setDiagnostic(String diag) {
    diagnostic = diag;
  }

  /**
   * Returns the diagnostic setting that execute checks.
   */
  protected String getDiagnostic(String diag) {
    return diagnostic;
  }

  /**
   * Prints the URL at which this class's loader finds the resource, or "null" when the loader
   * cannot find it.
   */
  public void displayLocation(String className, String qualifiedClassName) {
    diagnostic(className + " found in:" + getClass().getClassLoader().getResource(qualifiedClassName));
  }

}
