/*
 * Holds one scoring outcome: a total score, an array of sub-scores and the list of identified
 * ions. The setters store the given array and list references as they are, and the getters return
 * those same references.
 */
package Central;

import java.util.ArrayList;

public class CoreResult {

	private double score;
	private double[] subScores;
	private ArrayList<IdentifiedIon> identified;

	public double getScore() {
		return score;
	}

	public double[] getSubScores() {
		return subScores;
	}

	public ArrayList<IdentifiedIon> getIdentified() {
		return identified;
	}

	public void setScore(final double score) {
		this.score = score;
	}

	public void setSubScores(final double[] subScores) {
		this.subScores = subScores;
	}

	public void setIdentified(final ArrayList<IdentifiedIon> identified) {
		this.identified = identified;
	}
}
