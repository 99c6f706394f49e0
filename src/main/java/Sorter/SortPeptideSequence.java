/*
 * Orders peptides alphabetically by sequence, ignoring case, so "pep" and "PEP" compare equal.
 */
package Sorter;

import Molecules.Peptide;

import java.util.Comparator;

public class SortPeptideSequence implements Comparator<Peptide> {
	
	public int compare(Peptide o1, Peptide o2) {

		return String.CASE_INSENSITIVE_ORDER.compare(o1.getSequence(), o2.getSequence());

	}

}
