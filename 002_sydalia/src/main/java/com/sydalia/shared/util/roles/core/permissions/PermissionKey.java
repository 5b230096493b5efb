package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * <p>
 * Title: Permission key
 * </p>
 * <p>
 * Description: representation of a permission
 * </p>
 */

public class PermissionKey {
	/**
	 * Keys have the form TYPE.OPERATION, upper case, for example type "administrate" and operation
	 * "explain" give "ADMINISTRATE.EXPLAIN".
	 */
	private static final String KEY_DELIMITER = ".";
	public static final String ANY_INDECATOR = "*";
	public static final String ANY_TAG = "ANY";

	private PermissionType m_permissionType;
	private PermissionOperation m_permissionOperation;

	public PermissionKey(PermissionType type, PermissionOperation operation) {
		m_permissionType = type;
		m_permissionOperation = operation;
	}

	public PermissionKey(String type, String operation) throws PssInternalException {
		m_permissionType = PermissionTypes.getPermissionByValue(type);
		m_permissionOperation = PermissionOperations.getOperationByValue(operation);
	}

	/*
	 * set the permission type
	 */
	public void setType(PermissionType type) {
		m_permissionType = type;
	}

	/*
	 * set the permission operation
	 */
	public void setOperation(PermissionOperation operation) {
		m_permissionOperation = operation;
	}

	/*
	 * get the string representation of the permission key
	 */
	@Override
	public String toString() {
		// Both type and operation must be set; a null part gives a NullPointerException here and
		// in equals and hashCode.
		return (EnhancedString.upper(new StringBuffer().append(m_permissionType.getValue()).append(KEY_DELIMITER).append(
				m_permissionOperation.getValue()).toString()));
	}

	/*
	 * get the permission description
	 */
	public String getDescription() throws PssInternalException {
		return new StringBuffer().append(m_permissionType.getDescription()).append(KEY_DELIMITER).append(
				m_permissionOperation.getDescription()).toString();
	}

	/*
	 * overrides object equals
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof PermissionKey)) {
			return false;
		}
		// Identity is based on the upper-cased string form, so keys with equal type and operation
		// values are equal whatever objects back them.
		return equals((PermissionKey) object);
	}

	/*
	 * check equality
	 */
	public boolean equals(PermissionKey other) {
		// other must not be null; this overload is chosen directly when the static type is
		// PermissionKey.
		return other.toString().equals(this.toString());
	}

	/*
	 * overrides object hash code
	 */
	@Override
	public int hashCode() {
		// Kept consistent with equals by hashing the same string.
		return this.toString().hashCode();
	}

	/*
	 * returns the permission type
	 */
	public PermissionType getType() {
		return m_permissionType;
	}

	/*
	 * returns the permission operation
	 */
	public PermissionOperation getOperation() {
		return m_permissionOperation;
	}

	/*
	 * check if the permission key is valid
	 */
	public boolean isValid(boolean mandatory) throws PssInternalException {
		// When mandatory is true an invalid pair throws instead of returning false.
		boolean operationAssociationIsValid = m_permissionOperation.isAssociatedWith(m_permissionType);
		if (operationAssociationIsValid) {
			return true;
		}
		else {
			if (mandatory) {
				throw new InfraException(null, new StringBuffer().append("permission operation '").append(m_permissionOperation.getValue()).append(
						"' cannot be associated with permission type '").append(m_permissionType.getValue()).append("'").toString());
			}
			return false;
		}
	}

	/*
	 * check if the permission of this key type can be defined on a specified resource
	 */
	public void verifyContextDefinition(PermissionResourceContext context) throws PssInternalException {
		canBeDefinedOnContext(context, true);
	}

	/*
	 * check if the permission of this key type can be defined on a specified resource
	 */
	public boolean checkContextDefinition(PermissionResourceContext context) throws PssInternalException {
		return canBeDefinedOnContext(context, false);
	}

	/*
	 * check if the permission of this key type can be defined on a specified resource
	 */
	public boolean canBeDefinedOnContext(PermissionResourceContext context, boolean mandatory) throws PssInternalException {
		/*
		 * check context
		 */
		boolean contextOk = m_permissionType.canBeDefinedOnContext(context);
		// mandatory selects between throwing and returning false; verifyContextDefinition and
		// checkContextDefinition are the two fixed modes.
		if (contextOk) {
			return true;
		}
		else {
			if (mandatory) {
				// getResource may resolve the context to a resource through a lookup, so this
				// error path can itself fail or hit the DB.
				Resource<?> resource = context.getResource();
				throw new InfraException(null, new StringBuffer().append(this.toString()).append(" cannot be defined on ").append(
						resource.getDescription()).toString());
			}
			else {
				return false;
			}
		}
	}

	/*
	 * check if this permission key contains another permission key
	 */
	public boolean contains(PermissionKey other) throws PssInternalException {
		// Types must be equal; only the operation may be broader, so containment never crosses
		// types.
		if (!m_permissionType.equals(other.m_permissionType)) {
			return false;
		}
		else if (!m_permissionOperation.contains(other.m_permissionOperation)) {
			return false;
		}
		else {
			return true;
		}
	}
}
