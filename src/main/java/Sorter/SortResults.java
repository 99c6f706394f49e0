package Sorter;

import Central.Result;

import java.util.Comparator;

/**
 * Ascending by the spectrum's real mass, so the lightest come first.
 */
public class SortResults implements Comparator<Result> {
	
	public int compare(Result o1, Result o2) {
		
		Double a = new Double(o1.getSpectrum().getRealMass());
		Double b = new Double(o2.getSpectrum().getRealMass());
		return a.compareTo(b);
		
	}

}
