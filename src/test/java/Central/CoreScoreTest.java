/*
 * Tests that Core scores cross-link candidates against synthetic spectra built from the
 * candidate's own fragment ions. The spectrum helper places b and y ions of both peptides at
 * charges 1 and 2 among weaker noise peaks. Each test then compares scores, matched ions or
 * link-site results. Standard settings are loaded before and after every test because one test
 * switches prescoring on and the settings are static.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileHandler.SettingsHandler;

import Main.Settings;

import Molecules.Molecule;
import Molecules.Peptide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreScoreTest {

	private Candidate candidate;
	/**
	 * The link position the synthetic spectra are built for: K4 on both peptides.
	 */
	private final LinkPositions right = new LinkPositions(0, "K4", "K4", true);

	@BeforeEach
	void standardSettings() {
		SettingsHandler.loadStandardSettings();
		candidate = crossLink(false);
	}

	@AfterEach
	void restore() {
		// Undoes the prescore settings changed in the first test, so later tests start from the
		// standard values.
		SettingsHandler.loadStandardSettings();
	}

	private static Candidate crossLink(boolean decoy) {
		return new Candidate(new Peptide("A", "[GLSKDAYWNR]", decoy, 5, 14),
				new Peptide("B", "[IYSKPLTEGR]", decoy, 6, 15), Settings.getCrosslinker(), decoy);
	}

	/**
	 * A spectrum of the candidate's b and y ions at the link position, charge 1 and 2, shifted by
	 * the given mass, among weaker random peaks.
	 */
	private Spectrum spectrum(Candidate cand, LinkPositions linkPos, double shift) {
		// The fixed seed gives the same intensities and noise on every call, so spectra built
		// twice for one candidate are identical.
		Random random = new Random(6);
		Spectrum spectrum = new Spectrum();
		spectrum.setCharge(3);
		// Converts the candidate mass to m/z at charge 3: take off one proton mass, divide by 3,
		// add one proton back. For example, 2000.0 gives about (2000.0 - 1.007) / 3 + 1.007 =
		// 667.338.
		spectrum.setMass((cand.getRealMass() - Settings.ProtonRealMass()) / 3 + Settings.ProtonRealMass());
		for (boolean ofPeptide : new boolean[] { true, false }) {
			for (char type : "by".toCharArray()) {
				for (int x = 1; x < 10; x++) {
					for (int charge = 1; charge <= 2; charge++) {
						Ion ion = cand.getIon(type, x, ofPeptide, linkPos, charge, null);
						// Fragments that getIon cannot form return null and get no peak.
						if (ion != null) {
							spectrum.addEntry(ion.getRealMass() + shift, 2000 + random.nextInt(8000));
						}
					}
				}
			}
		}
		// Noise intensities lie between 50 and 349, well below the 2000 to 9999 of fragment peaks.
		for (int i = 0; i < 150; i++) {
			spectrum.addEntry(150 + random.nextDouble() * 1500, 50 + random.nextInt(300));
		}
		spectrum.finalize();
		return spectrum;
	}

	@Test
	void aSpectrumOfTheCandidatesFragmentsScoresAboveTheCutOffAndShiftedPeaksBelowIt() {
		Core core = new Core(candidate, spectrum(candidate, right, 0));
		core.setIonType();
		double score = core.compare(right);
		assertTrue(score > 10 * Settings.getScoreCutOff(), "score " + score);
		ArrayList<IdentifiedIon> ions = core.getIons(right);
		assertTrue(ions.size() >= 60, ions.size() + " ions");
		for (IdentifiedIon ion : ions) {
			assertTrue(ion.getRelDeviation() <= 1, ion.toString());
		}

		// A 0.5 shift moves every fragment peak off its expected position, so the score falls
		// below the cut-off.
		Core shifted = new Core(candidate, spectrum(candidate, right, 0.5));
		shifted.setIonType();
		assertTrue(shifted.compare(right) < Settings.getScoreCutOff());

		// prescoring: the matched peaks must hold the given share of the total ion current
		Settings.setPreScore(true);
		// With 150 noise peaks the matched ions cannot reach 99 % of the total ion current, so
		// compare gives -1.
		Settings.setPreScoreLimit(0.99);
		Core prescored = new Core(candidate, spectrum(candidate, right, 0));
		prescored.setIonType();
		assertEquals(-1, prescored.compare(right));
	}

	@Test
	void theRightLinkPositionWinsOverAWrongOne() {
		LinkPositions wrong1 = new LinkPositions(0, "S3", "K4", false);
		LinkPositions wrong2 = new LinkPositions(0, "K4", "Y2", true);
		ArrayList<LinkPositions> positions = new ArrayList<>(Arrays.asList(wrong1, right, wrong2));
		Core core = new Core(candidate, spectrum(candidate, right, 0));
		core.setIonType();
		core.scoreSitesPairwise(positions);

		assertTrue(right.getChance() > 90, "chance " + right.getChance());
		assertTrue(right.getPepScore1() > wrong1.getPepScore1());
		assertTrue(right.getPepScore2() > wrong2.getPepScore2());
		assertTrue(core.compare(right) > core.compare(wrong1));
		assertTrue(core.compare(right) > core.compare(wrong2));
	}

	@Test
	void aDecoyTakesTheSamePathAsATarget() {
		Candidate decoy = crossLink(true);
		Spectrum spectrum = spectrum(candidate, right, 0);
		Core target = new Core(candidate, spectrum);
		target.setIonType();
		Core mirror = new Core(decoy, spectrum);
		mirror.setIonType();
		// Both candidates are scored against the very same spectrum object, so any difference
		// would come from the decoy path.
		assertEquals(target.compare(right), mirror.compare(right));
		assertEquals(target.getIons(right).size(), mirror.getIons(right).size());
	}

	/**
	 * A b ion and its complementary y ion sum to the precursor plus a proton, also where the link
	 * of a dead-end or an intrapeptidal link hangs on one of them.
	 */
	@Test
	void fragmentsHoldingTheLinkOfASinglePeptideCarryTheLinker() {
		Peptide peptide = new Peptide("C", "[LTHKEGNAGR]", false, 12, 21);
		Candidate deadEnd = new Candidate(peptide, Settings.getCrosslinker(), false, Candidate.DEADEND,
				new Molecule("H2O"));
		Candidate intra = new Candidate(peptide, Settings.getCrosslinker(), false, Candidate.INTRAPEPTIDE, null);
		LinkPositions deadEndPos = new LinkPositions(0, "K4", "x0", true);
		LinkPositions intraPos = new LinkPositions(0, "T2", "K4", true);
		for (Candidate cand : new Candidate[] { deadEnd, intra }) {
			LinkPositions linkPos = cand == deadEnd ? deadEndPos : intraPos;
			// For the 10-residue peptide, b x and y 10-x are complementary, e.g. b4 with y6. The
			// loop starts at 4, so every b ion holds K4.
			for (int x = 4; x < 10; x++) {
				Ion b = cand.getIon('b', x, true, linkPos, 1, null);
				Ion y = cand.getIon('y', 10 - x, true, linkPos, 1, null);
				assertFalse(b == null || y == null);
				// Compares the two masses within a tolerance of 10 in the units of getMass.
				assertEquals(cand.getMass() + Settings.Proton(), b.getMass() + y.getMass(), 10, cand + " b" + x);
			}
		}
	}
}
