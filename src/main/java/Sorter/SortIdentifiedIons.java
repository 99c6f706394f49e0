package Sorter;

import Central.IdentifiedIon;

import java.util.Comparator;

/**
 * Ascending by relative intensity, so the weakest ions come first.
 */
public class SortIdentifiedIons implements Comparator<IdentifiedIon> {
	
	public int compare(IdentifiedIon o1, IdentifiedIon o2) {
		
		Double a = new Double(o1.getRelIntensity());
		Double b = new Double(o2.getRelIntensity());
		return a.compareTo(b);
	}
}
