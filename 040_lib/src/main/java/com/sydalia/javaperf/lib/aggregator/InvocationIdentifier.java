package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.insight.shared.tacInfra.TacBase64;

import java.io.Serializable;

/**
 * This class is the base of all invocation identifiers used by the thread stack object.
 */
public abstract class InvocationIdentifier implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero means "not yet computed", so a name whose real hash is 0 is rehashed on every getHash
	 * call.
	 */
	protected long hash = 0;

	protected String base64Hash = null;

	/**
	 * The short name of the invocation identifier
	 */
	public abstract String getShortName();

	/**
	 * The full name of the invocation identifier
	 */
	public abstract String getFullName();

	/**
	 * The hash code of the inner object
	 */
	public abstract int hashCode();

	public abstract boolean equals(Object o);

	/**
	 * Clones a new inner object
	 */
	public abstract Object clone();

	/**
	 * Resets both cached hashes so that a reused instance cannot report a hash left over from its
	 * previous name.
	 */
	protected void initialize(){
		hash = 0;
		base64Hash = null;
	}

	/**
	 * Calculated the hash out of the invocation identifier parameters
	 * @return The hash value
	 */
	public long getHash(){
		if (hash == 0){
			// Always uses the default provider, whatever provider a subclass was initialized with.
			hash = HashingProvider.getDefaultHashingProvider().getHash(getFullName());
		}

		return hash;
	}

	/**
	 * Keeps hash and base64Hash consistent with each other, unlike the lazy getters, which fill
	 * only one of them.
	 */
	protected void setHash(long hash){
		this.hash = hash;
		this.base64Hash = TacBase64.TACConvertToBase64(this.hash);
	}

	protected void setBase64Hash(String base64Hash){
		this.base64Hash = base64Hash;
		this.hash = TacBase64.TACConvertFromBase64(this.base64Hash);
	}

	/**
	 * Calculated the base 64 hash out of the invocation identifier parameters
	 * @return The base 64 hash value
	 */
	public String getBase64Hash(){
		if (base64Hash == null){
			// Computed directly from the full name, independently of the cached long hash.
			base64Hash = TacBase64.TACCalculateBase64Hash(getFullName());
		}

		return base64Hash;
	}
}
