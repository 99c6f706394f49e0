package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;

import FileHandler.SettingsHandler;
import Main.Settings;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Peptide;

class SpectrumTest {

	/**
	 * Mass of a proton, used to convert between m/z at a charge and the M+H+ mass.
	 */
	private static final double PROTON = 1.00727638;
	/**
	 * Spacing of isotope peaks at charge 1; an envelope of charge z is spaced DIST / z.
	 */
	private static final double DIST = 1.00335;

	@BeforeEach
	void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void isotopeEnvelopesCollapseToTheirMonoisotopicPeak() {
		Spectrum spec = new Spectrum();
		spec.setMass(700.5);
		spec.setCharge(3);
		// a 1+ envelope at 400.2, a 2+ envelope at 650.3 (whose second isotope peak is the
		// highest) and a lone peak at 500.1; added out of order
		spec.addEntry(650.3 + DIST / 2, 120);
		spec.addEntry(400.2, 100);
		spec.addEntry(400.2 + DIST, 60);
		spec.addEntry(400.2 + 2 * DIST, 20);
		spec.addEntry(500.1, 10);
		spec.addEntry(650.3, 80);
		spec.addEntry(650.3 + DIST, 40);
		// finalize sorts the peaks by mass and scales relative intensities to the highest one,
		// 120.
		spec.finalize();

		SpectrumEntry[] raw = spec.getSpectrum();
		// Sorted by mass, index 5 is the 120 peak at 650.3 + DIST / 2, after the three 1+ peaks,
		// 500.1 and 650.3.
		assertEquals(7, raw.length);
		assertEquals(400.2, raw[0].getMass(), 1e-9);
		assertEquals(1.0, raw[5].getRelIntensity(), 1e-9);
		// median 60, signal-to-noise ratio 2: only the 120 peak is no noise
		assertEquals(true, raw[0].isNoise());
		assertEquals(false, raw[5].isNoise());

		SpectrumEntry[] deisotoped = spec.getDeisotoped();
		assertEquals(3, deisotoped.length);
		assertEquals(400.2, deisotoped[0].getMass(), 1e-9);
		assertEquals(1, deisotoped[0].getCharge());
		// The lone 500.1 peak belongs to no envelope and gets charge 0.
		assertEquals(0, deisotoped[1].getCharge());
		assertEquals(650.3, deisotoped[2].getMass(), 1e-9);
		assertEquals(2, deisotoped[2].getCharge());
		// 0.8 = 80 / 100, the intensities of the 650.3 and 400.2 monoisotopic peaks.
		assertEquals(0.8, deisotoped[2].getRelIntensity(), 1e-9);

		SpectrumEntry[] deconvoluted = spec.getDeconvoluted();
		assertEquals(3, deconvoluted.length);
		// Charge 2 to M+H+: (650.3 - PROTON) * 2 + PROTON ≈ 1299.593, which is then counted as
		// charge 1.
		assertEquals((650.3 - PROTON) * 2 + PROTON, deconvoluted[2].getMass(), 1e-9);
		assertEquals(1, deconvoluted[2].getCharge());

		// (700.5 - PROTON) * 3 + PROTON ≈ 2099.485.
		assertEquals((700.5 - PROTON) * 3 + PROTON, spec.getRealMass(), 1e-9);
	}

	@Test
	void retentionIsASingleValueOrARange() {
		Spectrum spec = new Spectrum();
		spec.setRetention("1500.6");
		// Retentions are rounded to whole seconds: 1500.6 gives 1501 for both ends, and 100-120.2
		// gives 100 and 120.
		assertEquals(1501, spec.getMinRetention());
		assertEquals(1501, spec.getMaxRetention());
		spec.setRetention("100-120.2");
		assertEquals(100, spec.getMinRetention());
		assertEquals(120, spec.getMaxRetention());
		// Without a retention, both ends are 0.
		spec.setRetention(null);
		assertEquals(0, spec.getMaxRetention());
	}

	@Test
	void riseDoubletsRevealThePeptideMasses() {
		CrossLinker xl = Settings.getCrosslinker();
		double linker = xl.getRealMass(true);
		ArrayList<CrossLinkFragment> fragments = xl.getEssentialModSite1(true);
		double bu = fragments.get(0).getRealMass();
		double buUr = fragments.get(1).getRealMass();
		double pepA = new Peptide("[LVNELTEFAK]").getRealMass();
		double pepB = new Peptide("[YKGSTLR]").getRealMass();

		// Both doublets of an interpeptidal link, peptide B's BuUr signal as a 2+ isotope envelope;
		// one signal is missing, which maxFalse 1 allows.
		Spectrum spec = precursor(pepA + pepB + linker - PROTON, 3);
		spec.addEntry(pepA + bu, 50);
		spec.addEntry(pepA + buUr, 40);
		// (mass + PROTON) / 2 is the 2+ m/z of an M+H+ mass; its isotope peak lies DIST / 2 above.
		spec.addEntry((pepB + buUr + PROTON) / 2, 30);
		spec.addEntry((pepB + buUr + PROTON) / 2 + DIST / 2, 15);
		// The highest peak of the spectrum, matching neither peptide.
		spec.addEntry(333.3, 100);
		spec.finalize();
		ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(1, true);
		assertEquals(1, pairs.size());
		assertEquals(pepB, pairs.get(0).getMassA(), 0.005);
		assertEquals(pepA, pairs.get(0).getMassB(), 0.005);
		// With maxFalse 0 the missing fourth signal makes the search give null rather than an
		// empty list.
		assertNull(spec.findRiseTrigger(0, true));

		// Without the doublet, a lone signal of peptide A is not enough.
		spec = precursor(pepA + pepB + linker - PROTON, 3);
		spec.addEntry(pepA + bu, 50);
		spec.addEntry(333.3, 100);
		spec.finalize();
		assertNull(spec.findRiseTrigger(1, true));

		// A dead-end (peptide A + linker + water) is marked by mass A being the water's M+H+ as
		// JMeroX computes it, an intrapeptidal link by mass A 0.
		double water = Settings.getDeadEndMolecule().get(0).getRealMass() + Settings.ProtonRealMass();
		// The water mass already carries a proton, so one proton is taken off to keep the
		// precursor an M+H+ mass.
		spec = precursor(pepA + linker + water - PROTON, 2);
		spec.addEntry(pepA + bu, 50);
		spec.addEntry(pepA + buUr, 40);
		spec.finalize();
		pairs = spec.findRiseTrigger(1, true);
		assertEquals(1, pairs.size());
		assertEquals(water, pairs.get(0).getMassA());
		assertEquals(pepA, pairs.get(0).getMassB(), 0.005);

		spec = precursor(pepA + linker, 2);
		// For an intrapeptidal link a single peak at the precursor mass minus BuUr is enough.
		spec.addEntry(pepA + linker - buUr, 50);
		spec.finalize();
		pairs = spec.findRiseTrigger(1, true);
		assertEquals(0, pairs.get(0).getMassA());
		assertEquals(pepA, pairs.get(0).getMassB(), 0.005);
	}

	/**
	 * A spectrum whose precursor is the given M+H+ mass at the given charge.
	 */
	private static Spectrum precursor(double realMass, int charge) {
		Spectrum spec = new Spectrum();
		spec.setCharge(charge);
		// Inverse of the M+H+ conversion: (realMass - PROTON) / charge + PROTON.
		spec.setMass((realMass - PROTON) / charge + PROTON);
		return spec;
	}
}
