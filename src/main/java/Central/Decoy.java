package Central;

import Main.Settings;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Bins target and decoy scores into 20-slot histograms and derives score thresholds and FDRs from
 * the sorted score lists.
 */
public class Decoy {

	private int increment;
	private int[] data = new int[20];
	private int[] decoy = new int[20];

	private ArrayList<Double> dataArrayList = new ArrayList<Double>();
	private ArrayList<Double> decoyArrayList = new ArrayList<Double>();

	/*
	 * Decoy-Analysis given the real data and the decoy data
	 */
	public Decoy(ArrayList<Double> allData, ArrayList<Double> allDecoy) {

		// The caller's lists are used directly, so the zero padding and sorting below change them
		// too.
		dataArrayList = allData;
		decoyArrayList = allDecoy;

		// An empty list gets one zero score, so lastElement and the index scans always find an
		// element.
		if (dataArrayList.size() == 0)
			dataArrayList.add(0d); // no hit: use a single zero score
		if (decoyArrayList.size() == 0)
			decoyArrayList.add(0d); // no decoy: use a single zero score

		try {

			Collections.sort(dataArrayList);
			Collections.sort(decoyArrayList);

			clearDecoy(); // new FDR
			// With the bin width max/19 + 1, the top score lands in bin 19 at most, e.g. max 95
			// gives width 6 and bin 15.
			increment = (int) (Math.max(
					Core.lastElement(dataArrayList),
					Core.lastElement(decoyArrayList)) / 19) + 1;
			int decoyClass;

			for (int i = 0; i < dataArrayList.size(); i++) {
				decoyClass = (int) (dataArrayList.get(i) / increment);
				// Negative target scores are counted in bin 0.
				if (decoyClass < 0)
					decoyClass = 0;
				data[decoyClass]++;
			}

			for (int i = 0; i < decoyArrayList.size(); i++) {
				decoyClass = (int) (decoyArrayList.get(i) / increment);
				// and so are negative decoy scores
				if (decoyClass < 0)
					decoyClass = 0;
				decoy[decoyClass]++;
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/*
	 * Calculates the minimum score for the given FDR
	 */
	public int getScore(double FDR) {

		double realFDR = 100;
		int score = -1;

		int dataSize = dataArrayList.size();
		int decoySize = decoyArrayList.size();

		int da = 0;
		int dc = 0;

		try {
			// Raises the integer threshold until the decoy-to-target ratio at or above it drops to
			// FDR. With oneWrongDecoy, decoys are weighed against three times the targets.
			while (realFDR > FDR) {

				score++;

				da = 0;
				while (da < dataSize) { // to dataRange
					if (dataArrayList.get(da) >= score)
						break; // if the score is reached break
					da++;
				}

				dc = 0;
				while (dc < decoySize) { // to decoyRange
					if (decoyArrayList.get(dc) >= score)
						break; // if the score is reached break
					dc++;
				}
				if (Settings.getOneWrongDecoy())
					realFDR = (decoySize - dc)
							/ (double) (3 * (dataSize - da)); // FDR
				else
					realFDR = (decoySize - dc) / (double) (dataSize - da); // FDR

				// A division by zero counts as FDR 0, which also ends the loop.
				if (Double.isInfinite(realFDR) || Double.isNaN(realFDR)) {
					// no hits of that type in the set
					realFDR = 0.0;
				}

			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.out.println("Error at Decoy.getScore()" + e.toString());
		}

		return score;
	}

	/*
	 * Returns the FDR for the given score
	 */
	public double getFDR(double score) {

		int dataSize = dataArrayList.size() - 1;
		int decoySize = decoyArrayList.size() - 1;

		double FDR = 0;

		int da = dataSize;
		int dc = decoySize;

		try {
			// Scans down from the highest score to find how many entries lie at or above score.
			while (dataArrayList.get(da) >= score) {
				da--;

				// stop at the start of the list
				if (da < 0)
					break;
			}

			while (decoyArrayList.get(dc) >= score) {
				dc--;

				// stop at the start of the list
				if (dc < 0)
					break;
			}

			if (Settings.getOneWrongDecoy())
				FDR = (decoySize - dc) / (double) (3 * (dataSize - da)); // FDR
			else
				FDR = (decoySize - dc) / (double) (dataSize - da); // FDR

			if (Double.isInfinite(FDR) || Double.isNaN(FDR)) {
				// no hits of that type in the set
				FDR = 0.0;
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.out.println("Error at Decoy.getFDR()" + e.toString());
		}

		return FDR;
	}

	public int getIncrement() {
		return increment;
	}

	public int[] getPositives() {
		return data;
	}

	public int[] getNegatives() {
		return decoy;
	}

	private void clearDecoy() {

		for (int i = 0; i < 19; i++) {
			data[i] = 0;
			decoy[i] = 0;
		}
	}

	public ArrayList<Double> getDataArrayList() {
		return dataArrayList;
	}

	public ArrayList<Double> getDecoyArrayList() {
		return decoyArrayList;
	}
}
