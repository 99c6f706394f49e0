/*
 * Orders peptides by ascending mass, comparing the long values in units of 1e-8.
 */
package Sorter;

import Molecules.Peptide;

import java.util.Comparator;

public class SortPeptides implements Comparator<Peptide> {
	
	public int compare(Peptide o1, Peptide o2) {
		
		return Long.compare(o1.getMass(), o2.getMass());
		
	}

}
