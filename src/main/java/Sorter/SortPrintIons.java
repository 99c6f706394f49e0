/*
 * Orders print ions by descending relative intensity, because the arguments are swapped.
 */
package Sorter;

import Central.PrintIon;

import java.util.Comparator;

public class SortPrintIons implements Comparator<PrintIon> {
	
	public int compare(PrintIon o1, PrintIon o2) {
		
		return Double.compare(o2.getRelIntensity(), o1.getRelIntensity());
	}

}
