/*
 * Base for registry requests that carry a branch element along with the path.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class RegistryBranchType extends RegistryRequest {
	public Element branchData = null;

	public RegistryBranchType(String _requestID, String _path, Element _branchData) {
		m_path = _path;
		m_requestId = _requestID;
		branchData = _branchData;
	}

	public void setProxyId(String proxyId) throws PssInternalException {
		super.setProxyId(proxyId);
		// The branch name is appended before fixPath, so the path is fixed as if it pointed at the
		// branch itself; the suffix is then cut off again. branchData must not be null here.
		String path = getPath() + "/" + branchData.getName();
		setPath(path);
		fixPath();
		path = getPath();
		path = path.substring(0, path.lastIndexOf("/" + branchData.getName()));
		setPath(path);
	}

	public Element getBranchData() {
		return branchData;
	}
}
