package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import org.jdom.Element;

/**
 * Like a partial branch set, but replaces the current element with the supplied branch in place of
 * merging it.
 */
public class RegistrySetBranch extends RegistrySetPartialBranch {
	public RegistrySetBranch(RegistryRequest regReq) {
		super(regReq);
	}

	/**
	 * Replaces the current element with the partial branch element and saves
	 * the file; throws if the branch cannot be added.
	 */
	protected Element updateBranch(Element currentElement,
			Element partualBranchElement, SafeFile file, Element rootElement)
			throws PssInternalException {
		// A null parent means currentElement is the document root, so the branch itself becomes
		// the new root.
		Element elTmp = currentElement.getParentElement();

		if (elTmp != null) {
			// Detach first so that only the new branch remains under the parent. If the add fails,
			// the tree has already lost the old element, but it is not saved.
			currentElement.detach();

			// put the partial branch under the same parent
			if ((pushNewElement(elTmp, partualBranchElement)) == null) {
				InfraException exception = new InfraException(
						Integer
								.valueOf("11161")
								.intValue(), new StringBuffer().append(
						"set branch failed ").append(file.getPath()).toString());
				exception.setParameter("path", file.getPath());

				throw exception;
			}
		} else {
			rootElement = partualBranchElement;
		}

		return saveToFile(file, rootElement);
	}
}
