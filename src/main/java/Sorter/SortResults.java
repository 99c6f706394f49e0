/*
 * Orders results by the ascending real mass of their spectra.
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResults implements Comparator<Result> {
	
	public int compare(Result o1, Result o2) {
		
		return Double.compare(o1.getSpectrum().getRealMass(), o2.getSpectrum().getRealMass());
		
	}

}
