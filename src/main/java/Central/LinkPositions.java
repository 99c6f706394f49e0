package Central;

import GUI.MessageWindow;

/**
 * Class which represents a candidate result
 * Holds the positions in the 2 linked peptides where the crosslink occurred
 */
public class LinkPositions {

	private int score;
	private String linkPos1;
	private String linkPos2;
	private boolean oneIsOne;
	private int chance = 0;
	private int pepScore1 = 0;
	private int pepScore2 = 0;
	
	/**
	 * constructor for the class
	 * @param score the max combined score of the peptides with link position
	 * @param lP1 the link position of peptide 1 as string
	 * @param lP2 the link position of peptide 2 as string
	 */
	public LinkPositions(int score, String lP1, String lP2, boolean oneIsOne) {
		this.score = score;
		this.linkPos1 = lP1;
		this.linkPos2 = lP2;
		this.oneIsOne = oneIsOne;
		this.chance = 0;
	}

	/**
	 * returns if the link position corresponds to 1 of 1
	 * @return true if corresponds to 1 of 1
	 */
	public boolean getOneIsOne() {
		return oneIsOne;
	}
	
	/**
	 * set the combined score
	 * @param score
	 */
	public void setScore(int score) {
		this.score = score;
	}
	
	/**
	 * return the score
	 * @return the combined score
	 */
	public int getScore() {
		return this.score;
	}

	/**
	 * returns the chance of the candidate
	 * @return the corresponding chance as int
	 */
	public int getChance() {
		return chance;
	}
	/**
	 * sets the chance which the candidate has
	 * @param chance corresponding chance 
	 */
	public void setChance(int chance) {
		this.chance = chance;
	}
	
	public int getPepScore1() {
		return pepScore1;
	}

	public void setPepScore1(int score) {
		pepScore1 = score;
	}

	public int getPepScore2() {
		return pepScore2;
	}

	public void setPepScore2(int score) {
		pepScore2 = score;
	}
	
	/**
	 * returns the position of peptide 1 as integer
	 * @return the position of the given peptide in sequence
	 */
	public int getIntPos1() {
			// The position string is a one-character prefix followed by a number, for example
			// "K12" gives 12. A non-numeric remainder throws NumberFormatException.
			return Integer.parseInt(this.linkPos1.substring(1, this.linkPos1.length()));
	}
	/**
	 * returns the position of peptide 2 as integer
	 * @return the position of the given peptide in sequence
	 */
	public int getIntPos2() {
		return Integer.parseInt(this.linkPos2.substring(1, this.linkPos2.length()));
	}

	/**
	 * returns the position of peptide 1 as string
	 * @return the position of the given peptide in sequence as string
	 */
	public String getLinkPos1() {
		return linkPos1;
	}

	/**
	 * returns the position of peptide 2 as string
	 * @return the position of the given peptide in sequence as string
	 */
	public String getLinkPos2() {
		return linkPos2;
	}
	
	/*
	 * String representation for saving
	 */
	@Override
	public String toString() {
		// '~'-separated layout read back by the String constructor: score, pos1, pos2, oneIsOne
		// flag, chance.
		return String.format("%s~%s~%s~%s~%s", this.score, this.linkPos1, this.linkPos2, this.oneIsOne ? "1" : "0", this.chance);
	}

	/**
	 * Constructor for the method from String
	 * @param data String representation of the data
	 * @param invert true to swap the two link positions
	 */
	LinkPositions(String data, boolean invert) {

		try {
			String[] dataArray = data.split("~");

			this.score = Integer.parseInt(dataArray[0]);
			if(invert) {
				// Invert swaps the peptide positions only; score, flag and chance stay the same.
				this.linkPos1 = dataArray[2];
				this.linkPos2 = dataArray[1];
			}
			else {
			this.linkPos1 = dataArray[1];
			this.linkPos2 = dataArray[2];
			}
			this.oneIsOne = dataArray[3].equals("1");
			// The chance field is optional, so data without a fifth field keeps chance at 0.
			try {this.chance = Integer.parseInt(dataArray[4]);}
			catch (Exception e) {}
		}
		catch(Exception e) {
			// On any other parse error a dialog is shown and the fields that were not reached stay
			// at their defaults, including a null position string.
			MessageWindow.showErrorDialog("Error while loading Link Positions", e);
		}
	}
}
