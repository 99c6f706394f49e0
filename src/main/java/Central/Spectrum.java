package Central;

import Main.Settings;

import Sorter.SortSpectrumEntry;

import java.util.ArrayList;
import java.util.Arrays;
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
		SpectrumEntry[] peaks = entries.toArray(new SpectrumEntry[0]);
		Arrays.sort(peaks, new SortSpectrumEntry());

		double[] intensities = new double[peaks.length];
		for (int i = 0; i < peaks.length; i++) {
			intensities[i] = peaks[i].getIntensity();
		}
		Arrays.sort(intensities);
		double noiseLimit = 0;
		if (intensities.length > 0) {
			int middle = intensities.length / 2;
			double median = intensities.length % 2 == 1 ? intensities[middle]
					: (intensities[middle - 1] + intensities[middle]) / 2;
			noiseLimit = Settings.getSnRatio() * median;
		}

		for (SpectrumEntry peak : peaks) {
			if (peak.getIntensity() < noiseLimit) {
				peak.setAsNoise();
			}
		}
		setRelativeIntensities(peaks);
		spectrum = peaks;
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
	 * The singly protonated precursor mass (M+H+) in Da, from the precursor m/z and charge: (m/z
	 * - proton) * charge + proton. An unknown charge (0) counts as 1, so the m/z is taken as it
	 * is. In negative mode the proton mass is negative, which gives [M-H]-.
	 */
	public double getRealMass() {
		int z = Math.max(charge, 1);
		double proton = Settings.ProtonRealMass();
		return (mass - proton) * z + proton;
	}

	/**
	 * The start of the retention time in whole seconds: the smaller number of a range such as
	 * "100-120", the value itself for a single one, 0 when the text holds no number.
	 */
	public int getMinRetention() {
		double[] range = retentionRange();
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
		this.uuid = UUID.fromString(uuid);
	}
}
