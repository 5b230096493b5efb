/*
 * Builds a SetupProcessTierOracle from name/value parameter pairs and runs the instance-name and
 * tablespace-name validation entries on it. A valid name must pass, and each bad name must raise
 * PssInternalException.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;

/**
 * The syntax checks that the Oracle tier's collection runs before it reaches the database.
 */
class EntryOracleSyntaxTest {

	/**
	 * The pairs alternate key then value, so their count must be even. An odd count reaches past
	 * the array at pairs[i + 1].
	 */
	private static SetupProcessTierOracle process(String... pairs) throws Exception {
		Parameters parameters = new Parameters();
		for (int i = 0; i < pairs.length; i += 2)
			parameters.setParameter(pairs[i], pairs[i + 1]);
		SetupProcessTierOracle process = new SetupProcessTierOracle();
		process.init(parameters, null);
		return process;
	}

	@Test
	void instanceNamesAreShortAndHoldNoHyphenDotOrBackslash() throws Exception {
		new EntryOracleInstanceNameValidate(process("instance-name", "ORCL_1")).invoke();
		// The last name is 64 NUL characters, each replaced by 'A'. It breaks no character rule,
		// so only its length can refuse it.
		for (String name : new String[] { "ORCL-1", "ORCL.1", "A\\B", new String(new char[64]).replace('\0', 'A') })
			assertThrows(PssInternalException.class, () -> new EntryOracleInstanceNameValidate(process("instance-name", name)).invoke(), name);
	}

	@Test
	void tablespaceNamesHoldAtMostThirtyCharacters() throws Exception {
		new EntryOracleTablespaceNameValidate(process("oracle-tablespace-name", "I3_DATA")).invoke();
		// This name is 32 characters long, while the accepted I3_DATA has 7.
		assertThrows(PssInternalException.class, () -> new EntryOracleTablespaceNameValidate(process("oracle-tablespace-name", "I3_DATA_TABLESPACE_FOR_THE_AGENT")).invoke());
	}
}
