/*
 * Represents a peptide, or a placeholder partner used in cross-link matching. It holds the
 * sequence with its terminal marker characters, the source protein and range, and an integer mass
 * computed from the amino acid table in Settings when a constructor runs. Fragment ions are built
 * lazily. calculateIons fills the ions map once, guarded by ionsCalculated, and getIon triggers it
 * on first use. reCalculateIons clears the map so the ions are rebuilt. Each ion comes from
 * calcIon, which builds a terminal sub-peptide and reuses that sub-peptide's mass and loss counts.
 */
package Molecules;

import Central.IonType;

import Main.Settings;

import java.util.HashMap;
import java.util.Map;

public class Peptide {

	/**
	 * Mass in units of 1e-8 including a proton, or -1 when a sequence character is not in the
	 * amino acid table.
	 */
	private long mass;
	private String protein;
	private String position;
	private int from;
	private int to;
	private String sequence;
	private boolean decoy;
	/**
	 * Keyed by ion type letter followed by fragment length, e.g. "b3"; filled only by
	 * calculateIons.
	 */
	private Map<String, Ion> ions = new HashMap<String, Ion>();
	private boolean ionsCalculated;
	/**
	 * One flag per sequence character, indexed like the sequence including its terminal
	 * characters; placeholders hold a single false entry.
	 */
	private boolean[] forbidden;

	public void setForbidden(int site) {
		this.forbidden[site] = true;
	}

	public boolean isForbidden(int site) {
		if (forbidden.length > 0) {
			return forbidden[site];
		} else {
			return false;
		}
	}

	public boolean isUniprot() {
		// Matches headers like ">sp|ACCESSION|ENTRY_NAME" built from uppercase letters, digits and
		// underscores, followed by at least one more character.
		return protein.matches("(>sp\\|([A-Z0-9]+)\\|([A-Z0-9_]+))(.+)");
	}

	public boolean isCrosslinkable() {

		CrossLinker xl = Settings.getCrosslinker();
		// Both specificity strings are joined, so a residue from either side counts as a possible
		// linking site.
		String spec = xl.getSpecificity1() + xl.getSpecificity2();

		for (char aa : spec.toCharArray()) {
			int pos = sequence.indexOf(aa);
			// Walks every occurrence of the residue and succeeds at the first position not marked
			// forbidden; returns false only if all occurrences are forbidden or the residue is
			// absent.
			while (pos >= 0) {
				if (!isForbidden(pos)) {
					return true;
				}
				pos = sequence.indexOf(aa, pos + 1);
			}

		}
		return false;
	}

	public int getLength() {

		// Subtracts the two terminal characters, so "[PEPK]" has length 4.
		return sequence.length() - 2;

	}

	public int getMaxWaterloss() {

		int num = 0;

		// Counts residues and terminal characters that can lose water; e.g. "[STK]" gives 3 (S, T
		// and ']').
		for (int i = 0; i < sequence.length(); i++) {
			switch (sequence.charAt(i)) {
			case 'S':
				num++;
				break;
			case 'T':
				num++;
				break;
			case 'E':
				num++;
				break;
			case 'D':
				num++;
				break;
			case 'Y':
				num++;
				break;
			case ']':
				num++;
				break;
			case '}':
				num++;
				break;
			}
		}

		return num;
	}

	public int getMaxAmineloss() {

		int num = 0;

		// Counts K, R and the '[' and '{' terminal characters; "[STK]" gives 2.
		for (int i = 0; i < sequence.length(); i++) {
			switch (sequence.charAt(i)) {
			case 'K':
				num++;
				break;
			case 'R':
				num++;
				break;
			case '[':
				num++;
				break;
			case '{':
				num++;
				break;
			}
		}

		return num;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public String getProtein() {

		return protein;

	}

	public void setProtein(String protein) {
		this.protein = protein;
	}

	public Peptide(String sequence) {

		// The sequence must be set before calculateMass runs, because it reads the sequence
		// through getSequence; protein, position and range stay unset here.
		this.sequence = sequence;
		this.ionsCalculated = false;
		this.mass = calculateMass();
		this.forbidden = new boolean[sequence.length()];
		for (int i = 0; i < forbidden.length; i++) {
			forbidden[i] = false;
		}

	}

	/**
	 * Constructor for peptide
	 * 
	 * @param protein
	 *            Protein code
	 * @param sequence
	 *            Including C- and N-terminal position
	 * @param decoy
	 *            Whether the peptide is a decoy
	 * @param from
	 *            Sequence number of first and last aminoacids
	 * @param to
	 *            Sequence number of first and last aminoacids
	 */
	public Peptide(String protein, String sequence, boolean decoy, int from, int to) {

		// The sequence "0" marks a dead-end placeholder instead of a real peptide.
		if (!sequence.equals("0")) {

			this.protein = protein;
			this.sequence = sequence;
			this.mass = calculateMass();
			this.decoy = decoy;
			// Position text such as "PROT@10-18" for protein PROT and range 10 to 18.
			this.position = protein + "@" + from + "-" + to;

			this.from = from;
			this.to = to;
			this.ionsCalculated = false;
			this.forbidden = new boolean[sequence.length()];
			for (int i = 0; i < forbidden.length; i++) {
				forbidden[i] = false;
			}
		} else {

			// dead-end: the protein argument holds the molecule definition
			this.mass = new Molecule(protein).getMass();
			this.sequence = sequence;
			this.protein = protein;
			this.position = "dead-end";
			this.from = 0;
			this.to = 0;
			// Marked as calculated so no ions are ever built for the placeholder, and getIon
			// returns null.
			this.ionsCalculated = true;
			this.forbidden = new boolean[1];
			forbidden[0] = false;

		}
	}

	public Peptide(int crossLinkType, Molecule deadEndMolecule) {
		// Type 0 builds a dead-end named by the molecule's element code; any other value builds an
		// intrapeptidal placeholder with sequence "1" and zero mass.
		if (crossLinkType == 0) {
			this.sequence = "0";
			this.mass = deadEndMolecule.getMass();
			this.protein = deadEndMolecule.getElementCode();
		} else {
			this.sequence = "1";
			this.mass = 0;
			this.protein = "intrapeptidal";
		}

		this.from = 0;
		this.to = 0;
		this.ionsCalculated = true;
		this.forbidden = new boolean[1];
		forbidden[0] = false;

	}

	/**
	 * Returns the decoy status
	 * 
	 * @return Whether the peptide is a forward or reverse peptide
	 */
	public boolean getDecoy() {

		return this.decoy;
	}

	/**
	 * Returns the mass
	 * 
	 * @return mass of the peptide including a proton, in units of 1e-8
	 */
	public long getMass() {

		return this.mass;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Returns the position from where this peptide originates
	 * 
	 * @return Protein, first and last amino acid as "protein@from-to"
	 */
	public String getPosition() {

		return this.position;

	}

	/**
	 * Returns the sequence of the peptide
	 * 
	 * @return the sequence including terminal positions
	 */
	public String getSequence() {

		return this.sequence;

	}

	public String toString() {

		// Semicolon-separated: real M+H+ mass, protein, from, to, sequence.
		return String.format("%s;%s;%s;%s;%s", this.getRealMass(), this.protein, this.from, this.to, this.sequence);

	}

	public String toList() {

		// Subtracting the proton gives the neutral monoisotopic mass, matching the first column of
		// toListHeader.
		return String.format("%s;%s;%s;%s;%s;%s", this.getRealMass() - Settings.ProtonRealMass(), this.getRealMass(),
				this.protein, this.from, this.to, this.sequence);

	}

	public static String toListHeader() {

		return "monoisotopic mass;M+H+;Protein;from;to;sequence";

	}

	/**
	 * Clears the ions and the flag so ions are built again with the current ion type setting.
	 */
	public void reCalculateIons() {
		ions.clear();
		ionsCalculated = false;
		calculateIons();
	}

	public void calculateIons() {

		if (!ionsCalculated) {

			// A sequence of two characters or fewer holds only the terminal markers, so no ions
			// are built but the flag is still set.
			if (sequence.length() > 2) {

				String ionType = Settings.getIonType();

				for (int i = 0; i < ionType.length(); i++) {

					// j runs from 1 to length-3; e.g. "[PEPK]" (length 6) gets fragments of 1 to 3
					// residues for each ion type.
					for (int j = 1; j < sequence.length() - 2; j++) {

						char type = ionType.charAt(i);

						Ion ion = calcIon(type, j);
						ions.put(type + String.valueOf(j), ion);

					}

				}

			}

			this.ionsCalculated = true;

		}

	}

	private long calculateMass() {

		long mass = 0;
		String composition = getSequence();
		char aa = ' ';

		if (composition.length() != 0) {

			for (int i = 0; i < composition.length(); i++) {

				aa = composition.charAt(i);

				boolean foundAA = false;

				// Linear search of the amino acid table for this character; the first matching
				// code wins.
				for (int j = 0; j < Settings.codeArrayList.size(); j++) {

					Aminoacid aminoacid = Settings.codeArrayList.get(j);

					if (aa == aminoacid.getCode()) {
						mass += aminoacid.getMass();
						foundAA = true;
						break;
					}

				}

				if (foundAA == false) {

					// Any unknown character ends the calculation with -1, and no proton is added.
					return -1L;
				}

			}

		}

		// Adds one proton so the stored value is the M+H+ mass.
		mass += Settings.Proton();

		return mass;

	}

	public double getRealMass() {

		// Converts from units of 1e-8, e.g. 100000000000 becomes 1000.0.
		return this.mass / 1e8;

	}

	public Ion getIon(char type, int x) {

		if (!ionsCalculated) {
			calculateIons();
		}

		// Returns null for a type or length that was not built.
		return ions.get(type + String.valueOf(x));

	}

	private Ion calcIon(char type, int x) {

		Peptide fragment;

		IonType ionType = IonType.getIonType(type);

		String seq = "";

		int peplength = this.sequence.length();
		long mass = 0;

		Ion ion;

		// N-terminal fragments keep the leading terminal character plus x residues, e.g. x=2 on
		// "[PEPK]" gives "[PE"; C-terminal fragments take the last x residues plus the trailing
		// character, giving "PK]".
		if (ionType.isNTerminal()) {

			seq = this.sequence.substring(0, x + 1);
			fragment = new Peptide(seq);
		} else {

			seq = this.sequence.substring(peplength - x - 1, peplength);
			fragment = new Peptide(seq);
		}

		// The fragment's mass already includes a proton from calculateMass, and the ion type adds
		// its own offset.
		mass = fragment.getMass() + ionType.getSpecificMass();
		ion = new Ion(this.sequence, type, x, mass);

		// Loss counts come from the fragment alone, so only characters inside it are counted.
		ion.setMaxWaterLoss(fragment.getMaxWaterloss());
		ion.setMaxAmineLoss(fragment.getMaxAmineloss());

		return ion;

	}

	public boolean equals(Peptide pep) {

		// Compares origin and sequence only; mass, decoy status and position text are ignored.
		if (this.protein.equals(pep.protein) && this.from == pep.from && this.to == pep.to
				&& this.sequence.equals(pep.sequence)) {

			return true;

		} else {

			return false;

		}

	}

}
