/*
 * Declares the contract for a directed link between a local and a remote topology entity, with
 * both ends and the direction readable and replaceable, and a public clone. Three nested
 * enumeration types are written as classes over the retroweaver Enum backport. Each declares its
 * constants with fixed ordinals, keeps them in a private array and registers that array in a
 * static block; its valueOf looks names up through Enum.valueOf.
 */
package com.sydalia.autodiscovery.topology;

import net.sourceforge.retroweaver.runtime.java.lang.Enum;

public interface Connection extends TopologyBasicEntity, Cloneable
{
	public final static class ConnectionDirection extends Enum
    {
		private static final long serialVersionUID = 0L;

		/**
		 * Ordinals 0 to 2 follow the order of the constants in VALUES.
		 */
		public final static ConnectionDirection INCOMING = new ConnectionDirection("INCOMING", 0);
	    public final static ConnectionDirection OUTGOING = new ConnectionDirection("OUTGOING", 1);
	    public final static ConnectionDirection ALL = new ConnectionDirection("ALL", 2);

	    /**
	     * Declared after the constants, so textual static initialization fills it with the
	     * already-built constants rather than nulls.
	     */
	    private static final ConnectionDirection[] VALUES = {INCOMING, OUTGOING, ALL};

	    // registers the constants with the enum runtime
	    static {
		    // Runs after VALUES is filled because static initializers execute in textual order.
		    Enum.setEnumValues(values(), ConnectionDirection.class);
	    }

	    public static ConnectionDirection[] values() {
		    // Returns a copy so callers cannot reorder or overwrite the shared array.
		    return VALUES.clone();
	    }

	    /**
	     * The cast narrows the result of the generic Enum lookup to this type.
	     */
	    public static ConnectionDirection valueOf(String name) {
		    return (ConnectionDirection) Enum.valueOf(ConnectionDirection.class, name);
	    }

	    /**
	     * Private, so no code outside this class can create further constants.
	     */
	    private ConnectionDirection(String name, int ordinal) {
			super(name, ordinal);
	    }
    }

	public final static class InstanceConnectionType extends Enum
    {
		private static final long serialVersionUID = 0L;

		/**
		 * Ordinals 0 to 3, with INSTANCE_ALL last.
		 */
		public final static InstanceConnectionType INSTANCE_INSTANCE = new InstanceConnectionType("INSTANCE_INSTANCE", 0);
		public final static InstanceConnectionType INSTANCE_REGISTERED_SERVER = new InstanceConnectionType("INSTANCE_REGISTERED_SERVER", 1);
		public final static InstanceConnectionType INSTANCE_NON_REGISTERED_SERVER = new InstanceConnectionType("INSTANCE_NON_REGISTERED_SERVER", 2);
		public final static InstanceConnectionType INSTANCE_ALL = new InstanceConnectionType("INSTANCE_ALL", 3);

		private static final InstanceConnectionType[] VALUES = {INSTANCE_INSTANCE, INSTANCE_REGISTERED_SERVER,
				INSTANCE_NON_REGISTERED_SERVER, INSTANCE_ALL};

		// registers the constants with the enum runtime
		static {
			// Runs after VALUES is filled, as in ConnectionDirection.
			Enum.setEnumValues(values(), InstanceConnectionType.class);
		}

		public static InstanceConnectionType[] values() {
			return VALUES.clone();
		}

		public static InstanceConnectionType valueOf(String name) {
			return (InstanceConnectionType) Enum.valueOf(InstanceConnectionType.class, name);
		}

	    private InstanceConnectionType(String name, int ordinal)
	    {
		    super(name, ordinal);
	    }
    }

	public final static class ConnectionGroupingMethod extends Enum
    {
		private static final long serialVersionUID = 0L;

		/**
		 * NO_GROUP has ordinal 0 and GROUP_BY_TARGET_ENTITY ordinal 1.
		 */
		public final static ConnectionGroupingMethod NO_GROUP = new ConnectionGroupingMethod("NO_GROUP", 0);
		public final static ConnectionGroupingMethod GROUP_BY_TARGET_ENTITY = new ConnectionGroupingMethod("GROUP_BY_TARGET_ENTITY", 1);
		/**
		 * Use this method for filter unknown connections between user instances by common server.
		 */
		public final static ConnectionGroupingMethod GROUP_UNKNOWN_BY_SERVER = new ConnectionGroupingMethod("GROUP_UNKNOWN_BY_SERVER", 2);

		private static final ConnectionGroupingMethod[] VALUES = {NO_GROUP, GROUP_BY_TARGET_ENTITY,
				GROUP_UNKNOWN_BY_SERVER};

		// registers the constants with the enum runtime
		static {
			// Runs after VALUES is filled, as in the other two types.
			Enum.setEnumValues(values(), ConnectionGroupingMethod.class);
		}

		public static ConnectionGroupingMethod[] values() {
			return VALUES.clone();
		}

		public static ConnectionGroupingMethod valueOf(String name) {
			return (ConnectionGroupingMethod) Enum.valueOf(ConnectionGroupingMethod.class, name);
		}

		private ConnectionGroupingMethod(String name, int ordinal)
	    {
		    super(name, ordinal);
	    }
    }

	public abstract ConnectionDirection getDirection();
	public abstract void setDirection(ConnectionDirection direction);

	/**
	 * Gets the local entity that was detected from the local server.
	 */
    public abstract TopologyBasicEntity getLocalEntity();

    /**
     * Gets the remote entity at the end of the communication link.
     */
    public abstract TopologyBasicEntity getRemoteEntity();

	public abstract void setRemoteEntity(TopologyBasicEntity remoteEntity);

	public abstract void setLocalEntity(TopologyBasicEntity localEntity);

	/**
	 * Redeclared public so code holding only a Connection can copy it without casting to a
	 * concrete class.
	 */
	public abstract Object clone();
}
