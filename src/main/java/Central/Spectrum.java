package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;

import Sorter.SortMassPairs;
import Sorter.SortSpectrumEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One MS/MS spectrum: scan, retention time, precursor m/z and charge, and its peaks. Peaks are
 * added one by one with addEntry and fixed by finalize into the peak list that getSpectrum
 * returns, ascending by mass. Each spectrum gets a random UUID when it is created; the result
 * archive stores the spectrum under it.
 */
public class Spectrum {

	/**
	 * Only unsigned decimals are read, so the "-" of "100-120" separates the two numbers 100 and
	 * 120.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?");

	private String scan = "";
	/** Retention time in seconds as read, a single value or a range such as "100-120". */
	private String retention = "";
	/** Precursor m/z. */
	private double mass;
	/** Precursor charge, 0 when unknown. */
	private int charge;
	private UUID uuid = UUID.randomUUID();

	private final ArrayList<SpectrumEntry> entries = new ArrayList<SpectrumEntry>();
	private SpectrumEntry[] spectrum = new SpectrumEntry[0];
	/** Built from spectrum on first use, dropped by finalize. */
	private SpectrumEntry[] deisotoped;
	private SpectrumEntry[] deconvoluted;

	/**
	 * Creates an empty spectrum with a new random UUID.
	 */
	public Spectrum() {

	}

	/**
	 * Adds a peak. It shows in getSpectrum after the next finalize.
	 * 
	 * @param mass      m/z of the peak
	 * @param intensity absolute intensity of the peak
	 */
	public void addEntry(double mass, double intensity) {
		entries.add(new SpectrumEntry(mass, intensity));
	}

	/**
	 * Fixes the peaks added so far into the peak list: ascending by mass, each with its intensity
	 * relative to the highest peak (1 for the highest), and flagged as noise when its intensity
	 * lies below Settings.getSnRatio() times the noise level, the median intensity of the
	 * spectrum. It may be called again after more peaks were added. The name is Object's
	 * finalize, so the garbage collector may also call it on a spectrum nobody holds any more,
	 * where it only builds the list once more.
	 */
	@Override
	public synchronized void finalize() {
		// Every call rebuilds the list from all peaks added so far. The entries are the same
		// objects each time, and noise flags are only ever set here, never cleared.
		SpectrumEntry[] peaks = entries.toArray(new SpectrumEntry[0]);
		Arrays.sort(peaks, new SortSpectrumEntry());

		double[] intensities = new double[peaks.length];
		for (int i = 0; i < peaks.length; i++) {
			intensities[i] = peaks[i].getIntensity();
		}
		Arrays.sort(intensities);
		double noiseLimit = 0;
		if (intensities.length > 0) {
			// Intensities 1, 3, 5, 7 give a median of (3 + 5) / 2 = 4, so a signal-to-noise ratio
			// of 2 flags peaks below 8.
			int middle = intensities.length / 2;
			double median = intensities.length % 2 == 1 ? intensities[middle]
					: (intensities[middle - 1] + intensities[middle]) / 2;
			noiseLimit = Settings.getSnRatio() * median;
		}

		for (SpectrumEntry peak : peaks) {
			// A peak exactly at the limit is kept. With no peaks the limit stays 0 and nothing is
			// flagged.
			if (peak.getIntensity() < noiseLimit) {
				peak.setAsNoise();
			}
		}
		setRelativeIntensities(peaks);
		spectrum = peaks;
		// Both are derived from spectrum and are built again on their next use.
		deisotoped = null;
		deconvoluted = null;
	}

	/**
	 * Sets the intensity of each peak relative to the highest one of the list.
	 */
	static void setRelativeIntensities(SpectrumEntry[] peaks) {
		double max = 0;
		for (SpectrumEntry peak : peaks) {
			max = Math.max(max, peak.getIntensity());
		}
		for (SpectrumEntry peak : peaks) {
			// When all intensities are 0, every relative intensity is 0 rather than a division by
			// zero.
			peak.setRelIntensity(max > 0 ? peak.getIntensity() / max : 0);
		}
	}

	/**
	 * The peaks as fixed by the last finalize, ascending by mass; empty before the first one.
	 */
	public synchronized SpectrumEntry[] getSpectrum() {
		return spectrum;
	}

	/**
	 * The peaks with each isotope envelope collapsed to its monoisotopic peak, which carries the
	 * envelope's charge; a peak that starts no envelope gets charge 0. An envelope of charge z is
	 * a run of at least two peaks Settings.getIsotopicDist() / z apart, each within the MS2
	 * precision of where it is expected. Charges are tried from the precursor charge (at least 1)
	 * down to 1, so that a 2+ envelope is not taken for a 1+ one with every other peak missing. A
	 * monoisotopic peak keeps its own intensity and noise flag; relative intensities refer to the
	 * highest peak of this list.
	 */
	public synchronized SpectrumEntry[] getDeisotoped() {
		if (deisotoped == null) {
			double dist = Settings.getIsotopicDist();
			// A peak taken into an earlier envelope is skipped and leaves no entry of its own.
			boolean[] isotope = new boolean[spectrum.length];
			ArrayList<SpectrumEntry> result = new ArrayList<SpectrumEntry>();

			for (int i = 0; i < spectrum.length; i++) {
				if (isotope[i]) {
					continue;
				}
				int peakCharge = 0;
				// The loop stops at the first, highest charge that yields an envelope.
				for (int z = Math.max(charge, 1); z >= 1 && peakCharge == 0; z--) {
					ArrayList<Integer> envelope = new ArrayList<Integer>();
					int last = i;
					while (true) {
						// With an isotope distance of 1.00335 and z = 2, a peak at 500.0 expects
						// the next one at about 500.5017.
						double expected = spectrum[last].getMass() + dist / z;
						int next = findPeak(spectrum, expected, ms2Tolerance(expected));
						// next <= last is checked first, so a missing peak (-1) never indexes
						// isotope. It also ends the run when the closest peak is not past the last
						// one.
						if (next <= last || isotope[next]) {
							break;
						}
						envelope.add(next);
						last = next;
					}
					if (!envelope.isEmpty()) {
						peakCharge = z;
						for (int index : envelope) {
							isotope[index] = true;
						}
					}
				}
				// New entries leave the charge and relative intensity of the spectrum's own peaks
				// unchanged.
				SpectrumEntry mono = new SpectrumEntry(spectrum[i].getMass(), spectrum[i].getIntensity(),
						spectrum[i].isNoise());
				mono.setCharge(peakCharge);
				result.add(mono);
			}
			deisotoped = result.toArray(new SpectrumEntry[0]);
			setRelativeIntensities(deisotoped);
		}
		return deisotoped;
	}

	/**
	 * The deisotoped peaks as singly charged masses: a peak of charge z at m/z m becomes (m -
	 * proton) * z + proton with charge 1. A peak of unknown charge (0) is taken as singly charged
	 * and keeps its mass and charge 0. Ascending by mass, relative intensities as in
	 * getDeisotoped.
	 */
	public synchronized SpectrumEntry[] getDeconvoluted() {
		if (deconvoluted == null) {
			SpectrumEntry[] peaks = getDeisotoped();
			double proton = Settings.ProtonRealMass();
			SpectrumEntry[] result = new SpectrumEntry[peaks.length];
			for (int i = 0; i < peaks.length; i++) {
				int z = peaks[i].getCharge();
				// With a proton of 1.00728, m/z 500.5 at charge 2 becomes 499.49272 * 2 + 1.00728
				// = 999.99272.
				double mass = z > 1 ? (peaks[i].getMass() - proton) * z + proton : peaks[i].getMass();
				result[i] = new SpectrumEntry(mass, peaks[i].getIntensity(), peaks[i].isNoise());
				// Charge 0 stays 0, and every known charge becomes 1.
				result[i].setCharge(Math.min(z, 1));
			}
			// Converting to singly charged masses can change the order of the peaks, and findPeak
			// needs them ascending.
			Arrays.sort(result, new SortSpectrumEntry());
			setRelativeIntensities(result);
			deconvoluted = result;
		}
		return deconvoluted;
	}

	/**
	 * Two peptide masses (M+H+, in Da, as Peptide.getRealMass gives them) that RISE signals point
	 * to. For an intrapeptidal link mass A is 0, for a dead-end it is the dead-end molecule's mass
	 * plus a proton; mass B is then the peptide's.
	 */
	public static class MassPair {

		private final double massA;
		private final double massB;
		/** How many of the expected signals were found. */
		private final int signals;

		MassPair(double massA, double massB, int signals) {
			this.massA = massA;
			this.massB = massB;
			this.signals = signals;
		}

		public double getMassA() {
			return massA;
		}

		public double getMassB() {
			return massB;
		}
	}

	/**
	 * The pairs of peptide masses that the cross-linker's essential fragment signals reveal in this
	 * spectrum (RISE mode), in the order found, or null when there are none.
	 * <p>
	 * When the linker cleaves, each peptide keeps one of the essential fragments of its site
	 * (getEssentialModSite1/2 of the light or heavy form), so a peptide of mass P shows up in the
	 * deconvoluted spectrum at P plus each fragment mass, e.g. as the Bu/BuUr doublet of DSBU.
	 * Each such peak, read as peptide A at either site, gives A; the partner B follows from the
	 * precursor, A + B = M+H+ - linker + proton. A and B are then taken from the mean of their
	 * signals found (B from the precursor alone when none is), signals within the MS2 precision, B's
	 * widened by the MS1 precision because it rests on the precursor. A pair counts when at most
	 * maxFalse of the expected signals (all fragments of both sites) are missing. A partner that is
	 * only a proton (no peptide) makes an intrapeptidal link, one that matches a dead-end molecule
	 * plus a proton a dead-end; only A's signals are expected then. The same pair found from several
	 * peaks is kept once, with the most signals.
	 * 
	 * @param maxFalse how many of the expected signals may be missing
	 * @param isLight  whether the light or the heavy form of the cross-linker is searched
	 */
	public ArrayList<MassPair> findRiseTrigger(int maxFalse, boolean isLight) {
		CrossLinker xl = Settings.getCrosslinker();
		ArrayList<CrossLinkFragment> site1 = xl.getEssentialModSite1(isLight);
		ArrayList<CrossLinkFragment> site2 = xl.getEssentialModSite2(isLight);
		if (site1.isEmpty() || site2.isEmpty()) {
			return null;
		}
		SpectrumEntry[] peaks = getDeconvoluted();
		double proton = Settings.ProtonRealMass();
		double precMass = getRealMass();
		// The sum A + B of the two peptides, each carrying a proton: 2414.2223 - 200.0 + 1.0073 =
		// 2215.2296. A = 1100.5 then leaves B = 1114.7296.
		double pairMass = precMass - xl.getRealMass(isLight) + proton;
		// The MS1 precision is in ppm of the precursor: 10 ppm at 2414.22 is about 0.0241 Da.
		double ms1Tolerance = precMass * Settings.getPrecisionMS() / 1e6;

		ArrayList<MassPair> pairs = new ArrayList<MassPair>();
		for (int side = 1; side <= 2; side++) {
			ArrayList<CrossLinkFragment> own = side == 1 ? site1 : site2;
			ArrayList<CrossLinkFragment> other = side == 1 ? site2 : site1;
			for (SpectrumEntry peak : peaks) {
				for (CrossLinkFragment fragment : own) {
					// a[0] is the number of A's signals found, a[1] is A's mass as the mean of
					// those signals.
					double[] a = findSignals(peaks, peak.getMass() - fragment.getRealMass(), own, 0);
					double massB = pairMass - a[1];
					double partnerTolerance = ms1Tolerance + ms2Tolerance(peak.getMass());
					MassPair pair = null;

					// A partner of only a proton leaves no second peptide, so mass A is stored as
					// 0.
					if (Math.abs(massB - proton) <= partnerTolerance) {
						if (own.size() - a[0] <= maxFalse) {
							pair = new MassPair(0, a[1], (int) a[0]);
						}
					} else {
						// The loop does not stop at a match, so of several dead-ends that fit, the
						// last one is taken.
						for (Molecule deadEnd : Settings.getDeadEndMolecule()) {
							// the same sum as JMeroX's, which compares it exactly
							double deadEndMass = deadEnd.getRealMass() + Settings.ProtonRealMass();
							if (Math.abs(massB - deadEndMass) <= partnerTolerance && own.size() - a[0] <= maxFalse) {
								pair = new MassPair(deadEndMass, a[1], (int) a[0]);
							}
						}
						// A B of 0 or less cannot be a peptide.
						if (pair == null && massB > 0) {
							double[] b = findSignals(peaks, massB, other, partnerTolerance);
							// Missing signals of both sites count against maxFalse together.
							if (own.size() + other.size() - a[0] - b[0] <= maxFalse) {
								pair = new MassPair(a[1], b[1], (int) (a[0] + b[0]));
							}
						}
					}
					if (pair != null) {
						addPair(pairs, pair, ms1Tolerance);
					}
				}
			}
		}
		if (pairs.isEmpty()) {
			return null;
		}
		Collections.sort(pairs, new SortMassPairs());
		return pairs;
	}

	/**
	 * Looks for the signals of a peptide of the given mass with each of the fragments. Returns the
	 * number found and the peptide mass as the mean of the found signals minus their fragments (the
	 * given mass when none is found).
	 */
	private static double[] findSignals(SpectrumEntry[] peaks, double mass, ArrayList<CrossLinkFragment> fragments,
			double extraTolerance) {
		int found = 0;
		double sum = 0;
		for (CrossLinkFragment fragment : fragments) {
			double signal = mass + fragment.getRealMass();
			// The extra tolerance widens the search for B's signals only. A is searched with 0.
			int index = findPeak(peaks, signal, ms2Tolerance(signal) + extraTolerance);
			if (index >= 0) {
				found++;
				sum += peaks[index].getMass() - fragment.getRealMass();
			}
		}
		// The count travels as a double and is cast back by the caller.
		return new double[] { found, found > 0 ? sum / found : mass };
	}

	/**
	 * Adds the pair unless the list holds the same one, in either order, within twice the MS2
	 * precision plus the MS1 precision; of the two the one with more signals is kept.
	 */
	private static void addPair(ArrayList<MassPair> pairs, MassPair pair, double ms1Tolerance) {
		for (int i = 0; i < pairs.size(); i++) {
			MassPair known = pairs.get(i);
			if ((same(known.massA, pair.massA, ms1Tolerance) && same(known.massB, pair.massB, ms1Tolerance))
					|| (same(known.massA, pair.massB, ms1Tolerance) && same(known.massB, pair.massA, ms1Tolerance))) {
				// When the signal counts are equal, the pair found first stays.
				if (pair.signals > known.signals) {
					pairs.set(i, pair);
				}
				return;
			}
		}
		pairs.add(pair);
	}

	private static boolean same(double mass1, double mass2, double ms1Tolerance) {
		// Both masses can each be off by the MS2 precision, hence twice that, taken at the larger
		// mass.
		return Math.abs(mass1 - mass2) <= 2 * ms2Tolerance(Math.max(mass1, mass2)) + ms1Tolerance;
	}

	/**
	 * The MS2 precision around the given mass in Da: Settings.getPrecisionMS2() in ppm of the
	 * mass when Settings.getMS2Unit() is on, else in Da.
	 */
	static double ms2Tolerance(double mass) {
		if (Settings.getMS2Unit()) {
			// The absolute value keeps the tolerance positive for negative masses. 10 ppm at 1000
			// is 0.01 Da.
			return Math.abs(mass) * Settings.getPrecisionMS2() / 1e6;
		}
		return Settings.getPrecisionMS2();
	}

	/**
	 * The index of the peak closest to the given mass, or -1 when none lies within the tolerance.
	 * The peaks must be ascending by mass.
	 */
	private static int findPeak(SpectrumEntry[] peaks, double mass, double tolerance) {
		int low = 0;
		int high = peaks.length - 1;
		while (low <= high) {
			// The unsigned shift avoids the overflow of low + high on very large arrays.
			int middle = (low + high) >>> 1;
			if (peaks[middle].getMass() < mass) {
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		// low is the first peak at or above the mass, low - 1 the last one below it.
		int best = -1;
		double bestDiff = tolerance;
		// The closest peak must be one of these two neighbours. Since <= is used, on equal
		// distance the peak above the mass wins.
		for (int i = low - 1; i <= low; i++) {
			if (i >= 0 && i < peaks.length && Math.abs(peaks[i].getMass() - mass) <= bestDiff) {
				best = i;
				bestDiff = Math.abs(peaks[i].getMass() - mass);
			}
		}
		return best;
	}

	/**
	 * The spectrum as MGF text, from BEGIN IONS to END IONS: PEPMASS (the m/z alone), CHARGE
	 * (such as "2+", left out when unknown), RTINSECONDS (left out when empty), SCANS, then one
	 * "mass intensity" line per peak.
	 */
	public ArrayList<String> getMgfLines() {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("BEGIN IONS");
		// At most 8 decimals, with trailing zeros dropped, as doubleToString gives them.
		lines.add("PEPMASS=" + Core.doubleToString(mass, 8));
		if (charge > 0) {
			lines.add("CHARGE=" + charge + Settings.getSign());
		}
		if (retention != null && !retention.isEmpty()) {
			lines.add("RTINSECONDS=" + retention);
		}
		lines.add("SCANS=" + scan);
		for (SpectrumEntry peak : getSpectrum()) {
			lines.add(Core.doubleToString(peak.getMass(), 8) + " " + Core.doubleToString(peak.getIntensity(), 4));
		}
		lines.add("END IONS");
		return lines;
	}

	/**
	 * The singly protonated precursor mass (M+H+) in Da, from the precursor m/z and charge: (m/z
	 * - proton) * charge + proton. An unknown charge (0) counts as 1, so the m/z is taken as it
	 * is. In negative mode the proton mass is negative, which gives [M-H]-.
	 */
	public double getRealMass() {
		int z = Math.max(charge, 1);
		double proton = Settings.ProtonRealMass();
		// m/z 805.4123 at charge 3 gives (805.4123 - 1.00728) * 3 + 1.00728 = 2414.22234.
		return (mass - proton) * z + proton;
	}

	/**
	 * The start of the retention time in whole seconds: the smaller number of a range such as
	 * "100-120", the value itself for a single one, 0 when the text holds no number.
	 */
	public int getMinRetention() {
		double[] range = retentionRange();
		// Math.round rounds halves up: 1500.5 becomes 1501.
		return (int) Math.round(range[0]);
	}

	/**
	 * The end of the retention time in whole seconds: the larger number of a range, the value
	 * itself for a single one, 0 when the text holds no number.
	 */
	public int getMaxRetention() {
		double[] range = retentionRange();
		return (int) Math.round(range[1]);
	}

	/**
	 * The smallest and the largest number in the retention text.
	 */
	private double[] retentionRange() {
		// MAX_VALUE marks that no number was found. min and max then both end up as 0.
		double min = Double.MAX_VALUE;
		double max = 0;
		if (retention != null) {
			Matcher m = NUMBER.matcher(retention);
			while (m.find()) {
				double value = Double.parseDouble(m.group());
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		if (min == Double.MAX_VALUE) {
			min = 0;
		}
		return new double[] { min, max };
	}

	/**
	 * One line for the analysis log, e.g. "scan 1234, RT 1500.2 s, m/z 805.4123, 3+, M+H+
	 * 2414.2223, 210 peaks".
	 */
	@Override
	public String toString() {
		return "scan " + scan + ", RT " + retention + " s, m/z " + Core.doubleToString(mass, 4) + ", "
				+ charge + Settings.getSign() + ", M+H+ " + Core.doubleToString(getRealMass(), 4) + ", "
				+ getSpectrum().length + " peaks";
	}

	public String getScan() {
		return scan;
	}

	public void setScan(String scan) {
		this.scan = scan;
	}

	/**
	 * The retention time in seconds as text, a single value or a range.
	 */
	public String getRetention() {
		return retention;
	}

	public void setRetention(String retention) {
		this.retention = retention;
	}

	/**
	 * The precursor m/z.
	 */
	public double getMass() {
		return mass;
	}

	public void setMass(double mass) {
		this.mass = mass;
	}

	/**
	 * The precursor charge, 0 when unknown.
	 */
	public int getCharge() {
		return charge;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	public UUID getUUID() {
		return uuid;
	}

	/**
	 * Replaces the random UUID by the given one, e.g. the one a result archive stores.
	 */
	public void setUUID(String uuid) {
		// UUID.fromString throws IllegalArgumentException on malformed text, and the UUID stays as
		// it was.
		this.uuid = UUID.fromString(uuid);
	}
}
