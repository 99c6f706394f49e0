package Molecules;

/**
 * A residue replaced by a modified one: every 'from' may become 'to', at most maxMod times per
 * peptide (0 for no limit) when the modification is variable, always when it is static.
 */
public class Modification {

	private char from;
	private char to;
	private int maxMod;

	/**
	 * maxMod is stored as given; nothing here checks it for negative values.
	 */
	public Modification(char from, char to, int maxMod) {
		this.from = from;
		this.to = to;
		this.maxMod = maxMod;
	}

	public char getFrom() {
		return from;
	}

	public char getTo() {
		return to;
	}

	public int getMaxMod() {
		return maxMod;
	}

}
