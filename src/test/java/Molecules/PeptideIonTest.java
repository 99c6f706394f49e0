/*
 * Checks fragment ion masses, their water and ammonia losses, and the masses of formulas against
 * reference values. Ion masses are held scaled by 1e8, so mass() turns them back into daltons for
 * a 1e-4 tolerance.
 */
package Molecules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;

class PeptideIonTest {

	private static double mass(Ion ion) {
		return ion.getMass() / 1e8;
	}

	@Test
	void fragmentMassesAndLossesOfAPeptide() {
		SettingsHandler.loadStandardSettings();
		Peptide pep = new Peptide("[PEPTIDEK]");
		Ion b2 = pep.getIon('b', 2);
		assertEquals(227.10263, mass(b2), 1e-4);
		assertEquals("b", b2.getIonString());
		Ion y1 = pep.getIon('y', 1);
		assertEquals(147.11280, mass(y1), 1e-4);

		// "[PE" holds one residue that loses water (E) and one that loses ammonia (the N-terminus).
		Ion water = b2.waterloss();
		assertEquals(209.09207, mass(water), 1e-4);
		assertEquals("-H2O", water.getLoss());
		assertEquals(18, water.getMassLoss());
		assertNull(water.waterloss());
		// The losses add up: 227.10263 - 209.09207 = 18.01056 for water and 209.09207 - 192.06552
		// = 17.02655 for ammonia, while getMassLoss sums the whole numbers 18 + 17 = 35.
		Ion both = water.amineloss();
		assertEquals(192.06552, mass(both), 1e-4);
		assertEquals(35, both.getMassLoss());
		assertEquals(0.25, both.getProbabilty());
	}

	@Test
	void massesOfFormulas() {
		assertEquals(25.97926, new Molecule("CO-H2").getRealMass(), 1e-4);
		assertEquals(1, new Molecule("C2Qq").getMass());
		assertEquals(2, new Molecule("C-H-O").getMass());
		assertEquals(0, new Molecule("").getMass());
		// Taking away the 72 of six 12C leaves six times the 13C excess of about 1.00336.
		assertEquals(6.02013, new Molecule("[13C]6").getRealMass() - 72, 1e-4);
		assertEquals(2.01410, new Molecule("D").getRealMass(), 1e-4);
	}
}
