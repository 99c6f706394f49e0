/*
 * Orders molecules by ascending mass, comparing the masses as doubles.
 */
package Sorter;

import Molecules.Molecule;

import java.util.Comparator;

public class SortMolecules implements Comparator<Molecule> {
	
	public int compare(Molecule o1, Molecule o2) {
		
		return Double.compare(o1.getMass(), o2.getMass());
		
	}

}
