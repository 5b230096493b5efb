package com.sydalia.javaperf.aop.wls.rmi;

import java.lang.reflect.Field;

/**
 * Server-side extractor for IIOP calls; it caches the object key, so each instance serves one
 * request.
 */
class RMIIIOPServerInfoExtractor extends RMIServerInfoExtractor {
	
	String objKeyStr = null;
	Object objKeyObject = null;

	// The oid is read from the object key text between "oid: " and the next comma
	String extractOid(Object inboundRequest) throws Exception {
		// The object key is read once and reused by both extractOid and extractDestination.
		if (objKeyStr == null)
			extractObjectKey(inboundRequest);
		
		if (objKeyStr != null) {
			// When "oid: " is missing, indexOf returns -1 and the substring starts at 4; a missing
			// comma throws StringIndexOutOfBoundsException.
			String objKeyStrTmp = objKeyStr.substring(objKeyStr.indexOf("oid: ") + "oid: ".length());
			return objKeyStrTmp.substring(0, objKeyStrTmp.indexOf(","));
		}
		else 
			return "";
	}
	
	
	String extractDestination(Object inboundRequest) throws Exception {
		if (objKeyObject == null)
			extractObjectKey(inboundRequest);

		if (objKeyObject != null) {		

			// Navigate this object instance - we need server name from here but protected member variables
			Class objKeyClass = objKeyObject.getClass();
			Field identityField = objKeyClass.getDeclaredField("identity");
			identityField.setAccessible(true);
			Object identityObject = identityField.get(objKeyObject);

			if (identityObject != null) {
				Class identityClass = identityObject.getClass();
				Field identityIdentityField = identityClass.getDeclaredField("identity");
				identityIdentityField.setAccessible(true);
				Object identityIdentityObject = identityIdentityField.get(identityObject);
				if (identityIdentityObject != null)
					return identityIdentityObject.toString();
			}
		}
		// An empty destination is returned whenever any link in the identity chain is null.
		return "";
	}
	
	
	// Navigate this object instance - we need server destination info to set our context map
	private void extractObjectKey(Object inboundRequest) throws Exception {
		if (inboundRequest != null) {
			Class inboundRequestClass = inboundRequest.getClass();
			Field reqField = inboundRequestClass.getDeclaredField("request");
			reqField.setAccessible(true);
			Object reqObject = reqField.get(inboundRequest);
			if (reqObject != null) {
				Class reqClass = reqObject.getClass();
				Field objKeyField = reqClass.getDeclaredField("object_key");
				objKeyField.setAccessible(true);
				// objKeyObject is set even if it turns out null, and objKeyStr is then left null,
				// so extractOid returns "".
				objKeyObject = objKeyField.get(reqObject);
				if (objKeyObject != null) {
					objKeyStr = objKeyObject.toString();
				}
			}
		}
	}
	
}
