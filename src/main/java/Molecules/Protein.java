package Molecules;

/**
 * A named protein whose sequence is always wrapped in '{' and '}' terminal markers.
 */
public class Protein {

	private String name;
	private String sequence;

	/**
	 * Empty constructor if necessary
	 */
	public Protein() {

	}

	/**
	 * Constructor for class Protein
	 * 
	 * @param name     Protein name
	 * @param sequence Amino acid sequence
	 */
	public Protein(String name, String sequence) {

		// Semicolons become commas because the output rows are separated by semicolons.
		this.name = name.replaceAll(";", ",");
		setSequence(sequence);

	}

	public void setName(String name) {
		this.name = name.replaceAll(";", ",");
	}

	/**
	 * Sets the sequence of a protein
	 * 
	 * @param sequence
	 */
	public void setSequence(String sequence) {

		// Removes every space, adds any missing braces, then removes only the first '.', so "PE
		// PK" becomes "{PEPK}". An empty or all-space sequence throws at charAt(0).
		StringBuilder temp = new StringBuilder(sequence);

		while (temp.indexOf(" ") > -1) {
			temp.delete(temp.indexOf(" "), temp.indexOf(" ") + 1);
		}

		if (temp.charAt(0) != '{') {
			temp.insert(0, "{");
		}

		if (temp.charAt(temp.length() - 1) != '}') {
			temp.append("}");
		}

		if (temp.indexOf(".") > -1) {
			temp.delete(temp.indexOf("."), temp.indexOf(".") + 1);
		}

		this.sequence = temp.toString();

	}

	/**
	 * Retrieves the name (code) of the Protein
	 * 
	 * @return
	 */
	public String getName() {

		// For UniProt headers the name is cut at the first space.
		if (isUniprot()) {

			return name.split(" ")[0];

		} else {

			if (name.length() > 10) {
				name.substring(0, 11);
			}

			return name;

		}
	}

	public boolean isUniprot() {
		return name.matches("(>sp\\|([A-Z0-9]+)\\|([A-Z0-9_]+))(.+)");
	}

	/**
	 * Returns the sequence of a Protein
	 * 
	 * @return
	 */
	public String getSequence() {

		return this.sequence;

	}

	/**
	 * String representation of the object
	 */
	public String toString() {

		return String.format("%s with sequence %s", this.name, this.sequence);

	}

	/**
	 * Replaces every character equal to the from code, braces included if they match.
	 */
	public void modifyStatic(Modification mod) {

		char from = mod.getFrom();
		char to = mod.getTo();

		StringBuilder temp = new StringBuilder(sequence);

		for (int i = 0; i < temp.length(); i++) {

			if (temp.charAt(i) == from) {

				temp.replace(i, i + 1, String.valueOf(to));

			}

		}

		sequence = temp.toString();

	}

	public String toProteinLengthEntry(boolean isUniprotHeader) {
		// The length excludes the two brace markers, and the leading '>' is removed.
		String entry = getName().replaceFirst(">", "") + "," + (sequence.length() - 2);
		if (!isUniprotHeader) {
			entry = deformUniprot(entry);
		}
		return entry;
	}

	/**
	 * Pipes become hyphens, so "sp|P1|X" becomes "sp-P1-X".
	 */
	public static String deformUniprot(String entry) {
		return entry.replaceAll("\\|", "-");
	}

}
