package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Loader whose rows are neither stored nor committed by this class; addRow and commitRows do
 * nothing.
 */
public class StsLoaderMemory extends StsLoaderInternal
{
	public StsLoaderMemory()
	{
		// Passes true to the base loader, unlike loaders that write rows themselves.
		super(true);
	}

	@Override
	public void	addRow(String[] row)  { /** nothing needs to be done here */ }

	@Override
	public void commitRows() throws PssInternalException  { /** nothing needs to be done here */ }
}
