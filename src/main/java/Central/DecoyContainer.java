/*
 * Collects target and decoy hit scores, each tagged with its spectrum UUID, into six synchronized
 * lists: one target list and one decoy list per crosslink type. getDecoyAnalysis copies the two
 * lists of one type without nulls and sorts each copy by spectrum. It then reduces each run of
 * hits on the same spectrum to its highest score and hands the two resulting score lists to Decoy.
 */
package Central;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class DecoyContainer {

	/**
	 * Orders hits by spectrum UUID so that all hits of one spectrum sit next to each other for the
	 * run-collapsing loops; if reading or comparing the UUIDs throws, it prints the trace and
	 * returns -1.
	 */
	private class SortSpectrumHit implements Comparator<SpectrumHit> {

		@Override
		public int compare(SpectrumHit o1, SpectrumHit o2) {

			try {
				UUID spectrum1 = (o1).getSpectrum();
				UUID spectrum2 = (o2).getSpectrum();

				return spectrum1.compareTo(spectrum2);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				return -1;
			}
		}
	}

	// + and - values
	private List<SpectrumHit> type0Data = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type0Decoy = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());

	private List<SpectrumHit> type1Data = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type1Decoy = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());

	private List<SpectrumHit> type2Data = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type2Decoy = Collections
			.synchronizedList(new ArrayList<SpectrumHit>());

	/*
	 * Decoy-Analysis Calculates all the hit-arrays per crosslink-type and the
	 * decoy-arrays
	 */
	public Decoy getDecoyAnalysis(int xlType) {

		List<SpectrumHit> data = new ArrayList<SpectrumHit>();
		List<SpectrumHit> decoy = new ArrayList<SpectrumHit>();

		// An xlType other than the three Candidate constants leaves both lists empty, so Decoy
		// receives two empty score lists, which its constructor turns into a single zero score
		// each.
		switch (xlType) {

		case Candidate.DEADEND:
			data = addAll(type0Data);
			decoy = addAll(type0Decoy);
			break;

		case Candidate.INTRAPEPTIDE:
			data = addAll(type1Data);
			decoy = addAll(type1Decoy);
			break;

		case Candidate.INTERPEPTIDE:
			data = addAll(type2Data);
			decoy = addAll(type2Decoy);
			break;
		}

		ArrayList<Double> dataArrayList = new ArrayList<Double>();

		if (data.size() > 0) {
			Collections.sort(data, new SortSpectrumHit());

			SpectrumHit hit = data.get(0);

			// Example: sorted hits A:3, A:5, B:2 start with hit A:3. A:5 wins the comparison and
			// becomes hit. B:2 returns null, so 5.0 is stored and hit becomes B:2. The final add
			// after the loop stores 2.0, giving [5.0, 2.0].
			for (int i = 1; i < data.size(); i++) { // one entry is rotating

				SpectrumHit nextHit = data.get(i);
				if (hit != null && nextHit != null) {
					SpectrumHit bestHit = hit.compare(nextHit);
					// bestHit is null when nextHit belongs to another spectrum:
					// store the best score so far and continue with nextHit
					if (bestHit == null) {
						dataArrayList.add(hit.getScore());
						hit = nextHit;
					} else {
						hit = bestHit;
					}
				}
			}
			// the best hit of the last spectrum
			dataArrayList.add(hit.getScore());
		}

		ArrayList<Double> decoyArrayList = new ArrayList<Double>();

		if (decoy.size() > 0) {
			Collections.sort(decoy, new SortSpectrumHit());

			SpectrumHit hit = decoy.get(0);

			for (int i = 1; i < decoy.size(); i++) { // one entry is rotating

				SpectrumHit nextHit = decoy.get(i);

				if (hit != null && nextHit != null) {

					// Same collapsing as for the target hits: each spectrum contributes only its
					// best decoy score.
					SpectrumHit bestHit = hit.compare(nextHit);
					if (bestHit == null) {
						decoyArrayList.add(hit.getScore());
						hit = nextHit;
					} else {
						hit = bestHit;
					}
				}
			}
			decoyArrayList.add(hit.getScore());
		}

		return new Decoy(dataArrayList, decoyArrayList);
	}

	/**
	 * Returns a new synchronized list holding the non-null hits, so the sort in getDecoyAnalysis
	 * never reorders the stored lists; each null entry is reported on standard output and dropped.
	 */
	public static List<SpectrumHit> addAll(List<SpectrumHit> sourceDB) {

		List<SpectrumHit> targetDB = Collections
				.synchronizedList(new ArrayList<SpectrumHit>());

		for (SpectrumHit hit : sourceDB) {
			if (hit != null) {
				targetDB.add(hit);
			} else {
				System.out.println("null SpectrumHit detected");
			}
		}
		return targetDB;
	}

	/*
	 * The hits get their value, spectrum id and their crosslink-type. This
	 * information is used for the analysis
	 */
	public void addData(double value, UUID spectrum, int crossLinkType) {
		SpectrumHit hit = new SpectrumHit(value, spectrum);

		if (hit != null)
		{
			// A crossLinkType outside the three Candidate constants matches no case, so the hit is
			// discarded without notice.
			switch (crossLinkType) {

			case Candidate.DEADEND:
				this.type0Data.add(hit);
				break;

			case Candidate.INTRAPEPTIDE:
				this.type1Data.add(hit);
				break;

			case Candidate.INTERPEPTIDE:
				this.type2Data.add(hit);
				break;
			}
		}
	}

	/**
	 * Mirrors addData but fills the decoy list of the matching crosslink type.
	 */
	public void addDecoy(double value, UUID spectrum, int crossLinkType) {
		SpectrumHit hit = new SpectrumHit(value, spectrum);

		if (hit != null) {
			switch (crossLinkType) {

			case Candidate.DEADEND:
				this.type0Decoy.add(hit);
				break;

			case Candidate.INTRAPEPTIDE:
				this.type1Decoy.add(hit);
				break;

			case Candidate.INTERPEPTIDE:
				this.type2Decoy.add(hit);
				break;
			}
		}
	}

	private class SpectrumHit { // found spectrum + found score

		private double score = 0;
		private UUID spectrum = null;

		private SpectrumHit(double score, UUID spectrum) {

			this.score = score;
			this.spectrum = spectrum;
		}

		public double getScore() {
			return this.score;
		}

		public UUID getSpectrum() {
			return this.spectrum;
		}

		/**
		 * Returns null when the two hits belong to different spectra or when the comparison
		 * throws, for example on a null spectrum. Otherwise it returns the higher-scoring hit, and
		 * on equal scores it returns this.
		 */
		private SpectrumHit compare(SpectrumHit hit) {

			try {
				if (!hit.getSpectrum().equals(this.getSpectrum())) {

					return null; // different spectrum found --> update
				} else {
					// same spectrum found
					if (hit.getScore() > this.getScore()) {
						return hit;
					}
					return this;
				}
			}
			catch (Exception e) {

				return null; // update
			}
		}

		@Override
		public String toString() {
			return spectrum + "\t" + score;
		}
	}
}
