/*
 * Describes one access method before it is built: the generated method's parameters and return
 * type, plus the class, name, parameters and return type of the target it calls. Each added
 * parameter also appends its type, and an optional tag in angle brackets, to a comma-separated
 * text. These texts feed the unique ID that AccessMethodManager uses to find a method already
 * generated for the same description. The object is reused across descriptions through clear.
 */
package com.sydalia.javaperf.instrument;

import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.generic.Type;

public final class AccessMethodFinder {
	/**
	 * Resets both return types to VOID and drops the cached ID, so the next getUniqueID call
	 * rebuilds it from the new description.
	 */
	public void clear() {
		accessMethodParameterTypes.clear();
		accessMethodParameterNames.clear();
		accessMethodTags.setLength(0);
		accessMethodReturnType = Type.VOID;
		targetClassName = null;
		targetMethodName = null;
		targetMethodParameterTypes.clear();
		targetMethodTags.setLength(0);
		targetMethodReturnType = Type.VOID;
		id = null;
	}

	public Type getAccessMethodReturnType() {
		return accessMethodReturnType;
	}

	public void setAccessMethodReturnType(Type accessMethodReturnType) {
		this.accessMethodReturnType = accessMethodReturnType;
	}

	public Type[] getAccessMethodParameterTypes() {
		return (Type[]) accessMethodParameterTypes.toArray(new Type[accessMethodParameterTypes.size()]);
	}

	/**
	 * A comma goes before every type except the first. Names are recorded only here, in a list
	 * parallel to the types, for getAccessMethodArgumentIndex.
	 */
	public void addAccessMethodParameterType(String parameterName, Type parameterType) {
		if (accessMethodParameterTypes.size() > 0) {
			accessMethodTags.append(",");
		}

		accessMethodTags.append(parameterType);
		accessMethodParameterTypes.add(parameterType);
		accessMethodParameterNames.add(parameterName);
	}

	/**
	 * Records the type as type<tag>, so two parameters of the same type with different tags give
	 * different IDs.
	 */
	public void addAccessMethodParameterType(String parameterName, Type parameterType, String parameterTag) {
		if (accessMethodParameterTypes.size() > 0) {
			accessMethodTags.append(",");
		}

		accessMethodTags.append(parameterType);
		accessMethodTags.append("<");
		accessMethodTags.append(parameterTag);
		accessMethodTags.append(">");
		accessMethodParameterTypes.add(parameterType);
		accessMethodParameterNames.add(parameterName);
	}

	/**
	 * Returns the JVM local slot, not the list position: each earlier parameter adds its Type
	 * size, so long and double take two slots. Slots start at 0 because the generated method is
	 * static. For (int a, long b, String c), c is at 0 + 1 + 2 = 3. A null name throws
	 * NullPointerException from equals.
	 */
	public int getAccessMethodArgumentIndex(String name) {
		int index = 0;
		int limit = accessMethodParameterTypes.size();

		for (int i = 0; i < limit; i++) {
			if (name.equals(accessMethodParameterNames.get(i))) {
				return index;
			}
			index += ((Type) accessMethodParameterTypes.get(i)).getSize();
		}

		return -1;
	}

	public String getTargetClassName() {
		return targetClassName;
	}

	public void setTargetClassName(String targetClassName) {
		this.targetClassName = targetClassName;
	}

	public String getTargetMethodName() {
		return targetMethodName;
	}

	public void setTargetMethodName(String targetMethodName) {
		this.targetMethodName = targetMethodName;
	}

	public Type getTargetMethodReturnType() {
		return targetMethodReturnType;
	}

	public void setTargetMethodReturnType(Type targetMethodReturnType) {
		this.targetMethodReturnType = targetMethodReturnType;
	}

	public Type[] getTargetMethodParameterTypes() {
		return (Type[]) targetMethodParameterTypes.toArray(new Type[targetMethodParameterTypes.size()]);
	}

	/**
	 * The target parameter name is not stored; only the type goes into the list and the tag text.
	 */
	public void addTargetMethodParameterType(String parameterName, Type parameterType) {
		if (targetMethodParameterTypes.size() > 0) {
			targetMethodTags.append(",");
		}

		targetMethodTags.append(parameterType);
		targetMethodParameterTypes.add(parameterType);
	}

	public void addTargetMethodParameterType(String parameterName, Type parameterType, String parameterTag) {
		if (targetMethodParameterTypes.size() > 0) {
			targetMethodTags.append(",");
		}

		targetMethodTags.append(parameterType);
		targetMethodTags.append("<");
		targetMethodTags.append(parameterTag);
		targetMethodTags.append(">");
		targetMethodParameterTypes.add(parameterType);
	}

	/**
	 * Once built, the ID is cached. Changes made to the description after that do not alter it
	 * until clear resets it.
	 */
	public String getUniqueID() {
		if (id == null) {
			id = generateUniqueID();
		}

		return id;
	}

	/**
	 * Concatenates the description in a fixed order. For target class pkg.T, method m(int)
	 * returning int, and an access method taking int and returning int, the result is
	 * pkg.T.m(int)int(int)int.
	 */
	private String generateUniqueID() {
		StringBuffer uniqueID = new StringBuffer();

		uniqueID.append(targetClassName);
		uniqueID.append(".");
		uniqueID.append(targetMethodName);
		uniqueID.append("(");
		uniqueID.append(targetMethodTags.toString());
		uniqueID.append(")");
		uniqueID.append(targetMethodReturnType);
		uniqueID.append("(");
		uniqueID.append(accessMethodTags.toString());
		uniqueID.append(")");
		uniqueID.append(accessMethodReturnType);

		return uniqueID.toString();
	}

	/**
	 * The type and name lists are parallel: entry i in one matches entry i in the other.
	 */
	private final List accessMethodParameterTypes = new ArrayList(5);
	private final List accessMethodParameterNames = new ArrayList(5);
	private final StringBuffer accessMethodTags = new StringBuffer();
	/**
	 * Null on a new instance until it is set; clear sets it to VOID.
	 */
	private Type accessMethodReturnType;
	private String targetClassName;
	private String targetMethodName;
	private final List targetMethodParameterTypes = new ArrayList(5);
	private final StringBuffer targetMethodTags = new StringBuffer();
	private Type targetMethodReturnType;
	private String id;
}
