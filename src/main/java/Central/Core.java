package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Peptide;

import Sorter.SortSeries;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the whole program: the time stamp that starts every log line, number
 * formatting, and the last element of a list.
 * <p>
 * An instance compares one candidate with one spectrum. The theoretical fragments of a link
 * position are matched to the peaks within the MS2 precision (getIons), the link positions are
 * weighed against each other by the fragments that tell them apart (scoreSitesPairwise), and a
 * link position gets its score (compare): -10 log10 of the probability that random peaks match
 * as many fragments of a peptide, taken over the peaks ranked most intense in their 100 m/z
 * window (peaks flagged as noise left out), plus points for consecutive fragments of one ion
 * series. The scores of two linked peptides are joined by twice their geometric mean, so a candidate scores only when both
 * peptides are seen. Random matches stay below about 10, the standard score cut-off.
 */
public class Core {

	/**
	 * The current date and time, followed by a space, as the prefix of a log line, e.g.
	 * "2026-12-12 14:40:10 ".
	 */
	public static String getDate() {
		// SimpleDateFormat is not thread-safe, so each call builds its own and worker threads can
		// log at the same time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
	}

	/**
	 * Formats a number with at most the given number of decimals, rounded half up, without
	 * trailing zeros and with a point as decimal separator: (305.389755, 3) gives "305.39".
	 */
	public static String doubleToString(double value, int digits) {
		// For 3 digits the pattern is "0.###". The '#' places drop trailing zeros, and for 0
		// digits the pattern "0" prints a whole number.
		StringBuilder pattern = new StringBuilder("0");
		if (digits > 0) {
			pattern.append('.');
			for (int i = 0; i < digits; i++) {
				pattern.append('#');
			}
		}
		// Locale.US fixes the point as decimal separator whatever the default locale is, so the
		// MGF and log text read the same on every machine.
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	/**
	 * Rounds a number to the given number of decimals: (0.12345, 3) gives 0.123. NaN stays NaN.
	 */
	public static double doubleCutDigits(double value, int digits) {
		double factor = Math.pow(10, digits);
		// Halves round toward positive infinity: 0.12345 at 3 digits is floor(123.95) / 1000 =
		// 0.123, and -1.5 at 0 digits gives -1.
		return Math.floor(value * factor + 0.5) / factor;
	}

	/**
	 * The last element of the list, or null for an empty list.
	 */
	public static <T> T lastElement(List<T> list) {
		if (list.isEmpty()) {
			// A null element at the end looks the same as an empty list.
			return null;
		}
		return list.get(list.size() - 1);
	}

	// --- the instance part: one candidate compared with one spectrum ---

	/** Width of the m/z windows in which the peaks are ranked by intensity. */
	private static final double WINDOW = 100;
	/** Score points for every fragment that continues a series of fragments of one ion type. */
	private static final double SERIES_POINTS = 2;
	/** Stands for "every peak" among the intensity ranks tried. */
	private static final int ALL_PEAKS = Integer.MAX_VALUE;

	private final Candidate candidate;
	/**
	 * The peaks of the chosen spectrum type without those marked as noise, by ascending m/z as
	 * Spectrum gives them.
	 */
	private final SpectrumEntry[] peaks;
	private final double[] peakMass;
	/** The intensity rank of each peak within its 100 m/z window, 1 for the most intense. */
	private final int[] peakRank;
	/** rankCount[q] peaks have a rank of at most q. */
	private final int[] rankCount;
	/** The m/z range the peaks cover, at least one window. */
	private final double range;
	private final double tic;
	/** Fragments are searched up to the precursor charge, or at charge 1 without one. */
	private final int maxCharge;

	private String ionTypes = "";
	private int lossSetting = 1;
	private int maxLosses = 0;
	private boolean specificLoss = false;
	private boolean specPrecLoss = false;

	/**
	 * Both caches are keyed by object identity, so two equal LinkPositions objects get separate
	 * entries. setIonType empties both.
	 */
	private final Map<LinkPositions, ArrayList<Ion>> theoretical = new IdentityHashMap<LinkPositions, ArrayList<Ion>>();
	private final Map<LinkPositions, CoreResult> results = new IdentityHashMap<LinkPositions, CoreResult>();

	/**
	 * One fragment of a peptide, whatever its charge and losses: an ion type and count, or the
	 * whole peptide with a linker fragment (type 'F'), with the linker fragment it carries.
	 */
	private static class Fragment {
		private final int peptide;
		private final char type;
		private final int count;
		private final String mod;
		/** The best intensity rank among the peaks matched by the fragment's ions, 0 for none. */
		private int rank = 0;
		private double intensity = 0;

		private Fragment(Ion ion) {
			this.peptide = ion.getPepNr();
			this.type = ion.getType();
			this.count = ion.getCount();
			this.mod = ion.getMod() == null ? "" : ion.getMod().getName();
		}

		private String getKey() {
			return peptide + " " + type + count + " " + mod;
		}
	}

	/**
	 * Compares the candidate with the spectrum type the scoring uses: the deisotoped peaks when
	 * Settings deisotope, the raw ones otherwise.
	 */
	public Core(Candidate candidate, Spectrum spectrum) {
		this(candidate, spectrum, Settings.getDeisotope() ? 1 : 0);
	}

	/**
	 * Compares the candidate with the given spectrum type: 0 raw, 1 deisotoped, 2 deconvoluted
	 * (singly charged, so only fragments of charge 1 are searched there).
	 */
	public Core(Candidate candidate, Spectrum spectrum, int spectrumType) {
		this.candidate = candidate;

		// The peptides' fragment ions are built on first use; worker threads share peptides.
		for (Peptide peptide : new Peptide[] { candidate.getPeptide(true), candidate.getPeptide(false) }) {
			// Two threads holding the same peptide must not build its ions at the same time.
			synchronized (peptide) {
				peptide.calculateIons();
			}
		}

		SpectrumEntry[] entries;
		switch (spectrumType) {
		case 1:
			entries = spectrum.getDeisotoped();
			break;
		case 2:
			entries = spectrum.getDeconvoluted();
			break;
		default:
			entries = spectrum.getSpectrum();
			break;
		}
		ArrayList<SpectrumEntry> list = new ArrayList<SpectrumEntry>();
		double sum = 0;
		for (SpectrumEntry entry : entries) {
			// The total ion current also counts the peaks flagged as noise, so the explained
			// fraction is taken against every peak.
			sum += entry.getIntensity();
			if (!entry.isNoise()) {
				list.add(entry);
			}
		}
		this.peaks = list.toArray(new SpectrumEntry[0]);
		this.tic = sum;
		this.peakMass = new double[peaks.length];
		for (int i = 0; i < peaks.length; i++) {
			peakMass[i] = peaks[i].getMass();
		}
		// The range is at least one window, which also covers an empty peak list, so randomMatch
		// never divides by zero. Peaks from 150.2 to 1800.7 give 1650.5.
		this.range = peaks.length > 0 ? Math.max(WINDOW, peakMass[peaks.length - 1] - peakMass[0]) : WINDOW;

		// rank the peaks by intensity within each window
		this.peakRank = new int[peaks.length];
		// A rank can reach peaks.length at most, when one window holds every peak.
		this.rankCount = new int[peaks.length + 1];
		Map<Long, List<Integer>> windows = new HashMap<Long, List<Integer>>();
		for (int i = 0; i < peaks.length; i++) {
			// Windows are fixed: 250.3 falls into window 2, which spans 200 to 300.
			Long window = (long) Math.floor(peakMass[i] / WINDOW);
			if (!windows.containsKey(window)) {
				windows.put(window, new ArrayList<Integer>());
			}
			windows.get(window).add(i);
		}
		for (List<Integer> window : windows.values()) {
			// The sort is stable and each window lists its peaks by ascending m/z, so among
			// equally intense peaks the lower m/z gets the better rank.
			Collections.sort(window, new Comparator<Integer>() {
				public int compare(Integer o1, Integer o2) {
					return Double.compare(peaks[o2].getIntensity(), peaks[o1].getIntensity());
				}
			});
			for (int r = 0; r < window.size(); r++) {
				peakRank[window.get(r)] = r + 1;
				rankCount[r + 1]++;
			}
		}
		// Prefix sum. Windows of 3 and 1 peaks give per-rank counts 0, 2, 1, 1 and the cumulative
		// 0, 2, 3, 4.
		for (int q = 1; q < rankCount.length; q++) {
			rankCount[q] += rankCount[q - 1];
		}

		// Deconvoluted peaks are all singly charged. An unknown precursor charge (0) is then
		// raised to 1.
		int charge = spectrumType == 2 ? 1 : spectrum.getCharge();
		this.maxCharge = Math.max(1, charge);
	}

	/**
	 * Takes the ion types and the neutral losses to search from Settings: the loss setting (1
	 * none, 2 losses of identified fragments only, 3 losses of all fragments), the maximum number
	 * of losses of one ion, and the specific loss and the cross-linker's specific precursor loss
	 * where they are switched on.
	 */
	public void setIonType() {
		this.ionTypes = Settings.getIonType();
		this.lossSetting = Settings.getLossSetting();
		this.maxLosses = Settings.getMaxLosses();
		this.specificLoss = Settings.getIncludeSpecific() && !Settings.getSpecificLoss().isEmpty();
		this.specPrecLoss = Settings.getIncludeSpecPrec() && !Settings.getSpecPrecLoss().isEmpty();
		// The cached ions and results depend on the settings just read. Until this is called
		// ionTypes is empty, no fragment ions are built, and every score is 0, or -1 under
		// prescoring.
		this.theoretical.clear();
		this.results.clear();
	}

	/**
	 * The fragments of the candidate with this link position that the spectrum holds, each with
	 * the peak closest to it within the MS2 precision; losses as the loss setting says.
	 */
	public ArrayList<IdentifiedIon> getIons(LinkPositions linkPos) {
		// A copy, so callers cannot change the cached list.
		return new ArrayList<IdentifiedIon>(evaluate(linkPos).getIdentified());
	}

	/**
	 * The score of the candidate with this link position, or -1 when prescoring is on and the
	 * matched peaks hold less than the prescore limit of the total ion current.
	 */
	public double compare(LinkPositions linkPos) {
		return evaluate(linkPos).getScore();
	}

	/**
	 * Weighs the link positions against each other. Comparing each position with every other, a
	 * fragment ion is site-determining for a position when another position has no ion of that
	 * peptide, type, count and charge at the same mass. A position's peptide scores are the
	 * numbers of its site-determining ions found on each peptide, and its chance (in percent) is
	 * its share of the inverse probabilities that random peaks match as many of its
	 * site-determining ions. Positions that no fragment tells apart get the same chance.
	 */
	public void scoreSitesPairwise(ArrayList<LinkPositions> linkPositions) {
		int size = linkPositions.size();
		ArrayList<Set<String>> masses = new ArrayList<Set<String>>();
		for (LinkPositions linkPos : linkPositions) {
			Set<String> keys = new HashSet<String>();
			for (Ion ion : getTheoreticalIons(linkPos)) {
				keys.add(massKey(ion));
			}
			masses.add(keys);
		}

		double[] siteScore = new double[size];
		double best = 0;
		for (int a = 0; a < size; a++) {
			int determining = 0;
			int found = 0;
			int[] pepScore = new int[3];
			for (Ion ion : getTheoreticalIons(linkPositions.get(a))) {
				String key = massKey(ion);
				boolean isDetermining = false;
				// An ion outside the peak range counts neither as determining nor as found.
				if (!inRange(ion)) {
					continue;
				}
				// An ion is determining as soon as one other position lacks its key. With a single
				// position nothing is determining, and that position gets 100.
				for (int b = 0; b < size && !isDetermining; b++) {
					isDetermining = b != a && !masses.get(b).contains(key);
				}
				if (isDetermining) {
					determining++;
					if (findPeak(ion) >= 0) {
						found++;
						pepScore[ion.getPepNr() == 2 ? 2 : 1]++;
					}
				}
			}
			LinkPositions linkPos = linkPositions.get(a);
			linkPos.setPepScore1(pepScore[1]);
			linkPos.setPepScore2(pepScore[2]);
			siteScore[a] = binomialScore(found, determining, randomMatch(ALL_PEAKS, meanTolerance(linkPos), 1));
			best = Math.max(best, siteScore[a]);
		}

		double sum = 0;
		double[] weight = new double[size];
		for (int a = 0; a < size; a++) {
			// Subtracting the best score keeps the best weight at 1, so the sum is never below 1
			// and nothing overflows. Scores 30 and 20 give weights 1 and 0.1, and chances 91 and
			// 9.
			weight[a] = Math.pow(10, (siteScore[a] - best) / 10);
			sum += weight[a];
		}
		for (int a = 0; a < size; a++) {
			// After rounding the chances need not add up to 100: three equal positions get 33
			// each.
			linkPositions.get(a).setChance((int) Math.round(100 * weight[a] / sum));
		}
	}

	/**
	 * Matches and scores the link position once; later calls give the stored result. The sub
	 * scores are the score, the scores of peptide 1 and 2, the intensity rank the score was taken
	 * at (0 for all peaks) and the matched fraction of the total ion current.
	 */
	private CoreResult evaluate(LinkPositions linkPos) {
		CoreResult result = results.get(linkPos);
		if (result != null) {
			return result;
		}
		ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>();
		Map<String, Fragment> fragments = new LinkedHashMap<String, Fragment>();
		boolean[] matchedPeak = new boolean[peaks.length];
		// with all losses searched, a loss ion found identifies its fragment as well
		boolean lossesScored = lossSetting == 3 && Settings.getScoreDepth() > 1;
		int scoredMasses = 0;

		for (Ion ion : getTheoreticalIons(linkPos)) {
			if (!inRange(ion)) {
				continue;
			}
			// Ions of every charge with the same peptide, type, count and linker fragment join one
			// Fragment, which keeps the best rank among them.
			Fragment fragment = new Fragment(ion);
			if (fragments.containsKey(fragment.getKey())) {
				fragment = fragments.get(fragment.getKey());
			} else {
				fragments.put(fragment.getKey(), fragment);
			}
			// scoredMasses / fragments is the mean number of m/z values tried per fragment. 100
			// masses for 40 fragments give 2.5.
			scoredMasses++;
			int peak = findPeak(ion);
			if (peak >= 0) {
				identified.add(identify(ion, peak, fragment, matchedPeak));
			}
			// Under loss setting 2 the losses of an ion are searched only when the ion itself was
			// found.
			if (lossSetting == 3 || (lossSetting == 2 && peak >= 0)) {
				for (Ion loss : getLosses(ion)) {
					if (lossesScored && inRange(loss)) {
						scoredMasses++;
					}
					int lossPeak = findPeak(loss);
					if (lossPeak >= 0) {
						// With a null fragment the loss peak still counts toward the explained
						// intensity but not toward any fragment's rank.
						identified.add(identify(loss, lossPeak, lossesScored ? fragment : null, matchedPeak));
					}
				}
			}
		}

		double explained = 0;
		for (int i = 0; i < peaks.length; i++) {
			if (matchedPeak[i]) {
				explained += peaks[i].getIntensity();
			}
		}
		explained = tic > 0 ? explained / tic : 0;

		double[] subScores = { 0, 0, 0, 0, explained };
		if (!fragments.isEmpty() && peaks.length > 0) {
			double perFragment = scoredMasses / (double) fragments.size();
			double tolerance = meanTolerance(linkPos);
			int peptides = candidate.getCrossLinkType() == Candidate.INTERPEPTIDE ? 2 : 1;
			// The best rank wins. Only a strictly higher score replaces the stored one, so on a
			// tie the earlier, smaller rank stays, and a score of 0 leaves rank 0.
			for (int q : getRanks()) {
				double p = randomMatch(q, tolerance, perFragment);
				double[] pepScore = new double[3];
				for (int pep = 1; pep <= peptides; pep++) {
					pepScore[pep] = peptideScore(fragments.values(), pep, q, p);
				}
				// Peptide scores of 25 and 16 give 2 * sqrt(400) = 40. A zero on either peptide
				// gives 0.
				double score = peptides == 2 ? 2 * Math.sqrt(pepScore[1] * pepScore[2]) : pepScore[1];
				if (score > subScores[0]) {
					subScores = new double[] { score, pepScore[1], pepScore[2], q == ALL_PEAKS ? 0 : q, explained };
				}
			}
		}

		result = new CoreResult();
		result.setIdentified(identified);
		result.setSubScores(subScores);
		// The sub scores are kept even when the score is set to -1.
		result.setScore(Settings.getPreScore() && explained < Settings.getPreScoreLimit() ? -1 : subScores[0]);
		results.put(linkPos, result);
		return result;
	}

	/**
	 * The score of one peptide at an intensity rank: -10 log10 of the probability that random
	 * peaks match as many of its fragments, and, beyond the simple score depth, points for every
	 * fragment that continues an ion series.
	 */
	private double peptideScore(Iterable<Fragment> fragments, int pep, int rank, double p) {
		int n = 0;
		int k = 0;
		ArrayList<Series> series = new ArrayList<Series>();
		for (Fragment fragment : fragments) {
			if (fragment.peptide != pep) {
				continue;
			}
			n++;
			// At rank q a fragment counts as found only when its best matched peak ranks q or
			// better in its window.
			if (fragment.rank > 0 && fragment.rank <= rank) {
				k++;
				// Whole-peptide fragments count for the binomial score but take no part in series.
				if (fragment.type != 'F') {
					series.add(new Series(fragment.type + fragment.mod, fragment.count, fragment.intensity));
				}
			}
		}
		double score = binomialScore(k, n, p);
		if (Settings.getScoreDepth() > 1 && k > 0) {
			Collections.sort(series, new SortSeries());
			// Each neighbouring pair in the sorted list with the same ion and linker fragment and
			// counts one apart adds SERIES_POINTS. b3, b4, b5 lying next to each other add 4.
			for (int i = 1; i < series.size(); i++) {
				if (series.get(i).getIon().equals(series.get(i - 1).getIon())
						&& series.get(i).getCount() == series.get(i - 1).getCount() + 1) {
					score += SERIES_POINTS;
				}
			}
		}
		return score;
	}

	/**
	 * The intensity ranks the score is taken at, the best one counting: all peaks for the simple
	 * score depth 1, more ranks the deeper the scoring.
	 */
	private int[] getRanks() {
		// Depth 0 scores like depth 1, and any depth above 3 tries ranks 1 to 20.
		switch (Settings.getScoreDepth()) {
		case 0:
		case 1:
			return new int[] { ALL_PEAKS };
		case 2:
			return new int[] { 2, 4, 6, 8, 10, ALL_PEAKS };
		case 3:
			int[] ranks = new int[11];
			for (int q = 1; q <= 10; q++) {
				ranks[q - 1] = q;
			}
			ranks[10] = ALL_PEAKS;
			return ranks;
		default:
			ranks = new int[21];
			for (int q = 1; q <= 20; q++) {
				ranks[q - 1] = q;
			}
			ranks[20] = ALL_PEAKS;
			return ranks;
		}
	}

	/**
	 * The probability that one of the peaks up to the intensity rank lies within the tolerance
	 * of at least one of the given number of m/z values.
	 */
	private double randomMatch(int rank, double tolerance, double masses) {
		// The index is clamped, so ALL_PEAKS counts every peak.
		int count = rankCount[Math.min(rank, rankCount.length - 1)];
		// Peak density times the window width of 2 * tolerance. 200 peaks over 1000 Da at 0.02 Da
		// give 0.008. With 2.5 masses this becomes 1 - 0.992^2.5, about 0.0199.
		double p = Math.min(1, count / range * 2 * tolerance);
		return 1 - Math.pow(1 - p, masses);
	}

	/**
	 * The MS2 precision in Da at the mean m/z of the link position's fragment ions.
	 */
	private double meanTolerance(LinkPositions linkPos) {
		ArrayList<Ion> ions = getTheoreticalIons(linkPos);
		if (ions.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (Ion ion : ions) {
			sum += ion.getRealMass();
		}
		return Spectrum.ms2Tolerance(sum / ions.size());
	}

	/**
	 * -10 log10 of the probability to match at least k of n fragments by chance when each is
	 * matched with probability p; 0 when nothing is matched.
	 */
	private static double binomialScore(int k, int n, double p) {
		if (k <= 0 || n <= 0 || p >= 1) {
			return 0;
		}
		// Keeps log(p) finite.
		p = Math.max(p, 1e-300);
		double[] logFactorial = new double[n + 1];
		for (int i = 1; i <= n; i++) {
			logFactorial[i] = logFactorial[i - 1] + Math.log(i);
		}
		double[] terms = new double[n - k + 1];
		double max = Double.NEGATIVE_INFINITY;
		// The upper binomial tail is summed in log space around its largest term, so no term
		// underflows. k = 2, n = 2, p = 0.1 give 0.01, which scores 20.
		for (int i = k; i <= n; i++) {
			terms[i - k] = logFactorial[n] - logFactorial[i] - logFactorial[n - i] + i * Math.log(p)
					+ (n - i) * Math.log1p(-p);
			max = Math.max(max, terms[i - k]);
		}
		double sum = 0;
		for (double term : terms) {
			sum += Math.exp(term - max);
		}
		double log10 = (max + Math.log(sum)) / Math.log(10);
		// Rounding can leave a sum a hair above 1, which would give a small negative score.
		return Math.max(0, -10 * log10);
	}

	/**
	 * The fragment ions of the link position without losses, at every charge up to the highest
	 * one searched: for each peptide every ion type and count, with the linker or, for a
	 * cleavable linker, each of its fragments where the ion holds the link site, and the whole
	 * peptide carrying each linker fragment (type 'F', not for intrapeptidal links).
	 */
	private ArrayList<Ion> getTheoreticalIons(LinkPositions linkPos) {
		ArrayList<Ion> ions = theoretical.get(linkPos);
		if (ions != null) {
			return ions;
		}
		ions = new ArrayList<Ion>();
		int type = candidate.getCrossLinkType();
		int peptides = type == Candidate.INTERPEPTIDE ? 2 : 1;
		for (int pep = 1; pep <= peptides; pep++) {
			boolean ofPeptide = pep == 1;
			Peptide peptide = candidate.getPeptide(ofPeptide);
			ArrayList<CrossLinkFragment> mods = getFragments(ofPeptide, linkPos);
			int length = peptide.getSequence().length();
			for (char ionType : ionTypes.toCharArray()) {
				// Counts run from 1 to length - 3, so a peptide of 10 residues gives counts 1 to
				// 7, and one of 3 or fewer residues gives none.
				for (int x = 1; x < length - 2; x++) {
					for (int charge = 1; charge <= maxCharge; charge++) {
						addIon(ions, candidate.getIon(ionType, x, ofPeptide, linkPos, charge, null));
						for (CrossLinkFragment mod : mods) {
							addIon(ions, candidate.getIon(ionType, x, ofPeptide, linkPos, charge, mod));
						}
					}
				}
			}
			if (type != Candidate.INTRAPEPTIDE) {
				String letter = ofPeptide ? candidate.getPep1Letter() : candidate.getPep2Letter();
				Molecules.Ion whole = new Molecules.Ion(peptide.getSequence(), 'F', 0, peptide.getMass());
				for (CrossLinkFragment mod : mods) {
					for (int charge = 1; charge <= maxCharge; charge++) {
						ions.add(new Ion(whole, charge, mod.getMass(), pep, letter, mod));
					}
				}
			}
		}
		theoretical.put(linkPos, ions);
		return ions;
	}

	private static void addIon(ArrayList<Ion> ions, Ion ion) {
		if (ion != null && ion.getIon() != null) {
			ions.add(ion);
		}
	}

	/**
	 * The cross-linker fragments a peptide can carry: those of the site its link residue fits
	 * (site 1 for peptide 1 when the link position says one is one), or those of both sites for
	 * a single peptide.
	 */
	private ArrayList<CrossLinkFragment> getFragments(boolean ofPeptide, LinkPositions linkPos) {
		CrossLinker xl = candidate.getLinker();
		boolean isLight = xl.isLight();
		if (candidate.getCrossLinkType() == Candidate.INTERPEPTIDE) {
			// Peptide 1 takes site 1 when one is one. Peptide 2 takes site 1 when it is not.
			return ofPeptide == linkPos.getOneIsOne() ? xl.getModSite1(isLight) : xl.getModSite2(isLight);
		}
		// Site 1's fragments come first. Those of site 2 are added only when no fragment of that
		// name is there yet.
		ArrayList<CrossLinkFragment> mods = new ArrayList<CrossLinkFragment>(xl.getModSite1(isLight));
		for (CrossLinkFragment mod : xl.getModSite2(isLight)) {
			boolean known = false;
			for (CrossLinkFragment other : mods) {
				known = known || other.getName().equals(mod.getName());
			}
			if (!known) {
				mods.add(mod);
			}
		}
		return mods;
	}

	/**
	 * The ions of the ion with neutral losses: up to the maximum number of water and ammonia
	 * losses together, as far as the fragment holds residues that lose them, and the specific
	 * loss and, where the ion carries the linker, the specific precursor loss.
	 */
	private ArrayList<Ion> getLosses(Ion ion) {
		ArrayList<Ion> losses = new ArrayList<Ion>();
		Ion water = ion;
		// Every mix of w water and a ammonia losses with 1 <= w + a <= maxLosses. maxLosses 2
		// gives (1,0), (2,0), (0,1), (0,2) and (1,1). A chain stops where a loss yields no ion.
		for (int w = 0; w <= maxLosses && water.getIon() != null; w++) {
			Ion both = water;
			for (int a = 0; w + a <= maxLosses && both.getIon() != null; a++) {
				if (w + a > 0) {
					losses.add(both);
				}
				both = both.amineloss();
			}
			water = water.waterloss();
		}
		if (specificLoss) {
			losses.add(ion.specificloss());
		}
		if (specPrecLoss && ion.isBranched()) {
			losses.add(ion.specPrecloss());
		}
		return losses;
	}

	/**
	 * The ion matched to the peak; the fragment, if given, keeps the peak's intensity rank.
	 */
	private IdentifiedIon identify(Ion ion, int peak, Fragment fragment, boolean[] matchedPeak) {
		matchedPeak[peak] = true;
		// A smaller rank number is a more intense peak. The fragment keeps the intensity of that
		// peak.
		if (fragment != null && (fragment.rank == 0 || peakRank[peak] < fragment.rank)) {
			fragment.rank = peakRank[peak];
			fragment.intensity = peaks[peak].getIntensity();
		}
		return new IdentifiedIon(ion, peaks[peak].getMass(), peaks[peak].getIntensity(), peaks[peak].getRelIntensity());
	}

	/**
	 * Whether the ion's m/z lies within the m/z range of the peaks, where it can be found at all.
	 */
	private boolean inRange(Ion ion) {
		double mass = ion.getRealMass();
		return peaks.length > 0 && mass >= peakMass[0] - Spectrum.ms2Tolerance(mass)
				&& mass <= peakMass[peaks.length - 1] + Spectrum.ms2Tolerance(mass);
	}

	/**
	 * The index of the peak closest to the ion's m/z within the MS2 precision, or -1. A peak of
	 * known charge only matches ions of that charge.
	 */
	private int findPeak(Ion ion) {
		double mass = ion.getRealMass();
		double tolerance = Spectrum.ms2Tolerance(mass);
		// When no peak sits exactly at the lower edge, binarySearch returns -(insertion point) -
		// 1, and this turns it back into the first peak above the edge.
		int i = Arrays.binarySearch(peakMass, mass - tolerance);
		if (i < 0) {
			i = -i - 1;
		}
		int best = -1;
		for (; i < peaks.length && peakMass[i] <= mass + tolerance; i++) {
			int charge = peaks[i].getCharge();
			// A peak of charge 0 matches ions of any charge.
			if (charge > 0 && charge != ion.getCharge()) {
				continue;
			}
			// Strictly closer only, so on equal distance the lower m/z peak is kept.
			if (best < 0 || Math.abs(peakMass[i] - mass) < Math.abs(peakMass[best] - mass)) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * The peptide, type, count, charge and mass of the ion: what sets one link position's ion
	 * apart from another's.
	 */
	private static String massKey(Ion ion) {
		// Masses are compared as exact text of the double, so ions count as equal only at exactly
		// the same mass.
		return ion.getPepNr() + " " + ion.getType() + ion.getCount() + " " + ion.getCharge() + " " + ion.getMass();
	}
}
