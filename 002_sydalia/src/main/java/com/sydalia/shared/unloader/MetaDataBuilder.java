package com.sydalia.shared.unloader;

/**
 * The meta-data of an unload query, such as the folder and size of its export files: the
 * retriever's meta-data under the name the unloader uses.
 */
public class MetaDataBuilder extends com.sydalia.shared.retriever.MetaDataBuilder {

	/**
	 * Every argument passes unchanged, in the same order, to the retriever's constructor, so the
	 * two parameter lists must stay aligned.
	 */
	public MetaDataBuilder(int fetchRows, int skipRows, int timeout, String path, int rowsInFile, boolean singleInserts,
			boolean ignoreDuplicates, String suffix, boolean upgrade, boolean gzip) {
		super(fetchRows, skipRows, timeout, path, rowsInFile, singleInserts, ignoreDuplicates, suffix, upgrade, gzip);
	}
}
