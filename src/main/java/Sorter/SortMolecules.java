package Sorter;

import Molecules.Molecule;

import java.util.Comparator;

/**
 * Ascending by molecule mass, so the lightest molecules come first.
 */
public class SortMolecules implements Comparator<Molecule> {
	
	public int compare(Molecule o1, Molecule o2) {
		
		Double a = new Double(o1.getMass());
		Double b = new Double(o2.getMass());
		return a.compareTo(b);
		
	}

}
