package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;

class SpectrumTest {

	private static final double PROTON = 1.00727638;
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
		spec.finalize();

		SpectrumEntry[] raw = spec.getSpectrum();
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
		assertEquals(0, deisotoped[1].getCharge());
		assertEquals(650.3, deisotoped[2].getMass(), 1e-9);
		assertEquals(2, deisotoped[2].getCharge());
		assertEquals(0.8, deisotoped[2].getRelIntensity(), 1e-9);

		SpectrumEntry[] deconvoluted = spec.getDeconvoluted();
		assertEquals(3, deconvoluted.length);
		assertEquals((650.3 - PROTON) * 2 + PROTON, deconvoluted[2].getMass(), 1e-9);
		assertEquals(1, deconvoluted[2].getCharge());

		assertEquals((700.5 - PROTON) * 3 + PROTON, spec.getRealMass(), 1e-9);
	}

	@Test
	void retentionIsASingleValueOrARange() {
		Spectrum spec = new Spectrum();
		spec.setRetention("1500.6");
		assertEquals(1501, spec.getMinRetention());
		assertEquals(1501, spec.getMaxRetention());
		spec.setRetention("100-120.2");
		assertEquals(100, spec.getMinRetention());
		assertEquals(120, spec.getMaxRetention());
		spec.setRetention(null);
		assertEquals(0, spec.getMaxRetention());
	}
}
