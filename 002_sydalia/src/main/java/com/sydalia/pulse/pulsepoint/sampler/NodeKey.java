package com.sydalia.pulse.pulsepoint.sampler;

/**
 * A key that finds a node of the point: by instance and agent id, by id and type, or by name and
 * type. Keys are compared with equals and hashCode.
 */
public interface NodeKey {
}
