package Central;

import Main.Settings;

import Molecules.CrossLinker;

import Sorter.SortResults;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Pairs a light-labelled and a heavy-labelled result of the same cross-link. The candidate and
 * charge are always read from the light result.
 */
public class ResultPair {
	
	private Result lightResult;
	private Result heavyResult;
	private String misc;
	
	private ResultPair(Result lightResult, Result heavyResult) {
		this.lightResult = lightResult;
		this.heavyResult = heavyResult;
	}

	/**
	 * Returns a valid Candidate associated with that Result Pair
	 * @return Returns a lightly labeled Candidate
	 */
	public Candidate getCandidate() {
		return lightResult.getCandidate();
	}

	public int getCharge() {
		return lightResult.getSpectrum().getCharge();
	}
	
	/**
	 * Gets miscellaneous information about that Pair.
	 * @return miscellaneous information
	 */
	public String getMisc() {
		return misc;
	}
	
	/**
	 * Sets miscellaneous information about that Pair.
	 * @param misc miscellaneous information
	 */
	public void setMisc(String misc) {
		this.misc = misc;
	}
	
	@Override
	public String toString() {
		Candidate cand = lightResult.getCandidate();
		return "Light: Score:" + lightResult.getScore() + " M+H+" + lightResult.getCandidate().getRealMass() + " Heavy: Score:" + 
			heavyResult.getScore() + " M+H+" + heavyResult.getCandidate().getRealMass() + " " +  lightResult.getSpectrum().getCharge() + " " + 
			cand.getPeptide(true).getSequence() + " " + cand.getPeptide(false).getSequence();
	}
	
	/**
	 * Returns the Light-labeled Result 
	 * @return Result Object
	 */
	public Result getLightResult() {
		return this.lightResult;
	}
	
	/**
	 * Returns the Heavy-labeled Result
	 * @return Result object
	 */
	public Result getHeavyResult() {
		return this.heavyResult;
	}
	
	/**
	 * Searches for matching Result Pairs
	 * Matching Results are combinations of a light and a heavy search result that share the same peptides and charge state
	 * and whose retention times differ by less than the cross-linker's retention difference.
	 * This includes that a result may be part of several ResultPairs
	 * @param results	the results to search in
	 * @return			all found pairs
	 */
	public static ArrayList<ResultPair> findPairs(ArrayList<Result> results) {
		ArrayList<ResultPair> pairs = new ArrayList<ResultPair>();
		
		ArrayList<Result> resultArrayList = new ArrayList<Result>();
		resultArrayList.addAll(results);
		
		try {
			// The early break below assumes sorting by ascending real mass. A failed sort is
			// ignored silently.
			java.util.Collections.sort(resultArrayList, new SortResults());
		}
		catch (Exception e) {
			
		}

		CrossLinker xl = Settings.getCrosslinker();

		double xlDiff = xl.getIsotopicDifference();

		for (int i = 0; i < resultArrayList.size(); i++) {
			
			Result res1 = resultArrayList.get(i);
			
			for (int j = i + 1; j < resultArrayList.size(); j++) {
				Result res2 = resultArrayList.get(j);
				if (res1.compareResult(res2)) {

					Candidate cand1 = res1.getCandidate();
					Candidate cand2 = res2.getCandidate();

					// Pairs need opposite labels; the light one of the two is passed first, whichever
					// sorted first.
					if (cand1.getLinker().isLight() != cand2.getLinker().isLight()) {

						Spectrum spec1 = res1.getSpectrum();
						Spectrum spec2 = res2.getSpectrum();
						
						// The retention gap is the smallest distance between the range ends, 0 for
						// overlapping ranges. For example, ranges 100-120 and 125-140 give 5.
						boolean overlap = spec1.getMinRetention() <= spec2.getMaxRetention()
								&& spec2.getMinRetention() <= spec1.getMaxRetention();
						int retentionDiff = overlap ? 0 : min(Math.abs(spec1.getMinRetention() - spec2.getMaxRetention()),
								Math.abs(spec2.getMinRetention() - spec1.getMaxRetention()),
								Math.abs(spec1.getMinRetention() - spec2.getMinRetention()),
								Math.abs(spec1.getMaxRetention() - spec2.getMaxRetention()));
						
						int maxRetentionDiff = Settings.getCrosslinker().getRetentionDiff();
						if (retentionDiff < maxRetentionDiff) {
							ResultPair pair = cand1.getLinker().isLight() ? new ResultPair(res1, res2) : new ResultPair(res2, res1);
							pairs.add(pair);
						}
					}
				}
				else {
					// Once a non-matching result is more than 1.5 times the isotopic difference
					// heavier, later ones are heavier still, so the inner loop stops.
					if (res2.getSpectrum().getRealMass() - res1.getSpectrum().getRealMass() > xlDiff * 1.5) {
						break;
					}
				}
			}
		}
		return pairs;
	}
	
	/**
	 * Simple Helper to determine the minimum of the given values
	 * @param values	at least one value
	 * @return			the smallest value
	 */
    private static int min(int...values) {
        // An empty argument list throws ArrayIndexOutOfBoundsException.
        int result = values[0];  
        for(int i : values)  
            result = Math.min(result, i);
        return result;
    }
}
