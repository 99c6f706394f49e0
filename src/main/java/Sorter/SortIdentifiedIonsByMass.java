/*
 * Orders identified ions by ascending measured mass, comparing the values as doubles.
 */
package Sorter;

import Central.IdentifiedIon;

import java.util.Comparator;

public class SortIdentifiedIonsByMass implements Comparator<IdentifiedIon> {
	
	public int compare(IdentifiedIon o1, IdentifiedIon o2) {
		
		return Double.compare(o1.getMeasured(), o2.getMeasured());
	}

}
