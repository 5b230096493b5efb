/*
 * Sorts updates in ascending order of the upgrade version in their manifests, which lists upgrades
 * from oldest to newest.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.update.core.Update;

import java.util.Comparator;

public class CompareUpgradeUpdatesByVersion implements Comparator <Update> {

	public int compare(Update u1, Update u2) {
		return u1.getManifest().getVersions().getI3UpgradeVersion().compareTo(u2.getManifest().getVersions().getI3UpgradeVersion());
	}
}
