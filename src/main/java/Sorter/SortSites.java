package Sorter;

import Molecules.ProteinSite;

import java.util.Comparator;

/**
 * Ascending by cleavage position along the protein sequence.
 */
public class SortSites implements Comparator<ProteinSite> {
	
	public int compare(ProteinSite o1, ProteinSite o2) {
		
		Integer a = new Integer(o1.getCleavageSite());
		Integer b = new Integer(o2.getCleavageSite());
		return a.compareTo(b);
		
	}

}
