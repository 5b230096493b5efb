package com.sydalia.javaperf.aop.wls.rmi;

import java.lang.reflect.Field;

abstract class RMIServerInfoExtractor {
    abstract String extractOid(Object jvmmObject) throws Exception;

    abstract String extractDestination(Object jvmmObject) throws Exception;

    /**
     * The private implClass field is read by reflection, and a descriptor class without it throws
     * NoSuchFieldException. The result is "" when the descriptor or the field value is null.
     */
    String extractImplClass(Object runtimeMethodDescriptor) throws Exception {
	String implClass = "";
	if (runtimeMethodDescriptor != null) {
	    // get the implClass field by name

	    Class rmdClass = runtimeMethodDescriptor.getClass();
	    Field implField = rmdClass.getDeclaredField("implClass");
	    implField.setAccessible(true);
	    Object implObj = implField.get(runtimeMethodDescriptor);

	    if (implObj != null) {
		// take the second space-separated token as the class name
		String[] impl = implObj.toString().split(" ");
		// The text must hold at least two space-separated tokens: "class a.B" gives "a.B".
		implClass = impl[1];
	    }
	}

	return implClass;
    }

    String extractMethodName(Object runtimeMethodDescriptor) {
	// Keeps the text before the first '(': "foo(int)" gives "foo". The descriptor must not be
	// null.
	String[] methodName = runtimeMethodDescriptor.toString().split("\\(");
	return methodName[0];
    }

    /**
     * Composite key of destination, oid and method name.
     * An empty destination is replaced by "::".
     */
    String buildMapKey(String implClass, String methodName, String dest,
	    String oid) {
	// dest "h", oid "7" and method "m" give "h:7:m". An empty dest gives ":::7:m".
	StringBuffer mapKey = new StringBuffer().append(
		dest.equals("") ? "::" : dest).append(":").append(oid).append(
		":").append(methodName);
	return mapKey.toString();
    }
}
