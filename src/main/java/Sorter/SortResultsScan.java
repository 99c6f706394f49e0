/*
 * Orders results by spectrum scan as plain strings, so "10" sorts before "9".
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResultsScan implements Comparator<Result> {
	
	public int compare(Result o1, Result o2) {
		
		String a = o1.getSpectrum().getScan();
		String b = o2.getSpectrum().getScan();

		return a.compareTo(b);
		
	}

}
