package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

import java.io.File;

/**
 * One crosslink candidate: a single peptide as dead-end or intrapeptide link, or two peptides
 * joined by the linker. The mass is kept as a long scaled by 1e8.
 */
public class Candidate {

	private Peptide pep1;
	private Peptide pep2;
	private CrossLinker xl;
	/**
	 * Fixed-point mass, real mass times 100000000; getRealMass() divides it back, e.g.
	 * 150000000000 gives 1500.0.
	 */
	private long mass;
	private boolean decoy;
	private String pep1Letter;
	private String pep2Letter;
	private int folder;
	private int crossLinkType;
	private Molecule deadEndMolecule = null;

	public static final int DEADEND = 0;
	public static final int INTRAPEPTIDE = 1;
	public static final int INTERPEPTIDE = 2;

	/*
	 * Decides whether a candidate is valid (crosslinker can link the specified
	 * amino acids) and is within the mass-spectrum range
	 */
	public boolean isValidCandidate() {

		String spec1 = this.xl.getSpecificity1();
		String spec2 = this.xl.getSpecificity2();
		String peptide1 = pep1.getSequence();

		switch (crossLinkType) {

		case DEADEND:
			// Both mass bounds are exclusive.
			if (getRealMass() > Settings.getMinMass()
					&& getRealMass() < Settings.getMaxMass()) {
				// A dead-end is valid if any residue that is not forbidden matches either
				// specificity.
				for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
					if (spec1.contains("" + peptide1.charAt(linkpos1))
							|| spec2.contains("" + peptide1.charAt(linkpos1))) {
						if (!pep1.isForbidden(linkpos1))
							return true;
					}
				}
			}
			break;

		case INTRAPEPTIDE:
			if (getRealMass() > Settings.getMinMass()
					&& getRealMass() < Settings.getMaxMass()) {
				for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < peptide1.length(); linkpos2++) {
						// Needs two different positions, the first matching spec1 and the second
						// matching spec2; the pair is tried in both orders because both loops
						// cover the whole sequence.
						if (spec1.contains("" + peptide1.charAt(linkpos1))
								&& spec2.contains("" + peptide1.charAt(linkpos2)) && linkpos1 != linkpos2) {
							if (!pep1.isForbidden(linkpos1)
									&& !pep1.isForbidden(linkpos2))
								return true;
						}
					}
				}
			}
			break;

		case INTERPEPTIDE:
			String peptide2 = pep2.getSequence();

			if (pep1.getDecoy() != pep2.getDecoy()
					&& !Settings.getOneWrongDecoy())
				break; // if the peptides have different decoy-properties and
						// oneWrongDecoy = false: cancel

			for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
				for (int linkpos2 = 0; linkpos2 < peptide2.length(); linkpos2++) {
					if (pep1.isForbidden(linkpos1))
						continue;
					if (pep2.isForbidden(linkpos2))
						continue;
					// Either orientation is accepted: pep1 on spec1 with pep2 on spec2, or the
					// reverse.
					if ((spec1.contains("" + peptide1.charAt(linkpos1)) && spec2
							.contains("" + peptide2.charAt(linkpos2)))
							|| (spec2.contains("" + peptide1.charAt(linkpos1)) && spec1
									.contains("" + peptide2.charAt(linkpos2)))) {
						// Check the mass range
						double realMass = getRealMass();
						// This mass does not depend on the link positions, so the first matching
						// position pair decides the result.
						if (realMass < Settings.getMaxMass()
								&& realMass > Settings.getMinMass()) {
							// exclude consecutive peptides of the same protein
							if (Settings.getExcludeConsecutivePeptides()
									&& !Settings.getRiseMode()) {
								// only valid in "normal" mode

								if (pep1.getProtein().equals(pep2.getProtein())) {
									// Adjacent in the protein means one starts right after the
									// other ends, e.g. pep2 ends at 10 and pep1 starts at 11.
									if (pep1.getFrom() - pep2.getTo() == 1
											|| pep2.getFrom() - pep1.getTo() == 1) {
										return false;
									}
								}
							}

							// Returns on the first valid position pair; later pairs are never
							// checked.
							return true;
						}
					}
				}
			}
			break;
		}

		return false;
	}

	/*
	 * Constructor for dead-end/intrapeptidal
	 */
	public Candidate(final Peptide pep1, CrossLinker xl, boolean decoy,
			int crossLinkType, Molecule deadEndMolecule) {

		this.pep1 = pep1;
		this.xl = xl;

		long pep1Mass = pep1.getMass();

		if (crossLinkType == DEADEND) {
			this.deadEndMolecule = deadEndMolecule;
			// pep2 wraps the dead-end molecule, so pep2 is never null for this type.
			pep2 = new Peptide(DEADEND, deadEndMolecule);

			// Dead-end mass is peptide + linker + molecule, with no proton correction.
			mass = pep1Mass + xl.getMass(xl.isLight())
					+ deadEndMolecule.getMass();
		} else {
			pep2 = new Peptide(INTRAPEPTIDE, null); // dummy to avoid
													// null-pointer
													// exceptions
			mass = pep1Mass + xl.getMass(xl.isLight());
		}

		this.decoy = decoy;
		// Single-peptide candidates always label their peptide alpha.
		this.pep1Letter = "\u0251";
		this.pep2Letter = " ";
		this.folder = 0;

		this.crossLinkType = crossLinkType;
	}

	/*
	 * Constructor for interpeptide
	 */
	public Candidate(final Peptide pep1, final Peptide pep2, CrossLinker xl,
			boolean decoy) {

		this.pep1 = pep1;
		this.pep2 = pep2;
		this.xl = xl;

		long pep1Mass = pep1.getMass();
		long pep2Mass = pep2.getMass();

		// Interpeptide mass is pep1 + pep2 + linker, less one Settings.Proton().
		this.mass = pep1Mass + pep2Mass + xl.getMass(xl.isLight())
				- Settings.Proton();

		this.decoy = decoy;

		// The heavier peptide gets alpha. On equal masses pep1 gets beta.
		if (pep1Mass > pep2Mass) {
			// first peptide is heavier
			this.pep1Letter = "\u0251";
			this.pep2Letter = "\u03b2";
		} else {
			this.pep1Letter = "\u03b2";
			this.pep2Letter = "\u0251";
		}
		folder = 0;
		crossLinkType = INTERPEPTIDE;
	}

	public int getCrossLinkType() {
		return crossLinkType;
	}

	public void refresh() {

		pep1.reCalculateIons();
		if (pep2 != null) {
			pep2.reCalculateIons();
		}
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	/**
	 * Returns null for folder 0. Otherwise it keeps the last six digits, zero-padded: 42 gives
	 * "000042" and 1234567 gives "234567".
	 */
	public String getFolder() {

		if (folder == 0) {
			return null;
		} else {

			StringBuilder folderString = new StringBuilder("000000" + folder);
			while (folderString.length() > 6) {
				folderString.deleteCharAt(0); // shorten to six digits
			}

			return folderString.toString();
		}
	}

	public String getPep1Letter() {
		return pep1Letter;
	}

	public String getPep2Letter() {
		return pep2Letter;
	}

	public boolean getDecoy() {
		return decoy;

	}

	public long getMass() {

		return mass;
	}

	public CrossLinker getLinker() {

		return xl;
	}

	public double getRealMass() {
		return mass / 100000000.0;
	}

	/**
	 * true selects pep1, false selects pep2.
	 */
	public Peptide getPeptide(boolean ofPeptide) {

		Peptide temp;
		if (ofPeptide)
			temp = pep1;
		else
			temp = pep2;
		return temp;
	}

	/*
	 * String-representation for the list
	 */
	@Override
	public String toString() {

		switch (crossLinkType) {

		case DEADEND:
			// XXXXX Dead-End
			return String.format("%s\t%s\t%s dead-end", getRealMass(),
					xl.getName(xl.isLight()), pep1.getSequence());

		case INTRAPEPTIDE:
			// XXXXX intrapeptidal
			return String.format("%s\t%s\t%s intrapeptidal", getRealMass(),
					xl.getName(xl.isLight()), pep1.getSequence());

		case INTERPEPTIDE:
			// XXXXX Peptide A with Peptide B
			return String.format("%s\t%s\t%s with %s", getRealMass(),
					xl.getName(xl.isLight()), pep1.getSequence(),
					pep2.getSequence());

		default:
			return " ";
		}
	}

	/*
	 * String-representation for list-entries, containing masses, peptides and
	 * positions
	 */
	public String toListEntry() {

		switch (crossLinkType) {

		// The first column is the real mass minus one proton real mass.
		case DEADEND:
			// MH, mho, peptide, positionHL, protein, positionLH
			return String.format("%s;%s;%s;%s;%s;%s", getRealMass()
					- Settings.ProtonRealMass(), getRealMass(),
					pep1.getSequence(), pep1.getPosition(),
					// no LH at the moment:
					pep2.getProtein(), "");

		case INTRAPEPTIDE:
			// MH, mho, peptide, positionHL, "intrapeptidal", positionLH
			return String.format("%s;%s;%s;%s;%s;%s", getRealMass()
					- Settings.ProtonRealMass(), getRealMass(),
					pep1.getSequence(), pep1.getPosition(),
					// no LH at the moment:
					"intrapeptidal", "");

		case INTERPEPTIDE:
			// MH, mho, peptide, positionHL, peptide, positionLH
			return String.format("%s;%s;%s;%s;%s;%s", getRealMass()
					- Settings.ProtonRealMass(), getRealMass(),
					pep1.getSequence(), pep1.getPosition(), pep2.getSequence(),
					pep2.getPosition());

		default:
			return " ";
		}
	}

	/*
	 * File-name of the candidate, prefixed with its folder if one is set
	 */
	public String toFileName() {

		// The suffix marks the type: [h] for dead-end and [i] for intrapeptide. A non-zero folder
		// becomes a path prefix.
		switch (crossLinkType) {

		case DEADEND:
			if (folder == 0) {
				return String.format("%s-%s", pep1.getSequence(), "[h]");
			} else {
				return getFolder()
						+ File.separator
						+ String.format("%s-%s", pep1.getSequence(), "[h]");
			}
		case INTRAPEPTIDE:
			if (folder == 0) {
				return String.format("%s-%s", pep1.getSequence(), "[i]");
			} else {
				return getFolder()
						+ File.separator
						+ String.format("%s-%s", pep1.getSequence(), "[i]");
			}

		case INTERPEPTIDE:
			if (folder == 0) {
				return String.format("%s-%s", pep1.getSequence(),
						pep2.getSequence());
			} else {
				return getFolder()
						+ File.separator
						+ String.format("%s-%s", pep1.getSequence(),
								pep2.getSequence());
			}

		default:
			return " ";
		}
	}

	/*
	 * Builds the ion of the given type, position, peptide and charge.
	 * Returns null if no such ion exists for the link positions.
	 */
	public Ion getIon(char type, int x, boolean ofPeptide,
			LinkPositions linkPos, int charge, CrossLinkFragment mod) {

		// A fragment that holds no link site only exists unmodified, so a given mod returns null.
		// A fragment that holds the link gets the mod's mass if mod is given, otherwise the
		// default link mass.
		switch (crossLinkType) {

		case DEADEND:

			// Link position on the requested peptide
			int linkPosition = 0;
			if (ofPeptide) {
				linkPosition = linkPos.getIntPos1();
			} else {
				linkPosition = linkPos.getIntPos2();
			}

			// Get the right peptide, name and initialize mods
			Peptide thisPeptide = getPeptide(ofPeptide);
			long additionalMass = 0;
			int peplength = thisPeptide.getSequence().length();
			IonType ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {
				// Only ions with the linked position are correct
				if (x < linkPosition) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						additionalMass = deadEndMolecule.getMass()
								+ getLinker().getMass(getLinker().isLight());
					}
				}
			} else {
				// compute the wanted position in the reversed peptide
				if (peplength - x - 1 > linkPosition) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						additionalMass = deadEndMolecule.getMass()
								+ getLinker().getMass(getLinker().isLight());
					}
				}
			}

			// A charge below 1 is raised to 1.
			if (charge < 1) {
				charge = 1;
			}

			// Get the other "components" of an ion
			Molecules.Ion pepIon = thisPeptide.getIon(type, x);
			if (pepIon == null)
				return null;

			// Defining the peptide-number
			int pep;
			String pepLetter;
			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;
			}

			return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

		case INTRAPEPTIDE:
			// Sorted so that linkPos1 <= linkPos2 whatever order linkPos holds.
			int linkPos1 = Math.min(linkPos.getIntPos1(), linkPos.getIntPos2());
			int linkPos2 = Math.max(linkPos.getIntPos1(), linkPos.getIntPos2());

			// Get the right peptide, name and initialize mods
			thisPeptide = getPeptide(ofPeptide);
			additionalMass = 0;
			peplength = thisPeptide.getSequence().length();
			ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {
				// Only ions with the linked position are correct
				if (x < linkPos1) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						// Without a mod, an N-terminal fragment must hold both sites. With links
						// at 2 and 5, x = 3 returns null and x = 5 adds the linker mass.
						if (x <= linkPos2 - 1)
							return null;
						additionalMass = getLinker().getMass(getLinker().isLight());
					}
				}
			} else {
				if (x < (peplength - linkPos2 - 1)) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						// C-terminal counterpart. With length 10 and links at 2 and 5, x <= 6
						// returns null; x = 7 starts at position 2 and covers both.
						if (x <= (peplength - linkPos1 - 2))
							return null;
						additionalMass = getLinker().getMass(getLinker().isLight());
					}
				}
			}

			if (charge < 1) {
				charge = 1;
			}

			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;
			}
			pepIon = thisPeptide.getIon(type, x);
			if (pepIon == null)
				return null;

			return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

		case INTERPEPTIDE:

			// Link position on the requested peptide
			linkPosition = 0;
			if (ofPeptide) {
				linkPosition = linkPos.getIntPos1();
			} else {
				linkPosition = linkPos.getIntPos2();
			}

			// Get the right peptide, name and initialize mods
			thisPeptide = getPeptide(ofPeptide);
			Peptide otherPeptide = getPeptide(!ofPeptide);
			additionalMass = 0;
			peplength = thisPeptide.getSequence().length();
			CrossLinker xl = getLinker();
			long xlMass = xl.getMass(xl.isLight());
			ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {
				// Only ions with the linked position are correct
				if (x < linkPosition) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						// The whole other peptide hangs on the link site, so its mass plus the
						// linker, less one proton, is added.
						additionalMass = otherPeptide.getMass() + xlMass
								- Settings.Proton();
					}
				}
			} else {
				// compute the wanted position in the reversed peptide
				if (peplength - x - 1 > linkPosition) {
					if (mod != null)
						return null;
				} else {
					if (mod != null) {
						additionalMass = mod.getMass();
					} else {
						additionalMass = otherPeptide.getMass() + xlMass
								- Settings.Proton();
					}
				}
			}

			if (charge < 1) {
				charge = 1;
			}

			// Get the other "components" of an ion
			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;
			}
			pepIon = thisPeptide.getIon(type, x);
			if (pepIon == null)
				return null;

			return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

		default:
			return null;
		}
	}
}
