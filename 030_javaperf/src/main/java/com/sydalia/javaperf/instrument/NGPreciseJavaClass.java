/*
 * Parses raw class bytes with BCEL into a JavaClass, a ClassGen over a constant pool, and one
 * editable MethodGen per method, removing each method from the ClassGen so it holds none until
 * output time. Helpers add fields, set access flags, append or drop MethodGens, and store
 * serialized objects in constant pool UTF8 entries. toClassFileFmt dumps the untouched parsed
 * class unless setChanged was called; otherwise it first rebinds every non-null MethodGen into the
 * ClassGen. Edits that do not call setChanged, such as setInstrAttr or addMethodGen, reach the
 * output only once some other step flags a change.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Unknown;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ClassGenException;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
   Class for representation of a Java class
 */
public class NGPreciseJavaClass {

    /**
     * Checked for null before every use, so diagnostic output appears only when Trace hands back a
     * stream.
     */
    public static PrintStream diag =
	Trace.getPrintStream(NGPreciseJavaClass.class,
			     TraceLevel.DIAGNOSTIC);
    public static final String version = "20021127";
    public final JavaClass jc;
    public final ClassGen cg;
    public final ConstantPoolGen cpg;
    /**
     * Starts aligned with jc.getMethods(); a null entry marks a removed method, and addMethodGen
     * appends past the original count.
     */
    public MethodGen[] methodGens;
    private static final Trace trace = Trace.getInstance(NGPreciseJavaClass.class);
    /**
     * MethodGens whose bytecode is regenerated by rebindMethods; all others are rebound from their
     * originally parsed Method.
     */
    private final Set instrument = new HashSet();
    private boolean changeFlag;

    void instrument(MethodGen methodGen) {
	instrument.add(methodGen);
    }

    public boolean hasChanged() {
	return changeFlag;
    }

    public void setChanged() {
	changeFlag = true;
    }

    /**
     * A null array is rejected up front; an IOException from parsing is rethrown as a
     * RuntimeException that keeps only the message.
     */
    public NGPreciseJavaClass(byte[] classdata,
			      InstrumenterContext instrumenterContext) {
	if(classdata == null) {
	    throw new IllegalArgumentException();
	}

	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(classdata);
	    jc = new ClassParser(bais, "classdata").parse();
	    String className = jc.getClassName();
	    cg = new ClassGen(jc);
	    cpg = cg.getConstantPool();
	    Method[] m = jc.getMethods();
	    methodGens = new MethodGen[m.length];
	    for(int i = 0; i < methodGens.length; i++) {
		methodGens[i] = new MethodGen(m[i], className, cpg);
		// Each method is taken out of the ClassGen here and added back in rebindMethods; without
		// this removal every method would appear twice in the output.
		cg.removeMethod(m[i]);
	    }
	}
	catch(IOException ioe) {
	    throw new RuntimeException
		("cannot instantiate: " + ioe.getMessage());
	}
    }

    // does the work and converts our representation to Class File format
    public synchronized byte[] toClassFileFmt() throws Exception {
	if(diag != null) {
	    diag.println("toClassFileFmt");
	}
	JavaClass forDumping = jc;
	// With no change flagged, the original JavaClass is dumped, ignoring everything held in cg and
	// methodGens.
	if(changeFlag) {
	    rebindMethods();
	    forDumping = cg.getJavaClass();
	}
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	forDumping.dump(baos);
	return baos.toByteArray();
    }

    /**
     * Adds one Method per non-null MethodGen to cg, in methodGens order.
     */
    private void rebindMethods() throws Exception {
	if(diag != null) {
	    diag.println("rebindMethods");
	}
	for(int i = 0; i < methodGens.length; i++) {
	    MethodGen mg = methodGens[i];
	    if(mg != null) {
		Method m = null;
		// Edits made to a MethodGen outside the instrument set are discarded here, since the
		// parsed original is looked up instead.
		if(!instrument.contains(mg)) {
		    String methodName = mg.getName();
		    String signature = mg.getSignature();
		    m = findMethod(methodName, signature);
		}
		else {
		    try {
			// Recomputes the operand stack depth, which instrumentation may have raised, before
			// the Method is generated.
			mg.setMaxStack();

			mg.stripAttributes(false);

			try {
			    m = mg.getMethod();
			}
			catch (Throwable cause) {
			    String methodName = mg.getName();
			    String signature = mg.getSignature();
			    trace.log(TraceLevel.ERROR, this,
				      "unexpected", cause,
				      new Object[] {cg.getClassName(), methodName, signature});
			    m = findMethod(methodName, signature);
			}
			Code c = m.getCode();
			if (c != null) {
			    byte[] bytes = c.getCode();
			    int length = (bytes != null ? bytes.length : 0);
			    // 65535 bytes is the class file limit on code length; an instrumented method grown
			    // to, say, 70000 bytes is logged and falls back to its original code.
			    if (length > 65535) {
				String methodName = m.getName();
				String signature = m.getSignature();
				trace.log(TraceLevel.ERROR, this,
					  "code_length_limit_exceeded",
					  new Object[] {
				    cg.getClassName(),
				    methodName,
				    signature,
				    new Integer(length),
				});
				m = findMethod(methodName, signature);
			    }
			}
		    }
		    catch(ClassGenException cgException) {
			System.err.println(cgException);

			System.err.println
			    ("classname=" + cg.getClassName());
			System.err.println("methodName=" + mg.getName());

			throw cgException;
		    }
		}
		cg.addMethod(m);
	    }
	}
    }

    /**
     * Field names are matched without regard to type, so a second field of the same name is
     * silently skipped.
     */
    private void addField(String name, int access, Type type) {

// a field of this name already exists; don't add it again
	if(findField(name) != null) {
	    return;
	}
	Field f = new FieldGen(access, type, name, cpg).getField();
	if(diag != null) {
	    diag.println("addField f=" + f);
	}
	cg.addField(f);

// indicate the class structure has changed
	setChanged();
    }

    // set the java access level of the specified field
    public void setFieldAcessLevel(String name, int access) {
	// An unknown name is ignored and leaves the change flag untouched.
	Field selectedField = findField(name);
	if(selectedField == null) {
	    return;
	}
	selectedField.setAccessFlags(access);
	setChanged();
    }

    public Field findField(String name) {
	Field[] f = cg.getFields();
	for(int i = 0; i < f.length; i++) {
	    // matches on the name only; fields sharing a name are not
	    // distinguished
	    if(f[i].getName().equals(name)) {
		return f[i];
	    }
	}
	return null;
    }

    /**
     * Matches on name only, so for overloaded methods the first one in array order is returned.
     */
    public MethodGen findMethodGen(String name) {
	for(int i = 0; i < methodGens.length; i++) {
	    if(methodGens[i] != null &&
	       methodGens[i].getName().equals(name)) {
		return methodGens[i];
	    }
	}
	return null;
    }

    // drops the matching method so that it is not rebound into the class
    public void removeMethodGen(String name, String signature) {
	for(int i = 0; i < methodGens.length; i++) {
	    if(methodGens[i] != null &&
	       methodGens[i].getName().equals(name) &&
	       methodGens[i].getSignature().equals(signature)) {
		methodGens[i] = null;
		return;
	    }
	}
    }

    // returns method with matching  methodName and signature
    public Method findMethod(String name, String signature) {
	// Searches the originally parsed methods, so it returns pre-instrumentation code even after a
	// MethodGen has been edited.
	Method[] methods = jc.getMethods();
	for(int i = 0; i < methods.length; i++) {
	    if(methods[i].getName().equals(name) &&
	       methods[i].getSignature().equals(signature)) {
		return methods[i];
	    }
	}
	return null;
    }

// the following add a field (if not yet present) and return the constant
// pool index of its Fieldref
    private int addPrivateTransient(String name, Type type, String sig) {
	addField(name, Constants.ACC_PRIVATE | Constants.ACC_TRANSIENT, type);
	// Returns the Fieldref index, which the constant pool reuses when a matching entry already
	// exists.
	return cpg.addFieldref(cg.getClassName(), name, sig);
    }
    private int addPublicStatic(String name, Type type, String sig) {
	addField(name, Constants.ACC_PUBLIC | Constants.ACC_STATIC, type);
	return cpg.addFieldref(cg.getClassName(), name, sig);
    }
    private int addPrivateStatic(String name, Type type, String sig) {
	addField(name, Constants.ACC_PRIVATE | Constants.ACC_STATIC, type);
	return cpg.addFieldref(cg.getClassName(), name, sig);
    }
    /**
     * The same descriptor supplies both the field type and the Fieldref, for example
     * "Ljava/lang/String;".
     */
    public int addPrivateStaticFinal(String name, String sig) {
	addField(name, Constants.ACC_PRIVATE | Constants.ACC_STATIC |
		 Constants.ACC_FINAL, Type.getType(sig));
	return cpg.addFieldref(cg.getClassName(), name, sig);
    }
    public int addPublicStaticInt(String name) {
	return addPublicStatic(name, Type.INT, "I");
    }
    public int addPublicStaticBoolean(String name) {
	return addPublicStatic(name, Type.BOOLEAN, "Z");
    }
    public int addPrivateStaticInt(String name) {
	return addPrivateStatic(name, Type.INT, "I");
    }
    public int addPrivateStaticBoolean(String name) {
	return addPrivateStatic(name, Type.BOOLEAN, "Z");
    }
    public int addPrivateTransientObject(String name) {
	return addPrivateTransient(name, Type.OBJECT, Type.OBJECT.getSignature());
    }

    /**
     * Interfaces are rejected because a public flag is only set on classes here.
     */
    public void addPublicAccess() {
	if(isInterface()) {
	    throw new IllegalStateException();
	}
	cg.setAccessFlags(cg.getAccessFlags() | Constants.ACC_PUBLIC);
	setChanged();
    }

    public boolean isInterface() {
	return(jc.isClass() == false);
    }

    // If 'queryTypes' is null then it is treated as an empty vector (length 0)
    public static Method getMethod(JavaClass jc,
				   String queryName,
				   String [] queryTypes)
    {
	// Builds a throwaway ClassGen only to get a constant pool for the temporary MethodGens;
	// abstract and native methods never match.
	if(jc == null || queryName == null) {
	    throw new IllegalArgumentException("null argument");
	}
	if(queryTypes == null) {
	    queryTypes = new String[0];
	}

	ClassGen cgen = new ClassGen(jc);
	ConstantPoolGen pgen = cgen.getConstantPool();

	Method [] meths = jc.getMethods();
	methods:
	for(int i = 0; i < meths.length; i++) {
	    if(meths[i].getName().equals(queryName)) {
		MethodGen mgen =
		    new MethodGen(meths[i],
				  jc.getClassName(),
				  pgen);
		if(mgen.isAbstract() || mgen.isNative()) {
		    continue;
		}
		Type [] foundTypes = mgen.getArgumentTypes();
		if(foundTypes.length != queryTypes.length) {
		    continue;
		}

// compare each argument type
		for(int j = 0; j < foundTypes.length; j++) {
		    // Arguments are compared by Type.toString, so queryTypes must read like {"int",
		    // "java.lang.String"}.
		    if(!foundTypes[j].toString().equals(queryTypes[j])) {
			continue methods;
		    }
		}
		return meths[i];
	    }
	}
	return null;
    }

    // If 'queryTypes' is null then it is treated as an empty vector (length 0)
    public static MethodGen getMethod(NGPreciseJavaClass pjc,
				   String queryName,
				   String [] queryTypes)
    {
	// Same search as the JavaClass variant, but over methodGens, so appended methods count and
	// removed (null) ones are skipped.
	if(pjc == null || pjc.cg == null || queryName == null) {
	    throw new IllegalArgumentException("null argument");
	}
	if(queryTypes == null) {
	    queryTypes = new String[0];
	}

	ConstantPoolGen pgen = pjc.cg.getConstantPool();

	MethodGen[] meths = pjc.methodGens;
	methods:
	for(int i = 0; i < meths.length; i++) {
	    if(meths[i] != null && meths[i].getName().equals(queryName)) {
		MethodGen mgen = meths[i];
		if(mgen.isAbstract() || mgen.isNative()) {
		    continue;
		}
		Type [] foundTypes = mgen.getArgumentTypes();
		if(foundTypes.length != queryTypes.length) {
		    continue;
		}

// compare each argument type
		for(int j = 0; j < foundTypes.length; j++) {
		    if(!foundTypes[j].toString().equals(queryTypes[j])) {
			continue methods;
		    }
		}
		return meths[i];
	    }
	}
	return null;
    }

    public Attribute findAttribute(String name, Attribute[] attributes) {
	// addUtf8 adds the name to the pool if it is absent, so even a failed lookup can grow the
	// constant pool.
	int nameIndex = cpg.addUtf8(name);
	int length = (attributes != null ? attributes.length : 0);
	for(int i = 0; i < length; i++) {
	    Attribute candidate = attributes[i];
	    if(candidate.getNameIndex() == nameIndex) {
		// Only Unknown attributes match; a standard attribute that BCEL parsed into its own type
		// is never returned.
		if(candidate instanceof Unknown) {
		    return candidate;
		}
	    }
	}
	return null;
    }

// For this kind of attribute we cannot parse the contents as it is not
// one of the standard predefined attributes. The System Attribute will be
// of type org.apache.bcel.classfile.Unknown

    public Attribute createAttribute(String name, byte[] bytes) {
	if(bytes == null) {
	    return null;
	}

// creating another Attribute of the same name (appending or overwriting)
// is not handled here
	return new Unknown(cpg.addUtf8(name), bytes.length, bytes,
			   cpg.getConstantPool());
    }

// values are kept as ConstantUtf8 entries of the form name + "->" + serialized bytes
    public Object getInstrAttr(String name) {
	String prefix = makePrefix(name);
	int sz = cpg.getSize();
	// Constant pool index 0 is unused in class files, so the scan starts at 1; the first entry
	// beginning with "name->" wins.
	for(int i = 1; i < sz; i++) {
	    Constant c = cpg.getConstant(i);
	    if(c instanceof ConstantUtf8) {
		ConstantUtf8 u = (ConstantUtf8)c;
		String cand = u.getBytes();

		if(cand.startsWith(prefix)) {
		    try {
			char[] chars = cand.substring(prefix.length())
			    .toCharArray();

//  Cast each character to a byte; the characters were written from bytes
//  and so are all < 256
			byte[] bytes = new byte[chars.length];
			for(int j = 0; j < chars.length; j++) {
			    bytes[j] = (byte)chars[j];
			}
			return new ObjectInputStream(new ByteArrayInputStream
						     (bytes)).readObject();
		    }
		    catch(RuntimeException rte) {
			// Runtime exceptions pass through unchanged, while checked ones such as
			// ClassNotFoundException become a generic RuntimeException.
			throw rte;
		    }
		    catch(Exception exc) {
			if(diag != null) {
			    exc.printStackTrace();
			}
			throw new RuntimeException("serialization exception");
		    }
		}
	    }
	}
	// Also reached after setInstrAttr stored a null value, because that overwrites the entry with
	// text lacking the prefix.
	return null; 
    }

// key prefix under which the attribute value is stored
    private String makePrefix(String name) {
	if(name == null) {
	    throw new IllegalArgumentException();
	}
	return name + "->";
    }

    public void setInstrAttr(String name, Object value) {
	String prefix = makePrefix(name);
	String pair = "";
	if(value != null) {
	    try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new ObjectOutputStream(baos).writeObject(value);
		byte[] bytes = baos.toByteArray();
		char[] chars = new char[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
		    // Masking maps each signed byte to a char of 0 to 255, for example byte -1 becomes
		    // char 255, which getInstrAttr casts back to -1.
		    chars[i] = (char)(bytes[i] & 0xFF);
		}
		pair = prefix + new String(chars);
	    }
	    catch(IOException ioe) {
		if(diag != null) {
		    ioe.printStackTrace();
		}
		throw new RuntimeException("serialization exception");
	    }
	}

// if already exists, replace it
	int sz = cpg.getSize();
	// Overwriting the slot in place keeps indices of other constants stable; only the first
	// matching entry is replaced.
	for(int i = 1; i < sz; i++) {
	    Constant c = cpg.getConstant(i);
	    if(c instanceof ConstantUtf8 &&
	       ((ConstantUtf8)c).getBytes().startsWith(prefix)) {
		cpg.setConstant(i, new ConstantUtf8(pair));
		return;
	    }
	}

// does not already exist; add it
	cpg.addUtf8(pair);
    }

    public int addLocalVariable(MethodGen mg, String name, Type type) {
	// Null start and end handles are passed for the variable's range; the returned value is its
	// local slot index.
	return mg.addLocalVariable(name, type, null, null).getIndex();
    }

    /**
     * Grows the array by one slot; the new MethodGen is neither marked for instrumentation nor
     * does it set the change flag.
     */
    public void addMethodGen(MethodGen mg) {
	int length = (methodGens != null ? methodGens.length : 0);
	MethodGen[] nmethodGens = new MethodGen[length + 1];
	if(length > 0) {
	    System.arraycopy(methodGens, 0, nmethodGens, 0, length);
	}
	nmethodGens[length] = mg;
	methodGens = nmethodGens;
    }
}
