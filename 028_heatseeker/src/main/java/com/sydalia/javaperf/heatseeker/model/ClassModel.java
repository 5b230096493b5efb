/*
 * Holds what is recorded about one Java class: its modifiers, its methods keyed by name and
 * signature, superclass and interface links in both directions, and byte-code sizes before and
 * after instrumentation. Every setter calls setChanged, which only clears a flag, and update
 * recomputes the instrumented method count and bloat percentage the next time either is read.
 * Identity is the class name alone, which also fixes the hash code. Reverse links are kept in
 * EmbeddedCollections threaded through the ClassModels themselves, and getValue exposes values by
 * column id.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.heatseeker.console.DataObject;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a Java class.
 */
public final class ClassModel extends DataObject implements EmbeddedCollection.Element {
	/**
	 * The hash is taken once from className, so className must not be null; equals ignores the
	 * package, so same-named models in different packages are equal.
	 */
	public ClassModel (String className, PackageModel packageModel) {
		this.className = className;
		this.packageModel = packageModel;
		hashCode = className.hashCode();
	}
	
	public int hashCode () {
		return hashCode;
	}
	
	public boolean equals (Object other) {
		if (other instanceof ClassModel)
			return equals((ClassModel)other);
		else
			return super.equals(other);
	}
	
	public boolean equals (ClassModel other) {
		if (other == this)
			return true;
		else if (other == null)
			return false;
		else
			return className == other.className || className != null && className.equals(other.className);
	}

	public PackageModel getPackageModel () {
		return packageModel;
	}
	
	public String getClassName () {
		return className;
	}
	
	public int getModifiers () {
		return modifiers;
	}
	
	public void setModifiers (int modifiers) {
		this.modifiers = modifiers;
		setChanged();
	}
	
	public boolean isAbstract () {
		return Modifier.isAbstract(modifiers);
	}
	
	public void setAbstract (boolean state) {
		// Since & binds tighter than |, the bit is cleared and then set if asked: modifiers 0x0001
		// (public) with setAbstract(true) becomes 0x0401.
		setModifiers(modifiers & ~Modifier.ABSTRACT | (state ? Modifier.ABSTRACT : 0));
	}
	
	public boolean isFinal () {
		return Modifier.isFinal(modifiers);
	}
	
	public void setFinal (boolean state) {
		setModifiers(modifiers & ~Modifier.FINAL | (state ? Modifier.FINAL : 0));
	}
	
	public boolean isInterface () {
		return Modifier.isInterface(modifiers);
	}
	
	public void setInterface (boolean state) {
		setModifiers(modifiers & ~Modifier.INTERFACE | (state ? Modifier.INTERFACE : 0));
	}
	
	public boolean isPublic () {
		return Modifier.isPublic(modifiers);
	}
	
	public void setPublic (boolean state) {
		setModifiers(modifiers & ~Modifier.PUBLIC | (state ? Modifier.PUBLIC : 0));
	}
	
	/**
	 * Recomputes the cached count first if any setter has run since the last read.
	 */
	public int getInstrumentedMethodCount () {
		update();
		return instrumentedMethodCount;
	}
	
	/**
	 * Returns the live values view of the map, so later additions show up in it.
	 */
	public Collection getMethodModels () {
		return methodModels.values();
	}
	
	public MethodModel getMethodModel (String methodName, String signature) {
		return getMethodModel(methodName, signature, false);
	}
	
	/**
	 * The key joins name and signature with no separator, e.g. "run" and "()V" give "run()V". A
	 * missing method yields null unless add is true, in which case it is created, stored and the
	 * cache invalidated.
	 */
	public MethodModel getMethodModel (String methodName, String signature, boolean add) {
		String id = new StringBuffer().append(methodName).append(signature).toString();
		MethodModel methodModel = (MethodModel)methodModels.get(id);
		if (methodModel == null && add) {
			methodModel = new MethodModel(this, methodName, signature);
			methodModels.put(id, methodModel);
			setChanged();
		}
		return methodModel;
	}
	
	public ClassModel getExtendsClassModel () {
		return extendsClassModel;
	}
	
	public void setExtendsClassModel (ClassModel classModel) {
		extendsClassModel = classModel;
		setChanged();
	}
	
	public Collection getExtendingClassModels () {
		return extendingClassModels;
	}
	
	/**
	 * Appending an element already in the list would overwrite its link for this handle and break
	 * the chain, so duplicates by class name are skipped first.
	 */
	public void addExtendingClassModel (ClassModel classModel) {
		if (extendingClassModels.contains(classModel))
			return;
		extendingClassModels.append(classModel);
		setChanged();
	}

	public List getImplementsClassModels () {
		return implementsClassModels;
	}
	
	public void addImplementsClassModel (ClassModel classModel) {
		if (implementsClassModels.contains(classModel))
			return;
		implementsClassModels.add(classModel);
		setChanged();
	}
	
	public void removeImplementsClassModel (ClassModel classModel) {
		implementsClassModels.remove(classModel);
		setChanged();
	}
	
	public Collection getImplementingClassModels () {
		return implementingClassModels;
	}
	
	/**
	 * Same duplicate guard as addExtendingClassModel, on the separate implementing handle.
	 */
	public void addImplementingClassModel (ClassModel classModel) {
		if (implementingClassModels.contains(classModel))
			return;
		implementingClassModels.append(classModel);
		setChanged();		
	}
	
	/**
	 * Searches depth-first: exact name, then the superclass chain, then each implemented interface
	 * and its supertypes; only types linked into this model graph can match.
	 */
	public boolean isAssignableTo (String type) {
		if (type == className || type  != null && type.equals(className))
			return true;
		
		ClassModel extendsClass = getExtendsClassModel();
		if (extendsClass != null && extendsClass.isAssignableTo(type))
			return true;
		
		for (Iterator interfeses = getImplementsClassModels().iterator(); interfeses.hasNext();) {
			ClassModel interfes = (ClassModel)interfeses.next();
			if (interfes.isAssignableTo(type))
				return true;
		}
		return false;
	}
	
	public int getByteCodeLengthBeforeInstrumentation () {
		return byteCodeLengthBeforeInstrumentation;
	}
	
	public void setByteCodeLengthBeforeInstrumentation (int byteCodeLength) {
		byteCodeLengthBeforeInstrumentation = byteCodeLength;
		setChanged();
	}
	
	public int getByteCodeLengthAfterInstrumentation () {
		return byteCodeLengthAfterInstrumentation;
	}
	
	public void setByteCodeLengthAfterInstrumentation (int byteCodeLength) {
		byteCodeLengthAfterInstrumentation = byteCodeLength;
		setChanged();
	}
	
	public int getMetricsClassCount () {
		return metricsClassCount;
	}
	
	public void setMetricsClassCount (int metricsClassCount) {
		this.metricsClassCount = metricsClassCount;
		setChanged();
	}
	
	public int getByteCodeLengthOfMetricsClass () {
		return byteCodeLengthOfMetricsClass;
	}
	
	public void setByteCodeLengthOfMetricsClass (int byteCodeLength) {
		byteCodeLengthOfMetricsClass = byteCodeLength;
		setChanged();
	}

	/**
	 * update uses this sum, including the metrics class bytes, as the after size.
	 */
	public int getTotalByteCodeLengthAfterInstrumentation () {
		return byteCodeLengthAfterInstrumentation + byteCodeLengthOfMetricsClass;
	}
	
	public double getByteCodeBloat () {
		update();
		return byteCodeBloat;
	}
	
	// base model:
	
	public void setBaseModel (ClassModel incomingBaseModel){
		// Pairs each method with the base model's method of the same name and signature, looked up
		// without adding, so a method absent from the base gets null and a null base clears every
		// pairing.
		baseModel = incomingBaseModel;
		for (Iterator methods = methodModels.values().iterator(); methods.hasNext();) {
			MethodModel methodModel = (MethodModel)methods.next();
			MethodModel baseMethodModel = null;
			if (baseModel != null)
				baseMethodModel = baseModel.getMethodModel(methodModel.getMethodName(), methodModel.getSignature());
			methodModel.setBaseModel(baseMethodModel);
		}
		setChanged();
	}
	
	public String toString () {
		StringBuffer buffer = new StringBuffer();
		// Modifier.toString gives text such as "public final", so the result reads "public final
		// Foo"; with no modifiers no leading space is added.
		buffer.append(Modifier.toString(modifiers));
		if (buffer.length() > 0)
			buffer.append(' ');
		buffer.append(className);
		return buffer.toString();
	}

	/**
	 * Maps a column id to a display value: sizes are boxed as Long, bloat is rounded to three
	 * decimals half down, and an unknown id returns null.
	 */
	public Object getValue (int id) {
		switch (id) {
			case CLASS_NAME:
				return getClassName();
			case MODIFIERS:
				return Modifier.toString(getModifiers());
			case BYTE_CODE_LENGTH_BEFORE_INSTRUMENTATION:
				return new Long(getByteCodeLengthBeforeInstrumentation());
			case BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION:
				return new Long(getByteCodeLengthAfterInstrumentation());
			case TOTAL_BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION:
				return new Long(getTotalByteCodeLengthAfterInstrumentation());
			case BYTE_CODE_BLOAT:
				return new BigDecimal(getByteCodeBloat()).setScale(3, BigDecimal.ROUND_HALF_DOWN);
			case METRICS_CLASS_COUNT:
				return new Integer(getMetricsClassCount());
			default:
				return null;
		}
	}

	public void setChanged () {
		valid = false;
	}
	
	/**
	 * valid is transient, so a deserialized model starts invalid and recomputes on first read.
	 */
	private void update () {
		if (valid)
			return;
		valid = true;
		
		// instrumented method count:
		
		instrumentedMethodCount = 0;
		for (Iterator iterator = methodModels.values().iterator(); iterator.hasNext();) {
			if (((MethodModel)iterator.next()).isInstrumented())
				++instrumentedMethodCount;
		}
		
		// byte code bloat:
		
		int after = getTotalByteCodeLengthAfterInstrumentation();
		int before = getByteCodeLengthBeforeInstrumentation();
		byteCodeBloat = 0.0D;
		// Bloat stays 0 unless both the before size and the class's own after size are positive,
		// which also avoids dividing by zero.
		if (byteCodeLengthBeforeInstrumentation > 0 && byteCodeLengthAfterInstrumentation > 0) {
			// Example: before 1000, after 1200, metrics 300 gives total 1500, and (1500 - 1000) /
			// 1000 * 100 = 50.0, as for the package totals.
			byteCodeBloat = (double)(after - before) / before * 100.0D;
		}
	}
	
	// EmbeddedCollection.Element:
	
	public EmbeddedCollection.Element getLink (int handle) {
		// Each list a model belongs to uses its own slot in links, chosen by that list's handle.
		return EmbeddedCollection.ElementUtilities.getLink(links, handle);
	}
	
	public void setLink (int handle, EmbeddedCollection.Element link) {
		links = EmbeddedCollection.ElementUtilities.setLink(links, handle, link);
	}
	
	// fields:

	private static final int implementingClassModelsHandle = EmbeddedCollection.getHandle(ClassModel.class);
	/**
	 * Both handles come from the ClassModel counter, so they differ and one model can sit in both
	 * lists without the links clashing.
	 */
	private static final int extendingClassModelsHandle = EmbeddedCollection.getHandle(ClassModel.class);

	private Map methodModels = new HashMap();
	private ClassModel extendsClassModel;
	private List implementsClassModels = new ArrayList();
	private EmbeddedCollection implementingClassModels = new EmbeddedCollection(implementingClassModelsHandle);
	private EmbeddedCollection extendingClassModels = new EmbeddedCollection(extendingClassModelsHandle);
	private PackageModel packageModel;
	private String className;
	private int modifiers;
	private int byteCodeLengthBeforeInstrumentation;
	private int byteCodeLengthAfterInstrumentation;
	private int metricsClassCount;
	private int byteCodeLengthOfMetricsClass;	
	
	/**
	 * Cached results of update; valid false means they must be recomputed.
	 */
	private transient boolean valid;							// update()
	private transient int instrumentedMethodCount;				// update()
	private transient double byteCodeBloat;						// update()
	private transient ClassModel baseModel;
	private final int hashCode;
	/**
	 * Next-element pointers, one per handle; stays null until the first setLink with a non-null
	 * link.
	 */
	private EmbeddedCollection.Element[] links;			// embeddedCollection handles
	
	
	// getValue() column ids:
	
	private final static int CLASS_NAME 								= 1;
	private final static int MODIFIERS 								= 4;
	private final static int BYTE_CODE_LENGTH_BEFORE_INSTRUMENTATION = 5;
	private final static int BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION	= 6;
	private final static int TOTAL_BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION = 8;
	private final static int BYTE_CODE_BLOAT 						= 9;
	private final static int METRICS_CLASS_COUNT						= 51;
	
	private static final long serialVersionUID = 1L;
}
