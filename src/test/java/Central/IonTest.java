/*
 * Checks which mass offsets make a Central.Ion branched: no offset, minus water and minus ammonia
 * do not, while plus water does.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;
import Molecules.Molecule;

class IonTest {

	@Test
	void anIonOffsetByMinusWaterOrAmmoniaIsNotBranched() {
		SettingsHandler.loadStandardSettings();
		// The base is the Molecules.Ion of the same name, a b ion of PEPTIDE with a mass from a
		// formula; masses here are longs from getMass.
		Molecules.Ion basic = new Molecules.Ion("PEPTIDE", 'b', 3, new Molecule("C10H16N2O4").getMass());
		long water = new Molecule("H2O").getMass();

		assertFalse(new Ion(basic, 1, 0, 1).isBranched());
		assertFalse(new Ion(basic, 1, -water, 1).isBranched());
		assertFalse(new Ion(basic, 1, -new Molecule("NH3").getMass(), 1).isBranched());
		// Gaining a water counts as branched, so the sign of the offset matters.
		assertTrue(new Ion(basic, 1, water, 1).isBranched());
	}
}
