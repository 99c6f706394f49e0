/*
 * Orders identified ions by ascending relative intensity, so the weakest come first.
 */
package Sorter;

import Central.IdentifiedIon;

import java.util.Comparator;

public class SortIdentifiedIons implements Comparator<IdentifiedIon> {
	
	public int compare(IdentifiedIon o1, IdentifiedIon o2) {
		
		return Double.compare(o1.getRelIntensity(), o2.getRelIntensity());
	}
}
