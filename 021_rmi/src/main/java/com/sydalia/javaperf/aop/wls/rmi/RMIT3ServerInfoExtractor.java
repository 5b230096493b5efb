package com.sydalia.javaperf.aop.wls.rmi;

import java.lang.reflect.Field;

class RMIT3ServerInfoExtractor extends RMIServerInfoExtractor {
    /**
     * The header is fetched on the first extract call and reused by both extract methods, so one
     * instance serves a single stream only.
     */
    Object jvmmObject = null;

    /**
     * Returns "" when the stream, its header or invokableId is null. A missing field throws
     * NoSuchFieldException.
     */
    String extractOid(Object msgAbbrevInputStream) throws Exception {
	if (jvmmObject == null) {
	    jvmmObject = extractHdrObj(msgAbbrevInputStream);
	}
	if (jvmmObject != null) {
	    // and get the invokableId field by name

	    Class jvmmClass = jvmmObject.getClass();
	    Field idField = jvmmClass.getDeclaredField("invokableId");
	    // This is an OID object -- toString of the object shows the OID
	    idField.setAccessible(true);
	    Object idObj = idField.get(jvmmObject);

	    if (idObj != null) {
		return (idObj.toString());
	    }
	}
	return "";
    }

    String extractDestination(Object msgAbbrevInputStream) throws Exception {
	if (jvmmObject == null) {
	    jvmmObject = extractHdrObj(msgAbbrevInputStream);
	}
	if (jvmmObject != null) {

	    Class jvmmClass = jvmmObject.getClass();
	    Field destField = jvmmClass.getDeclaredField("src");
	    destField.setAccessible(true);
	    Object destObj = destField.get(jvmmObject);

	    if (destObj != null) {
		// keep the part before the first ':'
		String[] dest = destObj.toString().split(":");

		return dest[0];
	    }
	}
	return "";
    }

    /**
     * Reads the private header field of the stream. Returns null for a null stream, and
     * NoSuchFieldException propagates if the field is absent.
     */
    private Object extractHdrObj(Object msgAbbrevInputStream) throws Exception {
	Object jvmmObject = null;
	if (msgAbbrevInputStream != null) {
	    Class msgClass = msgAbbrevInputStream.getClass();
	    Field hdrField = msgClass.getDeclaredField("header");
	    hdrField.setAccessible(true);
	    // This is an HdrIn object -- toString of the object shows the HdrIn
	    jvmmObject = hdrField.get(msgAbbrevInputStream);
	}

	return jvmmObject;
    }
}
